package com.ralvalix.pegasus.ui.book.detail

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

/** Minimal booking detail (issue 6 writes the full one): shows the booking id it is opened with. */
class MyBookDetailActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(TextView(this).apply { text = intent.getStringExtra("bookId") })
    }
}
