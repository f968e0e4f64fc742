/*
 * Offers two ways to share an event: one renders a share card into an image, the other opens a
 * share screen. The event is passed in by newInstance as a Parcelable under "activity_detail", and
 * onCreate reads it back. onViewCreated fills a horizontal option list, whose click listener picks
 * the path. The image path fills an off-screen card view and loads its cover through Picasso. On
 * success it draws a QR code, captures the card as a bitmap, saves it and opens
 * ShareActivity1Activity, with a loading dialog shown until each branch ends.
 */
package app.share.dialog

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.Environment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.util.DateUtils
import app.util.DensityUtils
import app.util.DimenUtils
import app.util.QrCodeUtils
import app.util.SimpleUtils
import app.util.ToastUtils
import app.util.buildThumbnailUrl
import app.checkin.list.ShareOptionAdapter
import app.viewmodel.QrCodeViewModel
import app.widget.LoadingDialog
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ActivityDetail
import com.fenlatro.simul.view.common.ShareActivity1Activity
import com.fenlatro.simul.view.common.ShareActivityActivity
import com.squareup.picasso.Picasso
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration

class ActivityShareDialog2 : BaseViewFragment() {

    /**
     * Inflated with no parent and never attached to a window. It exists only to be sized, laid out
     * and drawn into a bitmap, and it is replaced each time buildShareCard runs.
     */
    private var cardView: View? = null
    private var activityDetail: ActivityDetail? = null
    /**
     * These four views are bound from the latest cardView in buildShareCard, so they stay null
     * until option 0 is first chosen.
     */
    private var coverImage: ImageView? = null
    private var qrCodeImage: ImageView? = null
    private var priceLabel: TextView? = null
    private var priceText: TextView? = null
    private var actionHint: TextView? = null
    
    /**
     * Assigned inside getViewModelList, so it can only be read after the base class has called
     * that method.
     */
    private lateinit var qrCodeViewModel: QrCodeViewModel

