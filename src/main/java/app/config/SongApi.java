/*
 * Retrofit interface for the song, search, banner and WeChat account calls; each method maps to
 * one GET request whose query parameters come from its arguments, and returns an RxJava Observable
 * that emits the parsed model. The three user methods all yield the same login response type, so
 * registration, binding and login results are handled alike.
 */
package app.config;

import com.britenia.zanplayer.api.model.BannerListModel;
import com.britenia.zanplayer.api.model.SongInfoModel;
import com.britenia.zanplayer.api.model.search.SearchRecommendModel;
import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.business.login.model.LoginHelper;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface SongApi {
    @GET("/song/info")
    Observable<SongInfoModel> getSongInfo(@Query("song_id") String songId);

    @GET("/search/recommendkeywords")
    Observable<SearchRecommendModel<SearchSongRecommendItemModel>> searchRecommend(
            @Query("page_no") int pageNo,
            @Query("page_size") int pageSize,
            @Query("q") String query
    );

    /**
     * Unlike the others, this path has no leading slash and fixes sid=1 in the path itself, so
     * Retrofit resolves it relative to the base URL and the caller passes no arguments.
     */
    @GET("plaza/banner?sid=1")
    Observable<BannerListModel> getBanners();

    @GET("/user/wechatreg")
    Observable<LoginHelper.LoginResponse> wechatRegister(
            @Query("openid") String openId,
            @Query("unionid") String unionId,
            @Query("nickname") String nickname,
            @Query("sex") int sex,
            @Query("headimgurl") String headImgUrl,
            @Query("address") String address
    );

    @GET("/user/wechatbind")
    Observable<LoginHelper.LoginResponse> wechatBind(
            @Query("code") String code,
            @Query("bduss") String bduss,
            @Query("token") String token
    );

    @GET("/user/wechatlogin")
    Observable<LoginHelper.LoginResponse> wechatLogin(
            @Query("code") String code
    );
}
