package com.qupworld.lib.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

/** A vertical list layout. */
class CustomLayoutManager(context: Context) : LinearLayoutManager(context)
