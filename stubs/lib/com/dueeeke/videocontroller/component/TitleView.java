// Stand-in for the old-package DKPlayer (com.dueeeke, served only by JitPack, not here):
// the old TitleView control component, handing on to the served xyz.doikki dkplayer-ui 3.3.7 one.
package com.dueeeke.videocontroller.component;

import android.content.Context;
import android.util.AttributeSet;

public class TitleView extends xyz.doikki.videocontroller.component.TitleView {

    public TitleView(Context context) {
        super(context);
    }

    public TitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
