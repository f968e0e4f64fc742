/*
 * Lets the user split tags into a selected grid and an unselected grid, moving a tag between them
 * with a tap, then saves the selected ones through ProfileViewModel. getViewModel registers the
 * observers, and it must run before onViewCreated, which builds both adapters and then calls
 * loadManageTags. The tag observer fills both lists and both adapters from the result. Each tap
 * changes a backing list and its adapter together, then rewrites the count label from the selected
 * adapter. OK saves the selected adapter's data and disables itself; a save result then posts
 * TagChangeEvent and dismisses, while an error enables OK again.
 */
package app.moment.feed

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import app.base.BaseViewFragment
import app.core.viewmodel.EventViewModel
import app.event.TagChangeEvent
import app.ui.tagpick.adapter.SelectedTagAdapter
import app.ui.tagpick.adapter.TagListAdapter
import app.util.DimenUtils
import app.util.ToastUtils
import app.viewmodel.ProfileViewModel
import app.widget.TagDragCallback
import app.widget.decoration.GridSpacingItemDecoration
import com.fenlatro.simul.R
import com.fenlatro.simul.model.SelectTag
import org.greenrobot.eventbus.EventBus

class TagSelectDialog : BaseViewFragment() {

    companion object TagManageDialog {
        @JvmStatic
        fun newInstance() = TagSelectDialog()
    }

    private lateinit var userViewModel: ProfileViewModel
    private lateinit var unSelectedTagAdapter: TagListAdapter
    private lateinit var selectedTagAdapter: SelectedTagAdapter

    /**
     * userViewModel is assigned only here, so this must be called before onViewCreated reaches
     * loadManageTags, or the lateinit access throws.
     */
    override fun getViewModel(): EventViewModel {
            userViewModel = getViewModel(ProfileViewModel::class.java)
            // Any emitted save result counts as success: TagChangeEvent(0, null) goes to EventBus
            // subscribers and the dialog closes.
            userViewModel.updateResult.observe(this, Observer {
                EventBus.getDefault().post(TagChangeEvent(0, null))
                dismiss()
            })
            userViewModel.getManageTags().observe(this, Observer {
                // A null or empty list leaves the earlier tags and count label untouched; a list
                // of 5 replaces selectedTags and shows a count of 5.
                it.selected?.let {
                    if (it.isNotEmpty()) {
                        val selectedCountText: TextView = requireView().findViewById(R.id.selected_count_text)
                        selectedCountText.text = "已选 ${it.size}"
                        selectedTags.clear()
                        selectedTags.addAll(it)
                        selectedTagAdapter.setData(selectedTags)
                    }
                }
                it.unselected?.let {
                    if (it.isNotEmpty()) {
                        unselectedTags.clear()
                        unselectedTags.addAll(it)
                        unSelectedTagAdapter.setData(unselectedTags)
                    }
                }
            })
            // Turns OK back on after the save click disabled it, so the user can retry after the
            // error toast.
            userViewModel.getErrors().observe(this, Observer {
                ToastUtils.showToast("${it.message}")
                val okBtn: TextView = requireView().findViewById(R.id.ok_text)
                okBtn.isEnabled = true
            })
            return userViewModel
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.dialog_tag_manage, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val margin = DimenUtils.dp2px(5)
        // one decoration instance is shared by both lists
        val itemDecoration = GridSpacingItemDecoration(4, margin, false)

        requireView().findViewById<RecyclerView>(R.id.recycler_view1).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
            selectedTagAdapter = SelectedTagAdapter(
                    requireContext(),
                    object : SelectedTagAdapter.OnSelectedTagClickListener {
                        // Moving a tag back has no lower bound here; the minimum of three is
                        // checked only when OK is pressed.
                        override fun onSelectedTagClick(tag: SelectTag, position: Int) {
                            selectedTags.remove(tag)
                            selectedTagAdapter.removeTag(tag)
                            unselectedTags.add(tag)
                            unSelectedTagAdapter.addTag(tag)
                            val selectedCountText: TextView = requireView().findViewById(R.id.selected_count_text)
                            selectedCountText.text = "已选 ${selectedTagAdapter.itemCount}"
                        }
                    }
            )
            adapter = selectedTagAdapter
            addItemDecoration(itemDecoration)
            val callback = TagDragCallback(selectedTagAdapter)
            // Only the selected grid gets drag handling; the unselected grid has no touch helper.
            ItemTouchHelper(callback).attachToRecyclerView(requireView().findViewById<RecyclerView>(R.id.recycler_view1))
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view2).apply {
            layoutManager = GridLayoutManager(requireContext(), 4)
            unSelectedTagAdapter = TagListAdapter(requireContext(), object : TagListAdapter.OnTagListClickListener {
                override fun onTagListClick(tag: SelectTag, position: Int) {
                    // With 8 already selected, a ninth tap only shows a toast; at 7 the tag moves
                    // and the count reads 8.
                    if (selectedTagAdapter.itemCount >= 8) {
                        ToastUtils.showToast("最多只能选择八个兴趣频道哦～")
                        return
                    }
                    unselectedTags.remove(tag)
                    unSelectedTagAdapter.removeTag(tag)
                    selectedTags.add(tag)
                    selectedTagAdapter.addTag(tag)
                    val selectedCountText: TextView = requireView().findViewById(R.id.selected_count_text)
                    selectedCountText.text = "已选 ${selectedTagAdapter.itemCount}"
                }
            })
            adapter = unSelectedTagAdapter
            addItemDecoration(itemDecoration)
        }

        userViewModel.loadManageTags()

        requireView().findViewById<TextView>(R.id.cancel_text).setOnClickListener {
            dismiss()
        }
        requireView().findViewById<TextView>(R.id.ok_text).setOnClickListener {
            // With 2 selected, nothing is sent. With 3 to 8, the adapter's current list is saved
            // in the adapter's order, not from selectedTags.
            if (selectedTagAdapter.itemCount < 3) {
                ToastUtils.showToast("请至少选择三个")
                return@setOnClickListener
            }
            userViewModel.saveTags(selectedTagAdapter.getData())
            val okBtn: TextView = requireView().findViewById(R.id.ok_text)
            // Disabling OK blocks repeat saves while the request runs; only the error observer
            // turns it back on.
            okBtn.isEnabled = false
        }
    }

    /**
     * These lists sit after the methods in the file but are set up at construction, so they exist
     * before any observer or click runs. Each one mirrors an adapter and changes with it.
     */
    private val selectedTags = mutableListOf<SelectTag>()
    private val unselectedTags = mutableListOf<SelectTag>()
}
