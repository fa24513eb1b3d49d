/*
 * Holds a table of int identifiers for attributes as public static fields that other code reads
 * through the class name. There are no methods, so nothing here runs beyond assigning these
 * initial values when the class is first loaded. The numbers are written in decimal, while each
 * field name carries the same value in hexadecimal, so a name can be matched to its number by
 * converting one to the other.
 */
package res.ids;

/**
 * Being abstract, the class cannot be instantiated directly. Its fields are static and not final,
 * so they are not compile-time constants: they cannot serve as switch case labels, and any code
 * that assigns one changes the value every later reader sees.
 */
public abstract class AttrIds {
    /**
     * Worked example: 0x7F04003E is 0x7F000000 (2130706432) plus 0x040000 (262144) plus 0x3E (62),
     * giving 2130968638. With a top byte of 0x7F the value stays below Integer.MAX_VALUE and so
     * remains positive.
     */
    public static int attr7f04003e = 2130968638;
    public static int attr7f040066 = 2130968678;
    public static int attr7f04008b = 2130968715;
    public static int attr7f04008c = 2130968716;
    public static int attr7f04008d = 2130968717;
    public static int attr7f04008e = 2130968718;
    public static int attr7f0400e4 = 2130968804;
    public static int attr7f040107 = 2130968839;
    public static int attr7f040108 = 2130968840;
    public static int attr7f040109 = 2130968841;
    public static int attr7f04010a = 2130968842;
    public static int attr7f04011c = 2130968860;
    public static int attr7f040124 = 2130968868;
    public static int attr7f040127 = 2130968871;
    public static int attr7f040129 = 2130968873;
    public static int attr7f040137 = 2130968887;
    public static int attr7f040139 = 2130968889;
    public static int attr7f04013a = 2130968890;
    public static int attr7f04013e = 2130968894;
    public static int attr7f040140 = 2130968896;
    public static int attr7f040182 = 2130968962;
    public static int attr7f0401f9 = 2130969081;
    public static int attr7f0401fa = 2130969082;
    public static int attr7f0401fb = 2130969083;
    public static int attr7f040200 = 2130969088;
    public static int attr7f0402ce = 2130969294;
    public static int attr7f0402cf = 2130969295;
    public static int attr7f0402df = 2130969311;
    public static int attr7f04036f = 2130969455;
    public static int attr7f040370 = 2130969456;
    public static int attr7f040374 = 2130969460;
    public static int attr7f04037e = 2130969470;
    public static int attr7f04037f = 2130969471;
    public static int attr7f040386 = 2130969478;
    public static int attr7f040389 = 2130969481;
    public static int attr7f040393 = 2130969491;
    public static int attr7f04039a = 2130969498;
    public static int attr7f04039b = 2130969499;
    public static int attr7f04039c = 2130969500;
    public static int attr7f0403b1 = 2130969521;
    public static int attr7f0403bf = 2130969535;
    public static int attr7f0403c3 = 2130969539;
    public static int attr7f0403c5 = 2130969541;
    public static int attr7f0403c7 = 2130969543;
    public static int attr7f0403c8 = 2130969544;
    public static int attr7f0403c9 = 2130969545;
    public static int attr7f0403ce = 2130969550;
    public static int attr7f0403cf = 2130969551;
    public static int attr7f0403d1 = 2130969553;
    public static int attr7f0403d2 = 2130969554;
    public static int attr7f0403d5 = 2130969557;
    public static int attr7f0403e5 = 2130969573;
    public static int attr7f0403f6 = 2130969590;
    public static int attr7f040474 = 2130969716;
    public static int attr7f04047f = 2130969727;
    public static int attr7f0404a2 = 2130969762;
    public static int attr7f0404c5 = 2130969797;
    public static int attr7f0404c6 = 2130969798;
    public static int attr7f0404c8 = 2130969800;
    public static int attr7f0404c9 = 2130969801;
    public static int attr7f0404ca = 2130969802;
    public static int attr7f0404cb = 2130969803;
    public static int attr7f040530 = 2130969904;
    public static int attr7f040552 = 2130969938;
    public static int attr7f0405d5 = 2130970069;
}
