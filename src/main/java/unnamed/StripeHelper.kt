package unnamed

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.stripe.android.Stripe

/** Adds a screen's fragment, and starts Stripe confirmations and reads their results. */
object StripeHelper {
    fun addFragment(fragmentManager: FragmentManager, fragment: Fragment, containerId: Int) {
        fragmentManager.beginTransaction().add(containerId, fragment).commit()
    }

    fun confirmPayment(fragment: Fragment, stripe: Stripe, clientSecret: String) = stripe.confirmPayment(fragment, clientSecret)

    /** The result's first value is 1 when paid, 0 when not; the second a message. */
    fun onPaymentResult(stripe: Stripe, requestCode: Int, data: Intent?, callback: (Pair<Int, String?>) -> Unit) =
        stripe.onPaymentResult(requestCode, data) { paid, message -> callback(Pair(if (paid) 1 else 0, message)) }
}

fun Activity.confirmPayment(stripe: Stripe, clientSecret: String) = stripe.confirmPayment(this, clientSecret)

/** The result's first value is 0 when paid, 1 when not; the second a message. */
fun Stripe.handlePaymentResult(requestCode: Int, data: Intent?, callback: (Pair<Int, String?>) -> Unit) =
    onPaymentResult(requestCode, data) { paid, message -> callback(Pair(if (paid) 0 else 1, message)) }
