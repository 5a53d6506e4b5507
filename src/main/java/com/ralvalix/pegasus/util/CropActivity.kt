package com.ralvalix.pegasus.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.core.content.FileProvider
import java.io.File

/** Returns the picked image (intent data) as a file of its own: extras "data" (its Uri) and "file" (its path); no crop editor. */
class CropActivity : Activity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val out = newFile(this, "crop_", "jpg")
        val copied = runCatching { contentResolver.openInputStream(intent.data!!)!!.use { input -> out.outputStream().use { input.copyTo(it) } } }
        setResult(if (copied.isSuccess) RESULT_OK else RESULT_CANCELED, Intent().putExtra("data", Uri.fromFile(out)).putExtra("file", out.path))
        finish()
    }

    companion object {
        private fun newFile(context: Context, prefix: String, ext: String) = File(context.cacheDir, "$prefix${System.currentTimeMillis()}.$ext")

        /** Where the camera writes a new picture (a content Uri of this app's file provider). */
        @JvmStatic
        fun createImageUri(context: Context): Uri =
            FileProvider.getUriForFile(context, context.packageName + ".files", newFile(context, "photo_", "jpg"))

        @JvmStatic
        fun createVoiceFile(context: Context): File = newFile(context, "voice_", "mp4").apply { createNewFile() }

        @JvmStatic
        fun createCropIntent(activity: Activity, uri: Uri, square: Boolean): Intent = Intent(activity, CropActivity::class.java).setData(uri)
    }
}
