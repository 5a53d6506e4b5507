/*
 * Shows a messages screen for a booking id passed in the intent, with a toolbar and back button. A
 * MessagesFragment from the injected lazy provider is placed into contentFrame both on creation
 * and whenever a new intent is delivered.
 */
package com.ralvalix.pegasus.ui.messages

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.qupworld.applecabs.R
import dagger.Lazy
import javax.inject.Inject
import unnamed.FragmentNavigator
import unnamed.MessagesFragment
import unnamed.MessagesViewModel

class MessagesActivity : AppActivity2<MessagesViewModel>() {

    override fun getViewModelClass(): Class<MessagesViewModel> = MessagesViewModel::class.java

    override fun getLayoutResId(): Int = R.layout.messages_act

    companion object {
        fun createIntent(context: Context, bookId: String?): Intent {
            val intent = Intent(context, MessagesActivity::class.java)
            intent.putExtra("bookId", bookId)
            // With FLAG_ACTIVITY_CLEAR_TOP, activities above an existing MessagesActivity in the
            // task are removed when this intent is started.
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
            return intent
        }
    }

    @JvmField
    @Inject
    var messagesFragmentProvider: Lazy<MessagesFragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setupToolbar()

        showBackButton(true)

        // Only added when contentFrame is empty, so recreation keeps the restored fragment.
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            FragmentNavigator.addFragment(this, messagesFragmentProvider!!.get(), R.id.contentFrame)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Unlike onCreate, this adds the fragment without checking whether contentFrame already
        // holds one.
        FragmentNavigator.addFragment(this, messagesFragmentProvider!!.get(), R.id.contentFrame)
    }
}
