/*
 * Payment parameters parsed by Gson, turned into a WeChat SDK PayReq by copying each field one to
 * one in toPayReq.
 */
package com.britenia.zanplayer.api.model.pay;

import com.google.gson.annotations.SerializedName;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.io.Serializable;

public class PayResponse implements Serializable {

    public String appid;
    public String noncestr;
    /**
     * The JSON key is package, a Java keyword, so SerializedName maps it onto packageValue.
     */
    @SerializedName("package")
    public String packageValue;
    public String partnerid;
    public String prepayid;
    public String sign;
    public String timestamp;

    public PayReq toPayReq() {
        PayReq req = new PayReq();
        req.appId = appid;
        req.sign = sign;
        req.partnerId = partnerid;
        req.packageValue = packageValue;
        req.prepayId = prepayid;
        req.nonceStr = noncestr;
        req.timeStamp = timestamp;
        return req;
    }
}
