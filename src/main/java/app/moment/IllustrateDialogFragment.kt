/*
 * Shows one Illustrate record in a dialog-style fragment. newInstance packs the record and a
 * login-user flag into the arguments, and onCreate reads them back into fields. onCreateView sets
 * up the dialog window and inflates the layout. onViewCreated then fills the date line, the title
 * and the avatar from those fields, and wires the close button to dismiss().
 */
package app.moment

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.base.BaseSupportFragment
import app.util.DateUtils
import app.util.DimenUtils
import app.util.buildSizedUrl
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Illustrate
import com.squareup.picasso.Picasso
import kotlinx.android.synthetic.main.fragment_illustrate_dialog.*

class IllustrateDialogFragment : BaseSupportFragment() {

    companion object Factory {

        /**
         * Values travel in the arguments bundle rather than constructor parameters, so the
         * fragment can be rebuilt from its arguments after recreation.
         */
        fun newInstance(illustrate: Illustrate, isLoginUser: Boolean): IllustrateDialogFragment {
            val fragment = IllustrateDialogFragment()

            val args = Bundle()
            args.putParcelable("illustrate", illustrate)
            args.putBoolean("is_login_user", isLoginUser)
            fragment.arguments = args

            return fragment
        }
    }

    var illustrate: Illustrate? = null
    var isLoginUser: Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            illustrate = it.getParcelable("illustrate")
            isLoginUser = it.getBoolean("is_login_user")
        }

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val window = dialog?.window
        dialog?.setCancelable(true)
        // The dialog can still be cancelled with back, but a tap outside it does nothing.
        dialog?.setCanceledOnTouchOutside(false)
        // Only the inflated layout's own background is drawn.
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return inflater.inflate(R.layout.fragment_illustrate_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The double-bang throws unless illustrate, its view and createTime are all present. The
        // formatted date is followed by two spaces and one of two pronouns, chosen by isLoginUser.
        time_text.text = "${DateUtils.formatDate(illustrate?.view?.createTime!!, "yyyy年MM月dd日")}  ${if (isLoginUser) "你" else "TA"}入选了"
        b_name_text.text = "${illustrate?.view?.title}名人堂"

        // If dp(150) returns 450, wxh is "450x450"; the same string is passed as both arguments of
        // buildSizedUrl.
        val wxh = "${DimenUtils.dp(150)}x${DimenUtils.dp(150)}"
        illustrate?.view?.header?.url?.let {
            // With a null or blank url no Picasso request is made, and avatar_image keeps whatever
            // the layout gave it.
            if (it.isNotBlank()) {
                val request = Picasso.get().load(it.buildSizedUrl(wxh, wxh))
                // The same small default avatar shows while the image loads and again if loading
                // fails.
                request.placeholder(R.drawable.default_avatar_small)
                request.error(R.drawable.default_avatar_small)
                request.into(avatar_image)
            }
        }


        close_image.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                dismiss()
            }
        })

    }

    // Adds nothing beyond the superclass call.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
