/*
 * Drives the screen shown after a ride ends: it waits for the payment receipt, lets the rider pick
 * or change a payment method, add a tip and rate the driver and vehicle, then leaves for the home
 * screen. onViewCreated registers observers on the presenter's LiveData streams and then calls
 * loadPaymentData. Receipts flow through handleReceiptResponse, updateReceiptUi and
 * updatePaymentStatus, which switch between waiting and rating views and set paymentPending.
 * Payment methods reach handlePaymentMethods, which opens the bottom sheet or replays a response
 * stored in args.data. Responses branch by return code to Stripe confirmation, web pages or wallet
 * apps, and tip results end in completeRide, which may launch the in-app review before
 * navigateHome.
 */
package unnamed

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.location.Location
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.AdapterView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.RatingBar
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.animation.GlideAnimation
import com.bumptech.glide.request.target.SimpleTarget
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory
import com.google.android.play.core.tasks.Task
import com.ralvalix.pegasus.ui.card.AddCardActivity
import com.ralvalix.pegasus.ui.home.HomeActivity
import com.ralvalix.pegasus.ui.messages.MessagesActivity
import com.ralvalix.pegasus.ui.payment_completed.PaymentCompletedActivity
import com.ralvalix.pegasus.ui.payment_completed.rate_detail_frag.RateDetailActivity
import com.ralvalix.pegasus.ui.third_party.ThirdPartyActivity
import com.qupworld.applecabs.R
import com.qupworld.lib.ui.CustomLayoutManager
import com.qupworld.lib.ui.TextView
import com.squareup.otto.Subscribe
import com.stripe.android.PaymentConfiguration
import com.stripe.android.Stripe
import de.hdodenhof.circleimageview.CircleImageView
import java.util.HashMap
import java.util.Locale
import javax.inject.Inject

