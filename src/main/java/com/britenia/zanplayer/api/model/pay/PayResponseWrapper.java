/*
 * Envelope with a code, a message and a data string whose JSON response() parses into a new
 * PayResponse on each call.
 */
package com.britenia.zanplayer.api.model.pay;

import com.google.gson.Gson;

import java.io.Serializable;

public class PayResponseWrapper implements Serializable {

    public int code;
    public String message;
    public String data;

    public PayResponse response() {
        return new Gson().fromJson(data, PayResponse.class);
    }
}
