/*
 * Tags the platform AbsoluteSizeSpan with ReactSpanMarker and passes the size through unchanged.
 */
package app.text.spans;

import android.text.style.AbsoluteSizeSpan;

public final class AbsoluteTextSizeSpan extends AbsoluteSizeSpan implements ReactSpanMarker {
  public AbsoluteTextSizeSpan(int size) {
    super(size);
  }
}
