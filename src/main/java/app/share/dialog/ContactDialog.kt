/*
 * Shows a dialog that fetches a customer-service contact through ContributeViewModel and lets the
 * user open a private RongIM chat with that contact. getViewModel connects the view model's
 * csContact and error streams to showContactInfo and a toast. onViewCreated then triggers
 * loadCsContact, so the texts and the chat button are filled only after a contact arrives. The
 * chat button checks the other_login preference first and blocks chatting while it is set.
 */
package app.share.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import app.base.BaseSupportFragment
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.storage.SimulDataPrefs
import app.util.ToastUtils
import app.viewmodel.ContributeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.CsContact
import io.rong.imkit.RongIM
import io.rong.imlib.model.Conversation

class ContactDialog : BaseSupportFragment() {
    /**
     * Assigned only inside getViewModel, while onViewCreated reads it, so getViewModel has to run
     * first or the lateinit access throws.
     */
    private lateinit var growViewModel: ContributeViewModel

    override fun getViewModel(): EventViewModel {
        growViewModel = getViewModel(ContributeViewModel::class.java)

        // Each new CsContact rewrites the texts and replaces the chat button's click handler, so a
        // repeated load leaves one handler bound to the latest contact.
        growViewModel.csContact.observe(this, object : Observer<CsContact> {
            override fun onChanged(t: CsContact) {
                showContactInfo(t)
            }
        })

        // Load failures surface only as a toast; the dialog stays open and its texts are not
        // filled.
        growViewModel.error.observe(this, Observer<ApiException> {
            ToastUtils.showToast(it.message.toString())
        })
        return growViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Back press can dismiss the dialog but outside taps cannot, and the window's default
        // background is replaced with a transparent one.
        val window: Window? = dialog?.getWindow()
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.dialog_contact, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only starts the request; the result reaches the views through the csContact observer
        // registered in getViewModel.
        growViewModel.loadCsContact()

        val closeImage = view.findViewById<ImageView>(R.id.close_image)
        closeImage.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })
    }

    private fun showContactInfo(contact: CsContact) {
        // Because wxId is appended after the prefix, the span below runs from the prefix end to
        // the text end: for an 8-character id the length is 20, giving the range 12 to 20.
        val builder: SpannableStringBuilder = SpannableStringBuilder("请联系专业用户客服微信：" + contact.contact.wxId)
        val wxColor = ForegroundColorSpan(Color.parseColor("#FFED5167"))
        // Highlight the WeChat id that follows the 12-character prefix
        builder.setSpan(wxColor, 12, builder.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)

        val wxText = requireView().findViewById<TextView>(R.id.wx_text)
        wxText.setText(builder)

        val simulText = requireView().findViewById<TextView>(R.id.simul_text)
        // user is nullable, and Kotlin string templates print a null nickname as the text null,
        // here and in the button label.
        simulText.setText("或APP内私信「${contact.user?.nickname}」品牌号。")

        val chatButton = requireView().findViewById<Button>(R.id.chat_button)
        chatButton.setText("和「${contact.user?.nickname}」聊聊")

        requireView().findViewById<Button>(R.id.chat_button)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // While the other_login flag is set, chat is refused with a toast and the
                    // dialog stays open; otherwise a private conversation starts and the dialog
                    // closes.
                    if (SimulDataPrefs.getBoolean("other_login")) {
                        ToastUtils.showToast("该账号已在其他客户端登录，暂不能聊天")
                    } else {
                        val bundle = Bundle()
                        // The same user id is passed both as the conversation target and in the
                        // extras bundle under user_id.
                        bundle.putString("user_id", contact.user?.id)
                        RongIM.getInstance().startConversation(
                            getContext2(),
                            Conversation.ConversationType.PRIVATE,
                            contact.user?.id,
                            contact.user?.nickname,
                            bundle
                        )
                        dismiss()
                    }
                }
            })
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }


    companion object {
        /**
         * Takes no arguments, because all content comes from the view model request.
         */
        fun newInstance(): ContactDialog {
            return ContactDialog()
        }
    }
}
