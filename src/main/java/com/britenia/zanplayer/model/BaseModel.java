package com.britenia.zanplayer.model;

import java.io.Serializable;

/**
 * The common part of the service's JSON replies: the reply code, compared with ApiConstants.
 */
public class BaseModel implements Serializable {
    public String mErrorCode;
}
