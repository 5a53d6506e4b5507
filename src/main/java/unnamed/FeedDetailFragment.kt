/*
 * Shows an event's detail or leaderboard web page inside a WebView and connects it to native
 * navigation and sharing. onViewCreated builds the page URL, loads it, and installs a client. That
 * client swaps in an empty state when the page itself fails and hands some links to other
 * activities. Swipe-to-refresh reloads the page and is enabled only while the page is scrolled to
 * the top. Page scripts send JSON messages through JsBridge to close the screen or to share the
 * event or leaderboard via the view model.
 */
package unnamed

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.webkit.JavascriptInterface
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.Gson
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.events.EventsActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.qupworld.lib.ui.ImageView
import javax.inject.Inject

class FeedDetailFragment @Inject constructor() : BaseFragment<FeedDetailViewModel>() {
    /**
     * When set and non-empty, this URL is loaded as-is in place of the one built from the view
     * model.
     */
    @JvmField
    @Inject
    var injectedUrl: String? = null

    private var contentUrl: String? = null
    /**
     * Taken from the activity's intent and sent with share requests.
     */
    private var eventId: String? = null

    /**
     * Back always counts as handled: it steps back in web history first and leaves the screen only
     * when there is no history.
     */
    override fun onBackPressed(): Boolean {
        val webView = requireView().findViewById<WebView>(R.id.wvContent)

        return if (webView.canGoBack()) {
            webView.goBack()
            true
        } else {
            leaveScreen()
            true
        }
    }

    private fun leaveScreen() {
        // A non-null callingActivity means this screen was started for a result. In that case it
        // opens HomeActivity, otherwise EventsActivity with request code 1, and it finishes either
        // way.
        if (activity?.callingActivity != null) {
            startActivity(Intent(requireActivity(), HomeActivity::class.java))
        } else {
            startActivityForResult(Intent(requireActivity(), EventsActivity::class.java), 1)
        }
        activity?.finish()
    }

    private fun showEmptyState() {
        view?.findViewById<View>(R.id.viewEmpty)?.visible()

        view?.findViewById<ImageView>(R.id.imvEmpty)?.setBackgroundResource(R.drawable.bg_empty_webview)
        view?.findViewById<TextView>(R.id.tvNoTransaction)?.text = getString(R.string.website_error)
    }

    private fun reloadWebView(){
        requireView().findViewById<SwipeRefreshLayout>(R.id.swFeed).isRefreshing = false
        requireView().findViewById<WebView>(R.id.wvContent).apply {
            reload()
        }
    }

