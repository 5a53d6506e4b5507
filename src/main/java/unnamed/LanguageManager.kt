package unnamed

import android.content.Context
import android.app.AlertDialog
import com.qupworld.applecabs.R
import java.util.Locale

/** A language the app can show: English and the languages of its values-XX resources. */
class AppLanguage(val code: String, val name: String) {
    companion object {
        val ALL = listOf(AppLanguage("en", "English"), AppLanguage("es", "Español"))

        /** The language the app shows now: the one chosen, else the device's when the app has it, else English. */
        fun getLanguage(context: Context, app: String): AppLanguage {
            val code = context.getSharedPreferences("app", Context.MODE_PRIVATE).getString("language", null) ?: Locale.getDefault().language
            return ALL.firstOrNull { it.code == code } ?: ALL[0]
        }
    }
}

object LanguageManager {
    /** Lets the user pick the app language; a new pick is stored and applied, then [onChanged] runs. */
    fun setLanguage(context: Context, current: AppLanguage, onChanged: () -> Unit) {
        AlertDialog.Builder(context).setTitle(R.string.language)
            .setSingleChoiceItems(AppLanguage.ALL.map { it.name }.toTypedArray(), AppLanguage.ALL.indexOfFirst { it.code == current.code }) { dialog, i ->
                dialog.dismiss()
                val picked = AppLanguage.ALL[i]
                if (picked.code != current.code) {
                    apply(context, picked)
                    onChanged()
                }
            }.show()
    }

    @Suppress("DEPRECATION")
    fun apply(context: Context, language: AppLanguage) {
        context.getSharedPreferences("app", Context.MODE_PRIVATE).edit().putString("language", language.code).apply()
        val locale = Locale(language.code)
        Locale.setDefault(locale)
        val resources = context.applicationContext.resources
        resources.updateConfiguration(resources.configuration.apply { setLocale(locale) }, resources.displayMetrics)
    }
}
