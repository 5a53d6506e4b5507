/*
 * Shows a date-picking screen by placing a CalendarFragment from the injected lazy provider into
 * contentFrame, with a back button in the toolbar. The date to start from travels in the intent as
 * a Serializable extra.
 */
package com.ralvalix.pegasus.ui.intercity.calendar

import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.ralvalix.pegasus.AppActivity2
import com.qupworld.applecabs.R
import dagger.Lazy
import java.util.Date
import javax.inject.Inject
import unnamed.CalendarFragment
import unnamed.FragmentNavigator
import unnamed.IntercityViewModel

class CalendarActivity : AppActivity2<IntercityViewModel>() {

    override fun getViewModelClass(): Class<IntercityViewModel> = IntercityViewModel::class.java

    override fun getLayoutResId(): Int = R.layout.calendar_act

    companion object {
        fun createIntent(context: Context, selectDate: Date): Intent =
                Intent(context, CalendarActivity::class.java)
                        .putExtra("selectDate", selectDate)
    }

    @JvmField
    @Inject
    var calendarFragmentProvider: Lazy<CalendarFragment>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showBackButton(true)
        // A recreated activity already has the restored fragment in contentFrame, so a new one is
        // only added when the frame is empty.
        if (supportFragmentManager.findFragmentById(R.id.contentFrame) == null) {
            // The provider must be injected before this runs; a null one throws.
            FragmentNavigator.addFragment(this, calendarFragmentProvider!!.get(), R.id.contentFrame)
        }
    }

}
