// Stand-in for Stripe's client (billing service, not available here): a confirmation answers on its own, through the
// host's activity result, unpaid unless a test sets paid.
package com.stripe.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import androidx.fragment.app.Fragment;
import java.lang.reflect.Method;

public class Stripe {
    public static final int PAYMENT_REQUEST_CODE = 50000;
    /** The answer every confirmation gets; tests set it. */
    public static boolean paid = false;
    /** The client secret of the last confirmation asked for. */
    public static String lastClientSecret;

    public final String publishableKey;

    public Stripe(Context context, String publishableKey) {
        this.publishableKey = publishableKey;
    }

    public void confirmPayment(Activity activity, String clientSecret) {
        answer(activity, Activity.class, clientSecret);
    }

    public void confirmPayment(Fragment fragment, String clientSecret) {
        answer(fragment, Fragment.class, clientSecret);
    }

    /** As the confirmation screen closing: the host's onActivityResult gets PAYMENT_REQUEST_CODE, on the main thread. */
    private void answer(Object host, Class<?> type, String clientSecret) {
        lastClientSecret = clientSecret;
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                Method result = type.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
                result.setAccessible(true);
                result.invoke(host, PAYMENT_REQUEST_CODE, Activity.RESULT_OK, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /** For the confirmation's request code: reports whether it was paid and returns true. */
    public boolean onPaymentResult(int requestCode, Intent data, Callback callback) {
        if (requestCode != PAYMENT_REQUEST_CODE) return false;
        callback.onResult(paid, paid ? null : "Payment not completed");
        return true;
    }

    public interface Callback {
        void onResult(boolean paid, String message);
    }
}
