/*
 * Tags the platform ForegroundColorSpan with ReactSpanMarker and passes the colour through
 * unchanged.
 */
package app.text.spans;

import android.text.style.ForegroundColorSpan;

public final class ForegroundColorSpanImpl extends ForegroundColorSpan implements ReactSpanMarker {
  public ForegroundColorSpanImpl(int color) {
    super(color);
  }
}
