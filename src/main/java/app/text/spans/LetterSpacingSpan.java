/*
 * Sets the paint's letter spacing for the text it covers, both when measuring and when drawing, so
 * layout widths match what is drawn.
 */
package app.text.spans;

import android.text.TextPaint;
import android.text.style.MetricAffectingSpan;

import kotlin.jvm.internal.Intrinsics;

public final class LetterSpacingSpan extends MetricAffectingSpan implements ReactSpanMarker {
  private final float letterSpacing;

  public LetterSpacingSpan(float letterSpacing) {
    this.letterSpacing = letterSpacing;
  }

  public final float getLetterSpacing() {
    return this.letterSpacing;
  }

  private final void applyLetterSpacing(TextPaint textPaint) {
    float letterSpacing = this.letterSpacing;
    // NaN stands for unset, and in that case the paint keeps whatever letter spacing it already
    // had.
    if (!Float.isNaN(letterSpacing)) {
      textPaint.setLetterSpacing(letterSpacing);
    }
  }

  @Override
  public void updateDrawState(TextPaint textPaint) {
    Intrinsics.checkNotNullParameter(textPaint, "paint");
    applyLetterSpacing(textPaint);
  }

  @Override
  public void updateMeasureState(TextPaint textPaint) {
    Intrinsics.checkNotNullParameter(textPaint, "paint");
    applyLetterSpacing(textPaint);
  }
}
