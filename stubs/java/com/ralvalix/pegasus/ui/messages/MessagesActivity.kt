// Stand-in for the chat screen of issue 8 (not in this branch) so the receipt compiles; delete when issue 8 merges.
package com.ralvalix.pegasus.ui.messages

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

class MessagesActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context, bookId: String?): Intent = Intent(context, MessagesActivity::class.java).putExtra("bookId", bookId)
    }
}
