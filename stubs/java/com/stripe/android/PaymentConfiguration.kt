// Stands in for the Stripe SDK's key holder (billing can't be had here).
package com.stripe.android

import android.content.Context

class PaymentConfiguration(val publishableKey: String) {
    companion object {
        private var instance: PaymentConfiguration? = null
        @JvmStatic fun init(context: Context, publishableKey: String) { instance = PaymentConfiguration(publishableKey) }
        @JvmStatic fun getInstance(context: Context) = instance!!
    }
}
