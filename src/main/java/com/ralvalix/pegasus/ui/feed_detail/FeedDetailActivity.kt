package com.ralvalix.pegasus.ui.feed_detail

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import dagger.Lazy
import dagger.Module
import dagger.Provides
import javax.inject.Inject
import unnamed.FeedDetailFragment
import unnamed.FeedDetailViewModel
import unnamed.FragmentNavigator
import unnamed.hideLoading

/** A web feed or event page: the "url" extra, or the event ("eventId", "toLeaderBoard") on the events site. */
class FeedDetailActivity : AppActivity2<FeedDetailViewModel>() {
    @Inject
    lateinit var fragment: Lazy<FeedDetailFragment>

    override fun getViewModelClass() = FeedDetailViewModel::class.java

    override fun getLayoutResId() = R.layout.feed_detail_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState == null) FragmentNavigator.addFragment(this, fragment.get(), R.id.container)
        viewModel.loading.observe(this) { if (it == false) hideLoading() }
    }

    override fun onBackPressed() {
        if (!fragment.get().onBackPressed()) super.onBackPressed()
    }

    companion object {
        fun createIntent(context: Context, url: String?): Intent = Intent(context, FeedDetailActivity::class.java).putExtra("url", url)
    }
}

@Module
object FeedDetailModule {
    @Provides
    fun injectedUrl(activity: FeedDetailActivity): String? = activity.intent.getStringExtra("url")
}
