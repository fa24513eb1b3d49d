/*
 * Tags the platform BackgroundColorSpan with ReactSpanMarker and passes the colour through
 * unchanged.
 */
package app.text.spans;

import android.text.style.BackgroundColorSpan;

public final class ReactBackgroundColorSpan extends BackgroundColorSpan implements ReactSpanMarker {
  public ReactBackgroundColorSpan(int color) {
    super(color);
  }
}
