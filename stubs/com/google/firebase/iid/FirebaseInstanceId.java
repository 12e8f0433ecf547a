// Stand-in for com.google.firebase.iid.FirebaseInstanceId, which firebase-messaging 22 no longer
// has: getToken() hands on to FirebaseMessaging's token, or null while none is ready (or when no
// FirebaseApp is set up, as on a host without Google services).
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

public final class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private FirebaseInstanceId() {}

    /**
     * Never throws; the library's getInstance() throws IllegalStateException without a default
     * FirebaseApp.
     */
    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        Task<String> task;
        try {
            task = FirebaseMessaging.getInstance().getToken();
        } catch (IllegalStateException noFirebaseApp) {
            return null;
        }
        return task.isSuccessful() ? task.getResult() : null;
    }
}