class PaymentCompletedFragment @Inject constructor()
    : BaseFragment<PaymentCompletedPresenter>() {
    /**
     * Every presenter call goes through this getter, which returns BaseFragment's viewModel;
     * nearly every use dereferences it with !!, so it has to be set before onViewCreated runs.
     */
    private val presenter get() = viewModel

    /**
     * lateinit, assigned only in onViewCreated from args; it stays unset when args are missing and
     * the activity is finished there, which is why onResume checks isInitialized.
     */
    lateinit var bookId: String
    /**
     * Set by updateReceiptUi; when true the total amount and the detail icon are hidden after the
     * receipt is drawn.
     */
    private var hideFare = false
    /**
     * One-shot flag: when set, the next onTipOptionChecked call is swallowed and the flag cleared,
     * so RadioGroup.check calls made by code do not apply a tip a second time.
     */
    private var ignoreTipChange = false
    /**
     * Copied from presenter.hasVehicleRating() in updateRatingViews; it gates the vehicle checks
     * in onRateSubmitTap and shouldRequestReview and the vehicle entry in submitRating.
     */
    private var vehicleRatingShown = false
    /**
     * True when the book's travelerType is 1; passed to CreditCard.addAddCardOption and combined
     * with the presenter's traveler card setting to hide the fare.
     */
    private var isTraveler = false
    private var paymentPending = false
    /**
     * Set by onPaymentResponse when a response offers nothing usable, cleared by
     * handleClientSecret and by the retry dialog; handlePaymentMethods reads it to decide whether
     * to show the sheet.
     */
    private var retryPending = false
    /**
     * Request code for AddCardActivity; onActivityResult treats an OK result with this code as a
     * newly added card.
     */
    private val requestCode = 1
    /**
     * Filled in updateBookUi only for superHelper books; callDriver reads both.
     */
    private var driverPhone = ""
    private var vehiclePhone = ""
    private lateinit var paymentMethodAdapter: PaymentMethodAdapter

    /**
     * Snapshot of the adapter's selection, taken when Apply is tapped in updatePaymentMethod.
     */
    private var selectedCard: CreditCard? = null
    /**
     * Current tip in the receipt currency, 0.0 meaning none. Sent with the rating, and
     * onTipResponse uses it to decide whether a success or failure toast is shown.
     */
    private var tipAmount = 0.0
    /**
     * Wallet payment taken from the last receipt response; its response model feeds
     * showTngPayDialog when the book's paymentType is 14.
     */
    private var payByWallet: WalletPayment? = null
    private var receipt: Receipt? = null
    /**
     * Card-add settings from the latest payment methods; null until they arrive, which makes
     * openAddCard return and handleClientSecret take the retry path.
     */
    private var addCardInfo: PaymentMethods.AddCard? = null
    /**
     * Kept after confirmStripePayment so onActivityResult can hand results to StripeHelper; while
     * null no Stripe result is processed.
     */
    private var stripe: Stripe? = null
    /**
     * Filled by onContactsLoaded; showSOSDialog copies it into a new adapter each time the dialog
     * opens, so contacts loaded later appear on the next open.
     */
    private val emergencyContacts = ArrayList<EmergencyContact>()
    private var emergencyContactsView: RecyclerView? = null
    private var emergencyPhone: String? = ""
    private var paymentSheet: BottomSheetDialog? = null
    private var tngDialog: AlertDialog? = null
    private var sosDialog: AlertDialog? = null
    private var applyButton: Button? = null
    private var reviewInfo: ReviewInfo? = null
    private var reviewManager: ReviewManager? = null

    /**
     * Injected activity arguments. data holds a payment response or wallet model that is replayed
     * later, and msg holds the latest server message shown in the payment sheet.
     */
    @JvmField @Inject var args: PaymentCompletedActivity.Args? = null
    /**
     * Last preset tip button that was actually applied; the custom tip dialog's Cancel re-checks
     * it.
     */
    private var selectedTipId = RadioGroup.NO_ID
    /**
     * Preset tip values written by updateTipOptions from the first three price groups; each stays
     * at its old value, initially 0.0, when its group has no positive price in the receipt
     * currency.
     */
    private var tip5 = 0.0
    private var tip10 = 0.0
    private var tip15 = 0.0

    override fun getLayoutId(): Int {
        return R.layout.payment_completed_fragment
    }

    /**
     * Returns true on every path, consuming back. release() runs first; while a payment is pending
     * the presenter is asked to cancel it and the screen stays, otherwise HomeActivity opens with
     * extra from=1 and the host activity finishes.
     */
    override fun onBackPressed(): Boolean {
        presenter!!.release()
        if (paymentPending) {
            presenter!!.cancelPayment(bookId)
        } else {
            val activity = activity
            if (activity != null) {
                activity.startActivity(
                    Intent(getActivity(), HomeActivity::class.java)
                        .putExtra("from", 1))
                activity.finish()
            }
        }
        return true
    }

    override fun onResume() {
        super.onResume()
        // remove notification tray
        if (::bookId.isInitialized && bookId.isNotEmpty()) {
            val notificationManager = activity?.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            notificationManager?.cancel("direct_tag", bookId.hashCode())
        }
    }

    override fun onActivityResult(reqCode: Int, resultCode: Int, data: Intent?) {
        // Two independent checks run for every result. With a Stripe instance, StripeHelper reads
        // the result first, and a non-zero result code shows its message and completes the ride;
        // afterwards an OK result under requestCode is read as the card returned by
        // AddCardActivity.
        val stripe = stripe
        if (stripe != null) {
            StripeHelper.onPaymentResult(stripe, reqCode, data) { result ->
                if (result.first != 0) {
                    val message = result.second
                    if (!message.isNullOrEmpty()) {
                        val activity = activity
                        if (activity != null) {
                            ViewUtils.showToastMessage(activity, message, false)
                        }
                    }
                    completeRide()
                }
            }
        }
        if (resultCode == Activity.RESULT_OK && reqCode == requestCode) {
            // The cardAdded extra is cast to CreditCard and passed to onCardAdded, which updates
            // the payment sheet's list.
            onCardAdded(data?.getSerializableExtra("cardAdded") as CreditCard)
        }
    }

    override fun onRequestPermissionsResult(reqCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Only request 103 and only the first grant result are checked; dialPhone() then runs with
        // no number, so it picks the driver phone or the vehicle phone.
        if (permissions.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
            reqCode == 103) {
            dialPhone()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Without args there is no book to show, so the host activity is finished and the rest of
        // setup, including bookId, is skipped.
        val activityArgs = args ?: run {
            activity?.finish()
            return
        }
        bookId = activityArgs.bookId

        // These views start hidden; updatePaymentStatus later shows either the waiting views or
        // the rating controls once a receipt arrives.
        requireView().findViewById<View>(R.id.btnSubmit).hide()
        requireView().findViewById<View>(R.id.tvWaiting).hide()
        requireView().findViewById<View>(R.id.imvWaiting).hide()
        requireView().findViewById<View>(R.id.rtbVehicle).hide()
        requireView().findViewById<View>(R.id.tvTitleRateVehicle).hide()

        updateDetailIcon()
        requireView().findViewById<ImageView>(R.id.imvDetail).setOnClick { openRateDetail() }
        // Close differs from back: with a payment pending it only cancels the payment and skips
        // presenter.release(); otherwise it delegates to onBackPressed.
        requireView().findViewById<View>(R.id.imv_close).setOnClick {
            // cancel pay now if pending
            if (paymentPending) {
                presenter!!.cancelPayment(bookId)
            } else {
                onBackPressed()
            }
        }
        requireView().findViewById<View>(R.id.imvSOS).setOnClick { showSOSDialog() }
        requireView().findViewById<View>(R.id.btnSubmit).setOnClick { onRateSubmitTap() }

        val book = presenter!!.getBook(bookId)
        if (book != null) {
            // A book dispatched to a third party shows the waiting animation and hides payment
            // method, total and detail icon. Other books, and a book the presenter does not know,
            // are marked payment-pending and show the payment fields.
            isTraveler = book.travelerType == 1
            if (book.dispatch3rd) {
                requireView().findViewById<android.widget.TextView>(R.id.tvBookID).text = String.format("#%s", book.bookId)
                requireView().findViewById<TextView>(R.id.tvDriverName).text = book.driverFirstOrFullName
                requireView().findViewById<View>(R.id.tvWaiting).show()
                requireView().findViewById<View>(R.id.imvWaiting).show()

                Glide.with(activity)
                    .load(R.raw.loading_gif)
                    .into(requireView().findViewById<ImageView>(R.id.imvWaiting))

                requireView().findViewById<View>(R.id.tvPaymentMethod).hide()
                requireView().findViewById<View>(R.id.tvTotalAmount).hide()
                requireView().findViewById<View>(R.id.imvDetail).hide()
            } else {
                presenter!!.markPaymentPending(bookId)
                requireView().findViewById<TextView>(R.id.tvPaymentMethod).show()
                requireView().findViewById<TextView>(R.id.tvTotalAmount).show()
                updateDetailIcon()
            }
        } else {
            presenter!!.markPaymentPending(bookId)
            requireView().findViewById<TextView>(R.id.tvPaymentMethod).show()
            requireView().findViewById<TextView>(R.id.tvTotalAmount).show()
            updateDetailIcon()
        }

        if (presenter!!.isSosEnabled()) {
            requireView().findViewById<View>(R.id.imvSOS).show()
        } else {
            requireView().findViewById<View>(R.id.imvSOS).hide()
        }

        // openRateDetail saves driver stars, vehicle stars, comment and book id in that order, and
        // they are read back here by index 0 to 3 only when index 3 equals this book. Example: a
        // saved [4, 5, ok, bookId] sets driver 4, vehicle 5 and the comment ok with the cursor
        // after its last character.
        val ratingsArray = presenter!!.getRatingsArray()
        val ratingBookId = ratingsArray[3]!!
        if (ratingBookId == bookId) {
            requireView().findViewById<RatingBar>(R.id.rtbDriver).rating = ratingsArray[0]!!.toFloat()
            requireView().findViewById<RatingBar>(R.id.rtbVehicle).rating = ratingsArray[1]!!.toFloat()
            requireView().findViewById<EditText>(R.id.edtComment).setText(ratingsArray[2])
            requireView().findViewById<EditText>(R.id.edtComment).setSelection(ratingsArray[2]!!.length)
        }

        // The vehicle phone replaces the driver phone only when the driver phone is an empty
        // string; a null stays null, and showSOSDialog then labels the police button as notify
        // command center.
        emergencyPhone = presenter!!.getDriverPhone()
        if (emergencyPhone != null && emergencyPhone!!.isEmpty()) {
            emergencyPhone = presenter!!.getVehiclePhone()
        }

        // Each stream is observed with viewLifecycleOwner, so callbacks stop when the view is
        // destroyed; all observers are in place before loadPaymentData is called below.
        val paymentMethods = presenter!!.getPaymentMethods()
        paymentMethods.observe(viewLifecycleOwner) { this.onPaymentMethodsChanged(it) }

        val receiptResponse = presenter!!.getReceiptResponse()
        receiptResponse.observe(viewLifecycleOwner) { this.onReceiptResponse(it) }

        val tipResponse = presenter!!.getTipResponse()
        tipResponse.observe(viewLifecycleOwner) { this.onTipResponseReceived(it) }

        val priceUpdates = presenter!!.getPriceUpdates()
        priceUpdates.observe(viewLifecycleOwner) { this.onPriceUpdate(it) }

        val contacts = presenter!!.getContacts()
        contacts.observe(viewLifecycleOwner) { this.onContactsLoaded(it) }

        val bookComplete = presenter!!.getPaymentResult()
        bookComplete.observe(viewLifecycleOwner) { this.onBookCompleted() }

        presenter!!.loadPaymentData()

        requireView().findViewById<RadioGroup>(R.id.rdgTips).setOnCheckedChangeListener { group, checkedId ->
            this.onTipOptionChecked(group, checkedId)
        }

        // Tapping the chosen tip label removes the tip. ignoreTipChange is set because check()
        // fires the change listener, and that call must not be treated as a new choice.
        requireView().findViewById<View>(R.id.tvTipChooses).setOnClick {
            tipAmount = 0.0
            requireView().findViewById<TextView>(R.id.tvTipChooses).hide()
            requireView().findViewById<Button>(R.id.btnSubmit).text = getString(R.string.submit)

            ignoreTipChange = true
            selectedTipId = RadioGroup.NO_ID
            requireView().findViewById<RadioGroup>(R.id.rdgTips).check(selectedTipId)
        }

        requireView().findViewById<RatingBar>(R.id.rtbDriver).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            this.onDriverRatingChanged(ratingBar, rating, fromUser)
        }

        requireView().findViewById<RatingBar>(R.id.rtbVehicle).setOnRatingBarChangeListener { ratingBar, rating, fromUser ->
            this.onVehicleRatingChanged(ratingBar, rating, fromUser)
        }

        // Requested up front so reviewInfo may already be present when completeRide decides to
        // launch the in-app review.
        requestReviewInfo()

        // For deliveries a PaymentDetailFragment is added to flContainer only when none is there
        // yet, so a child fragment restored by the fragment manager is not added twice.
        if (args?.delivery == true) {
            requireView().findViewById<FrameLayout>(R.id.flContainer).show()
            if (childFragmentManager.findFragmentById(R.id.flContainer) == null) {
                StripeHelper.addFragment(childFragmentManager, PaymentDetailFragment(), R.id.flContainer)
            }
        }
    }

    /**
     * The request completes asynchronously: onReviewInfoReceived stores the info or logs the
     * error, and the failure listener logs too. requestReview goes straight home when reviewInfo
     * is still null.
     */
    private fun requestReviewInfo() {
        reviewManager = ReviewManagerFactory.create(requireContext())
        val managerInfoTask: Task<ReviewInfo>? = reviewManager?.requestReviewFlow()
        managerInfoTask?.addOnCompleteListener { this.onReviewInfoReceived(it) }
            ?.addOnFailureListener { this.onReviewRequestFailed(it) }
    }

    private fun onReviewRequestFailed(error: Exception) {
        logReviewError(error)
    }

    // --- Subscribe methods for event bus ---

    @Subscribe
    fun onBookUpdated(event: BookUpdateEvent) {
        // Events for other books are ignored; for this book the receipt is reloaded from the
        // presenter and the totals redrawn.
        if (bookId == event.bookId) {
            receipt = presenter!!.getReceipt(bookId)
            updateTotalAmount()
        }
    }

    /**
     * Copies the server message into args.msg for the payment sheet and redraws the book. Update
     * status -5 or -4 drops any stored response, marks the payment pending again and closes the
     * sheet; -1 shows the message with an action that opens home and finishes. Other statuses only
     * redraw.
     */
    @Subscribe
    fun onBookStatusChanged(event: BookStatusEvent) {
        val book = event.book
        if (bookId != book.bookId) {
            return
        }
        args!!.msg = book.msg
        updateBookUi()
        val updateStatus = book.updateStatus
        if (updateStatus == -5 || updateStatus == -4) {
            args!!.data = null
            presenter!!.markPaymentPending(bookId)
            paymentSheet?.cancel()
        } else if (updateStatus == -1) {
            val activity = activity
            if (activity != null) {
                activity.showSnack(book.msg) {
                    startActivity(
                        Intent(getActivity(), HomeActivity::class.java)
                    )
                    getActivity()?.finish()
                }
            }
        }
    }

    /**
     * A wallet payment model from the event bus opens the TnG dialog, replacing any dialog already
     * shown.
     */
    @Subscribe
    fun onPaymentModelReceived(event: WalletPayment.PaymentModel) {
        showTngPayDialog(event)
    }

    /**
     * Stores the response in args first, so handlePaymentMethods can replay it. With neither
     * client secret nor URL it goes straight to the retry path. Otherwise the return code picks
     * the handler: 113 Stripe, 528 ThirdPartyActivity for result 258, 546 openPayTm, 543
     * openVipps, 544 a plain URL; any other code retries.
     */
    @Subscribe
    fun onPaymentResponse(response: RequestChangeMethodResponse) {
        args?.data = response
        args?.msg = response.msg

        if (response.clientSecret.isNullOrEmpty() && response.url.isNullOrEmpty()) {
            retryPending = true
            updatePickupLocation()
            return
        }
        when (response.returnCode) {
            113 -> handleClientSecret(response.clientSecret)
            528 -> startActivityForResult(
                ThirdPartyActivity.createIntent(
                    requireContext(),
                    response.url,
                    response.type,
                    1
                ),
                258
            )
            546 -> openPayTm(response)
            543 -> openVipps(response)
            544 -> MessageFormatter.openUrl(requireActivity(), response.url)
            else -> {
                retryPending = true
                updatePickupLocation()
            }
        }
    }

    /**
     * Ignores null and other books, comparing ids without case. Codes 1 and 200 open a returned
     * payment page or finish the ride, toasting success only when a tip was set; 527 only toasts
     * and keeps the screen; any other code toasts a failure when a tip was set and still finishes.
     */
    @Subscribe
    fun onTipResponse(response: TipResponse?) {
        if (response == null) {
            return
        }
        if (!response.bookId.equals(bookId, ignoreCase = true)) {
            return
        }
        when (response.returnCode) {
            1, 200 -> {
                if (response.response != null) {
                    val paymentModel = response.response ?: return
                    openPaymentUrl(paymentModel)
                } else if (tipAmount != 0.0) {
                    val activity = activity
                    if (activity != null) {
                        ViewUtils.showSuccessToast(activity, R.string.tip_ok, false)
                    }
                    completeRide()
                } else {
                    completeRide()
                }
            }
            113 -> {
                // Code 113 is wrapped so it reuses the Stripe branch of onPaymentResponse; the
                // wrapper has no URL, so an empty client secret sends it to the retry path
                // instead.
                val changeResponse = RequestChangeMethodResponse()
                changeResponse.clientSecret = response.clientSecret
                changeResponse.returnCode = 113
                onPaymentResponse(changeResponse)
            }
            527 -> {
                val activity = activity ?: return
                ViewUtils.showToast(activity, R.string.error_527, false)
            }
            else -> {
                if (tipAmount != 0.0) {
                    val activity = activity
                    if (activity != null) {
                        ViewUtils.showToast(activity, R.string.tip_failed, false)
                    }
                }
                completeRide()
            }
        }
    }

    // --- Private helpers ---

    private fun completeRide() {
        // Logging failures are swallowed so they cannot stop the ride from finishing. With in-app
        // review enabled and the driver rating truncated above 3 (3.5 becomes 3, so only 4 or 5
        // qualify), the review flow takes over navigation; any exception falls through to
        // navigateHome.
        try {
            EventLogger.newLogger(requireContext()).logEvent("Android - Complete ride")
        } catch (ex: Throwable) {
        }
        try {
            if (presenter!!.isInAppReviewEnabled() &&
                requireView().findViewById<RatingBar>(R.id.rtbDriver).rating.toInt() > 3) {
                requestReview()
                return
            }
        } catch (ex: Throwable) {
        }
        navigateHome()
    }

    private fun handleClientSecret(clientSecret: String?) {
        // Stripe confirmation needs both the card settings from payment methods and a non-empty
        // secret. Missing either, retryPending is cleared and the pickup pushed again, so
        // handlePaymentMethods shows no sheet unless a stored response is still waiting.
        if (addCardInfo != null && !clientSecret.isNullOrEmpty()) {
            confirmStripePayment(clientSecret)
            return
        }
        retryPending = false
        updatePickupLocation()
    }

    private fun confirmStripePayment(clientSecret: String) {
        // Receipts with pricingType 1 use publicKeyQUp, all others publicKey. A missing key shows
        // error 415 and creates no Stripe instance, so onActivityResult has nothing to route.
        val publicKey = if (receipt?.pricingType == 1) {
            addCardInfo?.publicKeyQUp
        } else {
            addCardInfo?.publicKey
        }
        if (publicKey.isNullOrEmpty()) {
            val activity = activity
            if (activity != null) {
                ViewUtils.showToast(activity, R.string.error_415, false)
            }
            return
        }
        // The key is registered with PaymentConfiguration and read back as the publishable key for
        // the new Stripe client, which is stored before confirmPayment starts so its result can be
        // routed in onActivityResult.
        PaymentConfiguration.init(requireActivity(), publicKey)
        val stripe = Stripe(
            requireActivity(),
            PaymentConfiguration.getInstance(requireActivity()).publishableKey
        )
        this.stripe = stripe
        StripeHelper.confirmPayment(this, stripe, clientSecret)
    }

    private fun openPaymentUrl(paymentModel: WalletPayment.PaymentModel) {
        MessageFormatter.openWebUrl(requireActivity(), paymentModel.url)
    }

    private fun showPaymentMethodSheet() {
        // An open TnG dialog is closed first so the sheet does not sit on top of it.
        if (tngDialog != null) {
            tngDialog!!.cancel()
        }
        // Nothing is shown when the book is unknown. The sheet can be closed neither by back nor
        // by an outside touch; code closes it in applyPriceUpdate and on status -5 or -4.
        val book = presenter!!.getBook(bookId)
        if (book != null) {
            paymentSheet = ViewUtils.createBottomSheet(requireContext())
            val paymentMethodView = layoutInflater.inflate(R.layout.change_payment_frag, null)
            val tvDescription = paymentMethodView.findViewById<android.widget.TextView>(R.id.tvDescription)
            if (!args!!.msg.isNullOrEmpty()) {
                tvDescription.text = args!!.msg
            }

            paymentMethodAdapter = PaymentMethodAdapter(
                requireActivity(),
                presenter!!.isCardPaymentAllowed(),
                presenter!!.isWalletPaymentAllowed()
            )

            // The list comes from the presenter, chosen by whether the book's pricingType is 1,
            // then passes through CreditCard.addAddCardOption with isTraveler. A list of exactly
            // one entry is preselected, so Apply starts enabled.
            val items: MutableList<CreditCard> = ArrayList(
                presenter!!.getPaymentMethodList(book.pricingType == 1)
            )
            CreditCard.addAddCardOption(isTraveler, items)
            paymentMethodAdapter.clear()
            paymentMethodAdapter.addAll(items)
            paymentMethodAdapter.setPrice(getPriceForCurrency())
            if (items.size == 1) {
                paymentMethodAdapter.selectItem(0)
            }
            applyButton = paymentMethodView.findViewById(R.id.btn_apply)
            // Apply is enabled only while the adapter has a selection; onPaymentMethodItemClick
            // keeps it in step.
            applyButton!!.isEnabled = paymentMethodAdapter.selectedItem != null
            applyButton!!.setOnClick { updatePaymentMethod() }
            paymentMethodView.findViewById<android.widget.TextView>(R.id.tvAddCard).setOnClick { openAddCard() }

            val listView = paymentMethodView.findViewById<ListView>(R.id.lvPaymentMethods)
            listView.onItemClickListener = AdapterView.OnItemClickListener { adapterView, itemView, position, id ->
                onPaymentMethodItemClick(adapterView, itemView, position, id)
            }
            listView.adapter = paymentMethodAdapter

            paymentSheet!!.setContentView(paymentMethodView)
            paymentSheet!!.setCanceledOnTouchOutside(false)
            paymentSheet!!.setCancelable(false)
            paymentSheet!!.show()
        }
    }

    /**
     * Currency comes from the receipt, or from the book when the receipt has none; with neither,
     * or with no payment methods loaded yet, the result is null. Otherwise PriceSelector picks
     * from the payment methods for that currency.
     */
    private fun getPriceForCurrency(): PriceItem? {
        val book = presenter!!.getBook(bookId)
        var currencyISO = receipt?.currencyISO
        if (currencyISO == null) {
            currencyISO = book?.currencyISO ?: return null
        }

        val values = presenter!!.getPaymentMethods().value
        return if (values != null) {
            PriceSelector.select(values, currencyISO)
        } else {
            null
        }
    }

    private fun onPaymentMethodItemClick(
        adapterView: AdapterView<*>?,
        view: View?,
        position: Int,
        id: Long
    ) {
        // Selects by list position, then re-evaluates Apply from the adapter's selection.
        paymentMethodAdapter.selectItem(position)
        applyButton!!.isEnabled = paymentMethodAdapter.selectedItem != null
    }

    private fun openAddCard() {
        // Needs card settings from payment methods. A missing credit gateway counts as Stripe, and
        // Stripe needs a public key, else error 415 is shown. The new card returns in
        // onActivityResult under requestCode.
        if (addCardInfo == null) {
            return
        }

        val gateway = presenter!!.getPaymentGateway("credit")
        if (("Stripe" == if (gateway != null) gateway.gateway else "Stripe") &&
            addCardInfo!!.publicKey.isNullOrEmpty()) {
            ViewUtils.showToast(requireActivity(), R.string.error_415, false)
            return
        }

        startActivityForResult(
            AddCardActivity.createIntent(requireContext(), AddCardRequest(addCardInfo!!, false)),
            requestCode
        )
    }

    /**
     * A null value means loading failed: the retry dialog's cancel runs onBackPressed and its
     * retry clears retryPending and pushes the pickup again. A non-null value refreshes
     * addCardInfo before anything else, so Stripe and add-card checks see current settings.
     */
    private fun handlePaymentMethods(paymentMethods: PaymentMethods?) {
        if (paymentMethods != null) {
            addCardInfo = paymentMethods.addCard
            val responseData = args!!.data
            // A stored response in args.data takes priority and is replayed once, then cleared so
            // a later update does not replay it. Only with no stored response and retryPending set
            // is the sheet shown, or refilled if it is already open; with neither, nothing is.
            if (responseData == null && retryPending) {
                // An open sheet is refilled in place rather than rebuilt, keeping its view and
                // Apply button.
                if (paymentSheet != null && paymentSheet!!.isShowing) {
                    // refill the payment methods while the sheet is showing
                    val book = presenter!!.getBook(bookId) ?: return
                    val items: MutableList<CreditCard> = ArrayList(
                        presenter!!.getPaymentMethodList(book.pricingType == 1)
                    )
                    CreditCard.addAddCardOption(isTraveler, items)
                    paymentMethodAdapter.clear()
                    paymentMethodAdapter.addAll(items)
                    paymentMethodAdapter.setPrice(getPriceForCurrency())
                    if (items.size == 1) {
                        paymentMethodAdapter.selectItem(0)
                        applyButton!!.isEnabled = true
                    }
                    paymentMethodAdapter.notifyDataSetChanged()
                } else {
                    showPaymentMethodSheet()
                }
            } else if (responseData != null) {
                // The replay goes through onPaymentResponse, which stores the response in
                // args.data again; clearing it afterwards is what stops it from replaying on the
                // next update.
                onPaymentResponse(responseData as RequestChangeMethodResponse)
                args!!.data = null
            }
        } else {
            val activity = activity
            if (activity != null) {
                activity.showRetryDialog(
                    R.string.error_connection,
                    R.string.cancel,
                    R.string.try_again,
                    onCancelClick = { onBackPressed() }
                ) {
                    retryPending = false
                    updatePickupLocation()
                }
            }
        }
    }

    /**
     * paymentMethodAdapter is lateinit and set in showPaymentMethodSheet, so a card result is
     * handled after the sheet was built. Action -1 reloads the list; action 0 puts the returned
     * card at the top, and a fresh list is built only so its size can decide preselection; other
     * actions change nothing.
     */
    private fun onCardAdded(card: CreditCard) {
        val book = presenter!!.getBook(bookId)
        if (book != null) {
            if (card.action == -1) {
                val items: MutableList<CreditCard> = ArrayList(
                    presenter!!.getPaymentMethodList(book.pricingType == 1)
                )
                CreditCard.addAddCardOption(isTraveler, items)
                paymentMethodAdapter.clear()
                paymentMethodAdapter.addAll(items)
                paymentMethodAdapter.notifyDataSetChanged()
            } else if (card.action == 0) {
                paymentMethodAdapter.insert(card, 0)
                val items: MutableList<CreditCard> = ArrayList(
                    presenter!!.getPaymentMethodList(book.pricingType == 1)
                )
                CreditCard.addAddCardOption(isTraveler, items)
                if (items.size == 1) {
                    paymentMethodAdapter.selectItem(0)
                    applyButton!!.isEnabled = true
                }
                paymentMethodAdapter.notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns the first price whose currency equals the receipt's, or null when none match; with
     * no receipt the comparison is against null. Example: USD and EUR items with a EUR receipt
     * return the EUR item.
     */
    private fun findMatchingPrice(items: ArrayList<PriceItem>): PriceItem? {
        val candidates: List<PriceItem> = items.filter { it.currencyISO == receipt?.currencyISO }
        return candidates.getOrNull(0)
    }

    /**
     * The card type is mapped through CreditCard.typeMap, falling back to the raw type, and to 1
     * when no card is selected. isInstalled asks WalletChecker about the two gateways it checks
     * and is false for every other gateway.
     */
    private fun updatePaymentMethod() {
        selectedCard = paymentMethodAdapter.selectedItem
        var paymentType = CreditCard.typeMap[selectedCard?.type]
        if (paymentType == null) {
            paymentType = selectedCard?.type
        }
        val isInstalled = when (selectedCard?.gateway) {
            "PayTM" -> WalletChecker.isPayTmInstalled(requireContext())
            "Vipps" -> WalletChecker.isVippsInstalled(requireContext())
            else -> false
        }
        presenter!!.sendPayment(bookId, paymentType ?: 1, selectedCard, isInstalled)
    }

    /**
     * First tries MessageFormatter.startPayTm with request code 290 when the response carries
     * payTM data; a true result ends here. Otherwise the URL opens as a deeplink through
     * ACTION_VIEW, or inside ThirdPartyActivity for result 258.
     */
    private fun openPayTm(response: RequestChangeMethodResponse) {
        val payTMInfo = response.payTM
        if (payTMInfo != null) {
            if (MessageFormatter.startPayTm(
                    requireActivity(),
                    payTMInfo.amount,
                    payTMInfo.orderID,
                    payTMInfo.txnToken,
                    payTMInfo.mid,
                    290
                )
            ) {
                return
            }
        }
        if (response.isDeeplink) {
            startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(response.url)
                )
            )
        } else {
            startActivityForResult(
                ThirdPartyActivity.createIntent(
                    requireContext(),
                    response.url,
                    response.type,
                    1
                ),
                258
            )
        }
    }

    /**
     * With no message the URL opens at once; with one, a snack shows it and its pay action opens
     * the URL.
     */
    private fun openVipps(response: RequestChangeMethodResponse) {
        val message = response.msg
        if (message.isNullOrEmpty()) {
            MessageFormatter.openUrl(requireActivity(), response.url)
        } else {
            val activity = activity
            if (activity != null) {
                activity.showSnack(
                    response.msg!!,
                    R.string.pay
                ) { MessageFormatter.openUrl(requireActivity(), response.url) }
            }
        }
    }

    /**
     * Closes the TnG dialog only when it is showing; updateReceiptUi calls it once a transaction
     * status is known.
     */
    private fun cancelDialog() {
        if (tngDialog != null && tngDialog!!.isShowing) {
            tngDialog?.cancel()
        }
    }

    /**
     * A rating dragged to 0 is set back to 1; the listener fires again with 1 and leaves it. The
     * initial 0 before any touch is not changed, and onRateSubmitTap and applyTip test for that 0.
     */
    private fun onDriverRatingChanged(
        ratingBar: RatingBar?,
        rating: Float,
        fromUser: Boolean
    ) {
        if (rating == 0f) {
            requireView().findViewById<RatingBar>(R.id.rtbDriver).rating = 1f
        }
    }

    private fun onVehicleRatingChanged(
        ratingBar: RatingBar?,
        rating: Float,
        fromUser: Boolean
    ) {
        if (rating == 0f) {
            requireView().findViewById<RatingBar>(R.id.rtbVehicle).rating = 1f
        }
    }

    /**
     * Sends the book's pickup position when the presenter reports a pickup and the book is known;
     * otherwise sends null.
     */
    private fun updatePickupLocation() {
        var newPickup: LatLng? = null
        if (presenter!!.hasPickup()) {
            val book = presenter!!.getBook(bookId)
            if (book != null) {
                newPickup = book.pickup!!.latLng
            }
        }
        presenter!!.setPickup(newPickup)
    }

    /**
     * Redraws the payment label, contact actions and totals from the presenter's book; an unknown
     * book changes nothing.
     */
    private fun updateBookUi() {
        val book = presenter!!.getBook(bookId)
        if (book != null) {
            // paymentType 14 shows the TnG dialog from the last wallet payment unless one is
            // already showing; a null model makes showTngPayDialog return without a dialog.
            if (book.paymentType == 14) {
                if (tngDialog != null) {
                    if (!tngDialog!!.isShowing) {
                        showTngPayDialog(payByWallet?.response)
                    }
                } else {
                    showTngPayDialog(payByWallet?.response)
                }
            }

            requireView().findViewById<TextView>(R.id.tvPaymentMethod).text =
                Book.getPaymentLabel(requireContext(), book.paymentType, book.walletName, book.cardMask)

            // A card mask replaces the label: a mask longer than 4 characters keeps its last 4
            // behind one star, e.g. 411111111111 becomes *1111; 4 characters or fewer are shown as
            // they are.
            val cardMask = book.cardMask
            if (cardMask != null) {
                val mask = if (cardMask.length > 4) "*" + cardMask.takeLast(4) else cardMask
                requireView().findViewById<TextView>(R.id.tvPaymentMethod).text = mask
            }

            // Only superHelper books get call and chat actions. The first presenter phone number,
            // when non-empty, replaces the driver phone, but with book status 5 the command center
            // number is used instead.
            if (book.superHelper) {
                vehiclePhone = book.vhcPhone
                driverPhone = book.driverPhone
                val phoneNumbers = presenter!!.getPhoneNumbers()
                if (phoneNumbers.isNotEmpty()) {
                    val phoneNumber = phoneNumbers[0]
                    if (phoneNumber.isNotEmpty()) {
                        driverPhone =
                            if (book.status == 5) {
                                presenter!!.getCommandCenterNumber()
                            } else {
                                phoneNumber
                            }
                    }
                }

                // View Action button
                requireView().findViewById<LinearLayout>(R.id.llAction).show()

                // call driver
                requireView().findViewById<TextView>(R.id.btnCall).setOnClick { callDriver() }
                // Chat is hidden when bookFrom equals CC, compared with case; other books open
                // MessagesActivity for result 1001.
                if ("CC".equals(book.bookFrom, false)) {
                    requireView().findViewById<View>(R.id.btnChat).hide()
                } else {
                    requireView().findViewById<TextView>(R.id.btnChat).setOnClick {
                        val intent = MessagesActivity.createIntent(requireActivity(), book.bookId)
                        startActivityForResult(intent, 1001)
                    }
                }
            } else {
                requireView().findViewById<LinearLayout>(R.id.llAction).hide()
            }

            updateTotalAmount()
        }
    }

    /**
     * Checks run only when shouldRequestReview reports a low rating: every shown rating must then
     * be non-zero and a comment is required. Example: driver 3 stars with an empty comment shows
     * the toast; 5 stars submit with no comment.
     */
    private fun onRateSubmitTap() {
        if (shouldRequestReview()) {
            val rating = requireView().findViewById<RatingBar>(R.id.rtbDriver)
            if (rating.getRating() == 0f || vehicleRatingShown && requireView().findViewById<RatingBar>(
                    R.id.rtbVehicle
                ).getRating() == 0f
            ) {
                ViewUtils.showToast(requireActivity(), R.string.input_reason_rating, false)
                return
            } else if (requireView().findViewById<EditText>(R.id.edtComment).getText()
                    .isNullOrEmpty()
            ) {
                ViewUtils.showToast(requireActivity(), R.string.input_reason_rating, false)
                return
            }
        }
        submitRating()
    }

    /**
     * Needs both book and receipt. The cash warning appears only when the presenter reports cash
     * remaining, paymentType is 13 and the remaining amount is positive; otherwise it is hidden.
     */
    private fun updateTotalAmount() {
        val book = presenter?.getBook(bookId)
        val receipt = receipt
        if (book != null && receipt != null) {
            // total amount of trip
            requireView().findViewById<android.widget.TextView>(R.id.tvTotalAmount).text =
                CurrencyFormatter.format(
                    receipt.currencyISO,
                    receipt.total
                )

            // if a remaining amount exists (cash-remaining)
            if (presenter?.isCashRemaining() == true && book.paymentType == 13 && receipt.remainingAmount > 0.0) {
                val formattedAmount = CurrencyFormatter.format(
                    receipt.currencyISO,
                    receipt.remainingAmount
                )
                requireView().findViewById<android.widget.TextView>(R.id.tvWarningBalance)
                    .setText(getString(R.string.warning_pay_remain_amount_in_cash, formattedAmount))
                requireView().findViewById<android.widget.TextView>(R.id.tvWarningBalance).show()
            } else {
                requireView().findViewById<android.widget.TextView>(R.id.tvWarningBalance).hide()
            }
        }
    }

    /**
     * An empty driverPhone stops with a toast before the vehicle phone is looked at. Past that
     * check, a non-empty vehicle phone is dialled in preference to the driver phone.
     */
    private fun callDriver() {
        if (driverPhone.isEmpty()) {
            val activity = activity
            if (activity != null) {
                ViewUtils.showToast(activity, R.string.none_phone, false)
            }
            return
        }
        callPhone(if (!TextUtils.isEmpty(vehiclePhone)) vehiclePhone else driverPhone)
    }

    /**
     * A null model shows nothing. A previous dialog is dismissed before the new one replaces
     * tngDialog, so at most one is open. The dialog sits at the top, cannot be cancelled, and its
     * Pay button opens the payment page; a missing ticket shows a total of 0.0.
     */
    private fun showTngPayDialog(paymentModel: WalletPayment.PaymentModel?) {
        if (paymentModel == null) {
            return
        }
        tngDialog?.dismiss()
        val payBookInfo = paymentModel.ticket
        val activity = activity ?: return
        // initial dialog content
        val builder = ViewUtils.alertBuilder(activity)
        val viewDialog = layoutInflater.inflate(R.layout.dialog_confirm_tng_pay, null)
        val tvBookID = viewDialog.findViewById<android.widget.TextView>(R.id.tvBookId)
        val tvTotal = viewDialog.findViewById<android.widget.TextView>(R.id.tvTotal)
        val btnPay = viewDialog.findViewById<Button>(R.id.btnPay)
        tvBookID.text = payBookInfo?.bookId
        tvTotal.text =
            CurrencyFormatter.format(
                payBookInfo?.currencyISO,
                if (payBookInfo != null) payBookInfo.total else 0.0
            )
        builder.setView(viewDialog)
        tngDialog = builder.create()
        tngDialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        val params = tngDialog?.window?.attributes
        if (params != null) {
            params.gravity = Gravity.TOP
        }
        tngDialog?.setCancelable(false)
        tngDialog?.setCanceledOnTouchOutside(false)
        btnPay.setOnClick { openPaymentUrl(paymentModel) }
        tngDialog?.show()
    }

    /**
     * With no number given, the driver phone is used, or the vehicle phone when that is empty; an
     * empty result dials nothing. The tel URI opens the dialer, and an exception thrown in the try
     * shows the device-not-supported toast.
     */
    private fun dialPhone(phone: String? = null) {
        var phoneCopy = phone
        if (phoneCopy == null) {
            phoneCopy = presenter!!.getDriverPhone()
            if (phoneCopy.isNullOrEmpty()) {
                phoneCopy = presenter!!.getVehiclePhone()
            }
        }

        if (!phoneCopy.isNullOrEmpty()) {
            try {
                startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse("tel: $phoneCopy")
                    )
                )
                sosDialog!!.cancel()
            } catch (ex: Throwable) {
                val activity = activity
                if (activity != null) {
                    ViewUtils.showToast(activity, R.string.device_not_support_call, true)
                }
            }
        }
    }

    /**
     * Builds the custom tip dialog, labelled with the receipt currency's symbol.
     */
    private fun showTipDialog() {
        val activity = activity
        if (activity == null) {
            return
        }
        val builder = ViewUtils.alertBuilder(activity)
        val view = layoutInflater.inflate(R.layout.set_tip_dialog, null)
        val edtTipValue = view.findViewById<EditText>(R.id.edtTipValue)
        val btnSave = view.findViewById<Button>(R.id.btnSave).apply {
            setText(R.string.apply)
        }
        val btnCancel = view.findViewById<Button>(R.id.btnCancel)
        val tvType = view.findViewById<android.widget.TextView>(R.id.tvType)
        tvType.text = CurrencyFormatter.getCurrency(receipt?.currencyISO).symbol
        builder.setView(view)
        val dialog = builder.create()
        dialog.setCanceledOnTouchOutside(false)
        // the save button is only usable while a tip value (a number) is entered
        edtTipValue.onTextChanged { text -> btnSave.isEnabled = text.toString().toDoubleOrNull() != null }
        btnSave.setOnClick {
            // Save parses the text and applies it as the tip, e.g. 2.5 applies a tip of 2.5, then
            // hides the keyboard and closes.
            applyTip(edtTipValue.text.toString().toDouble())
            hideKeyboard()
            dialog.cancel()
        }
        // Cancel re-checks the last applied preset with ignoreTipChange set, so the group returns
        // to it without applying a tip; tipAmount keeps its value.
        btnCancel.setOnClick {
            hideKeyboard()
            dialog.cancel()
            ignoreTipChange = true
            requireView().findViewById<RadioGroup>(R.id.rdgTips).check(selectedTipId)
        }
        showKeyboard(edtTipValue)
        dialog.show()
    }

    /**
     * Clears ignoreTipChange, stores the tip, shows it formatted in the receipt currency and
     * relabels Submit. Ratings still at 0 default to 5 stars, the vehicle bar only while it is on
     * screen.
     */
    private fun applyTip(tip: Double) {
        ignoreTipChange = false
        tipAmount = tip
        requireView().findViewById<android.widget.TextView>(R.id.tvTipChooses).apply {
            text = CurrencyFormatter.format(receipt?.currencyISO, tipAmount)
            show()
        }
        requireView().findViewById<Button>(R.id.btnSubmit).text = getString(R.string.submit_with_tip)
        // if passenger forgot rating
        requireView().findViewById<RatingBar>(R.id.rtbDriver).let {
            if (it.rating == 0f) {
                it.rating = 5f
            }
        }
        requireView().findViewById<RatingBar>(R.id.rtbVehicle).let {
            if (it.isShown && it.rating == 0f) {
                it.rating = 5f
            }
        }
    }

    /**
     * With the flag set, this call is swallowed and the flag cleared. Otherwise the flag is set
     * and each handled branch clears it again, through applyTip or directly. Example: tapping the
     * second preset with tip10 = 2.0 stores selectedTipId and a tip of 2.0. More leaves
     * selectedTipId alone, so Cancel returns to the earlier preset.
     */
    private fun onTipOptionChecked(group: RadioGroup?, checkedId: Int) {
        if (ignoreTipChange) {
            ignoreTipChange = false
        } else {
            ignoreTipChange = true
            when (checkedId) {
                R.id.rdb5 -> {
                    selectedTipId = R.id.rdb5
                    applyTip(tip5)
                }
                R.id.rdb10 -> {
                    selectedTipId = R.id.rdb10
                    applyTip(tip10)
                }
                R.id.rdb15 -> {
                    selectedTipId = R.id.rdb15
                    applyTip(tip15)
                }
                R.id.rdbMore -> {
                    ignoreTipChange = false
                    showTipDialog()
                }
                // A cleared group removes the tip and restores the plain Submit label.
                RadioGroup.NO_ID -> {
                    ignoreTipChange = false
                    tipAmount = 0.0
                    requireView().findViewById<TextView>(R.id.tvTipChooses).hide()
                    requireView().findViewById<Button>(R.id.btnSubmit).text = getString(R.string.submit)
                }
            }
        }
    }

    /**
     * True when the driver rating is below 4, or the vehicle rating is shown and below 4. Example:
     * driver 3.5 gives true; driver 5 with vehicle 4 gives false.
     */
    private fun shouldRequestReview(): Boolean {
        val mainRating = requireView().findViewById<RatingBar>(R.id.rtbDriver)
        if (mainRating.getRating() < 4.0f) {
            return true
        } else if (vehicleRatingShown) {
            val vehicleRating = requireView().findViewById<RatingBar>(R.id.rtbVehicle)
            if (vehicleRating.getRating() < 4.0f) {
                return true
            }
        }
        return false
    }

    /**
     * Runs on success and failure alike; only a successful task provides reviewInfo, a failed one
     * is logged.
     */
    private fun onReviewInfoReceived(responseTask: Task<ReviewInfo>) {
        if (responseTask.isSuccessful) {
            reviewInfo = responseTask.result
        } else {
            logReviewError(responseTask.exception)
        }
    }

    /**
     * Launches the review flow when reviewInfo arrived, and its listeners go home afterwards;
     * without it the screen goes home at once.
     */
    private fun requestReview() {
        if (reviewInfo != null) {
            val task = reviewManager?.launchReviewFlow(requireActivity(), reviewInfo!!)
            task?.addOnCompleteListener { this.onReviewFlowComplete(it) }
            task?.addOnFailureListener { this.onReviewFlowFailed(it) }
        } else {
            navigateHome()
        }
    }

    private fun onReviewFlowComplete(result: Task<*>) {
        if (!result.isSuccessful) {
            logReviewError(result.exception)
        }
        navigateHome()
    }

    private fun onReviewFlowFailed(error: Exception) {
        logReviewError(error)
        navigateHome()
    }

    /**
     * Logs under tag RateInApp; Log.getStackTraceString gives an empty string for a null error.
     */
    private fun logReviewError(error: Exception?) {
        AppLogger.log("PaymentCompletedFragment", "RateInApp",
            Log.getStackTraceString(error))
    }

    /**
     * Tells the presenter the ride is complete, then opens HomeActivity without extras and
     * finishes the host activity.
     */
    private fun navigateHome() {
        presenter!!.onRideCompleted(bookId)
        val intent = Intent(getActivity(), HomeActivity::class.java)
        startActivity(intent)
        activity?.finish()
    }

    /**
     * Saves the current ratings and comment with the book id before leaving, so onViewCreated can
     * restore them on return.
     */
    private fun openRateDetail() {
        presenter!!.saveRatings(
            requireView().findViewById<RatingBar>(R.id.rtbDriver).rating.toInt(),
            requireView().findViewById<RatingBar>(R.id.rtbVehicle).rating.toInt(),
            requireView().findViewById<EditText>(R.id.edtComment).text.toString(),
            bookId
        )

        val intent = Intent(getActivity(), RateDetailActivity::class.java).apply {
            putExtra("bookId", bookId)
        }
        startActivity(intent)
    }

    /**
     * Builds a fresh dialog each call and keeps it in sosDialog, which Cancel and dialPhone close.
     */
    private fun showSOSDialog() {
        val activity = activity
        if (activity == null) {
            return
        }
        val builder = ViewUtils.alertBuilder(activity)
        val sosView = layoutInflater.inflate(R.layout.sos_dialog, null)
        val btnPolice = sosView.findViewById<Button>(R.id.btnCallPolice)
        val btnCancel = sosView.findViewById<Button>(R.id.btnCancel)
        val btnCommandCenter = sosView.findViewById<Button>(R.id.btnCommandCenter)
        // check supportDetail
        if (!presenter!!.isCommandCenterAvailable() && !presenter!!.isSupportAvailable()) {
            // The command center button is hidden only when neither command center nor support is
            // available; its tap opens showHelpDialog with both numbers.
            btnCommandCenter.hide()
        }
        btnCommandCenter.setOnClick {
            // handle call command center button in dialog
            val supportPhone = presenter!!.getSupportPhone()
            val commandCenterPhone = presenter!!.getCommandCenterNumber()
            val title = getString(R.string.help_centre)
            showHelpDialog(supportPhone, commandCenterPhone, title, presenter!!.isSupportAvailable())
        }

        val contactsView = sosView.findViewById<RecyclerView>(R.id.rvEmergenciesContact)
        emergencyContactsView = contactsView
        if (contactsView != null) {
            contactsView.layoutManager = CustomLayoutManager(contactsView.context)

            // A contact tap shares the location and dials that contact's full number.
            val contactAdapter = EmergencyContactAdapter(true) { contact ->
                shareLocationBeforeCall()
                dialPhone(contact.phone!!.full)
            }
            contactAdapter.setItems(emergencyContacts)
            contactAdapter.notifyDataSetChanged()
            contactsView.adapter = contactAdapter
        }
        emergencyContactsView?.show()
        // The police button's text depends on emergencyPhone, but its tap dials through
        // dialPhone() with no number in both cases.
        if (emergencyPhone != null && emergencyPhone!!.isNotEmpty()) {
            btnPolice.text = getString(R.string.police)
        } else {
            btnPolice.text = getString(R.string.notify_command_center)
        }

        builder.setView(sosView)
        builder.setCancelable(false)
        sosDialog = builder.create()
        btnPolice.setOnClick {
            // handle call Police button in dialog
            shareLocationBeforeCall()
            dialPhone()
        }
        btnCancel.setOnClick {
            sosDialog?.cancel()
        }
        sosDialog?.show()
    }

    /**
     * prepareLocation runs first; the location request completes later, and a null fix or a
     * fragment no longer added sends nothing.
     */
    private fun shareLocationBeforeCall() {
        presenter!!.prepareLocation(bookId)
        requestLocation { it: Location? ->
            if (it != null) {
                if (!isAdded) return@requestLocation
                val location = LatLng(it.latitude, it.longitude)
                presenter?.updateLocation(location, bookId)
            }
        }
    }

    /**
     * The icon shows only when the presenter allows detail and detail is not hidden; every other
     * case hides it.
     */
    private fun updateDetailIcon() {
        if (presenter!!.shouldShowDetail()) {
            if (!presenter!!.isDetailHidden()) {
                requireView().findViewById<ImageView>(R.id.imvDetail).show()
                return
            }
        }
        requireView().findViewById<ImageView>(R.id.imvDetail).hide()
    }

    /**
     * Price groups 0, 1 and 2 feed the three preset buttons and later groups are ignored. A group
     * updates its button only with a positive price in the receipt currency; otherwise the button
     * keeps its text and value. An empty list hides the add-tip section. Example: prices 2, 3 and
     * 5 set tip5=2, tip10=3, tip15=5.
     */
    private fun updateTipOptions() {
        val groups = presenter?.getPriceGroups() ?: return
        if (groups.isNotEmpty()) {
            groups.forEachIndexed { index, item ->
                val prices: ArrayList<PriceItem> = item.values!!
                val priceItem = findMatchingPrice(prices)
                val value = priceItem?.value
                if (value != null && value > 0.0) {
                    val priceText = CurrencyFormatter.formatValue(value)
                    when (index) {
                        0 -> {
                            requireView().findViewById<RadioButton>(R.id.rdb5).text = priceText
                            tip5 = value
                        }
                        1 -> {
                            requireView().findViewById<RadioButton>(R.id.rdb10).text = priceText
                            tip10 = value
                        }
                        2 -> {
                            requireView().findViewById<RadioButton>(R.id.rdb15).text = priceText
                            tip15 = value
                        }
                    }
                }
            }
        } else {
            requireView().findViewById<View>(R.id.viewAddTip).hide()
        }
    }

    private fun updatePaymentMethodText(
        creditCard: CreditCard?
    ) {
        // Does nothing without a receipt; a pending receipt shows the pending label, otherwise
        // Receipt.format builds the text from status, canceller, wallet name and card mask.
        if (receipt == null) return
        if (receipt!!.isPending) {
            requireView().findViewById<android.widget.TextView>(R.id.tvPaymentMethod)
                .setText(R.string.pending_payment)
        } else {
            requireView().findViewById<android.widget.TextView>(R.id.tvPaymentMethod)
                .text = Receipt.format(
                requireContext(), receipt!!.transactionStatus,
                receipt!!.canceller, receipt!!.walletName, creditCard?.cardMask
            )
        }
    }

    private fun onPaymentMethodsChanged(paymentMethods: PaymentMethods?) {
        handlePaymentMethods(paymentMethods)
    }

    private fun onReceiptResponse(receiptResponse: ReceiptResponse?) {
        handleReceiptResponse(receiptResponse)
    }

    private fun onTipResponseReceived(tipResponse: TipResponse?) {
        // The observed tip response gets this fragment's book id, so the book check in
        // onTipResponse passes for it.
        tipResponse?.bookId = bookId
        onTipResponse(tipResponse)
    }

    private fun onPriceUpdate(priceUpdate: PriceUpdate?) {
        applyPriceUpdate(priceUpdate)
    }

    private fun onContactsLoaded(contacts: List<EmergencyContact>?) {
        // A list replaces the stored contacts; null hides the contact list view if an SOS dialog
        // already created one.
        if (contacts != null) {
            emergencyContacts.clear()
            emergencyContacts.addAll(contacts)
        }
        else {
            emergencyContactsView?.hide()
        }
    }

    private fun onBookCompleted() {
        // Posts RideFinishedEvent, then goes home. When the host was not started for a result,
        // HomeActivity gets extra from=1, otherwise no extra; both paths finish the host.
        eventBus.post(RideFinishedEvent())
        if (activity?.callingActivity == null) {
            activity?.startActivity(Intent(activity, HomeActivity::class.java).putExtra("from", 1))
            activity?.finish()
        } else {
            startActivity(Intent(activity, HomeActivity::class.java))
            activity?.finish()
        }
    }

    private fun handleReceiptResponse(response: ReceiptResponse?) {
        // payByWallet is taken even when the receipt is missing. A receipt is stored and drawn;
        // without one a retry dialog appears whose retry marks the payment pending again and whose
        // cancel runs onBackPressed.
        if (response == null) {
            return
        }

        val responseData = response.response
        payByWallet = response.payByWallet

        if (responseData != null) {
            receipt = responseData
            updateReceiptUi()
        } else {
            val activity = activity
            if (activity != null) {
                activity.showRetryDialog(
                    R.string.error_connection,
                    R.string.cancel,
                    R.string.try_again,
                    onCancelClick = { onBackPressed() }
                ) { presenter!!.markPaymentPending(bookId) }
            }
        }
    }

    private fun updateReceiptUi() {
        // updatePaymentStatus runs before the branches below, so paymentPending and the waiting or
        // rating views are already set when they run.
        val receiptData = receipt ?: return

        requireView().findViewById<android.widget.TextView>(R.id.tvPaymentMethod).show()
        requireView().findViewById<android.widget.TextView>(R.id.tvTotalAmount).show()

        updateDetailIcon()

        if (receiptData.isPending) {
            val activity = activity
            if (activity != null) {
                activity.showSnack(
                    getString(R.string.book_payment_pending_pax, receiptData.bookId)
                )
            }
        }

        updatePaymentStatus()

        val paymentStatus = receiptData.transactionStatus
        // With no transaction status yet, a stored response or wallet model from args is replayed,
        // the book redrawn, and the fare hidden for travelers whose card payments the presenter
        // allows. With a status, the receipt sets hideFare, a partial payment shows charged
        // against total, and the TnG dialog closes.
        if (paymentStatus.isNullOrEmpty()) {
            handlePendingPaymentData()
            updateBookUi()

            hideFare = isTraveler && presenter!!.isCardPaymentAllowedForTraveler()
        } else {
            hideFare = receiptData.hideFare

            if ("partial".equals(receiptData.paymentStatus, ignoreCase = true)) {
                val activity = activity
                if (activity != null) {
                    activity.showSnack(
                        getString(
                            R.string.pre_auth_pax_paid,
                            CurrencyFormatter.format(
                                receiptData.currencyISO,
                                receiptData.totalCharged
                            ),
                            CurrencyFormatter.format(
                                receiptData.currencyISO,
                                receiptData.total
                            )
                        )
                    )
                }
            }

            updatePaymentMethodText(receiptData.creditInfo)
            cancelDialog()
        }

        // Shows the points line only for positive points, with a leading plus, e.g. 12 becomes
        // +12.
        if (receiptData.pointsEarned > 0) {
            requireView().findViewById<android.widget.TextView>(R.id.tvPointValue).text =
                getString(R.string.points, "+" + receiptData.pointsEarned)
            requireView().findViewById<android.widget.TextView>(R.id.tvPointValue).show()
        } else {
            requireView().findViewById<android.widget.TextView>(R.id.tvPointValue).hide()
        }

        // book id
        requireView().findViewById<android.widget.TextView>(R.id.tvBookID).text =
            String.format("#%s", receiptData.bookId)

        // driver name
        requireView().findViewById<android.widget.TextView>(R.id.tvDriverName).text =
            receiptData.driverFirstOrFullName

        // total amount
        requireView().findViewById<android.widget.TextView>(R.id.tvTotalAmount).text =
            CurrencyFormatter.format(receiptData.currencyISO, receiptData.total)

        // hideFare is applied after the total text is written, so the value is set but not shown.
        if (hideFare) {
            requireView().findViewById<android.widget.TextView>(R.id.tvTotalAmount).hide()
            requireView().findViewById<ImageView>(R.id.imvDetail).hide()
        }

        // The avatar loads as a bitmap; the target finds the image view through the fragment's
        // current view, so a result arriving after the view is gone changes nothing.
        val avatarUrl = receiptData.avatar?.let { ViewUtils.avatarUrl(it, presenter!!.getAvatarBase()) }

        // driver's avatar
        Glide.with(activity)
            .load(avatarUrl).asBitmap()
            .into(object : SimpleTarget<Bitmap?>() {
                override fun onResourceReady(avatar: Bitmap?, transition: GlideAnimation<in Bitmap?>?) {
                    if (avatar != null) {
                        val imvAvatar: CircleImageView? =
                            this@PaymentCompletedFragment.view?.findViewById(R.id.imvAvatar)
                        imvAvatar?.setImageBitmap(avatar)
                    }
                }
            })
    }

    private fun updatePaymentStatus() {
        // Reads receipt with !!; updateReceiptUi calls this only after setting it. No status shows
        // the waiting state; a status of paxwallet, in any case, refreshes the wallet, and the
        // rating controls replace the waiting views.
        val paymentStatus = receipt!!.transactionStatus
        if (paymentStatus.isNullOrEmpty()) {
            // payment not processed yet
            Glide.with(requireActivity())
                .load(R.raw.loading_gif)
                .into(requireView().findViewById<ImageView>(R.id.imvWaiting))
            requireView().findViewById<android.widget.TextView>(R.id.tvWarningBalance).hide()
            showWaitingState()
            updateTotalAmount()
            // paymentPending is true while no transaction status exists and becomes false once one
            // arrives. While it is true, back and close call cancelPayment instead of going home.
            paymentPending = true
        } else {
            // payment processed
            when (receipt?.transactionStatus?.lowercase(Locale.US)) {
                "paxwallet" -> presenter!!.refreshWallet()
                else -> {}
            }

            updateRatingViews()

            paymentPending = false
        }
    }

    /**
     * viewAddTip is shown with the other controls and then kept or hidden by isTipEligible, which
     * also decides whether the presets are filled.
     */
    private fun updateRatingViews() {
        if (presenter!!.isSosEnabled()) {
            requireView().findViewById<View>(R.id.imvSOS).show()
        } else {
            requireView().findViewById<View>(R.id.imvSOS).hide()
        }

        requireView().findViewById<View>(R.id.imv_close).show()
        requireView().findViewById<android.widget.TextView>(R.id.tvWarningBalance).hide()
        requireView().findViewById<View>(R.id.llAction).hide()
        requireView().findViewById<TextView>(R.id.tvWaiting).hide()
        requireView().findViewById<ImageView>(R.id.imvWaiting).hide()
        requireView().findViewById<Button>(R.id.btnSubmit).show()
        requireView().findViewById<TextView>(R.id.tvTitleRateRide).show()
        requireView().findViewById<RatingBar>(R.id.rtbDriver).show()
        requireView().findViewById<EditText>(R.id.edtComment).show()
        requireView().findViewById<View>(R.id.viewLine).show()
        requireView().findViewById<View>(R.id.viewAddTip).show()
        vehicleRatingShown = presenter!!.hasVehicleRating()
        if (vehicleRatingShown) {
            requireView().findViewById<TextView>(R.id.tvTitleRateVehicle).show()
            requireView().findViewById<RatingBar>(R.id.rtbVehicle).show()
        }
        if (isTipEligible()) {
            requireView().findViewById<View>(R.id.viewAddTip).show()
            updateTipOptions()
        } else {
            requireView().findViewById<View>(R.id.viewAddTip).hide()
        }
    }

    /**
     * Builds the rating map: bookId, driver stars truncated to an int with the comment, vehicle
     * stars as a float with the same comment when the vehicle bar is shown, tipAmount, and
     * WalletChecker.isVippsInstalled. Example: 4.5 driver stars are sent as 4. Needs a loaded
     * receipt with a book id.
     */
    private fun submitRating() {
        val data = HashMap<String?, Any?>()
        data.put("bookId", receipt!!.bookId!!)
        if (vehicleRatingShown) {
            val vehicleInfo = HashMap<String?, Any?>()
            vehicleInfo.put("stars", requireView().findViewById<RatingBar>(R.id.rtbVehicle).getRating())
            vehicleInfo.put(
                "comment",
                requireView().findViewById<EditText>(R.id.edtComment).getText().toString()
            )
            data.put("vehicle", vehicleInfo)
        }
        val driverInfo = HashMap<String?, Any?>()
        driverInfo.put(
            "stars",
            requireView().findViewById<RatingBar>(R.id.rtbDriver).getRating().toInt()
        )
        driverInfo.put(
            "comment",
            requireView().findViewById<EditText>(R.id.edtComment).getText().toString()
        )
        data.put("driver", driverInfo)
        data.put("tip", tipAmount)
        data.put("walletAppInstalled", WalletChecker.isVippsInstalled(requireActivity()))
        presenter!!.sendRating(data)
    }

    /**
     * False when the receipt already holds a tip, and also with no receipt, since a null tip is
     * not 0.0. Otherwise the lowercased transaction status picks the wallet flag that allows
     * tipping; missing wallet info and other statuses give false. Example: status Credit reads
     * walletInfo.credit.
     */
    private fun isTipEligible(): Boolean {
        if (receipt?.tip != 0.0) {
            return false
        }

        val walletInfo = presenter!!.getWalletInfo() ?: return false

        return when (receipt?.transactionStatus?.lowercase(Locale.US)) {
            "credit", "corporatecard" -> walletInfo.credit!!
            "paxwallet" -> walletInfo.wallet!!
            "vippsewallet" -> walletInfo.vipps!!
            "tngewallet" -> walletInfo.tnGeWallet!!
            else -> false
        }
    }

    /**
     * Counterpart of updateRatingViews: shows the waiting views and hides every rating and tip
     * control.
     */
    private fun showWaitingState() {
        requireView().findViewById<View>(R.id.tvWaiting).show()
        requireView().findViewById<View>(R.id.imvWaiting).show()
        requireView().findViewById<Button>(R.id.btnSubmit).hide()
        requireView().findViewById<TextView>(R.id.tvTitleRateRide).hide()
        requireView().findViewById<RatingBar>(R.id.rtbDriver).hide()
        requireView().findViewById<TextView>(R.id.tvTitleRateVehicle).hide()
        requireView().findViewById<RatingBar>(R.id.rtbVehicle).hide()
        requireView().findViewById<EditText>(R.id.edtComment).hide()
        requireView().findViewById<View>(R.id.viewLine).hide()
        requireView().findViewById<View>(R.id.viewAddTip).hide()
    }

    /**
     * A price update overwrites the receipt's transaction fee and total; with or without one, the
     * book is redrawn and the payment sheet closed.
     */
    private fun applyPriceUpdate(priceUpdate: PriceUpdate?) {
        if (priceUpdate != null) {
            receipt?.creditTransactionFee = priceUpdate.creditTransactionFee
            receipt?.total = priceUpdate.total
        }
        updateBookUi()
        paymentSheet!!.cancel()
    }

    private fun handlePendingPaymentData() {
        // Replays args.data by actionMode: 1 treats it as a payment response, 2 as a wallet model
        // for the TnG dialog, other modes leave it. Unlike handlePaymentMethods, it does not clear
        // args.data.
        if (args?.data != null) {
            val actionMode = args?.actionMode
            if (actionMode == 1) {
                onPaymentResponse(args?.data as RequestChangeMethodResponse)
            } else if (actionMode == 2) {
                showTngPayDialog(args?.data as WalletPayment.PaymentModel?)
            }
        }
    }
}
