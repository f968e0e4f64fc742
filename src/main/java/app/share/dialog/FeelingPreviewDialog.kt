/*
 * Previews the activity behind a feeling in a dialog: cover, name, date range and participation
 * counts, plus links into ActivityDetailActivity for the activity or for the specific feeling. The
 * FeelingPreview arrives through the fragment arguments in onCreate, and onViewCreated fills the
 * views from it straight away. It then asks ActivityViewModel for fresh counts by activity id. The
 * stEntity observer registered in getViewModel overwrites the same two count views when that
 * response arrives, so the preview's counts show first and the server's replace them.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import app.base.BaseViewFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.DateUtils
import app.util.DensityUtils
import app.util.ImageUrlBuilder
import app.util.ToastUtils
import app.viewmodel.ActivityViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Activity
import com.fenlatro.simul.model.FeelingPreview
import com.fenlatro.simul.model.St
import com.fenlatro.simul.model.StEntity
import com.fenlatro.simul.view.activity.ActivityDetailActivity
import com.squareup.picasso.Picasso

class FeelingPreviewDialog : BaseViewFragment() {

    /**
     * Read from the arguments in onCreate; it stays null when the dialog is created without
     * newInstance, and then only the cancel link gets wired.
     */
    private var feelingPreview: FeelingPreview? = null
    private var activity: Activity? = null
    /**
     * Holds the latest counts, first taken from the preview and then replaced by each stEntity
     * response.
     */
    private var st: St? = null
    private lateinit var activityViewModel: ActivityViewModel

    override fun getViewModel(): EventViewModel? {
        activityViewModel = getViewModel(ActivityViewModel::class.java)

        // The views are found through requireView because this runs outside onViewCreated; a
        // response whose st is null leaves the preview's counts on screen.
        activityViewModel.stEntity.observe(this, object : Observer<StEntity> {
            override fun onChanged(entity: StEntity) {
                st = entity.st
                if (st != null) {
                    val participator = requireView().findViewById<TextView>(R.id.participator)
                    participator.text = st?.participateCount.toString()

                    val feelingCount = requireView().findViewById<TextView>(R.id.feeling_count)
                    feelingCount.text = st?.feelingCount.toString()
                }
            }

        })

        activityViewModel.error.observe(this, Observer<ApiException> {
            ToastUtils.showToast(it.message.toString())
        })
        return activityViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key has to match the one newInstance writes.
            feelingPreview = it.getParcelable("feeling_preview")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_feeling_preview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        feelingPreview?.let {
            activity = it.activity

            activity?.let {
                // A null or blank cover URL skips image loading, and the ImageView keeps whatever
                // the layout gives it.
                if (!activity!!.coverUrl.isNullOrBlank()) {
                    // The image URL is built for the cover's on-screen size, 90 by 120 dp passed
                    // through DensityUtils.dp2px.
                    val url = ImageUrlBuilder.buildImageUrl(
                        activity!!.coverUrl, DensityUtils.dp2px(context, 90f),
                        DensityUtils.dp2px(context, 120f), false, 0, 0, 0
                    )
                    Picasso.get().load(url).into(view.findViewById<ImageView>(R.id.activity_cover))
                }

                val name = view.findViewById<TextView>(R.id.activity_name)
                name.text = activity!!.name

                val time = view.findViewById<TextView>(R.id.activity_time)
                time.text = DateUtils.formatDateRange(activity!!.beginTime, activity!!.endTime, false)

                val toDetail = view.findViewById<TextView>(R.id.to_detail)
                toDetail.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Both links dismiss before starting the detail screen: to_detail passes a
                        // null feeling id, while to_feeling passes the preview's feeling id, which
                        // is itself null when the preview has no feeling.
                        dismiss()

                        ActivityDetailActivity.start(getContext2(), activity!!.id, null)
                    }
                })

                val toFeeling = view.findViewById<TextView>(R.id.to_feeling)
                toFeeling.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        dismiss()

                        ActivityDetailActivity.start(getContext2(), activity!!.id, feelingPreview!!.feeling?.id)
                    }
                })
            }

            // The preview's own counts go on screen at once, so they are visible while the refresh
            // below is still pending.
            st = it.st
            // Inside this let, it refers to the St and shadows the outer FeelingPreview.
            st?.let {
                val participator = view.findViewById<TextView>(R.id.participator)
                participator.text = it.participateCount.toString()

                val feelingCount = view.findViewById<TextView>(R.id.feeling_count)
                feelingCount.text = it.feelingCount.toString()
            }

            // Refresh the participation counts from the server
            activity?.id?.let { id -> activityViewModel.loadStEntity(id) }
        }

        // Cancel is wired whether or not a preview was supplied.
        val cancel = view.findViewById<TextView>(R.id.cancel)
        cancel.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Lets Java callers use FeelingPreviewDialog.newInstance directly.
         */
        @JvmStatic
        fun newInstance(
            feelingPreview: FeelingPreview
        ): FeelingPreviewDialog =
            FeelingPreviewDialog().apply {
                // Stored as a Parcelable under the key that onCreate reads back.
                arguments = Bundle().apply {
                    putParcelable(
                        "feeling_preview",
                        feelingPreview
                    )
                }
            }
    }
}
