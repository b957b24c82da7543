/*
 * Overrides the token-refresh callback with an empty body, so refreshed tokens are not handled
 * here.
 */
package com.cydedex.services;

public class FirebaseInstanceIdService extends com.google.firebase.iid.FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
    }
}
