/*
 * Holds nine public static ints that are not final, with values running consecutively from
 * listWidget to inputSmall.
 */
package app.widget.data;

public abstract class LayoutIds {
  public static int listWidget = 2131492988;
  public static int bucketHeader = 2131492989;
  public static int todoRow = 2131492990;
  public static int dayWidget = 2131492991;
  public static int paywall = 2131492992;
  public static int inputWide = 2131492993;
  public static int inputCompact = 2131492994;
  public static int voiceCompact = 2131492995;
  public static int inputSmall = 2131492996;
}
