/*
 * Supplies a pager with one MediaPreviewDialog fragment per Media, created on demand for each
 * position. Because of the resume-only-current behavior, only the visible page is resumed and
 * off-screen pages stay at most started.
 */
package app.checkin.list

import android.annotation.SuppressLint
import android.content.Context

import androidx.fragment.app.Fragment

import com.fenlatro.simul.model.Media

import app.share.dialog.MediaPreviewDialog
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

@SuppressLint("WrongConstant")
internal class MediaPagerAdapter(
    context: Context,
    fragmentManager: FragmentManager,
    medias: ArrayList<Media>
) :
    FragmentStatePagerAdapter(fragmentManager, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * Page count and page contents both follow this list by index.
     */
    private val medias: ArrayList<Media>

    init {
        this.medias = medias
    }

    override fun getItem(position: Int): Fragment {
        return MediaPreviewDialog.newInstance(medias.get(position))
    }

    override fun getCount(): Int {
        return medias.size
    }
}
