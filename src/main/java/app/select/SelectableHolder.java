/*
 * View holder that shows selection mode by swapping background and elevation animator. In
 * selection mode it uses an accent-coloured background that only draws while the view is
 * activated, plus a raised state animator. Outside that mode it restores the view's own background
 * and animator. setActivated switches between these two looks, while setSelected sets the view's
 * activated state, which the accent background reacts to.
 */
package app.select;

import android.animation.AnimatorInflater;
import android.animation.StateListAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.StateSet;
import android.util.TypedValue;
import android.view.View;

import jp.omni7.sevennet_br.R;

public class SelectableHolder extends HolderSelectionState {
  /**
   * Mode flag; it starts false, so the constructor ends with the inactive look applied.
   */
  public boolean selected = false;
  public Drawable activeBackground;
  public Drawable inactiveBackground;
  public StateListAnimator raisedAnimator;
  public StateListAnimator flatAnimator;

  public SelectableHolder(View view, SelectionState selectionState) {
    super(view, selectionState);

    raisedAnimator = AnimatorInflater.loadStateListAnimator(view.getContext(), R.anim.raise);
    // Saved before anything changes, so leaving selection mode can restore the view's original
    // animator.
    flatAnimator = view.getStateListAnimator();

    Context context = view.getContext();
    TypedValue typedValue = new TypedValue();
    // Looks up the theme's accent colour; passing true follows references to the final colour
    // value.
    context.getTheme().resolveAttribute(androidx.preference.R.attr.colorAccent, typedValue, true);
    int color = typedValue.data;
    ColorDrawable activated = new ColorDrawable(color);
    StateListDrawable myActiveBackground = new StateListDrawable();
    myActiveBackground.addState(new int[] {android.R.attr.state_activated}, activated);
    // The wild-card entry with a null drawable means nothing is drawn unless the view is
    // activated.
    myActiveBackground.addState(StateSet.WILD_CARD, null);
    activeBackground = myActiveBackground;
    if (selected) {
      itemView.setBackgroundDrawable(activeBackground);
    }
    // Captured from the view before it is ever replaced, so it can be restored later.
    this.inactiveBackground = view.getBackground();
    if (!selected) {
      itemView.setBackgroundDrawable(inactiveBackground);
    }
  }

  @Override public final void setSelected(boolean selectedState) {
    this.itemView.setActivated(selectedState);
  }

  @Override public void setActivated(boolean state) {
    // Only a real change swaps drawables and animators, so repeating the same value leaves the
    // view untouched.
    boolean isActiveChanged = state != selected;
    selected = state;
    if (isActiveChanged) {
      Drawable background;
      if (state) {
        background = activeBackground;
      } else {
        background = inactiveBackground;
      }
      itemView.setBackgroundDrawable(background);
      if (background != null) {
        // Lets the new background show the view's current state at once instead of animating into
        // it.
        background.jumpToCurrentState();
      }

      StateListAnimator animator;
      if (this.selected) {
        animator = raisedAnimator;
      } else {
        animator = flatAnimator;
      }
      itemView.setStateListAnimator(animator);
      if (animator != null) {
        // Lets the new animator take the view's current state at once instead of running a
        // transition.
        animator.jumpToCurrentState();
      }
    }
  }
}
