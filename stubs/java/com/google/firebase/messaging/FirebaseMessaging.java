// Stands in for Firebase messaging (firebase-messaging): the real one needs an initialized FirebaseApp and Google's servers.
package com.google.firebase.messaging;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Topic subscriptions, kept in {@link #topics} for a run to read; each call completes at once. */
public class FirebaseMessaging {
    public static final Set<String> topics = new CopyOnWriteArraySet<>();
    private static final FirebaseMessaging instance = new FirebaseMessaging();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task subscribeToTopic(String topic) {
        topics.add(topic);
        return new Task();
    }

    public interface OnCompleteListener {
        void onComplete(Task task);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    /** A finished, successful task. */
    public static class Task {
        public Task addOnCompleteListener(OnCompleteListener listener) {
            listener.onComplete(this);
            return this;
        }

        public Task addOnFailureListener(OnFailureListener listener) {
            return this;
        }
    }
}
