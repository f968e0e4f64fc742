/*
 * Holds the views of a video moment item: the player, its cover image, the play button, a progress
 * bar and the text view found by the title_text id. It tags the item view with itself, so code
 * that holds only the view can get this holder back.
 */
package app.activity.detail;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dueeeke.videoplayer.player.VideoView;
import com.fenlatro.simul.R;

public class VideoMomentViewHolder extends BaseViewHolder {
    public VideoView videoView;
    public ImageView videoCoverImage, playButton;
    public ProgressBar progressBar;
    public TextView durationText;
    public VideoMomentViewHolder(@NonNull View itemView) {
        super(itemView);
        videoCoverImage = itemView.findViewById(R.id.cover_image);
        progressBar = itemView.findViewById(R.id.progress_bar);
        durationText = itemView.findViewById(R.id.title_text);
        playButton = itemView.findViewById(R.id.btn_play);
        videoView = itemView.findViewById(R.id.video_view);
        itemView.setTag(this);
    }

}
