/*
 * Maps AppBarStateChangeListener.State ordinals to case numbers: EXPANDED is 1, COLLAPSED is 2,
 * and other states stay 0 for a switch.
 */
package app.ui.statemap;

import app.widget.AppBarStateChangeListener;

public final class ExpandStateSwitchMap {
    public static final int[] $SwitchMap$app$widget$ExpandCollapse$State = new int[AppBarStateChangeListener.State.values().length];

    static {
        $SwitchMap$app$widget$ExpandCollapse$State[AppBarStateChangeListener.State.EXPANDED.ordinal()] = 1;
        $SwitchMap$app$widget$ExpandCollapse$State[AppBarStateChangeListener.State.COLLAPSED.ordinal()] = 2;
    }
}
