/*
 * A dismissable action sheet for one moment, either a "POST" or a "FEELING": the creator can
 * delete it, anyone else can report it, and anyone who has marked it with a simul can cancel that.
 * The companion create packs the moment, position and source into arguments, and onCreate unpacks
 * them. getViewModel wires the view-model observers, and onViewCreated sets up the buttons and
 * which ones show. Each button opens an AlertDialog before calling MomentViewModel. Result
 * observers then edit the shared moment in place, post a MomentDeleteEvent or MomentUpdateEvent
 * tagged with source to EventBus, and dismiss.
 */
package app.share.dialog

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.common.arch.mvvm.ApiException
import app.storage.LoginAccountPrefs
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.MomentDeleteEvent
import app.event.MomentUpdateEvent
import app.util.ToastUtils
import app.viewmodel.MomentViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Moment
import com.fenlatro.simul.model.Msg
import androidx.lifecycle.Observer
import com.orhanobut.logger.Logger
import org.greenrobot.eventbus.EventBus
import kotlin.properties.Delegates

class MomentActionDialog : BaseViewFragment() {
    /**
     * Assigned only inside a report-item click, just before it is passed to reportContent, so it
     * is never read uninitialised.
     */
    private lateinit var violationType: String
    /**
     * Set only in onCreate from the "moment" argument; if the fragment has no arguments it stays
     * uninitialised, and the first access in onViewCreated throws.
     */
    private lateinit var moment: Moment
    private lateinit var momentViewModel: MomentViewModel
    /**
     * A notNull delegate, so reading position before onCreate assigns it throws. It is -1 when the
     * argument was not supplied.
     */
    var position: Int by Delegates.notNull()
    /**
     * Copied into every posted event so that receivers get back the value the caller passed to
     * create.
     */
    private var source: String? = null

    /**
     * Assigns the lateinit momentViewModel, so it must run before any click handler below fires,
     * or those handlers throw on lateinit access. All observers are bound to this fragment's
     * lifecycle.
     */
    override fun getViewModel(): EventViewModel? {
        momentViewModel = getViewModel(MomentViewModel::class.java)
        // An emission on likeResult is handled as a successful delete: it shows the message, posts
        // MomentDeleteEvent with the mutated-free moment, and closes the sheet.
        momentViewModel.likeResult.observe(this, Observer<Msg> { msg ->
                ToastUtils.showToast(msg.msg.toString())
            Logger.d("向${source}发送删除Moment事件")
            EventBus.getDefault().post(MomentDeleteEvent(2, moment, source))
            dismiss()
        })
        // On a successful cancel, the moment object is mutated locally before the update event is
        // posted, so listeners receive the already-adjusted counts rather than refetching.
        momentViewModel.cancelResult.observe(this, Observer<Msg> {
            when (moment.type) {
                "POST" -> {
                    val post = moment.post
                    if (post != null) {
                        // Example: simulCount 5, totalSimulVal 12, curSimulVal 3 become 4, 9 and
                        // 0. The subtraction must come before curSimulVal is zeroed, or nothing
                        // would be removed from the total.
                        post.simul?.isSimul = 0
                        post.st!!.simulCount -= 1
                        post.st!!.totalSimulVal -= post.simul!!.curSimulVal
                        post.simul!!.curSimulVal = 0
                        //删除自己这个数据
                        val iterator = post.simulUsers?.iterator()
                        iterator?.let { users ->
                            while (users.hasNext()) {
                                val usr = users.next()
                                if (usr.id == LoginAccountPrefs.getUser()?.id) {
                                    users.remove()
                                    Logger.d("删除自己")
                                }
                            }
                        }
                        // Posting and dismissing happen only when moment.post is non-null;
                        // otherwise the cancel result leaves the sheet open with no event.
                        Logger.d("向${source}发送取消同感事件")
                        EventBus.getDefault().post(MomentUpdateEvent(1, moment, source))
                        dismiss()
                    }

                }
                "FEELING" -> {
                    val feeling = moment.feeling
                    if (feeling != null) {
                        feeling.simul!!.isSimul = 0
                        feeling.st!!.simulCount -= 1
                        feeling.st!!.totalSimulVal -= feeling.simul!!.curSimulVal
                        feeling.simul!!.curSimulVal = 0
                        //删除自己这个数据
                        val iterator = feeling.simulUsers?.iterator()
                        iterator?.let { users ->
                            while (users.hasNext()) {
                                val usr = users.next()
                                if (usr.id == LoginAccountPrefs.getUser()?.id) {
                                    users.remove()
                                    Logger.d("删除自己")
                                }
                            }
                        }
                        Logger.d("向${source}发送取消同感事件")
                        EventBus.getDefault().post(MomentUpdateEvent(1, moment, source))
                        dismiss()
                    }
                }
            }

        })
        // A report result only toasts and closes; the moment is left untouched and no event is
        // posted.
        momentViewModel.reportResult.observe(this, Observer<Msg> { msg ->
            ToastUtils.showToast(msg.msg.toString())
            dismiss()
        })
        // Errors toast but do not dismiss, so the user can retry from the same sheet.
        momentViewModel.errors.observe(this, Observer<ApiException> { error ->
            ToastUtils.showToast(error.message.toString())

        })
        return momentViewModel
    }


