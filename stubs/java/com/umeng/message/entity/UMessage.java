// Stand-in for the Umeng push SDK, which is not served: a push message and its custom payload.
package com.umeng.message.entity;

public class UMessage {

    public String custom;
}
