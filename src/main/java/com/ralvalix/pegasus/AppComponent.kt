package com.ralvalix.pegasus

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ralvalix.pegasus.ui.food.FoodActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import com.ralvalix.pegasus.ui.payment_pending.PaymentPendingActivity
import com.ralvalix.pegasus.ui.wallet.topup.TopupActivity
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
import unnamed.FoodViewModel
import unnamed.LauncherViewModel
import unnamed.LocalDataSource
import unnamed.MenuApi
import unnamed.RemoteDataSource
import unnamed.ViewModelFactory
import unnamed.WalletViewModel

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
    abstract fun foodActivity(): FoodActivity

    @ContributesAndroidInjector
    abstract fun paymentPendingActivity(): PaymentPendingActivity

    @ContributesAndroidInjector
    abstract fun topupActivity(): TopupActivity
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
    @ViewModelKey(FoodViewModel::class)
    abstract fun foodViewModel(viewModel: FoodViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(WalletViewModel::class)
    abstract fun walletViewModel(viewModel: WalletViewModel): ViewModel
}
