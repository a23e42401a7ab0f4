package app.config;

import com.britenia.zanplayer.api.model.BannerListModel;
import com.britenia.zanplayer.api.model.SongInfoModel;
import com.britenia.zanplayer.api.model.search.SearchRecommendModel;
import com.britenia.zanplayer.api.model.search.SearchSongRecommendItemModel;
import com.britenia.zanplayer.business.login.model.LoginHelper;

import io.reactivex.z;

import retrofit2.q.f_2;
import retrofit2.q.t;

public interface SongApi {
    @f_2("/song/info")
    z<SongInfoModel> getSongInfo(@t("song_id") String songId);

    @f_2("/search/recommendkeywords")
    z<SearchRecommendModel<SearchSongRecommendItemModel>> searchRecommend(
            @t("page_no") int pageNo,
            @t("page_size") int pageSize,
            @t("q") String query
    );

    /**
     * Unlike the others, this path has no leading slash and fixes sid=1 in the path itself.
     */
    @f_2("plaza/banner?sid=1")
    z<BannerListModel> getBanners();

    /**
     * Registers a new account from WeChat profile fields; sex is sent as an int.
     */
    @f_2("/user/wechatreg")
    z<LoginHelper.LoginResponse> wechatRegister(
            @t("openid") String openId,
            @t("unionid") String unionId,
            @t("nickname") String nickname,
            @t("sex") int sex,
            @t("headimgurl") String headImgUrl,
            @t("address") String address
    );

    /**
     * Binding sends the current bduss and token with the code; all three WeChat calls return
     * LoginResponse.
     */
    @f_2("/user/wechatbind")
    z<LoginHelper.LoginResponse> wechatBind(
            @t("code") String code,
            @t("bduss") String bduss,
            @t("token") String token
    );

    @f_2("/user/wechatlogin")
    z<LoginHelper.LoginResponse> wechatLogin(
            @t("code") String code
    );
}