    /**
     * The returned list holds the single QR view model, and building the list also fills
     * qrCodeViewModel as a side effect.
     */
    override fun getViewModelList(): MutableList<EventViewModel> {
        return ArrayList<EventViewModel>().apply {
            qrCodeViewModel = getViewModel(QrCodeViewModel::class.java)
            add(qrCodeViewModel)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The key must match the one used in newInstance and in both outgoing intents.
            activityDetail = it.getParcelable("activity_detail")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_activity_share_template, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A cover load that ends after destroy sees null here, so onSuccess only closes the
        // loading dialog and skips QR drawing and saving.
        activityDetail = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Wired before the null check so the dialog can still be closed when no event was passed.
        requireView().findViewById<ImageView>(R.id.back_image).setOnClickListener { dismiss() }

        // With no event the list gets no adapter, so no share option can be chosen.
        if (activityDetail == null) {
            return
        }

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getContext2(), LinearLayoutManager.HORIZONTAL, false)
        val divider = DividerItemDecoration(getContext2(), DividerItemDecoration.HORIZONTAL);
        // The divider drawable sets the spacing between the horizontal option items.
        divider.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.space_share_template_divider)!!)
        recyclerView.addItemDecoration(divider)
        recyclerView.adapter = ShareOptionAdapter(getContext2(), object: ShareOptionAdapter.OnShareOptionClickListener{
            override fun onClick(position: Int) {
                // Position 0 builds and saves the card image, and position 1 hands the event to
                // ShareActivityActivity and closes. Any other position does nothing.
                if(position == 0){
                    buildShareCard()
                }else if(position == 1){
                    val intent = Intent(activity, ShareActivityActivity::class.java)
                    intent.putExtra("activity_detail", activityDetail)
                    startActivity(intent)
                    dismiss()
                }
            }
        })
    }
    
    private fun buildShareCard(){
        val inflater = LayoutInflater.from(getContext2())
        // With a null root no parent layout params apply, so the card gets its size only from the
        // explicit layoutView call after the cover loads.
        cardView = inflater.inflate(R.layout.dialog_activity_share_card, null, false)
        coverImage = cardView!!.findViewById(R.id.cover_image)
        qrCodeImage = cardView!!.findViewById(R.id.qr_code_image)
        val cityText: TextView = cardView!!.findViewById(R.id.city_text)
        val dateText: TextView = cardView!!.findViewById(R.id.date_text)
        val artist1NameText: TextView = cardView!!.findViewById(R.id.artist1_name_text)
        val artist2NameText: TextView = cardView!!.findViewById(R.id.artist2_name_text)
        val artist3NameText: TextView = cardView!!.findViewById(R.id.artist3_name_text)
        val artist4NameText: TextView = cardView!!.findViewById(R.id.artist4_name_text)

        priceLabel = cardView!!.findViewById(R.id.price_label)
        priceText = cardView!!.findViewById(R.id.price_text)
        actionHint = cardView!!.findViewById(R.id.action_hint)

        // Date and city are written only when their parent objects exist; otherwise the layout's
        // own text stays.
        activityDetail?.activity?.let {
            dateText.text = DateUtils.formatShortRange(it.beginTime, it.endTime)
        }

        activityDetail?.venue?.let {
            cityText.text = it.city
        }

        // A nullable count; null and any count above four both fall through to the final else. For
        // example, three artists hide only the fourth slot and fill slots one to three from
        // indexes 0 to 2.
        val artistCount = activityDetail?.artists?.size
        if(artistCount == 0){
            artist1NameText.visibility = View.GONE
            artist2NameText.visibility = View.GONE
            artist3NameText.visibility = View.GONE
            artist4NameText.visibility = View.GONE
        }else if(artistCount == 1){
            artist2NameText.visibility = View.GONE
            artist3NameText.visibility = View.GONE
            artist4NameText.visibility = View.GONE
            artist1NameText.visibility = View.VISIBLE
            artist1NameText.text = activityDetail?.artists?.get(0)?.artist?.name
        }else if(artistCount == 2){
            artist3NameText.visibility = View.GONE
            artist4NameText.visibility = View.GONE
            artist1NameText.visibility = View.VISIBLE
            artist1NameText.text = activityDetail?.artists?.get(0)?.artist?.name
            artist2NameText.visibility = View.VISIBLE
            artist2NameText.text = activityDetail?.artists?.get(1)?.artist?.name
        }else if(artistCount == 3){
            artist4NameText.visibility = View.GONE
            artist1NameText.visibility = View.VISIBLE
            artist1NameText.text = activityDetail?.artists?.get(0)?.artist?.name
            artist2NameText.visibility = View.VISIBLE
            artist2NameText.text = activityDetail?.artists?.get(1)?.artist?.name
            artist3NameText.visibility = View.VISIBLE
            artist3NameText.text = activityDetail?.artists?.get(2)?.artist?.name
        }else if(artistCount == 4){
            artist1NameText.visibility = View.VISIBLE
            artist1NameText.text = activityDetail?.artists?.get(0)?.artist?.name
            artist2NameText.visibility = View.VISIBLE
            artist2NameText.text = activityDetail?.artists?.get(1)?.artist?.name
            artist3NameText.visibility = View.VISIBLE
            artist3NameText.text = activityDetail?.artists?.get(2)?.artist?.name
            artist4NameText.visibility = View.VISIBLE
            artist4NameText.text = activityDetail?.artists?.get(3)?.artist?.name
        }else{
            artist1NameText.visibility = View.VISIBLE
            artist1NameText.text = activityDetail?.artists?.get(0)?.artist?.name
            artist2NameText.visibility = View.VISIBLE
            artist2NameText.text = activityDetail?.artists?.get(1)?.artist?.name
            artist3NameText.visibility = View.VISIBLE
            artist3NameText.text = activityDetail?.artists?.get(2)?.artist?.name
            artist4NameText.visibility = View.VISIBLE
        }

        // 处理票务信息显示
        activityDetail?.price?.let { price ->
            when {
                // The simul ticket is checked before the third-party ticket, so it wins when both
                // are set. With neither price present, only the price text is hidden, and the
                // label and hint keep their layout values.
                price.simulTicket == 1 -> {
                    if (price.minPrice != null || price.maxPrice != null) {
                        priceLabel?.text = "同感售卖"
                        priceText?.visibility = View.VISIBLE
                        // A single price is shown when both prices are equal or one is missing,
                        // else a range. For example, min 80 and max 120 give "¥80 - ¥120", while
                        // min null and max 120 give "¥120".
                        priceText?.text = if (price.minPrice == price.maxPrice || price.minPrice == null || price.maxPrice == null) {
                            "¥${price.minPrice ?: price.maxPrice}"
                        } else {
                            "¥${price.minPrice} - ¥${price.maxPrice}"
                        }
                        actionHint?.text = "长按购买"
                    } else {
                        priceText?.visibility = View.GONE
                    }
                }
                // Third-party prices use the same single-or-range rule as the branch above, with
                // their own label and hint text.
                price.thirdpartyTicket > 0 -> {
                    // 第三方票
                    if (price.thirdpartyMinPrice != null || price.thirdpartyMaxPrice != null) {
                        priceLabel?.text = "票价"
                        priceText?.visibility = View.VISIBLE
                        priceText?.text = if (price.thirdpartyMinPrice == price.thirdpartyMaxPrice || price.thirdpartyMinPrice == null || price.thirdpartyMaxPrice == null) {
                            "¥${price.thirdpartyMinPrice ?: price.thirdpartyMaxPrice}"
                        } else {
                            "¥${price.thirdpartyMinPrice} - ¥${price.thirdpartyMaxPrice}"
                        }
                        actionHint?.text = "长按查看"
                    } else {
                        priceText?.visibility = View.GONE
                    }
                }
                else -> {
                    // With no ticket type set, the price text is hidden.
                    priceText?.visibility = View.GONE
                }
            }
        }
        
        // Stays up across the async cover load. It is closed on a blank URL, on load error, when
        // the event is gone in onSuccess, and before the capture.
        LoadingDialog.show(getContext2(), "正在生成分享图片...")
        val coverUrl = activityDetail?.activity?.coverUrl
        if(coverUrl.isNullOrBlank()){
            ToastUtils.showToast("活动封面图为空，请检查数据")
            LoadingDialog.dismiss()
        }else{
            // Both dimensions are run through DimenUtils.toPx and joined as "<w>x<h>". The same
            // string is passed as both size arguments of buildThumbnailUrl.
            val size: String = DimenUtils.toPx(225).toString() + "x" + DimenUtils.toPx(300)
            val request = Picasso.get().load(buildThumbnailUrl(activityDetail?.activity?.coverUrl!!, size, size))
            // Picasso shows this placeholder and still calls onError, so a failed cover never
            // produces a card image.
            request.error(R.drawable.image_placeholder)
            // Capture waits for this callback so the cover is already drawn into coverImage when
            // the card is rendered. Picasso delivers it on the main thread.
            request.into(coverImage, object: com.squareup.picasso.Callback{
                        override fun onError(e: Exception?) {
                            LoadingDialog.dismiss()
                            com.orhanobut.logger.Logger.d("活动封面图${activityDetail?.activity?.coverUrl}加载失败 ${e?.message}")
                            ToastUtils.showToast("活动封面图加载失败，请重试")
                        }
                        
                        override fun onSuccess() {
                            com.orhanobut.logger.Logger.d("活动封面图加载成功")
                            if (activityDetail == null) {
                                LoadingDialog.dismiss()
                                return
                            }
                            // Encodes the event's shareSuit ticket URL, which may be null through
                            // the safe calls, as a 60 dp square.
                            qrCodeImage?.setImageBitmap(QrCodeUtils.createQrCode(activityDetail!!.shareSuit?.tickets?.url,
                                    DensityUtils.dpToPx(getContext2(), 60f),
                                    DensityUtils.dpToPx(getContext2(), 60f)))

                            // Blocks the calling main thread for 200 ms before the loading dialog
                            // closes and the capture begins.
                            Thread.sleep(200)
                            LoadingDialog.dismiss()
                            // The detached card has no size of its own. It must be laid out at 375
                            // by 319 (each converted by DimenUtils.toPx) before
                            // getCacheBitmapFromView can draw it.
                            SimpleUtils.layoutView(cardView, DimenUtils.toPx(375), DimenUtils.toPx(319))
                            val bitmap: Bitmap = SimpleUtils.getCacheBitmapFromView(cardView)

                            // The image is named after the event id. When saveBitmap returns
                            // false, nothing is opened and this dialog stays open.
                            if (SimpleUtils.saveBitmap(getContext2(), bitmap, activityDetail?.activity?.id.toString())) {
                                // The logged path is built here on its own, apart from saveBitmap.
                                com.orhanobut.logger.Logger.d(
                                    Environment.getExternalStorageDirectory().toString() +
                                            "/simul/" + activityDetail?.activity?.id.toString() + ".jpg"
                                )
                                
                                // 跳转到分享页面
                                val intent = Intent(requireActivity(), ShareActivity1Activity::class.java)
                                // Only the event is put in the intent, not the bitmap.
                                intent.putExtra("activity_detail", activityDetail)
                                startActivity(intent)
                                
                                // Closes the dialog after the new screen starts, as option 1 also
                                // does.
                                dismiss()
                            }
                        }
                    })
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(activityDetail: ActivityDetail): ActivityShareDialog2 {
            val dialog = ActivityShareDialog2()
            val args = Bundle()
            args.putParcelable("activity_detail", activityDetail)
            dialog.arguments = args
            return dialog
        }
    }
}
