package com.ralvalix.pegasus.ui.note

import android.content.Context
import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import java.io.Serializable

/** The note screen (its content comes with issue 8): opened with the note data and a mode, "edit" or "view". */
class NoteActivity : AppCompatActivity() {
    companion object {
        fun createIntent(context: Context, data: Serializable?, mode: String): Intent =
            Intent(context, NoteActivity::class.java).putExtra("data", data).putExtra("mode", mode)
    }
}
