// Stand-in for the old-package DKPlayer (com.dueeeke, served only by JitPack, not here):
// hands on to the served xyz.doikki dkplayer 3.3.7 player base; used as a type argument only.
package com.dueeeke.videoplayer.player;

public abstract class AbstractPlayer extends xyz.doikki.videoplayer.player.AbstractPlayer {
}
