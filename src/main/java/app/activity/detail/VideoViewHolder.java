/*
 * Extends the shared row holder for video rows. It finds the row's VideoView and builds a
 * controller with orientation enabled and with prepare, error and on-demand control components.
 * The components are added before the controller is attached to the player. Each new holder then
 * registers its player with VideoViewManager under the "list" tag.
 */
package app.activity.detail;

import android.view.View;

import androidx.annotation.NonNull;

import com.dueeeke.videocontroller.component.ErrorView;
import com.dueeeke.videocontroller.component.PrepareView;
import com.dueeeke.videocontroller.component.VodControlView;
import com.dueeeke.videoplayer.player.VideoView;
import com.dueeeke.videoplayer.player.VideoViewManager;
import com.fenlatro.simul.R;
import com.fenlatro.simul.widget.CustomVideoController;

public class VideoViewHolder extends BaseViewHolder {

    public VideoView videoView;

    public CustomVideoController videoController;

    public VideoViewHolder(@NonNull View itemView) {
        super(itemView);

        videoView = itemView.findViewById(R.id.videoView);

        videoController = new CustomVideoController(itemView.getContext());
        videoController.setEnableOrientation(true);

        PrepareView prepareView = new PrepareView(itemView.getContext());//准备播放界面
        videoController.addControlComponent(prepareView);
        videoController.addControlComponent(new ErrorView(itemView.getContext()));//错误界面

        VodControlView vodControlView = new VodControlView(itemView.getContext());//点播控制条
        videoController.addControlComponent(vodControlView);

        videoView.setVideoController(videoController);

        VideoViewManager.instance().add(videoView, "list");
        itemView.setTag(this);
    }
}