    /**
     * The getParcelable result is forced non-null, so a Bundle lacking "moment" throws here rather
     * than later.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val arguments = arguments
        if (arguments != null) {
            moment = arguments.getParcelable<Parcelable>("moment")!! as Moment
            position = arguments.getInt("position", -1)
            source = arguments.getString("source")

        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_action_moment, container, false)
    }

    /**
     * The layout holds four actions: delete_feeling, report_feeling, cancel_simul and cancel.
     * Which of them are visible depends on the moment's author and its simul state.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Any type other than "POST" or "FEELING" configures nothing here, leaving only the cancel
        // listener set at the end of this method.
        when (moment.type) {
            "POST" -> {
                val post = moment.post
                if (post != null) {
                    val postBody = post.post
                    if (postBody != null) {
                        // Click listeners are attached only when the inner post body exists,
                        // because every action needs its id.
                        requireView().findViewById<TextView>(R.id.delete_feeling).text = "删除这条动态"
                        //这是用户自己发布的动态
                        requireView().findViewById<TextView>(R.id.delete_feeling).setOnClickListener {
                            val dialog = AlertDialog.Builder(requireActivity())
                            dialog.setTitle("确定删除这条动态?")
                            // The delete result comes back through the likeResult observer above,
                            // which posts MomentDeleteEvent.
                            dialog.setPositiveButton("确定") { _, _ ->
                                momentViewModel.deletePost(postBody.id!!)
                            }
                            dialog.setNegativeButton("取消"
                            ) { _, _ -> }
                            dialog.create().show()
                        }
                        //取消同感
                        requireView().findViewById<TextView>(R.id.cancel_simul).setOnClickListener {
                            val dialog = AlertDialog.Builder(requireActivity())
                            dialog.setMessage("您对本条内容的同感总数将会重新变为0哦，真的要对此取消同感吗?")
                            // Passes moment.type together with the id so the same call serves both
                            // branches; the outcome arrives in the cancelResult observer.
                            dialog.setPositiveButton("取消同感") { _, _ ->
                                momentViewModel.cancelContentFeeling(moment.type!!, postBody.id!!)
                            }
                            dialog.setNegativeButton("再考虑考虑"
                            ) { _, _ -> }
                            dialog.create().show()
                        }
                        //其他用户的情况
                        requireView().findViewById<TextView>(R.id.report_feeling).setOnClickListener {
                            // The choices map by position to fixed codes: index 0 to 3 map
                            // explicitly, and anything else, which is index 4, becomes
                            // "PersonalAbuse". Both the code and the chosen label text are sent.
                            val labels = arrayOf("侵犯版权", "色情暴力", "广告骚扰", "违法内容", "人身攻击")
                            val dialog = AlertDialog.Builder(requireActivity())
                            dialog.setItems(labels) { _, which ->

                                violationType = when (which) {
                                    0 -> "CopyrightInfringement"
                                    1 -> "PornographicViolence"
                                    2 -> "AdvertisingHarassment"
                                    3 -> "IllegalContent"
                                    else -> "PersonalAbuse"
                                }
                                momentViewModel.reportContent(
                                    postBody.id!!,
                                    moment.type!!,
                                    violationType,
                                    labels[which]
                                )
                            }
                            dialog.show()
                        }
                    }
                    //点击取消解散弹框
                    requireView().findViewById<TextView>(R.id.cancel)
                        .setOnClickListener {
                            dismiss()
                        }
                    // Visibility is set only when the author is known. With a null user, every
                    // view keeps its layout default.
                    val user = post.user
                    if (user != null) {
                        // Author branch: delete shows, report and split2 hide. Non-author branch:
                        // delete hides, report shows, and split1 hides instead.
                        if (user.id == LoginAccountPrefs.getUser()?.id) {
                            requireView().findViewById<TextView>(R.id.delete_feeling).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.report_feeling).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.split2).visibility =
                                View.GONE
                            // cancel_simul shows only when isSimul is exactly 1. A null simul
                            // yields null, which is not 1, so the option is hidden.
                            if (post.simul?.isSimul == 1) {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.GONE
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.delete_feeling).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.report_feeling).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.split1).visibility = View.GONE
                            if (post.simul?.isSimul == 1) {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.GONE
                            }
                        }
                    }
                }
            }
            "FEELING" -> {
                val feelingPreview = moment.feeling
                if (feelingPreview != null) {
                    // Mirrors the POST setup, but reads ids from the nested feeling object and
                    // user and simul from the preview wrapper.
                    val feeling = feelingPreview.feeling
                    if (feeling != null) {
                        requireView().findViewById<TextView>(R.id.delete_feeling).text = "删除这条感受"
                        //这是用户自己发布的Feeling
                        requireView().findViewById<TextView>(R.id.delete_feeling).setOnClickListener {
                            val dialog = AlertDialog.Builder(requireActivity())
                            dialog.setTitle("确定删除这条感受?")
                            // Deleting a feeling also needs the enclosing activity id; a null
                            // activity or id throws when the user confirms.
                            dialog.setPositiveButton("确定") { _, _ ->
                                momentViewModel.deleteFeeling(
                                    feeling.id!!,
                                    feelingPreview.activity!!.id!!
                                )
                            }
                            dialog.setNegativeButton("取消"
                            ) { _, _ -> }
                            dialog.create().show()
                        }
                        //取消同感
                        requireView().findViewById<TextView>(R.id.cancel_simul).setOnClickListener {
                            val dialog = AlertDialog.Builder(requireActivity())
                            dialog.setMessage("您对本条内容的同感总数将会重新变为0哦，真的要对此取消同感吗?")
                            dialog.setPositiveButton("取消同感") { _, _ ->
                                momentViewModel.cancelContentFeeling(moment.type!!, feeling.id!!)
                            }
                            dialog.setNegativeButton("再考虑考虑"
                            ) { _, _ -> }
                            dialog.create().show()
                        }
                        //其他用户的情况
                        requireView().findViewById<TextView>(R.id.report_feeling).setOnClickListener {
                            val labels = arrayOf("侵犯版权", "色情暴力", "广告骚扰", "违法内容", "人身攻击")
                            val dialog = AlertDialog.Builder(requireActivity())
                            // Same index-to-code mapping as the POST report list, with
                            // labels[which] sent as the readable label.
                            dialog.setItems(labels) { _, which ->
                                violationType = when (which) {
                                    0 -> "CopyrightInfringement"
                                    1 -> "PornographicViolence"
                                    2 -> "AdvertisingHarassment"
                                    3 -> "IllegalContent"
                                    else -> "PersonalAbuse"
                                }
                                momentViewModel.reportContent(
                                    feeling.id!!,
                                    moment.type!!,
                                    violationType,
                                    labels[which]
                                )
                            }
                            dialog.show()
                        }
                    }
                    //点击取消解散弹框
                    requireView().findViewById<TextView>(R.id.cancel).setOnClickListener {
                        dismiss()
                    }
                    // The author check and the visibility rules match the POST branch, applied to
                    // feelingPreview.
                    val user = feelingPreview.user
                    if (user != null) {
                        if (user.id == LoginAccountPrefs.getUser()?.id) {
                            requireView().findViewById<TextView>(R.id.delete_feeling).visibility =
                                View.VISIBLE
                            requireView().findViewById<TextView>(R.id.report_feeling).visibility =
                                View.GONE
                            requireView().findViewById<View>(R.id.split2).visibility =
                                View.GONE
                            if (feelingPreview.simul?.isSimul == 1) {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.GONE
                            }
                        } else {
                            requireView().findViewById<TextView>(R.id.delete_feeling).visibility =
                                View.GONE
                            requireView().findViewById<TextView>(R.id.report_feeling).visibility =
                                View.VISIBLE
                            requireView().findViewById<View>(R.id.split1).visibility = View.GONE
                            if (feelingPreview.simul?.isSimul == 1) {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.VISIBLE
                            } else {
                                requireView().findViewById<TextView>(R.id.cancel_simul)
                                    .visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
        // This binding runs for every moment type, so the sheet can always be closed, even when
        // neither branch above matched.
        requireView().findViewById<TextView>(R.id.cancel)
            .setOnClickListener {
                dismiss()
            }
    }


    /**
     * Adds nothing beyond the superclass; the LiveData observers are tied to the fragment
     * lifecycle, not the view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * create is the way to build the sheet with the arguments onCreate expects. Building it any
     * other way leaves moment unset.
     */
    companion object Factory {
        @JvmStatic
        fun create(moment: Moment, position: Int, source: String?): MomentActionDialog {
            val dialog = MomentActionDialog()
            val args = Bundle()
            args.putParcelable("moment", moment)
            args.putInt("position", position)
            // A null source is stored as is and comes back as null from getString in onCreate.
            args.putString("source", source)
            dialog.arguments = args
            return dialog

        }
    }
}
