/*
 * Holds drawable identifiers as static int fields with no behaviour of their own.
 */
package res.ids;

public abstract class DrawableIds {
    /**
     * The name gives the value in hex: 0x7F080109 is 2131230720 plus 265, which is 2131230985.
     */
    public static int drawable7f080109 = 2131230985;
    public static int drawable7f080139 = 2131231033;
    public static int drawable7f08013b = 2131231035;
    public static int drawable7f080143 = 2131231043;
    public static int drawable7f080144 = 2131231044;
    public static int drawable7f080145 = 2131231045;
    public static int drawable7f08014e = 2131231054;
    public static int drawable7f080151 = 2131231057;
    public static int drawable7f080157 = 2131231063;
    public static int drawable7f080167 = 2131231079;
}
