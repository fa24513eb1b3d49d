/*
 * Tags the platform UnderlineSpan with ReactSpanMarker and adds nothing else.
 */
package app.text.spans;

import android.text.style.UnderlineSpan;

public final class UnderlineSpanImpl extends UnderlineSpan implements ReactSpanMarker {}
