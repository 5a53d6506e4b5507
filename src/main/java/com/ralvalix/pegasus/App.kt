package com.ralvalix.pegasus

import android.app.Application
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector
import javax.inject.Inject
import unnamed.AppLanguage
import unnamed.LanguageManager

/** The application: builds the Dagger graph that injects every activity. */
class App : Application(), HasAndroidInjector {
    @Inject
    lateinit var androidInjector: DispatchingAndroidInjector<Any>

    lateinit var component: AppComponent

    override fun onCreate() {
        super.onCreate()
        component = DaggerAppComponent.factory().create(this)
        component.inject(this)
        // A language picked before is shown again from the start
        getSharedPreferences("app", MODE_PRIVATE).getString("language", null)?.let { code -> AppLanguage.ALL.firstOrNull { it.code == code }?.let { LanguageManager.apply(this, it) } }
    }

    override fun androidInjector() = androidInjector
}
