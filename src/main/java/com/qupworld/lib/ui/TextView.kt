package com.qupworld.lib.ui

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/** The app's text view. */
class TextView(context: Context, attrs: AttributeSet?) : AppCompatTextView(context, attrs)
