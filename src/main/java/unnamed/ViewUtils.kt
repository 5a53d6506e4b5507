package unnamed

import android.view.View

fun View.setOnClick(action: () -> Unit) = setOnClickListener { action() }
