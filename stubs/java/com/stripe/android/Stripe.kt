// Stands in for the Stripe SDK (billing can't be had here): a confirmation answers unpaid unless a run sets paid.
package com.stripe.android

import android.app.Activity
import android.content.Context
import android.content.Intent

class Stripe(context: Context, val publishableKey: String) {
    /** Opens the payment confirmation; its outcome comes back to onActivityResult as [REQUEST_PAYMENT]. */
    fun confirmPayment(activity: Activity, clientSecret: String) =
        activity.startActivityForResult(Intent("com.stripe.android.CONFIRM").putExtra("clientSecret", clientSecret), REQUEST_PAYMENT)

    /** The payment's outcome for [REQUEST_PAYMENT]: 0 paid, else 1 with a message; null for other requests. */
    fun onPaymentResult(requestCode: Int, data: Intent?): Pair<Int, String?>? =
        if (requestCode != REQUEST_PAYMENT) null else if (paid) 0 to null else 1 to "unpaid"

    companion object {
        const val REQUEST_PAYMENT = 50000
        @JvmStatic var paid = false
    }
}
