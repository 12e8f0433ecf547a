/*
 * Forwards font-loading outcomes from ResourcesCompat to a caller's callback after updating the
 * shared TextAppearance and its paint. Both outcomes mark the appearance loaded before the caller
 * is told.
 */
package app.text;

import android.graphics.Typeface;
import android.text.TextPaint;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;

public final class FontCallbackWrapper extends ResourcesCompat.FontCallback {
  public final TextAppearance appearance;
  public final TextPaint paint;
  public final ResourcesCompat.FontCallback callback;

  public FontCallbackWrapper(TextAppearance appearance, TextPaint paint, ResourcesCompat.FontCallback callback) {
    this.appearance = appearance;
    this.paint = paint;
    this.callback = callback;
  }

  @Override
  public final void onFontRetrievalFailed(int i) {
    // On failure, the appearance falls back to its family-name or generic typeface.
    this.appearance.ensureTypeface();
    this.appearance.fontLoaded = true;
    this.callback.onFontRetrievalFailed(i);
  }

  @Override
  public final void onFontRetrieved(@NonNull Typeface typeface) {
    // The stored typeface gets the appearance's style, while the paint receives the raw font and
    // applyFont fakes whatever style it lacks.
    this.appearance.typeface = Typeface.create(typeface, this.appearance.textStyle);
    this.appearance.applyFont(this.paint, typeface);
    this.appearance.fontLoaded = true;
    this.callback.onFontRetrieved(typeface);
  }
}
