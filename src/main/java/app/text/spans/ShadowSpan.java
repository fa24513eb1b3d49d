/*
 * Puts a drop shadow with a fixed offset, blur radius and colour on the paint of the text it
 * covers.
 */
package app.text.spans;

import android.text.TextPaint;
import android.text.style.CharacterStyle;

import kotlin.jvm.internal.Intrinsics;

public final class ShadowSpan extends CharacterStyle implements ReactSpanMarker {
  private final float dx;
  private final float dy;
  private final float radius;
  private final int shadowColor;

  public ShadowSpan(float dx, float dy, float radius, int shadowColor) {
    this.dx = dx;
    this.dy = dy;
    this.radius = radius;
    this.shadowColor = shadowColor;
  }

  @Override
  public void updateDrawState(TextPaint textPaint) {
    Intrinsics.checkNotNullParameter(textPaint, "textPaint");
    // setShadowLayer takes the radius first, while the constructor takes dx and dy first.
    textPaint.setShadowLayer(this.radius, this.dx, this.dy, this.shadowColor);
  }
}
