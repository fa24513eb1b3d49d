package app.text.spans;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;

import kotlin.jvm.internal.Intrinsics;

/**
 * A span that draws nothing and reserves a box of the given width and ascent in the text layout.
 */
public final class PlaceholderSpan extends ReplacementSpan implements ReactSpanMarker {
  private final int marker;
  private final int width;
  private final int ascent;

  public PlaceholderSpan(int marker, int width, int ascent) {
    this.marker = marker;
    this.width = width;
    this.ascent = ascent;
  }

  public final int getAscent() {
    return this.ascent;
  }

  public final int getWidth() {
    return this.width;
  }

  @Override
  public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
    Intrinsics.checkNotNullParameter(canvas, "canvas");
    Intrinsics.checkNotNullParameter(paint, "paint");
    // Intentionally blank - the span only reserves space.
  }

  @Override
  public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
    Intrinsics.checkNotNullParameter(paint, "paint");
    // fm is null when only the width is requested. The width is returned either way.
    if (fm != null) {
      fm.ascent = -this.ascent;
      fm.descent = 0;
      fm.top = fm.ascent;
      fm.bottom = 0;
    }

    return this.width;
  }
}
