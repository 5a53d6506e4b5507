/*
 * Opens the "url" extra in a full-screen WebView. A plain WebViewClient keeps link navigation
 * inside this view. createIntent also stores "type" and "mode" extras.
 */
package com.ralvalix.pegasus.ui.third_party

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import unnamed.initSettings

/** A payment provider's page ("url") in a WebView. */
class ThirdPartyActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(WebView(this).apply {
            initSettings()
            webViewClient = WebViewClient()
            loadUrl(intent.getStringExtra("url").orEmpty())
        })
    }

    companion object {
        fun createIntent(context: Context, url: String?, type: String?, mode: Int): Intent =
            Intent(context, ThirdPartyActivity::class.java).putExtra("url", url).putExtra("type", type).putExtra("mode", mode)
    }
}
