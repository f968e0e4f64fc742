/*
 * Shows a small dialog with a total count passed in through its arguments, labelled differently
 * depending on whether the count belongs to the logged-in user. newInstance packs the count and
 * flag into a Bundle, onCreate reads them back by the same keys, and onViewCreated writes them
 * into the layout. The dialog must be built through newInstance, or requireArguments throws.
 */
package app.share.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.base.BaseSupportFragment
import com.fenlatro.simul.R

class SimulCountDialog : BaseSupportFragment() {
    private var simulCount: Int = 0
    private var isLoginUser = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Keys must match those written in newInstance; a missing int key reads as 0.
        simulCount = requireArguments().getInt("simul_count")
        isLoginUser = requireArguments().getBoolean("isLoginUser")
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View? {
        val window = dialog?.window
        dialog?.setCancelable(true)
        // Back press can cancel the dialog, but taps outside it cannot. The transparent window
        // background lets the inflated layout's own shape show.
        dialog?.setCanceledOnTouchOutside(false)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return inflater.inflate(R.layout.simul_count_dialog, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the label above the count depends on isLoginUser; the count text is the same either
        // way.
        if (isLoginUser) {
            requireView().findViewById<TextView>(R.id.who_text).text = "我一共被同感了"
        } else {
            requireView().findViewById<TextView>(R.id.who_text).text = "TA一共被同感了"
        }
        requireView().findViewById<TextView>(R.id.simuled_count_text).text = "${simulCount}"
        // The button and the close icon both only dismiss; neither reports anything back.
        requireView().findViewById<Button>(R.id.button).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<ImageView>(R.id.close_image).setOnClickListener {
            dismiss()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * 使用工厂方式创建
         */
        fun newInstance(simulCount: Int, isLoginUser: Boolean): SimulCountDialog {
            val dialog = SimulCountDialog()
            val args = Bundle()
            args.putBoolean("isLoginUser", isLoginUser)
            args.putInt("simul_count", simulCount)
            dialog.arguments = args
            return dialog
        }
    }
}
