/*
 * Carries a non-null TextPaint as a span, and takes its equality, hash code and string form from
 * that paint.
 */
package app.text.spans;

import android.text.TextPaint;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class ReactTextPaintHolderSpan implements ReactSpanMarker {
  private final TextPaint textPaint;

  public ReactTextPaintHolderSpan(@NotNull TextPaint textPaint) {
    Intrinsics.checkNotNullParameter(textPaint, "textPaint");
    this.textPaint = textPaint;
  }

  /**
   * Returns the held paint itself, so any change made to it is seen by everyone holding this span.
   */
  @NotNull
  public final TextPaint getTextPaint() {
    return this.textPaint;
  }

  /**
   * Two holders are equal exactly when their paints are equal by the paint's own equals, which
   * keeps this in step with hashCode below.
   */
  public boolean equals(@Nullable Object object) {
    if (this == object) {
      return true;
    } else if (!(object instanceof ReactTextPaintHolderSpan)) {
      return false;
    } else {
      ReactTextPaintHolderSpan otherSpan = (ReactTextPaintHolderSpan) object;
      if (!Intrinsics.areEqual(this.textPaint, otherSpan.textPaint)) {
        return false;
      } else {
        return true;
      }
    }
  }

  public int hashCode() {
    return this.textPaint.hashCode();
  }

  @NotNull
  public String toString() {
    return "ReactTextPaintHolderSpan(textPaint=" + this.textPaint + ")";
  }
}
