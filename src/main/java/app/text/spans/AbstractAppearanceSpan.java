/*
 * Empty abstract base that joins UpdateAppearance and ReactSpanMarker for subclasses.
 */
package app.text.spans;

import android.text.style.UpdateAppearance;

public abstract class AbstractAppearanceSpan implements UpdateAppearance, ReactSpanMarker {

}
