/*
 * Shows a list of cities to pick from, with a side letter bar for jumping to sections, and returns
 * the choice to the calling screen. City data arrives through the view model's cities live data,
 * and each emission builds a fresh adapter. The letter bar scrolls that adapter's list. The click
 * listener saves the choice into SimulDataPrefs before finishing with RESULT_OK.
 */
package com.fenlatro.simul.view.city

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import app.city.picker.CityAdapter
import app.storage.SimulDataPrefs
import app.core.viewmodel.EventViewModel
import app.viewmodel.CityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.City
import com.fenlatro.simul.widget.SideBar
import kotlinx.android.synthetic.main.activity_select_city.*

class SelectCityActivity : BaseActivity() {

    private lateinit var cityViewModel: CityViewModel
    // Null until the first cities emission, so before that the letter bar does nothing.
    private var adapter: CityAdapter? = null
    // Read in onCreate and handed to each adapter built when cities arrive.
    private var showLocationCity: Boolean = false
    private lateinit var layoutManager: LinearLayoutManager

    // onCreate calls loadCities on cityViewModel after super.onCreate, so this must have run by
    // then or the lateinit access throws.
    override fun getViewModel(): EventViewModel? {
        cityViewModel = obtainViewModel(CityViewModel::class.java)
        cityViewModel.cities.observe(this, Observer {
            hideLoading()
            // Each emission replaces the adapter, so the letter listener always looks up positions
            // in the latest list.
            val cityAdapter = CityAdapter(this, showLocationCity, cityPickListener, it)
            adapter = cityAdapter
            recycler_view.adapter = cityAdapter
        })
        cityViewModel.error.observe(this, SelectCityErrorObserver)
        return super.getViewModel()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_city)
        tool_bar.setNavigationOnClickListener { finish() }
        tool_bar.title = "选择城市"
        showLocationCity = intent.getBooleanExtra("show_location_city", false)
        hideLoading()
        layoutManager = LinearLayoutManager(this)
        recycler_view.layoutManager = layoutManager
        sidebar.setOnLetterSelectedListener(letterSelectedListener)
        cityViewModel.loadCities()
    }

    private val letterSelectedListener = object : SideBar.SideBarListener {
        override fun onLetterSelected(letter: String?) {
            if (letter.isNullOrEmpty()) return
            // "热" is not a letter section; choosing it jumps to the start of the list.
            if ("热" == letter) {
                recycler_view.smoothScrollToPosition(0)
                return
            }
            // Try the following letters until the adapter has a section for one
            val cityAdapter = adapter ?: return
            var letterIndex = letter[0]
            // The scan ends at 'Z', or at the chosen letter itself if it sorts past 'Z'. For 'X'
            // with no X or Y section it tries X, Y and Z, and if none has a section nothing
            // scrolls.
            val lastLetter = maxOf(letter[0], 'Z')
            var position = -1
            while (position == -1 && letterIndex <= lastLetter) {
                position = cityAdapter.positionOfLetter(letterIndex)
                letterIndex++
                if (position != -1) {
                    // first and last are the layout positions of the rows now attached, and they
                    // decide how the section is brought into view.
                    val first = recycler_view.getChildLayoutPosition(recycler_view.getChildAt(0))
                    val last = recycler_view.getChildLayoutPosition(recycler_view.getChildAt(recycler_view.childCount - 1))
                    if (position < first) {
                        // The section lies above the visible rows, so the list scrolls to three
                        // rows past its start.
                        recycler_view.smoothScrollToPosition(position + 3)
                    } else if (position <= last) {
                        // The section is already on screen, so its position becomes a child index:
                        // first 10 and position 12 give child 5. The list then scrolls by that
                        // child's top; if the index is not attached, nothing moves.
                        val pos = position + 3 - first
                        if (pos >= 0 && pos < recycler_view.childCount) {
                            val child = recycler_view.getChildAt(pos)
                            val top = child.top
                            recycler_view.smoothScrollBy(0, top)
                        }
                    } else {
                        recycler_view.smoothScrollToPosition(position + 3)
                    }
                }
            }
        }
    }

    private val cityPickListener = object : CityAdapter.CityClickListener {
        override fun onCityClick(position: Int, city: City) {
            // Both fields are forced non-null, so a City without a name or code throws here.
            SimulDataPrefs.put("selected_city_name", city.name!!)
            SimulDataPrefs.put("selected_city_code", city.cityCode!!)

            val intent = Intent()
            intent.putExtra("city", city)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }

        override fun onUnlimitedClick() {
            // Clears the stored choice and returns RESULT_OK without a "city" extra, which lets
            // callers tell this case apart.
            SimulDataPrefs.remove("selected_city_name", "selected_city_code")
            setResult(Activity.RESULT_OK)
            finish()
        }

        override fun onLocateRetry() {
            // Copies the stored located city into the selected keys, with missing values becoming
            // empty strings. The returned City is built from the same values.
            SimulDataPrefs.put(
                    "selected_city_name",
                    SimulDataPrefs.getString("located_city_name", "")
            )
            SimulDataPrefs.put(
                    "selected_city_code",
                    SimulDataPrefs.getString("located_city_code", "")
            )

            val intent = Intent()
            intent.putExtra("city",
                    City(SimulDataPrefs.getString("located_city_name", ""),
                            SimulDataPrefs.getString("located_city_code", ""), null, null)
            )
            setResult(Activity.RESULT_OK, intent)
            finish()
        }
    }
}
