/*
 * Tags the platform StrikethroughSpan with ReactSpanMarker and adds nothing else.
 */
package app.text.spans;

import android.text.style.StrikethroughSpan;

public final class StrikethroughSpanImpl extends StrikethroughSpan implements ReactSpanMarker {}
