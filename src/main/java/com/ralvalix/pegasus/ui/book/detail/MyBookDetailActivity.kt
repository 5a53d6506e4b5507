package com.ralvalix.pegasus.ui.book.detail

import android.os.Bundle
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.AppActivity2
import unnamed.BookPresenter

/** A booking's details, by the "bookId" extra: the one stored on this device, else the server's. */
class MyBookDetailActivity : AppActivity2<BookPresenter>() {
    override fun getViewModelClass() = BookPresenter::class.java

    override fun getLayoutResId() = R.layout.book_detail_act

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.book.observe(this) { book ->
            findViewById<TextView>(R.id.tvDetail).text = if (book == null) getString(R.string.booking_not_found)
            else listOfNotNull(book.bookId, book.pickUpTime, book.pickup?.address, book.destination?.address, book.driverName, book.plateNumber).joinToString("\n")
        }
        viewModel.loadBook(intent.getStringExtra("bookId"))
    }
}
