// Stand-in for the old-package DKPlayer (com.dueeeke, served only by JitPack, not here):
// the old generic VideoView, handing on to the served xyz.doikki dkplayer 3.3.7 VideoView,
// with the listener types nested where the old API had them.
package com.dueeeke.videoplayer.player;

import android.content.Context;
import android.util.AttributeSet;

import xyz.doikki.videoplayer.player.BaseVideoView;

public class VideoView<P extends AbstractPlayer> extends xyz.doikki.videoplayer.player.VideoView {

    public VideoView(Context context) {
        super(context);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public interface OnStateChangeListener extends BaseVideoView.OnStateChangeListener {
    }

    public static class SimpleOnStateChangeListener extends BaseVideoView.SimpleOnStateChangeListener
            implements OnStateChangeListener {
    }
}
