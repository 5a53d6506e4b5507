package com.ralvalix.pegasus

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.intercity.IntercityActivity
import com.ralvalix.pegasus.ui.intercity.calendar.CalendarActivity
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.ralvalix.pegasus.ui.location2.Location2Activity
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
import unnamed.IntercityViewModel
import unnamed.LocalDataSource
import unnamed.Location2ViewModel
import unnamed.LauncherViewModel
import unnamed.MenuApi
import unnamed.RemoteDataSource
import unnamed.ViewModelFactory

@Singleton
@Component(modules = [AndroidInjectionModule::class, AppModule::class, ActivityBindings::class, ViewModelBindings::class])
interface AppComponent {
    fun inject(app: App)

    fun viewModelFactory(): ViewModelFactory

    fun remoteDataSource(): RemoteDataSource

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
    fun okHttp(local: LocalDataSource): OkHttpClient = OkHttpClient.Builder().addInterceptor { chain ->
        val token = local.getToken()
        chain.proceed(if (token == null) chain.request() else chain.request().newBuilder().header("Authorization", "Bearer $token").build())
    }.build()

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
    abstract fun intercityActivity(): IntercityActivity

    @ContributesAndroidInjector
    abstract fun calendarActivity(): CalendarActivity

    @ContributesAndroidInjector
    abstract fun locationActivity(): LocationActivity

    @ContributesAndroidInjector
    abstract fun location2Activity(): Location2Activity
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
    @ViewModelKey(IntercityViewModel::class)
    abstract fun intercityViewModel(viewModel: IntercityViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(Location2ViewModel::class)
    abstract fun location2ViewModel(viewModel: Location2ViewModel): ViewModel
}
