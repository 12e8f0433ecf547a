/*
 * Reads text appearance attributes from a style resource once, then applies font, size, colour and
 * shadow to a TextPaint. loadFont reuses the cached typeface once loaded. Otherwise it resolves a
 * fallback through ensureTypeface and requests the resource font through FontCallbackWrapper,
 * which may answer later. Until that callback sets fontLoaded, the paint uses the fallback.
 * applyFont then fakes any bold or italic the chosen typeface lacks.
 */
package app.text;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.FontRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;
import androidx.annotation.StyleRes;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.resources.MaterialResources;

import jp.omni7.sevennet_br.R;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP)
public final class TextAppearance {

  /**
   * Set once a font outcome is known, from the callback or a restricted context; afterwards
   * loadFont reuses typeface without another request.
   */
  public boolean fontLoaded = false;
  public final float textSize;
  @Nullable
  public final ColorStateList textColor;
  public final int textStyle;
  /**
   * 1 selects sans serif, 2 serif and 3 monospace, with any other value using the default
   * typeface; 1 is the default when the attribute is unset.
   */
  public final int fontFamilyIndex;
  @FontRes
  public final int fontResId;
  @Nullable
  public Typeface typeface;
  @Nullable
  public final String fontFamilyName;
  @Nullable
  public final ColorStateList shadowColor;
  public final float shadowDx;
  public final float shadowDy;
  public final float shadowRadius;

  public TextAppearance(Context context, @StyleRes int i) {

    // The indices below are positions in the TextAppearance styleable. All reads must happen before
    // recycle().
    TypedArray obtainStyledAttributes = context.obtainStyledAttributes(i, R.styleable.TextAppearance);
    this.textSize = obtainStyledAttributes.getDimension(0, 0.0f);
    this.textColor = MaterialResources.getColorStateList(context, obtainStyledAttributes, 3);
    MaterialResources.getColorStateList(context, obtainStyledAttributes, 4);
    MaterialResources.getColorStateList(context, obtainStyledAttributes, 5);
    this.textStyle = obtainStyledAttributes.getInt(2, 0);
    this.fontFamilyIndex = obtainStyledAttributes.getInt(1, 1);
    // Index 12 takes precedence when present; otherwise index 10 supplies both the resource id and
    // the family name.
    int fontFamilyAttr = obtainStyledAttributes.hasValue(12) ? 12 : 10;
    this.fontResId = obtainStyledAttributes.getResourceId(fontFamilyAttr, 0);
    this.fontFamilyName = obtainStyledAttributes.getString(fontFamilyAttr);
    obtainStyledAttributes.getBoolean(14, false);
    this.shadowColor = MaterialResources.getColorStateList(context, obtainStyledAttributes, 6);
    this.shadowDx = obtainStyledAttributes.getFloat(7, 0.0f);
    this.shadowDy = obtainStyledAttributes.getFloat(8, 0.0f);
    this.shadowRadius = obtainStyledAttributes.getFloat(9, 0.0f);
    obtainStyledAttributes.recycle();
  }

  public final void loadFont(Context context, TextPaint paint, @Nullable ResourcesCompat.FontCallback fontCallback) {
    if (this.fontLoaded) {
      applyFont(paint, this.typeface);
    } else {
      ensureTypeface();
      // A restricted context cannot load resource fonts, so the fallback becomes final and is
      // marked loaded.
      if (context.isRestricted()) {
        this.fontLoaded = true;
        applyFont(paint, this.typeface);
      } else {
        try {
          // The wrapper updates this object and the paint when the result arrives, which may be
          // after this call returns.
          ResourcesCompat.getFont(context, this.fontResId, new FontCallbackWrapper(this, paint, fontCallback), null);
        } catch (Exception e) {
          // Loading failures keep the fallback typeface.
        }
      }
    }
    // If the flag is still unset, the request is pending or threw, so the paint gets the fallback
    // typeface now.
    if (this.fontLoaded) {
      return;
    }
    applyFont(paint, this.typeface);
  }


  public final void ensureTypeface() {
    if (this.typeface == null) {
      this.typeface = Typeface.create(this.fontFamilyName, this.textStyle);
    }
    if (this.typeface == null) {
      // Reached only when the family name yields no typeface; for example, index 3 gives
      // MONOSPACE, which is then re-created with textStyle.
      switch (this.fontFamilyIndex) {
        case 1:
          this.typeface = Typeface.SANS_SERIF;
          break;
        case 2:
          this.typeface = Typeface.SERIF;
          break;
        case 3:
          this.typeface = Typeface.MONOSPACE;
          break;
        default:
          this.typeface = Typeface.DEFAULT;
          break;
      }
      Typeface typeface = this.typeface;
      if (typeface != null) {
        this.typeface = Typeface.create(typeface, this.textStyle);
      }
    }
  }

  public final void applyTo(Context context, TextPaint paint, ResourcesCompat.FontCallback fontCallback) {
    loadFont(context, paint, fontCallback);
    ColorStateList textColorList = this.textColor;
    // -16777216 is 0xFF000000, opaque black, used when no text colour is set.
    paint.setColor(textColorList != null ? textColorList.getColorForState(paint.drawableState, textColorList.getDefaultColor()) : -16777216);
    float radius = this.shadowRadius;
    float dx = this.shadowDx;
    float dy = this.shadowDy;
    ColorStateList shadowColorList = this.shadowColor;
    // Without a shadow colour, 0 (fully transparent) is used, so the shadow layer draws nothing
    // visible.
    paint.setShadowLayer(radius, dx, dy, shadowColorList != null ? shadowColorList.getColorForState(paint.drawableState, shadowColorList.getDefaultColor()) : 0);
  }

  public final void applyFont(@NonNull TextPaint paint, @NonNull Typeface typeface) {
    paint.setTypeface(typeface);
    int i = this.textStyle;
    // Styles the typeface itself lacks are faked on the paint.
    int style = i & (~typeface.getStyle());
    paint.setFakeBoldText((style & 1) != 0);
    paint.setTextSkewX((style & 2) != 0 ? -0.25f : 0.0f);
    paint.setTextSize(this.textSize);
  }
}
