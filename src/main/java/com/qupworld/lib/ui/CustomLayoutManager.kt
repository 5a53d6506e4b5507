package com.qupworld.lib.ui

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager

open class CustomLayoutManager(context: Context) : LinearLayoutManager(context)
