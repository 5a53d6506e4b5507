package com.ralvalix.pegasus.data.source

import android.app.Service
import android.content.Intent
import android.os.IBinder

class QUpService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null
}
