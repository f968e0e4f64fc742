/*
 * Shows the moment feed for one hashtag passed in the launching intent, with a share action and a
 * button to publish under that tag. The HashTagItem read in onCreate is kept in a field, and its
 * hashtag is handed to the feed fragment, the share dialog and both publish screens.
 */
package com.fenlatro.simul.view.moment

import android.content.Intent
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import app.moment.feed.MomentFeedFragment
import app.share.dialog.ShareHashTagDialog
import app.storage.LoginAccountPrefs
import com.fenlatro.simul.R
import com.fenlatro.simul.common.view.BaseActivity
import com.fenlatro.simul.model.HashTagItem
import com.fenlatro.simul.view.publish.PublishFeelingActivity
import com.fenlatro.simul.view.publish.PublishPostActivity

class HashTagMomentActivity : BaseActivity() {

    private var hashTagItem: HashTagItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hash_tag_moment)
        // Read under the "hash_tag_item" key; every later use goes through safe calls, so a
        // missing extra leaves the field null.
        hashTagItem = intent.getParcelableExtra<HashTagItem>("hash_tag_item")

        val toolbar = findViewById<Toolbar>(R.id.tool_bar)
        toolbar.title = "#${hashTagItem?.hashtag?.name}"
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.share)
        toolbar.setOnMenuItemClickListener {
            if (it.itemId == R.id.item_share) {
                ShareHashTagDialog.newInstance(hashTagItem?.hashtag!!)
                    .show(supportFragmentManager, "hash_tag")
            }
            // Returning false reports the menu click as not consumed.
            false
        }

        val fragment = MomentFeedFragment.newInstance(hashTag = hashTagItem?.hashtag)
        val transaction = supportFragmentManager.beginTransaction()
        // replace swaps out whatever fragment the container already holds.
        transaction.replace(R.id.fragment_container, fragment)
        transaction.commit()

        findViewById<Button>(R.id.add_topic_btn).setOnClickListener {
            val user = LoginAccountPrefs.user
            // Users of type 0 publish a feeling, everyone else a post
            if (user != null && user.type == 0) {
                // Both branches pass the same hashtag under "hash_tag"; only the target screen
                // differs.
                val i = Intent(this, PublishFeelingActivity::class.java)
                i.putExtra("hash_tag", hashTagItem?.hashtag)
                startActivity(i)
            } else {
                val i = Intent(this, PublishPostActivity::class.java)
                i.putExtra("hash_tag", hashTagItem?.hashtag)
                startActivity(i)
            }
        }
    }
}
