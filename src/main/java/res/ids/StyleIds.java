/*
 * Holds style identifiers as mutable static int fields; the class defines no behaviour beyond
 * storing them, and being abstract it cannot be instantiated directly.
 */
package res.ids;

public abstract class StyleIds {
    /**
     * 0x7F13014A equals 0x7F130000 (2131951616) plus 0x14A (330), which is 2131951946.
     */
    public static int style7f13014a = 2131951946;
    public static int style7f13019a = 2131952026;
    public static int style7f130203 = 2131952131;
    public static int style7f13024a = 2131952202;
    public static int style7f130250 = 2131952208;
    public static int style7f130283 = 2131952259;
    public static int style7f13028f = 2131952271;
    public static int style7f130297 = 2131952279;
    public static int style7f1302a5 = 2131952293;
    public static int style7f1303a5 = 2131952549;
    public static int style7f1303a6 = 2131952550;
    public static int style7f1303a7 = 2131952551;
    public static int style7f1303a8 = 2131952552;
    public static int style7f1303ae = 2131952558;
    public static int style7f1303af = 2131952559;
    public static int style7f1303c0 = 2131952576;
    public static int style7f130421 = 2131952673;
    public static int style7f130456 = 2131952726;
    public static int style7f130484 = 2131952772;
    public static int style7f130485 = 2131952773;
    public static int style7f13048d = 2131952781;
    public static int style7f13049b = 2131952795;
    public static int style7f1304a5 = 2131952805;
    public static int style7f1304a6 = 2131952806;
    public static int style7f1304a9 = 2131952809;
    public static int style7f1304ad = 2131952813;
    public static int style7f1304ae = 2131952814;
    public static int style7f1304c6 = 2131952838;
    public static int style7f1304e7 = 2131952871;
    public static int style7f1304e9 = 2131952873;
    /**
     * The last and largest entry: 0x7F1304F1 is 2131951616 plus 1265, giving 2131952881, still far
     * below Integer.MAX_VALUE, so the int does not overflow into a negative number.
     */
    public static int style7f1304f1 = 2131952881;
}
