/*
 * A stateless object: each call gets its storage, notifier and context as parameters. Booking
 * pushes go through update or end, which load the booking first and then save or delete it before
 * the notification is shown. Other pushes show a plain notification, post to the notifier's bus or
 * start a screen. Wallet, top-up, balance and popup calls take no storage at all.
 */
package unnamed

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity

/**
 * Turns server pushes into the stored booking, a notification and the bus events the screens
 * follow. A push's info (else the stored booking) is saved with the push's status; pushes that
 * end a booking delete it and post it with updateStatus -1.
 */
object BookingNotifier {
    /**
     * Held as a class name string because the receipt is started through setClassName.
     */
    private val RECEIPT = PaymentCompletedActivity::class.java.name
    /**
     * Keyed by an inbox Notification's type; a type not listed here gives no screen to open.
     */
    private val INBOX = mapOf(
        "promo" to "com.ralvalix.pegasus.ui.promo.PromoActivity",
        "referral" to "com.ralvalix.pegasus.ui.refer.ReferActivity",
        "card" to "com.ralvalix.pegasus.ui.payment_method.CardActivity"
    )

    /**
     * assigned picks the assigned text over the accepted one; both go through update.
     */
    fun notifyDriverAccepted(assigned: Boolean, r: BookDriverAcceptResponse, db: LocalDataSource, n: AppNotifier, c: Context) =
        update(r, db, n, c, if (assigned) R.string.push_assigned else R.string.push_accepted)
    /**
     * Looks the stored booking up by the id inside the push's info rather than the push's own
     * bookId.
     */
    fun notifyDriverArrived(r: BookDriverArrivedResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_arrived, r.info?.bookId)
    fun notifyStartedTrip(r: BookStartTripResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_started)
    /**
     * Cancel, no-driver, no-show, incident, trip-cancel and merchant-denied pushes go through end,
     * which deletes the stored booking.
     */
    fun notifyCanceled(r: BookCancelResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_canceled)
    fun notifyNoDriver(r: BookNoDriverResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_no_driver)
    fun notifyStoppedDispatch(r: BookStopDispatchResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_stopped_dispatch)
    fun notifyDispatchTimeout(r: BookDispatchTimeOutResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_dispatch_timeout)
    /**
     * also runs after update even when update found no booking, so BookUpdateEvent is always
     * posted.
     */
    fun notifyBookingUpdated(r: BookUpdateResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_updated).also { n.bus.post(BookUpdateEvent(r.bookId)) }
    fun notifyNoShow(r: BookNowShowResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_no_show)
    fun notifyIncident(r: BookIncidentResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_incident)
    fun notifyMatched(r: BookMatchedResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_matched)
    fun notifyArrivedSender(r: BookDriverArrivedSenderResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_arrived_sender)
    fun notifyArrivedBuyer(r: BookDriverArrivedBuyerResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_arrived_buyer)
    fun notifyArrivedMerchant(r: BookDriverArrivedMerchantResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_arrived_merchant)
    fun notifyArrivedRecipient(r: BookDriverArrivedRecipientResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_arrived_recipient)
    fun notifyCollectedGoods(r: BookDriverCollectGoodsResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_collected_goods)
    fun notifyCollectedCash(r: BookDriverCollectedCashResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_collected_cash)
    fun notifyDelivered(r: BookDeliveredResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_delivered)
    fun notifyAcceptedByAnother(r: AnotherAcceptEvent, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_accepted_by_another)
    fun notifyTripCanceled(r: TripCancelResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_canceled)
    fun notifyRemainingAmount(r: RemainingModel, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_remaining)
    fun notifyMovedToMarketplace(r: MoveToMarketResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_marketplace)
    fun notifyMerchantAccepted(r: MerchantAcceptResponse, db: LocalDataSource, n: AppNotifier, c: Context) = update(r, db, n, c, R.string.push_merchant_accepted)
    fun notifyMerchantDenied(r: MerchantDenyResponse, db: LocalDataSource, n: AppNotifier, c: Context) = end(r, db, n, c, R.string.push_merchant_denied)

    fun notifyNewBooking(book: Book?, db: LocalDataSource, n: AppNotifier, c: Context) {
        // A null booking is dropped without saving or notifying.
        book ?: return
        db.saveBooking(book)
        n.showBookingMessage(book, c.getString(R.string.push_new))
    }

