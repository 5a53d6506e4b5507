/*
 * Referral screens that share ReferViewModel: a summary with the stored code and history, and a
 * form to edit the code. The page state LiveData (0 summary, 1 form) is written by showForm and,
 * after a non-null submit answer, by backToSummary. The fragments never swap pages themselves.
 */
package unnamed

import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import javax.inject.Inject

class ReferralModel {
    class Referral(val referralCode: String? = null, val expiryDate: String? = null, val isExpired: Boolean? = null, val isActive: Boolean? = null)
}

/** The stored referral, the page shown (0 summary, 1 form), the code sent and the referral history. */
class ReferViewModel @Inject constructor() : BaseViewModel() {
    private val state = MutableLiveData<Int>()
    val history = MutableLiveData<List<ReferralHistory.Entry>>()

    fun getPageState(): LiveData<Int> = state

    /**
     * Read through api() on each call, not kept here, so hasReferral and both fragments see the
     * latest value.
     */
    fun getReferral(): ReferralModel.Referral? = api().getReferral()

    fun hasReferral() = getReferral() != null

    fun backToSummary() = state.setValue(0)

    fun showForm() = state.setValue(1)

    /**
     * A null answer leaves the page state unchanged, so the form stays.
     */
    fun submit(code: String) = launchRequest(viewModelScope, { api().editReferralCode(code) }) { if (it != null) backToSummary() }

    fun loadHistory() = launchRequest(viewModelScope, { api().getReferralHistory() }) { history.value = it.list.orEmpty() }

    fun trackCampaign(campaignId: String) = launchRequest(viewModelScope, { api().trackNotify(hashMapOf("campaignId" to campaignId, "action" to "open")) })
}

class ReferFormFragment @Inject constructor() : BaseFragment<ReferViewModel>() {
    override fun getLayoutId() = R.layout.refer_form_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val code = view.findViewById<EditText>(R.id.edtReferralCode)
        // Prefills the current code; with no referral the field stays empty.
        code.setText(viewModel.getReferral()?.referralCode)
        view.findViewById<View>(R.id.btnSubmit).setOnClick { viewModel.submit(code.text.toString().trim()) }
    }
}

class ReferSummaryFragment : BaseFragment<ReferViewModel>() {
    override fun getLayoutId() = R.layout.refer_summary_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Set once when the view is created, so a new code shows only when the summary view is
        // built again.
        view.findViewById<TextView>(R.id.tvReferralCode).text = viewModel.getReferral()?.referralCode
        // Each history row is the name and then the date, one row per line.
        viewModel.history.observe(viewLifecycleOwner) { rows ->
            view.findViewById<TextView>(R.id.tvHistory).text = rows.joinToString("\n") { "${it.name} ${it.createdDate}" }
        }
        view.findViewById<View>(R.id.btnEdit).setOnClick { viewModel.showForm() }
        // History is fetched each time the summary view is created.
        viewModel.loadHistory()
    }
}
