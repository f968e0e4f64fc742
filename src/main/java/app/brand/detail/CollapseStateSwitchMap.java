/*
 * Maps each AppBarStateChangeListener.State ordinal to a case number: EXPANDED to 1, COLLAPSED to
 * 2, and any other state stays 0.
 */
package app.brand.detail;

public final class CollapseStateSwitchMap {
    public static final int[] $SwitchMap$app$widget$ExpandCollapse$State = new int[app.widget.AppBarStateChangeListener.State.values().length];

    static {
        $SwitchMap$app$widget$ExpandCollapse$State[app.widget.AppBarStateChangeListener.State.EXPANDED.ordinal()] = 1;
        $SwitchMap$app$widget$ExpandCollapse$State[app.widget.AppBarStateChangeListener.State.COLLAPSED.ordinal()] = 2;
    }
}