    /** A finished ride opens its receipt; a delivery's receipt shows its payment detail. */
    fun notifyCompleted(r: BookCompletedResponse, db: LocalDataSource, n: AppNotifier, c: Context, silent: Boolean) {
        // Returns with no receipt when no booking is found. silent only quiets the notification,
        // so the receipt still opens. FLAG_ACTIVITY_NEW_TASK is required when starting an activity
        // from a non-Activity context. delivery is true only when jobType equals "delivery".
        val book = update(r, db, n, c, R.string.push_completed, silent = silent) ?: return
        c.startActivity(Intent().setClassName(c, RECEIPT).putExtra("bookId", book.bookId).putExtra("delivery", book.jobType == "delivery")
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    fun notifyChangePaymentMethod(r: RequestChangeMethodResponse, db: LocalDataSource, n: AppNotifier, c: Context, silent: Boolean) {
        // The push itself is posted to the bus even when update found no booking.
        update(r, db, n, c, R.string.push_change_method, silent = silent)
        n.bus.post(r)
    }

    fun notifyChat(r: MessageReceive, db: LocalDataSource, n: AppNotifier, c: Context) {
        // The notification is keyed by the booking id, and the chat message carries the current
        // time in milliseconds as a string.
        n.show(r.bookId, c.getString(R.string.push_chat, r.msg))
        n.bus.post(ChatMessage(r.bookId, r.id, false, r.msg, System.currentTimeMillis().toString(), 0))
    }

    /** An inbox message opens Promo, Refer or Cards by its type, with its campaign. */
    fun notifyNewInbox(r: Notification, db: LocalDataSource, n: AppNotifier, c: Context) {
        // Null when the type is missing from INBOX, in which case n.show gets a null screen.
        val screen = INBOX[r.type]?.let { Intent().setClassName(c, it).putExtra("is_from_notification", true).putExtra("campaignId", r.campaignId) }
        n.show(r.id, r.msg.orEmpty(), screen)
    }

    fun notifyPayByWallet(model: WalletPayment.PaymentModel, n: AppNotifier, c: Context, silent: Boolean) {
        // silent skips only the notification; the model and then a WalletEvent wrapping it are
        // posted either way.
        if (!silent) n.show("wallet", c.getString(R.string.push_pay_by_wallet))
        n.bus.post(model)
        n.bus.post(WalletEvent(model))
    }

    fun notifyTopUp(r: TopUpTnGResponse, n: AppNotifier, c: Context) = n.show(r.id, c.getString(R.string.push_top_up))
    fun notifyDriverTopUp(r: DriverTopUpForPaxModel, n: AppNotifier, c: Context) = n.show(r.id, c.getString(R.string.push_driver_top_up))
    fun notifyUpdatedBalance(r: UpdatedBalanceResponse, n: AppNotifier, c: Context) = n.show(r.id, c.getString(R.string.push_balance))
    fun showPopup(r: PopUpModel, n: AppNotifier, c: Context) = n.show(r.id, r.msg.orEmpty())

    /**
     * Cancels the notification under AppNotifier.TAG whose id is bookId.hashCode(); a null bookId
     * gives id 0 through Kotlin's nullable hashCode.
     */
    fun clearNotification(context: Context, bookId: String?) =
        context.getSystemService(NotificationManager::class.java).cancel(AppNotifier.TAG, bookId.hashCode())

    private fun update(r: BookPush<*>, db: LocalDataSource, n: AppNotifier, c: Context, text: Int, bookId: String? = r.bookId, silent: Boolean = false): Book? {
        // Push info counts only when it is a Book; otherwise the stored booking for bookId is
        // used, and with neither the method returns null before saving or notifying.
        val book = r.info as? Book ?: db.getBooking(bookId) ?: return null
        // A null push status keeps the stored status; for example, status 5 in the push overwrites
        // a stored 3 before the save.
        r.status?.let { book.status = it }
        db.saveBooking(book)
        n.showStatusChanged(book, c.getString(text), silent)
        return book
    }

    private fun end(r: BookPush<Book>, db: LocalDataSource, n: AppNotifier, c: Context, text: Int) {
        val book = r.info ?: db.getBooking(r.bookId) ?: return
        // The -1 is set only on the in-memory object passed to the notification; the stored copy
        // is deleted, not rewritten, and the push's status is not applied.
        book.updateStatus = -1
        db.deleteBooking(book.bookId)
        n.showStatusChanged(book, c.getString(text), false)
    }
}
