/*
 * Holds two public static ints that are not final, so they can be reassigned.
 */
package app.widget.data;

public abstract class ColorIds {
  public static int colorDone = 2131100621;
  public static int colorPending = 2131100624;
}
