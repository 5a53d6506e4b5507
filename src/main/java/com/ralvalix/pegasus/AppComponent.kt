package com.ralvalix.pegasus

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.about.AboutViewModel
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyViewModel
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.profile.ProfileViewModel
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import dagger.Binds
import dagger.BindsInstance
import dagger.Component
import dagger.MapKey
import dagger.Module
import dagger.Provides
import dagger.android.AndroidInjectionModule
import dagger.android.ContributesAndroidInjector
import dagger.multibindings.IntoMap
import javax.inject.Singleton
import kotlin.reflect.KClass
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import unnamed.AppApi
import unnamed.BookPresenter
import unnamed.EventBus
import unnamed.LauncherViewModel
import unnamed.MenuApi
import unnamed.ViewModelFactory

@Singleton
@Component(modules = [AndroidInjectionModule::class, AppModule::class, ActivityBindings::class, ViewModelBindings::class])
interface AppComponent {
    fun inject(app: App)

    fun viewModelFactory(): ViewModelFactory

    fun eventBus(): EventBus

    @Component.Factory
    interface Factory {
        fun create(@BindsInstance context: Context): AppComponent
    }
}

@Module
object AppModule {
    @Provides
    @Singleton
    fun gson(): Gson = Gson()

    @Provides
    @Singleton
    fun okHttp(): OkHttpClient = OkHttpClient()

    /** Every call passes its full address (@Url), so the base address is never used. */
    @Provides
    @Singleton
    fun retrofit(client: OkHttpClient, gson: Gson): Retrofit = Retrofit.Builder().baseUrl("http://127.0.0.1/")
        .client(client).addConverterFactory(GsonConverterFactory.create(gson)).build()

    @Provides
    @Singleton
    fun appApi(retrofit: Retrofit): AppApi = retrofit.create(AppApi::class.java)

    @Provides
    @Singleton
    fun menuApi(retrofit: Retrofit): MenuApi = retrofit.create(MenuApi::class.java)
}

@Module
abstract class ActivityBindings {
    @ContributesAndroidInjector
    abstract fun launcherActivity(): LauncherActivity

    @ContributesAndroidInjector
    abstract fun homeActivity(): HomeActivity

    @ContributesAndroidInjector
    abstract fun aboutActivity(): AboutActivity

    @ContributesAndroidInjector
    abstract fun emergencyActivity(): EmergencyActivity

    @ContributesAndroidInjector
    abstract fun profileActivity(): ProfileActivity
}

@MapKey
annotation class ViewModelKey(val value: KClass<out ViewModel>)

@Module
abstract class ViewModelBindings {
    @Binds
    @IntoMap
    @ViewModelKey(LauncherViewModel::class)
    abstract fun launcherViewModel(viewModel: LauncherViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(BookPresenter::class)
    abstract fun bookPresenter(viewModel: BookPresenter): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(AboutViewModel::class)
    abstract fun aboutViewModel(viewModel: AboutViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(EmergencyViewModel::class)
    abstract fun emergencyViewModel(viewModel: EmergencyViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ProfileViewModel::class)
    abstract fun profileViewModel(viewModel: ProfileViewModel): ViewModel
}
