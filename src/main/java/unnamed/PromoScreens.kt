/*
 * Lets the user pick, add or clear a promotion. PromoViewModel holds the list, the checked code
 * and codes not found in LiveData. The fragment redraws the list whenever the list or the checked
 * code changes. Choices leave through the event bus; the fragment then sets RESULT_OK and finishes
 * the activity.
 */
package unnamed

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.Toast
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import java.io.Serializable
import javax.inject.Inject

/** What the promo screen is opened for: where from, the caller's promo query, its promo and payment method. */
class PromoIntent(val source: String?, val query: String?, val promo: Promo?, val paymentMethod: Serializable?) : Serializable

/**
 * Carries no data; subscribers learn from its arrival alone that the promo was removed.
 */
class PromoClearedEvent

class PromoViewModel @Inject constructor(private val bus: EventBus) : BaseViewModel() {
    val promos = MutableLiveData<List<Promo>>()
    val checked = MutableLiveData<String?>()
    val notFound = MutableLiveData<String>()

    fun load() = launchRequest(viewModelScope, { api().listPromos() }) { promos.value = it.response.orEmpty() }

    /** A code the server knows joins the list, checked. */
    fun addCode(code: String) = launchRequest(viewModelScope, { api().searchPromo(code) }) { found ->
        val promo = found.firstOrNull() ?: return@launchRequest notFound.setValue(code)
        // An added promo replaces any row with the same code and moves to the end, so adding a
        // code twice never duplicates it.
        promos.value = promos.value.orEmpty().filter { it.promotionCode != promo.promotionCode } + promo
        // Setting the checked code redraws the list with the new row selected.
        checked.value = promo.promotionCode
    }

    fun select(promo: Promo) = bus.post(promo)

    fun clear() = bus.post(PromoClearedEvent())

    /**
     * Reports that a campaign was opened; nothing is done with the answer.
     */
    fun trackCampaign(campaignId: String) = launchRequest(viewModelScope, { api().trackNotify(hashMapOf("campaignId" to campaignId, "action" to "open")) })
}

/** The promotions: a row chosen is posted and returned; a code can be added; clear posts PromoClearedEvent. */
class PromoFragment : BaseFragment<PromoViewModel>() {
    override fun getLayoutId() = R.layout.promo_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.lvPromos)
        // The caller's promo is read only while nothing is checked, so a rebuilt view keeps the
        // view model's choice.
        if (viewModel.checked.value == null)
            viewModel.checked.value = (requireActivity().intent.getSerializableExtra("promoIntent") as? PromoIntent)?.promo?.promotionCode
        // The list is rebuilt and the row is checked by code. No row is checked when the code is
        // not in the list.
        val show = {
            val promos = viewModel.promos.value.orEmpty()
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_single_choice,
                promos.map { "${it.promotionCode} ${it.termAndCondition.orEmpty()}" })
            promos.indexOfFirst { it.promotionCode == viewModel.checked.value }.takeIf { it >= 0 }?.let { list.setItemChecked(it, true) }
        }
        viewModel.promos.observe(viewLifecycleOwner) { show() }
        viewModel.checked.observe(viewLifecycleOwner) { show() }
        viewModel.notFound.observe(viewLifecycleOwner) { Toast.makeText(requireContext(), getString(R.string.promo_not_found, it), Toast.LENGTH_SHORT).show() }
        // The promo is posted before the activity finishes, so listeners receive it first.
        list.setOnItemClickListener { _, _, i, _ -> finishWith { viewModel.select(viewModel.promos.value!![i]) } }
        view.findViewById<View>(R.id.btnAdd).setOnClick { viewModel.addCode(view.findViewById<EditText>(R.id.edtCode).text.toString().trim()) }
        view.findViewById<View>(R.id.btnClear).setOnClick { finishWith { viewModel.clear() } }
        // Loads only when no list is held yet, so a rebuilt view keeps added codes.
        if (viewModel.promos.value == null) viewModel.load()
    }

    /**
     * Both selection and clear run in this order: post, set the result, then finish.
     */
    private fun finishWith(action: () -> Unit) {
        action()
        requireActivity().setResult(Activity.RESULT_OK)
        requireActivity().finish()
    }
}
