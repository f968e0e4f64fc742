/*
 * Shows one image tile per path string added through addPaths and reports the tapped path to an
 * optional listener. Each path is a key into the mapping of the Zenvanex object parsed when the
 * adapter is built. A tile's image file is found under the zenvanex cache directory by joining the
 * first theme's path with the mapped entry's path, and Picasso then loads that file.
 */
package app.zenvanex.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.util.FileUtils2
import com.alibaba.fastjson.JSON
import com.fenlatro.simul.R
import com.fenlatro.simul.model.Zenvanex
import com.squareup.picasso.Picasso

class ZenvanexAdapter(private val context: Context, private val listener: OnZenvanexClickListener?) :
    RecyclerView.Adapter<ZenvanexAdapter.ZenvanexViewHolder>() {
    private val paths: MutableList<String> = mutableListOf()
    /**
     * The cached zenvanex.json (the pack the launcher unpacked, as the sheet reads it) is parsed once per adapter. A null result leaves every row without an image or
     * click handler.
     */
    private val zenvanex: Zenvanex? = JSON.parseObject(
        FileUtils2.readCacheFile(
            context,
            "zenvanex.json"
        ), Zenvanex::class.java
    )


    fun addPaths(list: List<String>) {
        paths.addAll(list)
        // The new paths are appended, but every row is redrawn rather than only the inserted
        // range.
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return paths.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ZenvanexViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_zenvanex, parent, false)
        return ZenvanexViewHolder(view)
    }

    override fun onBindViewHolder(holder: ZenvanexViewHolder, position: Int) {
        val path = paths[position]

        val zenvanex = zenvanex
        val themes = zenvanex?.themes
        val mapping = zenvanex?.mapping
        // A row binds only when there is at least one theme and a mapping; otherwise its view
        // keeps whatever it showed before.
        if (!themes.isNullOrEmpty() && mapping != null) {
            // Image file: zenvanex directory / first theme's path + mapped item path
            val imagePath = FileUtils2.getCacheDirectory(context, "zenvanex") +
                    "/" + themes[0].path + mapping[path]!!.path
            // Theme and item paths are joined with no separator, so theme "dark/" plus item
            // "x.png" gives <zenvanex cache>/dark/x.png. A path with no key in mapping throws at
            // the !! above.
            Picasso.get().load("file://${imagePath}").into(holder.imageView)
            holder.itemView.setOnClickListener {
                // Only the key string goes back to the listener, not the resolved file path.
                listener?.onZenvanexClick(path)
            }
        }
    }

        inner class ZenvanexViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val imageView: ImageView = itemView.findViewById(R.id.zenvanex_image)
        }

        fun interface OnZenvanexClickListener {
            fun onZenvanexClick(path: String)
        }
    }
