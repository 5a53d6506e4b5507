/*
 * Runs the last intercity step on the shared view model. It shows the chosen route, places and
 * time, and lets the user set seats and luggage, pick a card, apply a promo, toggle airport
 * services and edit a note before booking. Each change that affects the price calls
 * requestEtaUpdate, and the fare line redraws when etaLoadedLiveData fires. The note comes back
 * through the event bus, so its listener lives from onCreate to onDestroy rather than with the
 * view.
 */
package unnamed

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.note.NoteActivity
import com.squareup.otto.Subscribe

/** Intercity step three: seats and luggage, payment method, promo and note, then the booking and its status. */
class IntercityPaymentFragment : BaseFragment<IntercityViewModel>() {
    /**
     * Set on the first status message, so later messages do not start a second polling loop.
     */
    private var polling = false

    /** The note edited in NoteActivity comes back as its posted Note, while this step is behind it. */
    private val noteListener = object {
        @Subscribe
        fun onNote(note: Note) {
            viewModel.note = note.content
            text(R.id.tvNote).text = note.content
        }
    }

    override fun getLayoutId() = R.layout.intercity_payment_frag

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        eventBus.register(noteListener)
    }

    override fun onDestroy() {
        eventBus.unregister(noteListener)
        super.onDestroy()
    }

    private fun text(id: Int) = requireView().findViewById<TextView>(id)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setTitle(getString(R.string.payment))
        val vm = viewModel
        text(R.id.tvRoute).text = "${vm.selectedRoute?.firstLocation?.name} → ${vm.selectedRoute?.secondLocation?.name}"
        text(R.id.tvPlaces).text = "${vm.pickupPlace?.address} → ${vm.destinationPlace?.address}"
        // A picked time range shows its reference id in place of a single time.
        text(R.id.tvTime).text = if (vm.scheduledRange != null) vm.referenceId else vm.getScheduledTime()?.let { DateUtils.format(it) }
        // Seats start at one step up from zero within the vehicle's limits, with a negative answer
        // read as 0, and luggage starts at 0. Counts already set are kept when the view is
        // rebuilt.
        if (vm.seats == null) vm.setSeatOrLuggage(vm.calculateLuggageSeatStep(0, 0, true).first.coerceAtLeast(0).toString(), 0)
        if (vm.luggage == null) vm.setSeatOrLuggage("0", 1)
        showCounters()
        view.findViewById<View>(R.id.btnSeatPlus).onClick { step(0, true) }
        view.findViewById<View>(R.id.btnSeatMinus).onClick { step(0, false) }
        view.findViewById<View>(R.id.btnLuggagePlus).onClick { step(1, true) }
        view.findViewById<View>(R.id.btnLuggageMinus).onClick { step(1, false) }
        showPayment()
        text(R.id.tvPayment).onClick { choosePayment() }
        view.findViewById<View>(R.id.btnPromo).onClick {
            vm.addPromoCode(view.findViewById<EditText>(R.id.etPromo).text.toString(), requireContext())
        }
        vm.promoResultLiveData.observe(viewLifecycleOwner) { result ->
            val (action, promo) = result ?: return@observe
            // A checkPromotion answer still has to be checked against this booking. Any other
            // action applies the promo, shows its value in the booking currency and prices the
            // trip again.
            if (action == "checkPromotion") vm.checkPromoCode(promo, requireContext(), false)
            else {
                vm.promo = promo
                text(R.id.tvPromo).text = getString(R.string.promo_applied, promo.promotionCode, promo.getValue(vm.getCurrency()))
                vm.requestEtaUpdate(requireContext())
            }
        }
        vm.getPromoErrorLiveData().observe(viewLifecycleOwner) { text(R.id.tvPromo).text = it }
        vm.updateEvent.observe(viewLifecycleOwner) { showServices() }
        text(R.id.tvNote).onClick { startActivity(NoteActivity.createIntent(requireActivity(), Note(null, vm.note), "edit")) }
        vm.etaLoadedLiveData.observe(viewLifecycleOwner) {
            text(R.id.tvFare).text = vm.eta?.let { "${it.currencyISO} ${NumberUtils.formatNumber(it.etaFare)}" } ?: "-"
        }
        // An Int error is a code shown inside the booking-error text; anything else is shown as
        // its text, and null clears the line.
        vm.errorLiveData.observe(viewLifecycleOwner) { error ->
            text(R.id.tvStatus).text = if (error is Int) getString(R.string.book_error, error) else error?.toString()
        }
        view.findViewById<View>(R.id.btnBook).onClick { vm.validateBook(requireContext(), true) }
        // A status without a message is skipped before polling can start.
        vm.bookingStatusLiveData.observe(viewLifecycleOwner) { event ->
            text(R.id.tvStatus).setText(event?.message ?: return@observe)
            if (!polling) {
                polling = true
                vm.startBookPolling(false)
            }
        }
        vm.requestEtaUpdate(requireContext())
    }

    private fun showCounters() {
        text(R.id.tvSeats).text = viewModel.seats.toString()
        text(R.id.tvLuggage).text = viewModel.luggage.toString()
    }

    /** Moves the seat (0) or luggage (1) count within the vehicle's limits, then prices again. */
    private fun step(type: Int, increment: Boolean) {
        // A missing count is read as 0. A negative step result means the limit is reached, so the
        // count stays as it is; the fare is requested again either way.
        val current = (if (type == 1) viewModel.luggage else viewModel.seats) ?: 0
        val (value, _) = viewModel.calculateLuggageSeatStep(current, type, increment)
        if (value >= 0) viewModel.setSeatOrLuggage(value.toString(), type)
        showCounters()
        viewModel.requestEtaUpdate(requireContext())
    }

    /** The extra services the airport check offers; checking one prices it into the fare. */
    private fun showServices() {
        val box = requireView().findViewById<LinearLayout>(R.id.llServices)
        box.removeAllViews()
        val services = viewModel.additionalServices.orEmpty()
        services.forEachIndexed { i, service ->
            box.addView(CheckBox(requireContext()).apply {
                text = service.name
                isChecked = service.active
                setOnCheckedChangeListener { _, checked ->
                    val chosen = ArrayList(services.map { it.copy() }).apply { this[i].active = checked }
                    viewModel.restoreAdditionalServices(requireContext(), Intent().putExtra("additionalService", chosen))
                }
            })
        }
    }

    private fun showPayment() {
        text(R.id.tvPayment).text = viewModel.buildPaymentMethod()?.name ?: getString(R.string.no_payment)
    }

    private fun choosePayment() {
        val cards = viewModel.getAvailablePayments()
        // The dialog's index picks from the same list the names came from, so the order matches.
        AlertDialog.Builder(requireContext()).setItems(cards.map { it.name }.toTypedArray()) { _, which ->
            viewModel.selectCard(cards[which])
            showPayment()
        }.show()
    }
}
