/*
 * Lets the user pick a tag from a four-column grid, then posts the choice on the default EventBus
 * and closes. getViewModel creates ProfileViewModel and observes its tags and errors.
 * onViewCreated builds the grid, calls loadTags and shows the progress bar, so getViewModel must
 * have run first or the lateinit access throws. When tags arrive, the progress bar is replaced by
 * the grid with an extra entry prepended. An error shows a toast and hides the progress bar, while
 * the grid stays hidden.
 */
package app.share.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.activity.detail.adapter.TagAdapter
import app.widget.decoration.GridSpacingItemDecoration
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.TagEvent
import app.util.ToastUtils
import app.util.dpToPx
import app.viewmodel.ProfileViewModel
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Tag
import org.greenrobot.eventbus.EventBus

class TagPickerDialog : BaseViewFragment() {
    private var tagAdapter: TagAdapter? = null
    /**
     * The previously selected tag, possibly null, which is handed to TagAdapter.
     */
    private var tag: Tag? = null
    private lateinit var userViewModel: ProfileViewModel

    companion object Factory {
        @JvmStatic
        fun newInstance(tag: Tag?): TagPickerDialog {
            val dialog = TagPickerDialog()
            val args = Bundle()
            args.putParcelable("tag", tag)
            dialog.arguments = args
            return dialog
        }
    }

    override fun getViewModel(): EventViewModel {
        userViewModel = getViewModel(ProfileViewModel::class.java)
        userViewModel
            .getTags()
            .observe(this, {
                // toMutableList copies the list, so inserting the extra entry leaves the view
                // model's list unchanged.
                val tags: MutableList<Tag> = it.toMutableList()
                val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility = View.GONE

                val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
                recyclerView.visibility = View.VISIBLE

                // "All" entry at the top of the list
                tags.add(0, Tag("", "全部"))
                // Goes through ?., so if the adapter has not been set yet, this list is dropped
                // without an error.
                tagAdapter?.setData(tags)
            })

        userViewModel
            .getErrors()
            .observe(this, {
                ToastUtils.showToast(it.message.toString())

                val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
                progressBar.visibility = View.GONE
            })
        return userViewModel
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            tag = it.getParcelable("tag")
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_tag_picker, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val recyclerView = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        recyclerView.layoutManager = GridLayoutManager(getContext2(), 4)

        // The adapter is assigned before loadTags is called, so the tags observer has a target for
        // the result.
        tagAdapter = TagAdapter(getContext2(), tag, tagClickListener)
        recyclerView.adapter = tagAdapter

        val spacingInPixels = 10.dpToPx()
        // The span count passed here matches the grid's 4 columns, so the spacing lines up with
        // the layout manager.
        val spacingDecoration = GridSpacingItemDecoration(4, spacingInPixels, false)
        recyclerView.addItemDecoration(spacingDecoration)

        userViewModel.loadTags(0)

        val progressBar = requireView().findViewById<ProgressBar>(R.id.progress_bar)
        progressBar.visibility = View.VISIBLE

        recyclerView.visibility = View.GONE

        val cancel = requireView().findViewById<TextView>(R.id.cancel_text)
        cancel.setOnClickListener {
            dismiss()
        }
    }

    /**
     * Initialized at construction, so it is ready when onViewCreated passes it to the adapter.
     * Each call, including one for the prepended entry, posts a TagEvent and then dismisses.
     */
    private val tagClickListener: TagAdapter.OnTagClickListener =
        object : TagAdapter.OnTagClickListener {
            override fun onTagClicked(tag: Tag) {
                EventBus.getDefault().post(TagEvent(0, tag, null))
                dismiss()
            }
        }
}
