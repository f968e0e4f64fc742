/*
 * Shows the contribution categories from ContributeViewModel as a list in a dialog-style fragment.
 * getViewModel creates the view model and registers both observers. onViewCreated then starts the
 * load, so getViewModel must have run before onViewCreated, or the lateinit access throws.
 * Category data flows from categoryData into setupCategories, which builds the list. Failures flow
 * from error into ErrorObserver, which shows them as a toast.
 */
package app.share.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseSupportFragment
import app.checkin.list.ContributeCategoryAdapter
import app.common.arch.mvvm.ApiException
import app.core.viewmodel.EventViewModel
import app.util.ToastUtils
import app.viewmodel.ContributeViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.ContributeCategory
import com.fenlatro.simul.model.ContributeCategoryData

class ContributeCategoryDialog : BaseSupportFragment() {
    /**
     * Assigned only in getViewModel and read in onViewCreated, so getViewModel has to be called
     * first.
     */
    private lateinit var growViewModel: ContributeViewModel

    companion object Factory {
        fun newInstance(): ContributeCategoryDialog {
            return ContributeCategoryDialog()
        }
    }

    override fun getViewModel(): EventViewModel {
        growViewModel = getViewModel(ContributeViewModel::class.java)

        growViewModel
            .categoryData
            .observe(this, Observer {
                val categoryData: ContributeCategoryData = it
                setupCategories(categoryData.categories)
            })

        growViewModel
            .error
            .observe(this, ErrorObserver)

        return growViewModel
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // dialog may be null, so each call is null-safe. Back press closes the dialog but a touch
        // outside does not, and the transparent window lets the inflated layout supply the visible
        // background.
        val window = dialog?.window
        dialog?.setCancelable(true)
        dialog?.setCanceledOnTouchOutside(false)
        if (window != null) {
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return inflater.inflate(R.layout.dialog_contribute_category, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        growViewModel.loadCategory()

        val close = requireView().findViewById<ImageView>(R.id.close_image)
        close.setOnClickListener {
            dismiss()
        }
    }

    private fun setupCategories(categories: MutableList<ContributeCategory>) {
        // Needs the view to exist, since requireView throws otherwise. Each call sets up the
        // layout manager, a divider and a fresh adapter before the categories are handed over.
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = LinearLayoutManager(getContext2())

        val dividerDecoration = DividerItemDecoration(getContext2(), DividerItemDecoration.VERTICAL)
        dividerDecoration.setDrawable(ContextCompat.getDrawable(getContext2(), R.drawable.divider)!!)
        recyclerView.addItemDecoration(dividerDecoration)

        val adapter = ContributeCategoryAdapter(getContext2())
        recyclerView.adapter = adapter
        adapter.setData(categories)
    }

    object ErrorObserver : Observer<ApiException> {
        override fun onChanged(exception: ApiException) {
            // A null message shows as the text "null", because toString on a nullable String
            // returns that.
            ToastUtils.showToast(exception.message.toString())
        }
    }
}
