/*
 * Shows a horizontal preview strip of a brand's signs (members) under a fixed title with a "more"
 * link. The brand id and sign list arrive in the bundle built by newInstance and are read back in
 * onCreate. onViewCreated sets up the strip and gives the whole list to the adapter once. Tapping
 * "more" opens BrandSignsActivity for the same brand. Tapping a sign opens its profile through
 * NavigationRouter.
 */
package app.brand.detail

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseAndroidXFragment
import app.brand.list.adapter.SignVipListAdapter
import app.util.NavigationRouter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Sign
import com.fenlatro.simul.view.brand.BrandSignsActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

class SignsPreviewFragment : BaseAndroidXFragment() {
    private var brandId: String? = null
    private var signs: List<Sign>? = null

    private lateinit var adapter: SignVipListAdapter

    companion object {
        /**
         * Signs are stored as a parcelable array list, so Sign must be Parcelable. The keys here
         * must match those read in onCreate.
         */
        @JvmStatic fun newInstance(brandId: String, signs: ArrayList<Sign>): SignsPreviewFragment {
            val fragment = SignsPreviewFragment()
            val args = Bundle()
            args.putString("brand_id", brandId)
            args.putParcelableArrayList("signs", signs)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            brandId = arguments!!.getString("brand_id")
            // Stays null when the key is absent, which the non-null assertion in onViewCreated
            // does not allow.
            signs = arguments!!.getParcelableArrayList("signs")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_brand_section, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val title = requireView().findViewById<TextView>(R.id.section_name)!!
        // Fixed section title. The shared section layout keeps the title and "more" views hidden
        // until they are made visible here.
        title.text = "旗下成员"
        title.visibility = View.VISIBLE
        val more = requireView().findViewById<TextView>(R.id.more)!!
        more.visibility = View.VISIBLE
        more.setOnClickListener {
            val intent = Intent(activity, BrandSignsActivity::class.java)
            // Forwards the id under the "brand_id" key so the full members screen can load the
            // same brand.
            intent.putExtra("brand_id", brandId)
            startActivity(intent)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        val layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        adapter = SignVipListAdapter(getContext2(), signClickListener)
        recyclerView.adapter = adapter
        // Prevents duplicate dividers. This strip uses a different divider drawable from the
        // partners preview.
        if (recyclerView.itemDecorationCount == 0) {
            val decoration = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
            decoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_grid_12dp)!!)
            recyclerView.addItemDecoration(decoration)
        }

        // The full supplied list is shown at once, with no paging.
        adapter.addSigns(signs!!)
    }

    private val signClickListener: SignVipListAdapter.SignVipItemClickListener = object : SignVipListAdapter.SignVipItemClickListener {
        override fun onItemClick(position: Int, sign: Sign) {
            // The profile is opened with the sign's type, user id and user entityId, the same id
            // pair the partners preview uses.
            NavigationRouter.openProfile(activity, sign.type, sign.user?.user?.id, sign.user?.user?.entityId)
        }
    }
}
