// Stand-in for Stripe's client (billing service, not available here): a confirmation answers unpaid unless a test sets paid.
package com.stripe.android;

import android.content.Context;
import android.content.Intent;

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

    public void confirmPayment(String clientSecret) {
        lastClientSecret = clientSecret;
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
