/*
 * Activity card click listener whose onItemClick does nothing, so every card click is ignored.
 */
package app.share.dialog

import app.activity.list.ActivityCardAdapter
import com.fenlatro.simul.model.ActivityDetail

class FollowedActivityListener: ActivityCardAdapter.OnItemClickListener{
    // clicks are ignored
    override fun onItemClick(position: Int, followedActivity: ActivityDetail) {

    }
}
