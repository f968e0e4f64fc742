/*
 * Builds the scrolling list of a city picker: three fixed header rows (the current selection, the
 * located city and a grid of hot cities), followed by every city in the bucket's full list. Row
 * position decides the view type, and a city row maps to list index position minus CITY_OFFSET.
 * The selection and location rows read their text from SimulDataPrefs on each bind. Every click,
 * including those in the nested hot-city grid, goes to the one CityClickListener.
 */
package app.city.picker

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.widget.decoration.GridSpacingItemDecoration
import app.storage.SimulDataPrefs
import app.util.DensityUtils
import com.fenlatro.simul.R
import com.fenlatro.simul.model.City
import com.fenlatro.simul.model.CityBucket

class CityAdapter(private val context: Context, private val showSelectedCity: Boolean, private val listener: CityClickListener?, private val cityBucket: CityBucket?) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Forwards hot-grid clicks to the outer listener's onCityClick, so the position it receives is
     * an index in the hot list, not in the full list.
     */
    private val hotCityListener = object : HotCityAdapter.HotCityClickListener {
        override fun onCityClick(position: Int, city: City) {
            listener?.onCityClick(position, city)
        }
    }
    /**
     * Replaced by a new adapter each time the hot row is bound, and stays null until then or while
     * cityBucket is null.
     */
    private var hotCityAdapter: HotCityAdapter? = null

    fun getHotCityAdapter(): HotCityAdapter? {
        return hotCityAdapter
    }

    /**
     * Scans the full list from the start and returns the first index whose uppercased pinyin
     * begins with letter, or -1 when none does. It runs once per bound city row, and its cost
     * grows with list length. It needs a non-null bucket and list, and non-null pinyin on each
     * city it checks.
     */
    fun positionOfLetter(letter: Char): Int {
        for (i in 0 until cityBucket!!.all!!.size) {
            if (cityBucket.all!![i].pinyin!!.toUpperCase()[0] == letter) {
                return i
            }
        }
        return -1
    }

    /**
     * Takes an index into the full list, not an adapter position, so callers subtract CITY_OFFSET
     * first.
     */
    fun letterAt(position: Int): Char {
        return cityBucket!!.all!![position].pinyin!!.toUpperCase()[0]
    }

    override fun getItemCount(): Int {
        // With no bucket only the three header rows exist; with 50 cities the count is 53.
        return if (cityBucket != null) CITY_OFFSET + cityBucket.all!!.size else CITY_OFFSET
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            holder is SelectedViewHolder -> {
                if (showSelectedCity) {
                    // The stored name is read on every bind, so a change in prefs appears only
                    // after this row is rebound.
                    if (TextUtils.isEmpty(SimulDataPrefs.getString("selected_city_name", ""))) {
                        // An empty stored name falls back to the same fixed label and active
                        // background used when showSelectedCity is false.
                        holder.selectedView.setText("不限")
                        holder.selectedView
                                .setBackgroundResource(R.drawable.item_active)
                        holder.selectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                    } else {
                        holder.selectedView.setText(SimulDataPrefs.getString("selected_city_name", ""))
                        holder.selectedView
                                .setBackgroundResource(R.drawable.item_selected)
                        holder.selectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.arrow, 0)
                    }
                } else {
                    holder.selectedView.setText("不限")
                    holder.selectedView
                            .setBackgroundResource(R.drawable.item_active)
                    holder.selectedView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0)
                }
                // Tapping this row always reports onUnlimitedClick, whichever label it shows.
                holder.selectedView.setOnClickListener { listener?.onUnlimitedClick() }
            }
            holder is LocationViewHolder -> {
                // An empty stored location hides the city text and shows a fixed status message
                // instead; the auth view stays hidden in both cases.
                if (TextUtils.isEmpty(SimulDataPrefs.getString("located_city_name", ""))) {
                    holder.cityView.visibility = View.GONE
                    holder.authView.visibility = View.GONE
                    holder.statusView.visibility = View.VISIBLE
                    holder.statusView.setText("定位失败")
                } else {
                    holder.cityView.visibility = View.VISIBLE
                    holder.authView.visibility = View.GONE
                    holder.statusView.visibility = View.GONE
                    holder.cityView.setText(SimulDataPrefs.getString("located_city_name", ""))
                }
                // The retry callback is attached to the city text, so it fires only while that
                // view is visible.
                holder.cityView.setOnClickListener { listener?.onLocateRetry() }
            }
            holder is HotViewHolder -> {
                if (cityBucket != null) {
                    // A fresh adapter is built on each bind and stored, and getHotCityAdapter
                    // returns it; with a null bucket the row keeps the adapter it already had.
                    hotCityAdapter = HotCityAdapter(context, hotCityListener, cityBucket.hot)
                    holder.recyclerView.adapter = hotCityAdapter
                }
            }
            holder is CityViewHolder -> {
                // Adapter position 5 maps to city index 2, because the first three positions are
                // header rows.
                val city = cityBucket!!.all!![position - CITY_OFFSET]
                holder.nameView.setText(city.name)
                val letter = letterAt(position - CITY_OFFSET)
                // A header shows only on the first city of each letter run: with pinyins beijing,
                // baoding, chengdu, index 1 gives B and positionOfLetter returns 0, so its header
                // is hidden. The header text is the whole uppercased pinyin.
                if (position - CITY_OFFSET == positionOfLetter(letter)) {
                    holder.alphaView.visibility = View.VISIBLE
                    holder.alphaView.text = city.pinyin!!.toUpperCase()
                } else {
                    holder.alphaView.visibility = View.GONE
                }
                // The lambda captures this bind's full-list index, which is what the listener
                // receives.
                holder.itemView.setOnClickListener { listener?.onCityClick(position - CITY_OFFSET, city) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_SELECTED -> return SelectedViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_selected, parent, false))
            TYPE_LOCATION -> return LocationViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_location, parent, false))
            TYPE_HOT -> return HotViewHolder(context, LayoutInflater.from(parent.context).inflate(R.layout.item_city_hot, parent, false))
            TYPE_CITY -> return CityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_normal_item, parent, false))
        }
        // Reached only for a viewType outside the four constants, and builds a plain city row.
        return CityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_normal_item, parent, false))
    }

    override fun getItemViewType(position: Int): Int {
        // Positions 0, 1 and 2 are the header rows, and every later position is a city.
        when (position) {
            0 -> return TYPE_SELECTED
            1 -> return TYPE_LOCATION
            2 -> return TYPE_HOT
        }
        return TYPE_CITY
    }

    inner class SelectedViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val selectedView: TextView = item.findViewById(R.id.selected_city)

    }

    inner class LocationViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val cityView: TextView = item.findViewById(R.id.location_city)
        val statusView: TextView = item.findViewById(R.id.location_status)
        val authView: TextView = item.findViewById(R.id.auth_location)

    }

    inner class HotViewHolder(context: Context, item: View) : RecyclerView.ViewHolder(item) {
        val recyclerView: RecyclerView = item.findViewById(R.id.hot_city_recycler_view)
        val layoutManager: GridLayoutManager = GridLayoutManager(context, 3, GridLayoutManager.VERTICAL, false)

        /**
         * Runs once per inflated view, setting a three-column vertical grid with 10 dp spacing
         * converted to pixels; rebinding only swaps the adapter.
         */
        init {
            recyclerView.addItemDecoration(GridSpacingItemDecoration(3, DensityUtils.dip2px(context, 10f), false))
            recyclerView.layoutManager = layoutManager
        }
    }

    inner class CityViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val alphaView: TextView = item.findViewById(R.id.alpha)
        val nameView: TextView = item.findViewById(R.id.cityName)

    }

    /**
     * Receives clicks from both the full-list rows and the hot grid.
     */
    interface CityClickListener {
        fun onUnlimitedClick()

        fun onCityClick(position: Int, city: City)

        fun onLocateRetry()
    }

    /**
     * The view types match the fixed header positions 0, 1 and 2, with 3 for city rows.
     */
    companion object {
        private const val TYPE_SELECTED = 0
        private const val TYPE_LOCATION = 1
        private const val TYPE_HOT = 2
        private const val TYPE_CITY = 3
        // Rows shown before the city list: selected, location and hot cities
        private const val CITY_OFFSET = 3
    }
}
