/*
 * Holds view identifiers as public static int fields, read by name from other code. There are no
 * methods; the only work done here is assigning these initial values when the class is loaded. The
 * decimal numbers match the hexadecimal digits in the field names, which share the upper part
 * 0x7F09 and differ only in the low part.
 */
package res.ids;

/**
 * The fields are static but not final, so they are not compile-time constants, cannot be used as
 * switch case labels, and a reassignment anywhere is seen by every later reader.
 */
public abstract class ViewIds {
    /**
     * 0x7F090085 is 0x7F090000 (2131296256) plus 0x85 (133), giving 2131296389.
     */
    public static int view7f090085 = 2131296389;
    public static int view7f090090 = 2131296400;
    public static int view7f090092 = 2131296402;
    public static int view7f09009a = 2131296410;
    public static int view7f09009c = 2131296412;
    public static int view7f0900a1 = 2131296417;
    public static int view7f0900b3 = 2131296435;
    public static int view7f0900b5 = 2131296437;
    public static int view7f0900b6 = 2131296438;
    public static int view7f0900f5 = 2131296501;
    public static int view7f0900ff = 2131296511;
    public static int view7f090116 = 2131296534;
    /**
     * From here through view7f090142 the entries run on consecutive hex numbers, 0x136 to 0x142,
     * so their decimal values rise by one each step, from 2131296566 up to 2131296578.
     */
    public static int view7f090136 = 2131296566;
    public static int view7f090137 = 2131296567;
    public static int view7f090138 = 2131296568;
    public static int view7f090139 = 2131296569;
    public static int view7f09013a = 2131296570;
    public static int view7f09013b = 2131296571;
    public static int view7f09013c = 2131296572;
    public static int view7f09013d = 2131296573;
    public static int view7f09013e = 2131296574;
    public static int view7f09013f = 2131296575;
    public static int view7f090140 = 2131296576;
    public static int view7f090141 = 2131296577;
    public static int view7f090142 = 2131296578;
    public static int view7f090144 = 2131296580;
    public static int view7f090145 = 2131296581;
    public static int view7f090146 = 2131296582;
    public static int view7f090147 = 2131296583;
    public static int view7f09014d = 2131296589;
    public static int view7f09014f = 2131296591;
    public static int view7f090150 = 2131296592;
    public static int view7f090151 = 2131296593;
    public static int view7f090152 = 2131296594;
    public static int view7f090154 = 2131296596;
    public static int view7f090155 = 2131296597;
    public static int view7f090156 = 2131296598;
    public static int view7f090157 = 2131296599;
    public static int view7f090158 = 2131296600;
    public static int view7f09015b = 2131296603;
    public static int view7f090162 = 2131296610;
    public static int view7f090164 = 2131296612;
    public static int view7f090165 = 2131296613;
    public static int view7f090168 = 2131296616;
    public static int view7f09016b = 2131296619;
    public static int view7f09016c = 2131296620;
    public static int view7f09016d = 2131296621;
    public static int view7f09016e = 2131296622;
    public static int view7f09016f = 2131296623;
    public static int view7f090170 = 2131296624;
    public static int view7f090171 = 2131296625;
    public static int view7f090172 = 2131296626;
    public static int view7f090174 = 2131296628;
    public static int view7f0901dc = 2131296732;
    public static int view7f0901e7 = 2131296743;
    public static int view7f0901e8 = 2131296744;
    public static int view7f09021d = 2131296797;
    public static int view7f09021e = 2131296798;
    public static int view7f090220 = 2131296800;
    public static int view7f090221 = 2131296801;
    public static int view7f090222 = 2131296802;
    public static int view7f090223 = 2131296803;
    public static int view7f090224 = 2131296804;
    public static int view7f090225 = 2131296805;
    public static int view7f09022f = 2131296815;
    public static int view7f09026d = 2131296877;
    /**
     * The last entry: 0x275 is 629, and 2131296256 plus 629 gives 2131296885.
     */
    public static int view7f090275 = 2131296885;
}