    private fun updateRefreshEnabled(){
        val wvContent = requireView().findViewById<WebView>(R.id.wvContent)

        // Checked on each global layout pass, so a pull gesture refreshes only when the page is at
        // its top rather than scrolling it up.
        requireView().findViewById<SwipeRefreshLayout>(R.id.swFeed).isEnabled =
            wvContent.scrollY == 0
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setHasOptionsMenu(true)
        val toLeaderBoard = activity?.intent?.getBooleanExtra("toLeaderBoard", false)
        eventId = activity?.intent?.getStringExtra("eventId")
        val userId = viewModel!!.userId ?: ""
        // With an event id, the toolbar is hidden and the refresh layout is pushed below the
        // status bar.
        if(!eventId.isNullOrEmpty()){
            setToolbarVisibility(View.GONE)
            (requireView().findViewById<SwipeRefreshLayout>(R.id.swFeed)
                .layoutParams as ViewGroup.MarginLayoutParams)
                .topMargin = requireActivity().statusBarHeight()
        }
        // For example, userId u1, eventId e9 and toLeaderBoard true give baseUrl +
        // leaderboard?userId=u1&eventId=e9&userType=passenger; a missing user id becomes empty.
        contentUrl = if(!injectedUrl.isNullOrEmpty()) injectedUrl else viewModel!!.baseUrl + if (toLeaderBoard == true) "leaderboard?userId=$userId&eventId=$eventId&userType=passenger" else "events-detail?userId=$userId&eventId=$eventId&userType=passenger"

        // Without a URL there is nothing to show, so the activity closes.
        if(contentUrl.isNullOrEmpty()) {
            activity?.finish()
            return
        }
        requireView().findViewById<WebView>(R.id.wvContent).apply {
            initSettings()
            loadUrl(contentUrl!!)
        }
        requireView().findViewById<WebView>(R.id.wvContent).webViewClient = object : WebViewClient() {
            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                this@FeedDetailFragment.view?.findViewById<WebView>(R.id.wvContent)?.visible()
                this@FeedDetailFragment.view?.findViewById<View>(R.id.viewEmpty)?.gone()

                super.onPageStarted(view, url, favicon)
            }

            override fun onReceivedError(
                view: WebView?,
                request: WebResourceRequest?,
                error: WebResourceError?
            ) {
                // Only the page itself failing shows the empty state; a failed image or script
                // of a loaded page leaves it shown.
                if (request?.isForMainFrame != true) return
                // Invisible rather than gone keeps the WebView's space in the layout while the
                // empty state shows; onPageStarted makes it visible again on the next load.
                this@FeedDetailFragment.view?.findViewById<WebView>(R.id.wvContent)?.invisible()
                showEmptyState()
            }

            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                // A resolved intent is started in place of loading the URL in the WebView (true),
                // and a VIEW intent also closes this screen. With no intent, false lets the
                // WebView load the URL itself.
                resolveIntent(url?.trim())?.let { intent ->
                    startActivity(intent)
                    if (intent.action == Intent.ACTION_VIEW) {
                        activity?.finish()
                    }
                    return true
                }
                return false
            }

        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swFeed).setOnRefreshListener {
            reloadWebView()
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swFeed).viewTreeObserver.addOnGlobalLayoutListener {
            updateRefreshEnabled()
        }

        // Page scripts reach this object as JSBridge. Android calls @JavascriptInterface methods
        // on a background thread, not the main thread, so each action is run on the main thread.
        requireView().findViewById<WebView>(R.id.wvContent).addJavascriptInterface(JsBridge(), "JSBridge")
    }

    inner class JsBridge{
        @JavascriptInterface
        fun showMessageInNative(message: String) {
            // Parsing happens on the bridge thread, before the hop to the main thread, so
            // malformed JSON makes Gson throw there.
            val jsMessage = Gson().fromJson(message, JsMessage::class.java)
            activity?.runOnUiThread { when(jsMessage.action){
                "closeVoucherScreen", "closeEventUIView", "close" -> leaveScreen()
                "shareEventUIView" -> {
                    var url = jsMessage.shareUrl
                    val code = viewModel!!.referralCode
                    // Only a non-empty share URL gets the app id, referral code and passenger type
                    // appended; an empty or null one is passed on unchanged.
                    if(!url.isNullOrEmpty()){
                        url = "$url&appId=YOUR_APP_ID&referralCode=$code&userType=passenger"
                    }
                    activity?.showLoading()
                    viewModel!!.shareEvent(url, eventId, activity = requireActivity())
                }
                "shareLeaderboardView" -> {
                    var leaderboardUrl = jsMessage.shareUrl
                    if(!leaderboardUrl.isNullOrEmpty()) {
                        val code = viewModel!!.referralCode
                        leaderboardUrl = "$leaderboardUrl&appId=YOUR_APP_ID&referralCode=$code"
                        // The passenger type is added only when the page's URL lacks it, so it is
                        // not repeated.
                        if(!leaderboardUrl.contains("userType=passenger")) leaderboardUrl = "$leaderboardUrl&userType=passenger"

                    }
                    activity?.showLoading()
                    viewModel!!.shareLeaderboard(leaderboardUrl, eventId, "leaderboard", requireActivity())
                }
                else -> return@runOnUiThread
            } }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun getLayoutId() = R.layout.feed_detail_frag
}
