package app.moment.feed;

import app.widget.AppBarStateChangeListener;

/**
 * <pre>
 * ordinal lookup for switches over the expand state
 * </pre>
 */
public final class ExpandStateMap {
  /**
   * Indexed by State ordinal; constants not listed keep 0, which matches no case.
   */
  public static final int[] $SwitchMap$app$widget$Expandable$State = new int[AppBarStateChangeListener.State.values().length];

  static {
    $SwitchMap$app$widget$Expandable$State[AppBarStateChangeListener.State.COLLAPSED.ordinal()] = 1;
    $SwitchMap$app$widget$Expandable$State[AppBarStateChangeListener.State.EXPANDED.ordinal()] = 2;
  }
}
