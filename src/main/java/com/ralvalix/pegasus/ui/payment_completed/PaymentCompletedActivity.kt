/*
 * Shows the receipt of a completed ride in a PaymentCompletedFragment. The presenter gets the
 * "bookId" extra in onCreate, before the fragment is attached. PaymentCompletedModule gives the
 * fragment the same intent as Args. The back press goes to the fragment first.
 */
package com.ralvalix.pegasus.ui.payment_completed

import android.content.Intent
import android.os.Bundle
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import dagger.Lazy
import dagger.Module
import dagger.Provides
import javax.inject.Inject
import unnamed.FragmentNavigator
import unnamed.PaymentCompletedFragment
import unnamed.PaymentCompletedPresenter

/** The receipt of a completed ride ("bookId"; "msg", "actionMode", "delivery" optional). */
class PaymentCompletedActivity : AppActivity2<PaymentCompletedPresenter>() {
    /** [data] is a pending server answer replayed by [actionMode]: 1 a method change, 2 a wallet payment. */
    class Args(val bookId: String, var msg: String?, var data: Any?, val actionMode: Int, val delivery: Boolean)

    @Inject
    lateinit var fragment: Lazy<PaymentCompletedFragment>

    override fun getViewModelClass() = PaymentCompletedPresenter::class.java

    override fun getLayoutResId() = R.layout.payment_completed_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set on every create, including recreation, so the presenter always has the booking id
        // even when the fragment is restored rather than added.
        viewModel.bookId = intent.getStringExtra("bookId")
        if (savedInstanceState == null) FragmentNavigator.addFragment(this, fragment.get(), R.id.container)
    }

    override fun onBackPressed() {
        if (!fragment.get().onBackPressed()) super.onBackPressed()
    }
}

@Module
object PaymentCompletedModule {
    @Provides
    fun args(activity: PaymentCompletedActivity): PaymentCompletedActivity.Args? = activity.intent.run {
        // Yields null Args when there is no "bookId". Otherwise msg may be null, actionMode
        // defaults to 0, delivery defaults to false, and data always starts as null.
        getStringExtra("bookId")?.let {
            PaymentCompletedActivity.Args(it, getStringExtra("msg"), null, getIntExtra("actionMode", 0), getBooleanExtra("delivery", false))
        }
    }
}
