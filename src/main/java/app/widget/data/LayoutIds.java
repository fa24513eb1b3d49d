package app.widget.data;

/**
 * Non-final static ints with consecutive values, read at run time rather than inlined.
 */
public abstract class LayoutIds {
  public static int layoutResA = 2131492988;
  public static int layoutResB = 2131492989;
  public static int layoutResC = 2131492990;
  public static int layoutResD = 2131492991;
  public static int layoutResE = 2131492992;
  public static int layoutResF = 2131492993;
  public static int layoutResG = 2131492994;
  public static int layoutResH = 2131492995;
  public static int layoutResI = 2131492996;
}
