// Stand-in for Firebase Instance ID (com.google.firebase.iid.FirebaseInstanceId), a cloud service:
// the instance id and its token are made once per process from random bytes, as the service would
// issue them, and handed out through a real play-services Task.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private InstanceIdResult result;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized Task<InstanceIdResult> getInstanceId() {
        if (result == null) {
            result = new InstanceIdResult(randomToken(11) + ":" + randomToken(140));
        }
        return Tasks.forResult(result);
    }

    private static String randomToken(int length) {
        String alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        SecureRandom random = new SecureRandom();
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            sb.append(alphabet.charAt(random.nextInt(alphabet.length())));
        }
        return sb.toString();
    }
}
