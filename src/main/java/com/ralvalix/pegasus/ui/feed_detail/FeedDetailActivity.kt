package com.ralvalix.pegasus.ui.feed_detail

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity

/** Web page (another issue writes it; only what FoodActivity calls). */
class FeedDetailActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context, url: String): Intent = Intent(context, FeedDetailActivity::class.java).putExtra("url", url)
    }
}
