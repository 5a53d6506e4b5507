package com.ralvalix.pegasus.ui.card

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import unnamed.AddCardRequest

/** Add a card (another issue writes it; only what FoodActivity calls). */
class AddCardActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context, request: AddCardRequest): Intent =
            Intent(context, AddCardActivity::class.java).putExtra("gateway", request.gateway?.gateway).putExtra("isDefault", request.isDefault)
    }
}
