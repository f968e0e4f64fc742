/*
 * Shows a horizontal preview strip of a brand's partners under a fixed title with a "more" link.
 * The brand id and partner list come in through the bundle built by newInstance and are read back
 * in onCreate. onViewCreated hands the list to the adapter once, so this fragment loads nothing
 * itself. Tapping "more" opens BrandPartnersActivity for the same brand, and tapping a partner
 * opens that partner's profile through NavigationRouter.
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
import app.brand.list.adapter.VipPartnerAdapter
import app.util.NavigationRouter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Partner
import com.fenlatro.simul.view.brand.BrandPartnersActivity
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import com.orhanobut.logger.Logger

class BrandPartnersPreviewFragment : BaseAndroidXFragment() {
    private var brandId: String? = null
    private var partners: List<Partner>? = null

    private lateinit var adapter: VipPartnerAdapter

    companion object {
        /**
         * Partners travel as a parcelable array list, so Partner must be Parcelable. The keys must
         * match those read in onCreate.
         */
        @JvmStatic fun newInstance(brandId: String, partners: ArrayList<Partner>): BrandPartnersPreviewFragment {
            val fragment = BrandPartnersPreviewFragment()
            val args = Bundle()
            args.putString("brand_id", brandId)
            args.putParcelableArrayList("partners", partners)
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            brandId = arguments!!.getString("brand_id")
            // Stays null if the bundle lacks the key, which the non-null assertion in
            // onViewCreated does not tolerate.
            partners = arguments!!.getParcelableArrayList("partners")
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
        // The layout is shared with other section previews, so the title text and the visibility
        // of the title and "more" views are set here.
        title.text = "热门合作"
        title.visibility = View.VISIBLE
        val more = requireView().findViewById<TextView>(R.id.more)!!
        more.visibility = View.VISIBLE
        more.setOnClickListener {
            val intent = Intent(activity, BrandPartnersActivity::class.java)
            // Forwards the id under the same "brand_id" key so the full list screen can load this
            // brand's partners.
            intent.putExtra("brand_id", brandId)
            startActivity(intent)
        }

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)!!
        // The horizontal orientation here matches the HORIZONTAL divider added below.
        val layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        adapter = VipPartnerAdapter(getContext2(), partnerClickListener)
        recyclerView.adapter = adapter
        // Prevents a second divider from being added if this RecyclerView already has one.
        if (recyclerView.itemDecorationCount == 0) {
            val decoration = DividerItemDecoration(getContext2(), LinearLayoutManager.HORIZONTAL)
            decoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider_grid)!!)
            recyclerView.addItemDecoration(decoration)
        }

        // The whole preview list is given once. Nothing here adds more items later.
        adapter.addPartners(partners!!)
    }

    private val partnerClickListener = object : VipPartnerAdapter.VipOnItemClickListener {
        override fun onItemClick(position: Int, partner: Partner) {
            Logger.d(partner)

            // Unlike the paged list, the second id here is the user's entityId rather than an
            // artist, venue or brand id.
            NavigationRouter.openProfile(activity, partner.type, partner.user?.user?.id, partner.user?.user?.entityId)
        }
    }
}
