package app.ui.colors;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.StateSet;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.core.graphics.ColorUtils;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class ColorStates {

  public static final int[] PRESSED_STATE = {android.R.attr.state_pressed};
  public static final int[] SELECTED_STATE = {android.R.attr.state_selected};
  public static final int[] SELECTED_PRESSED_STATE = {android.R.attr.state_selected, android.R.attr.state_pressed};

  // Creates a color selector with a selected state and a default state, both taken
  // from the base color with their alpha doubled.
  @NonNull
  public static ColorStateList createColorStateList(@Nullable ColorStateList baseColor) {
    // The selected entry uses baseColor's selected-and-pressed color and the other its pressed
    // color; NOTHING comes last because the first matching state set wins.
    return new ColorStateList(
      new int[][]{
        SELECTED_STATE,
        StateSet.NOTHING,
      },
      new int[]{
        resolveStateColor(baseColor, SELECTED_PRESSED_STATE),
        resolveStateColor(baseColor, PRESSED_STATE),
      });
  }

  // Resolves a color from baseColor for state, using default color if not found, and doubles its alpha.
  @ColorInt public static int resolveStateColor(@Nullable ColorStateList baseColor, int[] state) {
    // With no baseColor the result stays transparent, since alpha 0 doubled is still 0.
    int defaultColor = Color.TRANSPARENT;
    if (baseColor != null) {
      defaultColor = baseColor.getColorForState(state, baseColor.getDefaultColor());
    }
    int alpha = Color.alpha(defaultColor);
    // Example: alpha 96 becomes 192, while alpha 144 gives 288 and is capped to 255.
    int newAlpha = alpha * 2;
    // Double the alpha, capped at 255.
    newAlpha = Math.min(newAlpha, 255);
    return ColorUtils.setAlphaComponent(defaultColor, newAlpha);
  }
}
