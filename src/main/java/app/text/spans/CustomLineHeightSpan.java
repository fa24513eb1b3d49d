/*
 * Forces each line it covers to a fixed pixel height by moving the font's ascent and descent apart
 * or together by the difference.
 */
package app.text.spans;

import android.graphics.Paint;
import android.text.style.LineHeightSpan;

import kotlin.jvm.internal.Intrinsics;

public final class CustomLineHeightSpan implements LineHeightSpan, ReactSpanMarker {
  private final int lineHeight;

  public CustomLineHeightSpan(float lineHeight) {
    this.lineHeight = (int) Math.ceil(lineHeight);
  }

  @Override
  public void chooseHeight(CharSequence text, int start, int end, int spanstartv, int currentLineHeight, Paint.FontMetricsInt fm) {
    Intrinsics.checkNotNullParameter(text, "text");
    Intrinsics.checkNotNullParameter(fm, "fm");
    // Split the difference between the target height and the font height
    // between ascent (rounded up) and descent (rounded down).
    int previousAscent = fm.ascent;
    int previousDescent = fm.descent;

    int lineHeightDiff =
        lineHeight
        - (- previousAscent
            + previousDescent);
    // With a target of 22, ascent -15 and descent 4, the difference is 3 and half of it is 1.5, so
    // ascent becomes -17 and descent 5, for a total of 22. A negative difference shrinks the line
    // in the same way.
    float ascentDiff = lineHeightDiff / 2f;
    int ascentDiffCeil = (int) Math.ceil(ascentDiff);
    fm.ascent = previousAscent - ascentDiffCeil;

    int descentDiffFloor = (int) Math.floor(ascentDiff);
    fm.descent = previousDescent + descentDiffFloor;

    // Only a line starting at index 0 has its top moved to the new ascent, and only a line ending
    // at text.length() has its bottom moved to the new descent.
    if (start == 0) {
      fm.top = fm.ascent;
    }

    if (end == text.length()) {
      fm.bottom = fm.descent;
    }
  }
}
