/*
 * Shows a three-column grid of media for one artist, venue or brand, chosen by the id and type
 * extras that Launcher.start puts into the intent. getViewModelList creates all three view models
 * and gives each one's media list the same append-and-toggle observer, plus a toast observer for
 * its errors. onCreate then asks only the view model that matches the type to load. Every
 * delivered list goes into one shared adapter. The grid or the empty tip is then shown, depending
 * on whether the adapter holds any items. Tapping a tile opens ImageDetailActivity with the
 * adapter's whole list and the tapped index.
 */
package com.fenlatro.simul.view.common

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.fenlatro.simul.R
import com.fenlatro.simul.SimulApp
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.Media
import com.orhanobut.logger.Logger
import app.core.viewmodel.EventViewModel
import app.checkin.list.MediaAdapter
import app.viewmodel.ArtistViewModel
import app.viewmodel.BrandViewModel
import app.viewmodel.VenueViewModel
import app.widget.decoration.GridSpacingItemDecoration

class ImageListActivity : BaseActivity() {

    /**
     * Read from the id extra; a null or blank value starts no load at all.
     */
    private var mediaId: String? = null
    /**
     * Becomes 0 when the extra is absent; a value with no branch below starts no load and leaves
     * the screen in its layout's initial state.
     */
    private var mediaType: Int? = null
    private lateinit var artistViewModel: ArtistViewModel
    private lateinit var venueViewModel: VenueViewModel
    private lateinit var brandViewModel: BrandViewModel

    private lateinit var imagesAdapter: MediaAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_list)

        mediaId = intent.getStringExtra(KEY_ID)
        mediaType = intent.getIntExtra(KEY_TYPE, 0)

        findViewById<Toolbar>(R.id.tool_bar).run {
            title = "图像影像"
            setNavigationOnClickListener { finish() }
        }
        findViewById<RecyclerView>(R.id.recycler_view).run {
            // Three tiles per row.
            layoutManager = GridLayoutManager(this@ImageListActivity, 3)
            addItemDecoration(
                GridSpacingItemDecoration(
                    3,
                    10,
                    false
                )
            )
            // The observers set up in getViewModelList read this lateinit adapter. It must be
            // assigned before any media list is delivered, or access throws
            // UninitializedPropertyAccessException.
            imagesAdapter =
                MediaAdapter(
                    SimulApp.getAppContext(),
                    object : MediaAdapter.OnMediaClickListener {
                        override fun onItemClick(index: Int, media: Media) {
                            Logger.d("$index --- $media")

                            // The detail screen gets the tapped index under position and every
                            // item now in the adapter under medias, not just the tapped one.
                            val i = Intent(this@ImageListActivity, ImageDetailActivity::class.java)
                            i.putExtra("position", index)
                            i.putParcelableArrayListExtra("medias", imagesAdapter.getData() as ArrayList<Media>)
                            startActivity(i)
                        }
                    }
                )
            adapter = imagesAdapter
        }

        // type: 1 artist, 2 venue, 3 brand
        mediaId?.run {
            // Inside run, this is the id string, and it is passed on as the key to load.
            if (isNotBlank()) {
                // These lateinit view models are assigned only in getViewModelList, so that method
                // must already have run here, or the access throws.
                when (mediaType) {
                    1 -> artistViewModel.loadArtistMedia(false, this)
                    2 -> venueViewModel.loadMedia(false, this)
                    3 -> brandViewModel.loadBrandMedia(false, this)
                }
            }
        }
    }

    /**
     * Builds each view model, attaches its observers to this activity's lifecycle and returns all
     * three, in the order artist, venue, brand.
     */
    override fun getViewModelList(): MutableList<EventViewModel>? {
        val viewModels: MutableList<EventViewModel> = ArrayList()
        artistViewModel = obtainViewModel(ArtistViewModel::class.java).apply {
            viewModels.add(this)
            // Visibility depends on what the adapter holds after addMedias: if it still has no
            // items, for example after an empty first result, itemCount is 0, so the grid is
            // hidden and the empty tip shown.
            mediaListData.observe(this@ImageListActivity) { medias ->
                imagesAdapter.addMedias(medias)
                if (imagesAdapter.itemCount > 0) {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            }
            // Errors go to a stateless object that only toasts the message.
            errorData.observe(
                this@ImageListActivity,
                ArtistErrorObserver
            )
        }
        venueViewModel = obtainViewModel(VenueViewModel::class.java).apply {
            viewModels.add(this)
            // Same handling as the artist observer, but it reads the venue view model's mediaList
            // and error fields.
            mediaList.observe(this@ImageListActivity) { medias ->
                imagesAdapter.addMedias(medias)
                if (imagesAdapter.itemCount > 0) {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            }
            error.observe(this@ImageListActivity, VenueErrorObserver)
        }
        brandViewModel = obtainViewModel(BrandViewModel::class.java).apply {
            viewModels.add(this)
            // Same handling again for brands; all three observers write into the one shared
            // adapter.
            mediaListData.observe(this@ImageListActivity) { medias ->
                imagesAdapter.addMedias(medias)
                if (imagesAdapter.itemCount > 0) {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.GONE
                } else {
                    findViewById<RecyclerView>(R.id.recycler_view).visibility = View.GONE
                    findViewById<TextView>(R.id.empty_tips).visibility = View.VISIBLE
                }
            }
            errorData.observe(this@ImageListActivity, BrandErrorObserver)
        }
        return viewModels
    }

    companion object Launcher {
        private const val KEY_ID = "id"
        private const val KEY_TYPE = "type"

        @JvmStatic
        fun start(context: Activity, id: String, type: Int) {
            Intent(context, ImageListActivity::class.java).run {
                putExtra(KEY_ID, id)
                putExtra(KEY_TYPE, type)
                context.startActivity(this)
            }
        }
    }
}
