/*
 * Bounds a DatePicker from now to a number of days ahead given by the shared IntercityViewModel,
 * and starts it at the Date passed as "selectDate", else today. On Done it returns the picked Date
 * with RESULT_OK and finishes the activity.
 */
package unnamed

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.DatePicker
import com.qupworld.applecabs.R
import java.util.Calendar
import java.util.Date
import javax.inject.Inject

/** The month calendar: from today to the last day the schedule shows; Done returns "selectedDate". */
class CalendarFragment @Inject constructor() : BaseFragment<IntercityViewModel>() {
    override fun getLayoutId() = R.layout.calendar_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val picker = view.findViewById<DatePicker>(R.id.datePicker)
        val start = Calendar.getInstance()
        picker.minDate = start.timeInMillis - 1000
        // apply moves start forward in place; with getDaysShown() of 30 the maximum is now plus 30
        // days.
        picker.maxDate = start.apply { add(Calendar.DAY_OF_MONTH, viewModel.getDaysShown().toInt()) }.timeInMillis
        val chosen = Calendar.getInstance().apply { time = requireActivity().intent.getSerializableExtra("selectDate") as? Date ?: Date() }
        picker.updateDate(chosen[Calendar.YEAR], chosen[Calendar.MONTH], chosen[Calendar.DAY_OF_MONTH])
        view.findViewById<View>(R.id.btnDone).onClick {
            // Only year, month and day are set, so the result keeps the current time of day.
            val date = Calendar.getInstance().apply { set(picker.year, picker.month, picker.dayOfMonth) }.time
            requireActivity().setResult(Activity.RESULT_OK, Intent().putExtra("selectedDate", date))
            requireActivity().finish()
        }
    }
}
