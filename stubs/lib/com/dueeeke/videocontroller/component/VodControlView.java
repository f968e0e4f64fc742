// Stand-in for the old-package DKPlayer (com.dueeeke, served only by JitPack, not here):
// the old VodControlView control component, handing on to the served xyz.doikki dkplayer-ui 3.3.7 one.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.util.AttributeSet;

public class VodControlView extends xyz.doikki.videocontroller.component.VodControlView {

    public VodControlView(Context context) {
        super(context);
    }

    public VodControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public VodControlView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
