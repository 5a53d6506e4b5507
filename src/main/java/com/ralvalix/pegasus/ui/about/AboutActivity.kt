package com.ralvalix.pegasus.ui.about

import android.os.Bundle
import android.text.Html
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import javax.inject.Inject
import unnamed.BaseViewModel
import unnamed.launchRequest

/** About: the fleet's about content from the server. */
class AboutActivity : AppActivity2<AboutViewModel>() {
    override fun getViewModelClass() = AboutViewModel::class.java

    override fun getLayoutResId() = R.layout.about_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.about)
        viewModel.content.observe(this) { findViewById<TextView>(R.id.tvContent).text = Html.fromHtml(it, Html.FROM_HTML_MODE_LEGACY) }
        viewModel.load()
    }
}

class AboutViewModel @Inject constructor() : BaseViewModel() {
    val content = MutableLiveData<String>()

    fun load() = launchRequest(viewModelScope, { api().getAboutSetting() }) { content.value = it.content.orEmpty() }
}
