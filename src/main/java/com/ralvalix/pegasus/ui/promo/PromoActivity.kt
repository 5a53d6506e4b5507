package com.ralvalix.pegasus.ui.promo

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import unnamed.PromoRequest

/** Promotions (issue 5 restores it; only what FoodActivity calls). */
class PromoActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context, request: PromoRequest): Intent = Intent(context, PromoActivity::class.java).putExtra("promoIntent", request)
    }
}
