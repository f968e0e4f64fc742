/*
 * Fills the hot-city grid with one name row per city in the given list and reports taps with the
 * city and its index in that list. A null list yields a count of zero, so binding never runs
 * against it.
 */
package app.city.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.model.City

class HotCityAdapter(context: Context, private val listener: HotCityClickListener?, private val cities: List<City>?) : RecyclerView.Adapter<HotCityAdapter.HotCityViewHolder>() {

    override fun onBindViewHolder(holder: HotCityAdapter.HotCityViewHolder, position: Int) {
        val city = cities!![position]
        holder.nameView.text = city.name
        // The captured position is the index in the hot list, and it passes unchanged through the
        // outer adapter to its listener.
        holder.itemView.setOnClickListener { listener?.onCityClick(position, city) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HotCityAdapter.HotCityViewHolder {
        return HotCityViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_city_simple, parent, false))
    }

    override fun getItemCount(): Int {
        return if (cities == null) 0 else cities.size
    }

    interface HotCityClickListener {
        fun onCityClick(position: Int, city: City)
    }

    inner class HotCityViewHolder(item: View) : RecyclerView.ViewHolder(item) {
        val nameView: TextView

        init {
            nameView = item.findViewById(R.id.cityName)
        }
    }
}
