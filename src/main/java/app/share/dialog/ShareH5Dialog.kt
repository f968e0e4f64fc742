/*
 * Shows a share picker for an H5Data item. newInstance packs the item into the fragment arguments,
 * onCreate reads it back into h5Data, and onViewCreated fills a horizontal list from
 * PosterShareAdapter. Tapping an entry starts ShareH5Activity with the item and the tapped
 * position, then dismisses this fragment.
 */
package app.share.dialog

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.checkin.list.PosterShareAdapter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.H5Data
import com.fenlatro.simul.view.common.ShareH5Activity

class ShareH5Dialog : BaseViewFragment() {

    /**
     * Filled from the arguments in onCreate and cleared in onDestroy, so it only holds the item
     * between those two callbacks.
     */
    private var h5Data: H5Data? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When arguments are present, a missing or null "h5_data" entry makes the !! throw. With
        // no arguments at all, h5Data stays null.
        arguments?.let {
            h5Data = it.getParcelable<H5Data>("h5_data")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_h5, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
        h5Data = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(com.fenlatro.simul.R.id.back_image)
            .setOnClickListener {
                dismiss()
            }
        // A HORIZONTAL DividerItemDecoration draws its drawable between items laid out side by
        // side, which matches the horizontal LinearLayoutManager below. The !! throws if the
        // drawable resource cannot be loaded.
        val dividerItemDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.HORIZONTAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.simul_f2f2f2_color_size_16_shape)!!)
        val recyclerView = requireView().findViewById<RecyclerView>(com.fenlatro.simul.R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // Each tap forwards the same h5Data and the adapter position as extras (0 for the first
        // entry, 1 for the second), so ShareH5Activity learns which entry was chosen. dismiss() is
        // called only after the activity has been started.
        recyclerView.adapter = PosterShareAdapter(getContext2(), object : PosterShareAdapter.OnItemClickListener {
            override fun onClick(position: Int) {
                val intent = Intent(activity, ShareH5Activity::class.java)
                intent.putExtra("h5_data", h5Data)
                intent.putExtra("position", position)
                startActivity(intent)
                dismiss()
            }
        })
    }

    companion object {
        /**
         * Build the fragment through this method, because onCreate reads the item back from the
         * "h5_data" key written here.
         */
        @JvmStatic
        fun newInstance(h5Data: H5Data): ShareH5Dialog {
            val fragment = ShareH5Dialog()
            val args = Bundle()
            args.putParcelable("h5_data", h5Data)
            fragment.arguments = args
            return fragment
        }
    }
}
