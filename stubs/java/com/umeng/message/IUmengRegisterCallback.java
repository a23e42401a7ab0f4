// Stand-in for the Umeng push SDK, which is not served: the callback for a push registration.
package com.umeng.message;

public interface IUmengRegisterCallback {

    void onRegistered(String registrationId);
}
