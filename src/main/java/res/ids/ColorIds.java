/*
 * Holds color identifiers as mutable static ints; color7f06005a is 0x7F06005A, that is 2131099648
 * plus 90, or 2131099738.
 */
package res.ids;

public abstract class ColorIds {
    public static int color7f06005a = 2131099738;
    public static int color7f060374 = 2131100532;
    public static int color7f06038d = 2131100557;
    public static int color7f0603a8 = 2131100584;
    public static int color7f0603a9 = 2131100585;
    public static int color7f0603ac = 2131100588;
}
