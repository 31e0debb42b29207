/*
 * On each token refresh, fetches the new Firebase instance token, subscribes to the news topic and
 * passes the token to ClientMgr.RefreshToken.
 */
package com.zalvovo.strmobiltv;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessaging;

public class STTVFirebaseInstanceIDService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        try {
            String refreshedToken = FirebaseInstanceId.getInstance().getToken();
            // A failed subscription is ignored so the token is still sent; the outer catch lets
            // super run whatever fails.
            try {
                FirebaseMessaging.getInstance().subscribeToTopic("news");
            } catch (Exception ignored) {}
            ClientMgr.RefreshToken(null, refreshedToken);
        } catch (Exception ignored) { }

        super.onTokenRefresh();
    }

}
