package app.brand.detail;

/**
 * Maps ExpandCollapse.State ordinals to case numbers: EXPANDED is 1, COLLAPSED is 2, and any other
 * state stays 0.
 */
public final class CollapseStateSwitchMap {
    public static final int[] $SwitchMap$app$widget$ExpandCollapse$State = new int[app.widget.ExpandCollapse.State.values().length];

    static {
        $SwitchMap$app$widget$ExpandCollapse$State[app.widget.ExpandCollapse.State.EXPANDED.ordinal()] = 1;
        $SwitchMap$app$widget$ExpandCollapse$State[app.widget.ExpandCollapse.State.COLLAPSED.ordinal()] = 2;
    }
}
