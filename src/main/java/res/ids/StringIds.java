/*
 * Holds string identifiers as public static int fields that other code reads by name. There are no
 * methods, and the values are assigned when the class initializes; since none of the fields is
 * final, other code can still reassign them.
 */
package res.ids;

/**
 * Because the fields are not final, the compiler cannot inline them, so code that reads
 * StringIds.string7f120022 fetches the field's current value at run time rather than a copy fixed
 * when that code was compiled.
 */
public abstract class StringIds {
    /**
     * Hex to decimal: 0x7F120022 is 0x7F120000 (2131886080) plus 0x22 (34), giving 2131886114.
     */
    public static int string7f120022 = 2131886114;
    public static int string7f120023 = 2131886115;
    public static int string7f120024 = 2131886116;
    public static int string7f120052 = 2131886162;
    public static int string7f120053 = 2131886163;
    public static int string7f120054 = 2131886164;
    public static int string7f120055 = 2131886165;
    public static int string7f12006d = 2131886189;
    public static int string7f120070 = 2131886192;
    public static int string7f120088 = 2131886216;
    public static int string7f12008a = 2131886218;
    public static int string7f12009d = 2131886237;
    public static int string7f12009e = 2131886238;
    public static int string7f12009f = 2131886239;
    /**
     * 2131886240 here is 0x7F1200A0, that is 2131886080 plus 160.
     */
    public static int string7f1200a0 = 2131886240;
    public static int string7f1200a1 = 2131886241;
    public static int string7f1200ab = 2131886251;
    public static int string7f1200ac = 2131886252;
    public static int string7f1200ad = 2131886253;
    public static int string7f1200b0 = 2131886256;
    public static int string7f1200b4 = 2131886260;
    public static int string7f1200bf = 2131886271;
    public static int string7f1200c0 = 2131886272;
    public static int string7f1200c1 = 2131886273;
    public static int string7f1200c2 = 2131886274;
    public static int string7f1200c3 = 2131886275;
    public static int string7f1200c4 = 2131886276;
    public static int string7f1200c8 = 2131886280;
    public static int string7f1200c9 = 2131886281;
    public static int string7f1200cc = 2131886284;
    public static int string7f1200cd = 2131886285;
    public static int string7f1200ce = 2131886286;
    public static int string7f1200cf = 2131886287;
    public static int string7f1200d0 = 2131886288;
    public static int string7f1200d1 = 2131886289;
    public static int string7f1200d2 = 2131886290;
    public static int string7f1200d3 = 2131886291;
    public static int string7f1200d5 = 2131886293;
    public static int string7f1200d6 = 2131886294;
    public static int string7f1200d7 = 2131886295;
    public static int string7f1200de = 2131886302;
    public static int string7f1200e2 = 2131886306;
    public static int string7f1200e3 = 2131886307;
    public static int string7f1200e4 = 2131886308;
    public static int string7f1200e5 = 2131886309;
    public static int string7f1200e6 = 2131886310;
    public static int string7f1200e7 = 2131886311;
    public static int string7f1200e8 = 2131886312;
    public static int string7f1200e9 = 2131886313;
    public static int string7f1200ea = 2131886314;
    public static int string7f1200eb = 2131886315;
    public static int string7f1200f8 = 2131886328;
    /**
     * 0x7F120109 is 2131886080 plus 265, giving 2131886345; the entries above are listed in
     * ascending order, so this is the largest.
     */
    public static int string7f120109 = 2131886345;
}
