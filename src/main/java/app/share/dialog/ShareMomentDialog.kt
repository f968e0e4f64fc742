/*
 * Offers share options for a Moment. newInstance stores it in the arguments, onCreate restores it,
 * and onViewCreated fills a horizontal list from TipImageAdapter. The adapter is told whether the
 * moment is a FEELING. The tapped position decides which share activity receives the moment before
 * this fragment is dismissed.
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
import app.checkin.list.TipImageAdapter
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.view.common.ShareFeelingActivity
import com.fenlatro.simul.view.common.ShareMomentActivity

class ShareMomentDialog : BaseViewFragment() {

    /**
     * Set in onCreate and cleared in onDestroy. Each click handler passes it to the started
     * activity as the "moment" extra.
     */
    private var moment: Moment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With arguments present, a missing "moment" entry makes the !! throw. Without arguments,
        // moment stays null.
        arguments?.let {
            moment = it.getParcelable<Moment>("moment")!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_share_content, container, false)
    }


    override fun onDestroy() {
        super.onDestroy()
        moment = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<ImageView>(com.fenlatro.simul.R.id.back_image)
            .setOnClickListener {
                dismiss()
            }
        val recyclerView =
            requireView().findViewById<RecyclerView>(com.fenlatro.simul.R.id.recycler_view)
        val layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        // The HORIZONTAL decoration places the drawable between side-by-side items to match the
        // horizontal layout manager. The !! throws if the drawable cannot be loaded.
        val dividerItemDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.HORIZONTAL)
        dividerItemDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.simul_f2f2f2_color_size_16_shape)!!)
        recyclerView.addItemDecoration(dividerItemDecoration)
        // True only when the type equals "FEELING". Any other type, or a null moment, gives false.
        val momentSource = if (moment?.type == "FEELING") true else false
        recyclerView.adapter = TipImageAdapter(
            getContext2(),
            momentSource,
            object : TipImageAdapter.OnTipClickListener {
                override fun onClick(position: Int) {
                    // Position 0 depends on the type: a FEELING moment opens ShareFeelingActivity,
                    // and anything else opens ShareMomentActivity. Position 1 always opens
                    // ShareMomentActivity, so for a FEELING moment the second entry still takes
                    // the moment path. Any other position does nothing and leaves the dialog open.
                    when (position) {
                        0 -> {
                            if (moment?.type == "FEELING") {
                                val intent =
                                    Intent(activity, ShareFeelingActivity::class.java)
                                intent.putExtra("moment", moment)
                                startActivity(intent)
                                dismiss()
                            } else {
                                val intent =
                                    Intent(activity, ShareMomentActivity::class.java)
                                intent.putExtra("moment", moment)
                                startActivity(intent)
                                dismiss()
                            }
                        }
                        1 -> {
                            val intent = Intent(activity, ShareMomentActivity::class.java)
                            intent.putExtra("moment", moment)
                            startActivity(intent)
                            dismiss()
                        }
                    }
                }
            },
        )
    }

    companion object {
        /**
         * The argument key "moment" must match the one onCreate reads.
         */
        @JvmStatic
        fun newInstance(moment: Moment): ShareMomentDialog {
            val fragment = ShareMomentDialog()
            val args = Bundle()
            args.putParcelable("moment", moment)
            fragment.arguments = args
            return fragment
        }
    }
}
