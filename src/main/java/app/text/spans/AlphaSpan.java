/*
 * Multiplies the alpha of the paint's text colour by a fixed factor while drawing, and does the
 * same for its background colour when one is set.
 */
package app.text.spans;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.CharacterStyle;
import android.text.style.UpdateAppearance;

import kotlin.jvm.internal.Intrinsics;
import kotlin.math.MathKt;

public final class AlphaSpan extends CharacterStyle implements UpdateAppearance, ReactSpanMarker {
  private final float alpha;

  public AlphaSpan(float alpha) {
    this.alpha = alpha;
  }

  public void updateDrawState(TextPaint textPaint) {
    Intrinsics.checkNotNullParameter(textPaint, "paint");
    // roundToInt rounds half up here, so a colour alpha of 255 with factor 0.5 becomes 128.
    textPaint.setAlpha(MathKt.roundToInt(Color.alpha(textPaint.getColor()) * alpha));
    // A bgColor of 0 is left alone; otherwise only its alpha channel is scaled, and red, green and
    // blue are kept.
    if (textPaint.bgColor != 0) {
      int backgroundAlpha =
          MathKt.roundToInt(Color.alpha(textPaint.bgColor) * alpha);
      int red = Color.red(textPaint.bgColor);
      int green = Color.green(textPaint.bgColor);
      textPaint.bgColor =
          Color.argb(backgroundAlpha, red, green, Color.blue(textPaint.bgColor));
    }
  }
}
