package com.ralvalix.pegasus.ui.book.detail

import androidx.appcompat.app.AppCompatActivity

/** Booking detail (another issue writes it; FoodActivity opens it with "bookId"). */
class MyBookDetailActivity : AppCompatActivity()
