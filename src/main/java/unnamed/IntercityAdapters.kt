/*
 * Binds the intercity booking lists to one shared two-line row layout: departure times with the
 * seat fare, the route's vehicle types, found routes and found places. Each adapter holds its own
 * list. A tap is reported either through a callback the screen passes in or, for vehicles, by
 * writing straight into the shared view model's LiveData. Only the departure-time adapter keeps a
 * selection, and it redraws every row when that changes.
 */
package unnamed

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.qupworld.applecabs.R
import java.util.Calendar
import java.util.Date

/**
 * Holds the title and detail views of a row so that binding does not look them up again.
 */
class TextHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.tvTitle)
    val detail: TextView = view.findViewById(R.id.tvDetail)
}

/**
 * Inflates the row without attaching it, because RecyclerView adds the view to the parent itself.
 */
private fun inflateRow(parent: ViewGroup) = TextHolder(LayoutInflater.from(parent.context).inflate(R.layout.intercity_row, parent, false))

/** Departure times of the chosen day, each with the seat price; the request slot shows the picked range. */
class DepartureTimeAdapter(
    private val viewModel: IntercityViewModel,
    private val extraFee: RouteSettings.Fee?,
    private val pricePerSeat: RouteSettings.Fee?,
    private val isEnable24h: Boolean,
    private val timeZoneId: String?,
    private val date: Date?,
    private val onClicked: (TripTime) -> Unit,
) : RecyclerView.Adapter<TextHolder>() {
    private val items = ArrayList<TripTime>()
    // Position of the highlighted row; -1 highlights none, and setSelectedPosition lets the screen
    // set it from outside.
    private var selected = -1

    fun setSelectedPosition(position: Int) { selected = position }
    fun clearItems() = items.clear()
    fun addItems(list: List<TripTime>) = items.addAll(list)

    override fun getItemCount() = items.size
    override fun getItemId(position: Int) = position.toLong()
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateRow(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val item = items[position]
        val context = holder.itemView.context
        holder.title.text = if (item.isRequest) viewModel.referenceId ?: context.getString(R.string.request_time)
        else Calendar.getInstance().run {
            time = date ?: Date()
            set(Calendar.HOUR_OF_DAY, item.hour ?: 0)
            set(Calendar.MINUTE, item.minute ?: 0)
            DateUtils.formatTime(time, isEnable24h, null)
        }
        // Every row shows the same price: the seat price plus the extra fee, with missing fees
        // read as 0. Fees of 20.0 and 5.0 show the seat price's currency code and then 25; with no
        // seat price the code is blank.
        val fee = (pricePerSeat?.value ?: 0.0) + (extraFee?.value ?: 0.0)
        holder.detail.text = "${pricePerSeat?.currencyISO ?: ""} ${NumberUtils.formatNumber(fee)}"
        holder.itemView.setBackgroundColor(if (position == selected) Color.parseColor("#BBDEFB") else Color.TRANSPARENT)
        holder.itemView.setOnClickListener {
            // Tapping a request row leaves the highlight where it was. Any tap redraws all rows
            // and then hands the item to the screen.
            if (!item.isRequest) selected = holder.adapterPosition
            notifyDataSetChanged()
            onClicked(item)
        }
    }
}

/** The route's vehicles; tapping one makes it the chosen vehicle. */
class VehicleTypeAdapter(
    private val activity: Activity,
    private val imageBaseUrl: String,
    private val viewModel: IntercityViewModel,
) : RecyclerView.Adapter<TextHolder>() {
    private val items = ArrayList<VehicleType>()

    fun setItems(list: List<VehicleType>) {
        items.clear()
        items.addAll(list)
    }

    override fun getItemCount() = items.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateRow(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.appDisplayName
        holder.detail.text = activity.getString(R.string.seats_count, item.maxPassengersStr)
        // The choice goes only to the view model and no row is highlighted here, so whatever
        // observes vehicleTypeLiveData reacts to it.
        holder.itemView.setOnClickListener { viewModel.vehicleTypeLiveData.value = item.vehicleType }
    }
}

/** Routes found by the search; tapping one chooses it. */
class RouteAdapter(private val routes: List<ScheduleRequest>, private val onPick: (ScheduleRequest) -> Unit) : RecyclerView.Adapter<TextHolder>() {
    override fun getItemCount() = routes.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateRow(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        val route = routes[position]
        // A missing location name prints as the text null.
        holder.title.text = "${route.firstLocation?.name} → ${route.secondLocation?.name}"
        holder.detail.text = route.routeId
        holder.itemView.setOnClickListener { onPick(route) }
    }
}

/** Places found by a location search. */
class PlaceAdapter(private val places: List<DestinationModel>, private val onPick: (DestinationModel) -> Unit) : RecyclerView.Adapter<TextHolder>() {
    override fun getItemCount() = places.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = inflateRow(parent)

    override fun onBindViewHolder(holder: TextHolder, position: Int) {
        holder.title.text = places[position].address
        holder.detail.text = places[position].city
        holder.itemView.setOnClickListener { onPick(places[position]) }
    }
}
