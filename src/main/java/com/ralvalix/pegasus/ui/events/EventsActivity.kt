package com.ralvalix.pegasus.ui.events

import android.os.Bundle
import android.webkit.WebView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import unnamed.FeedDetailViewModel
import unnamed.initSettings

/** The events list page of the events site; a chosen event opens in FeedDetailActivity. */
class EventsActivity : AppActivity2<FeedDetailViewModel>() {
    override fun getViewModelClass() = FeedDetailViewModel::class.java

    override fun getLayoutResId() = R.layout.events_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        findViewById<WebView>(R.id.wvEvents).apply {
            initSettings()
            webViewClient = object : android.webkit.WebViewClient() {
                override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                    startActivity(FeedDetailActivity.createIntent(this@EventsActivity, url))
                    return true
                }
            }
            loadUrl(viewModel.baseUrl + "events?userId=${viewModel.userId.orEmpty()}&userType=passenger")
        }
    }
}
