package app.config;

import com.britenia.zanplayer.api.model.pay.PayResponseWrapper;

import io.reactivex.z;

import retrofit2.q.f_2;
import retrofit2.q.t;

public interface PayApi {
    /**
     * The annotated names, such as total_fee, must match what the server expects.
     */
    @f_2("/wxPay/appPay")
    z<PayResponseWrapper> createAppPay(
            @t("out_trade_no") String outTradeNo,
            @t("total_fee") int totalFee,
            @t("body") String body,
            @t("attach") String attach
    );
}
