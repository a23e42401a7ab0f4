/*
 * Retrofit interface: createAppPay sends a GET to the app-pay endpoint, passing order number, fee,
 * body and attach as query parameters.
 */
package app.config;

import com.britenia.zanplayer.api.model.pay.PayResponseWrapper;

import io.reactivex.Observable;

import retrofit2.http.GET;
import retrofit2.http.Query;

public interface PayApi {
    @GET("/wxPay/appPay")
    Observable<PayResponseWrapper> createAppPay(
            @Query("out_trade_no") String outTradeNo,
            @Query("total_fee") int totalFee,
            @Query("body") String body,
            @Query("attach") String attach
    );
}
