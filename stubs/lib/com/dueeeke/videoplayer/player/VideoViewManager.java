// Stand-in for the old-package DKPlayer (com.dueeeke, served only by JitPack, not here):
// the old VideoViewManager, handing on to the served xyz.doikki dkplayer 3.3.7 one.
package com.dueeeke.videoplayer.player;

public class VideoViewManager {

    private static final VideoViewManager sInstance = new VideoViewManager();

    private VideoViewManager() {
    }

    public static VideoViewManager instance() {
        return sInstance;
    }

    public void add(xyz.doikki.videoplayer.player.VideoView videoView, String tag) {
        xyz.doikki.videoplayer.player.VideoViewManager.instance().add(videoView, tag);
    }

    public void releaseByTag(String tag) {
        xyz.doikki.videoplayer.player.VideoViewManager.instance().releaseByTag(tag);
    }

    public xyz.doikki.videoplayer.player.VideoView get(String tag) {
        return xyz.doikki.videoplayer.player.VideoViewManager.instance().get(tag);
    }

    public void remove(String tag) {
        xyz.doikki.videoplayer.player.VideoViewManager.instance().remove(tag);
    }
}
