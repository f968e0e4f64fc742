/*
 * The view model is created and observed in getViewModel, and the add button sends the trimmed
 * text to loadLink. A resolved link posts AddLinkEvent with code 0 and closes the sheet. An error
 * only shows its message as a toast, leaving the sheet open for another try.
 */
package app.publish

import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import androidx.lifecycle.Observer
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.AddLinkEvent
import app.util.ToastUtils
import app.viewmodel.LinkViewModel
import com.fenlatro.simul.R
import org.greenrobot.eventbus.EventBus

/**
 * 添加链接: the pasted URL is resolved by the server (LinkViewModel); the resolved Link is posted
 * as AddLinkEvent for the publishing screen and the sheet closes.
 */
class LinkInputFragment : BaseViewFragment() {
    /**
     * Assigned only in getViewModel. A tap reaching loadLink before that would throw, as the field
     * is lateinit.
     */
    private lateinit var linkViewModel: LinkViewModel

    override fun getViewModel(): EventViewModel {
        linkViewModel = getViewModel(LinkViewModel::class.java)
        // Observed with the fragment as lifecycle owner, so callbacks stop once it is destroyed.
        linkViewModel.link.observe(this, Observer { link ->
            EventBus.getDefault().post(AddLinkEvent(0, link, null))
            dismiss()
        })
        linkViewModel.error.observe(this, Observer { ToastUtils.showToast(it.message.toString()) })
        return linkViewModel
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_link_input, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val linkEdit = view.findViewById<EditText>(R.id.link_edit)
        view.findViewById<Button>(R.id.add_button).setOnClickListener {
            val url = linkEdit.text.toString().trim()
            // Text made only of whitespace is empty after trim and gets the hint toast instead of
            // a request.
            if (TextUtils.isEmpty(url)) {
                ToastUtils.showToast("请粘贴正确的链接噢～")
            } else {
                linkViewModel.loadLink(url)
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): LinkInputFragment {
            return LinkInputFragment()
        }
    }
}
