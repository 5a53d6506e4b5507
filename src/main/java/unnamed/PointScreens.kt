/*
 * Two points screens. The summary loads xp and available points and opens the history activity.
 * The history lists entries paged from the server. PointHistoryViewModel keeps page, total and the
 * running job, so scrolling may call loadMore over and over. Only one request runs at a time, and
 * none goes past the total.
 */
package unnamed

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AbsListView
import android.widget.ArrayAdapter
import android.widget.ListView
import android.widget.TextView
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import com.qupworld.applecabs.R
import com.ralvalix.pegasus.ui.pointhistory.PointHistoryActivity
import javax.inject.Inject
import kotlinx.coroutines.Job

class PointViewModel @Inject constructor() : BaseViewModel() {
    val points = MutableLiveData<Points>()

    fun load() = launchRequest(viewModelScope, { api().getPointInfo() }) { points.value = it }
}

/** The user's xp and available points, with the way to their history. */
class PointFragment : BaseFragment<PointViewModel>() {
    override fun getLayoutId() = R.layout.point_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        viewModel.points.observe(viewLifecycleOwner) {
            // Missing counts show as 0.
            view.findViewById<TextView>(R.id.tvXp).text = getString(R.string.point_xp, it.xp ?: 0L)
            view.findViewById<TextView>(R.id.tvAvailable).text = getString(R.string.point_available, it.available ?: 0L)
        }
        view.findViewById<View>(R.id.btnHistory).setOnClick { startActivity(Intent(requireContext(), PointHistoryActivity::class.java)) }
        // Loads on every view creation, so coming back to the screen refreshes the numbers.
        viewModel.load()
    }
}

/** The points history, a page at a time until the server's total is reached. */
class PointHistoryViewModel @Inject constructor() : BaseViewModel() {
    val rows = MutableLiveData<List<PointHistory.Entry>>(emptyList())
    private var page = 0
    /**
     * Starts unbounded so the first load always runs; after each page it becomes the server's
     * total, or 0 when absent, which stops further loads.
     */
    private var total = Int.MAX_VALUE
    private var job: Job? = null

    fun loadMore() {
        // Skips while a page is loading or once all rows are in; a total of 45 allows pages 1 to 3
        // (20 + 20 + 5), then 45 >= 45 stops.
        if (job?.isActive == true || rows.value!!.size >= total) return
        job = launchRequest(viewModelScope, { api().getPointHistory(page + 1, PAGE_SIZE) }) {
            // page moves on only after a success, so a failed page is asked for again on the next
            // call.
            page++
            total = it.total ?: 0
            rows.value = rows.value!! + it.list.orEmpty()
        }
    }

    companion object {
        const val PAGE_SIZE = 20
    }
}

class PointHistoryFragment : BaseFragment<PointHistoryViewModel>() {
    override fun getLayoutId() = R.layout.point_history_frag

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val list = view.findViewById<ListView>(R.id.lvHistory)
        // Each update builds a new adapter from the full row list.
        viewModel.rows.observe(viewLifecycleOwner) { rows ->
            list.adapter = ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1,
                rows.map { getString(R.string.point_history_row, it.type, it.points ?: 0L, it.createdDate) })
        }
        // The next page loads when the last row shows.
        list.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(v: AbsListView, state: Int) {}
            override fun onScroll(v: AbsListView, first: Int, visible: Int, count: Int) {
                // With an empty list, 0 + 0 >= 0 holds, so any scroll callback asks for the first
                // page; repeated calls are filtered by loadMore.
                if (first + visible >= count) viewModel.loadMore()
            }
        })
    }
}
