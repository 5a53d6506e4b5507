package com.ralvalix.pegasus.ui.events

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.webkit.WebView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import unnamed.FeedDetailViewModel
import unnamed.initSettings

/** The events list page of the events site; a chosen event (or its leaderboard) opens in FeedDetailActivity. */
class EventsActivity : AppActivity2<FeedDetailViewModel>() {
    override fun getViewModelClass() = FeedDetailViewModel::class.java

    override fun getLayoutResId() = R.layout.events_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<WebView>(R.id.wvEvents).apply {
            initSettings()
            webViewClient = object : android.webkit.WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    val link = Uri.parse(url)
                    startActivity(Intent(this@EventsActivity, FeedDetailActivity::class.java).putExtra("eventId", link.getQueryParameter("eventId"))
                        .putExtra("toLeaderBoard", link.path.orEmpty().endsWith("/leaderboard")))
                    return true
                }
            }
            loadUrl(viewModel.baseUrl + "events?userId=${viewModel.userId.orEmpty()}&userType=passenger")
        }
    }
}
