package com.ralvalix.pegasus

import android.content.Context
import androidx.lifecycle.ViewModel
import com.google.gson.Gson
import com.ralvalix.pegasus.ui.about.AboutActivity
import com.ralvalix.pegasus.ui.about.AboutViewModel
import com.ralvalix.pegasus.ui.emergency.EmergencyActivity
import com.ralvalix.pegasus.ui.emergency.EmergencyViewModel
import com.ralvalix.pegasus.ui.book.detail.MyBookDetailActivity
import com.ralvalix.pegasus.ui.food.FoodActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.profile.ProfileActivity
import com.ralvalix.pegasus.ui.profile.ProfileViewModel
import com.ralvalix.pegasus.ui.home.singlemenu.MenuInboxActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MenuPaymentActivity
import com.ralvalix.pegasus.ui.home.singlemenu.MyBookActivity
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.events.EventsActivity
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailActivity
import com.ralvalix.pegasus.ui.feed_detail.FeedDetailModule
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedModule
import com.ralvalix.pegasus.ui.payment_completed.rate_detail_frag.RateDetailActivity
import com.ralvalix.pegasus.ui.intercity.IntercityActivity
import com.ralvalix.pegasus.ui.intercity.calendar.CalendarActivity
import com.ralvalix.pegasus.ui.location.LocationActivity
import com.ralvalix.pegasus.ui.location2.Location2Activity
import com.ralvalix.pegasus.ui.launch.LauncherActivity
import com.ralvalix.pegasus.ui.payment_method.CardActivity
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.messages.MessagesModule
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.ralvalix.pegasus.ui.note.NoteModule
import com.ralvalix.pegasus.ui.point.PointActivity
import com.ralvalix.pegasus.ui.pointhistory.PointHistoryActivity
import com.ralvalix.pegasus.ui.promo.PromoActivity
import com.ralvalix.pegasus.ui.refer.ReferActivity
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
import unnamed.AddCardViewModel
import unnamed.AppApi
import unnamed.BookPresenter
import unnamed.EventBus
import unnamed.FeedDetailViewModel
import unnamed.FoodViewModel
import unnamed.IntercityViewModel
import unnamed.LocalDataSource
import unnamed.Location2ViewModel
import unnamed.LauncherViewModel
import unnamed.MenuApi
import unnamed.MessagesViewModel
import unnamed.NoteViewModel
import unnamed.PaymentCompletedPresenter
import unnamed.PointHistoryViewModel
import unnamed.PointViewModel
import unnamed.PromoViewModel
import unnamed.ReferViewModel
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
    abstract fun aboutActivity(): AboutActivity

    @ContributesAndroidInjector
    abstract fun emergencyActivity(): EmergencyActivity

    @ContributesAndroidInjector
    abstract fun profileActivity(): ProfileActivity

    @ContributesAndroidInjector
    abstract fun myBookActivity(): MyBookActivity

    @ContributesAndroidInjector
    abstract fun myBookDetailActivity(): MyBookDetailActivity

    @ContributesAndroidInjector
    abstract fun menuPaymentActivity(): MenuPaymentActivity

    @ContributesAndroidInjector
    abstract fun menuInboxActivity(): MenuInboxActivity

    @ContributesAndroidInjector
    abstract fun cardActivity(): CardActivity

    @ContributesAndroidInjector(modules = [MessagesModule::class])
    abstract fun messagesActivity(): MessagesActivity

    @ContributesAndroidInjector(modules = [NoteModule::class])
    abstract fun noteActivity(): NoteActivity

    @ContributesAndroidInjector
    abstract fun addCardActivity(): AddCardActivity

    @ContributesAndroidInjector
    abstract fun eventsActivity(): EventsActivity

    @ContributesAndroidInjector(modules = [FeedDetailModule::class])
    abstract fun feedDetailActivity(): FeedDetailActivity

    @ContributesAndroidInjector(modules = [PaymentCompletedModule::class])
    abstract fun paymentCompletedActivity(): PaymentCompletedActivity

    @ContributesAndroidInjector
    abstract fun rateDetailActivity(): RateDetailActivity

    @ContributesAndroidInjector
    abstract fun pointActivity(): PointActivity

    @ContributesAndroidInjector
    abstract fun pointHistoryActivity(): PointHistoryActivity

    @ContributesAndroidInjector
    abstract fun promoActivity(): PromoActivity

    @ContributesAndroidInjector
    abstract fun referActivity(): ReferActivity

    @ContributesAndroidInjector
    abstract fun foodActivity(): FoodActivity

    @ContributesAndroidInjector
    abstract fun paymentPendingActivity(): PaymentPendingActivity

    @ContributesAndroidInjector
    abstract fun topupActivity(): TopupActivity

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

    @Binds
    @IntoMap
    @ViewModelKey(MessagesViewModel::class)
    abstract fun messagesViewModel(viewModel: MessagesViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(NoteViewModel::class)
    abstract fun noteViewModel(viewModel: NoteViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(AddCardViewModel::class)
    abstract fun addCardViewModel(viewModel: AddCardViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FeedDetailViewModel::class)
    abstract fun feedDetailViewModel(viewModel: FeedDetailViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PaymentCompletedPresenter::class)
    abstract fun paymentCompletedPresenter(viewModel: PaymentCompletedPresenter): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PointViewModel::class)
    abstract fun pointViewModel(viewModel: PointViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PointHistoryViewModel::class)
    abstract fun pointHistoryViewModel(viewModel: PointHistoryViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(PromoViewModel::class)
    abstract fun promoViewModel(viewModel: PromoViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(ReferViewModel::class)
    abstract fun referViewModel(viewModel: ReferViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(FoodViewModel::class)
    abstract fun foodViewModel(viewModel: FoodViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(WalletViewModel::class)
    abstract fun walletViewModel(viewModel: WalletViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(IntercityViewModel::class)
    abstract fun intercityViewModel(viewModel: IntercityViewModel): ViewModel

    @Binds
    @IntoMap
    @ViewModelKey(Location2ViewModel::class)
    abstract fun location2ViewModel(viewModel: Location2ViewModel): ViewModel
}
