/*
 * Holds one raw identifier, 0x7F100000 or 2131755008, whose low part is zero.
 */
package res.ids;

public abstract class RawIds {
    public static int raw7f100000 = 2131755008;
}
