/*
 * Holds three menu identifiers as mutable static int fields.
 */
package res.ids;

public abstract class MenuIds {
    public static int menu7f0a0002 = 2131361794;
    public static int menu7f0a002b = 2131361835;
    public static int menu7f0a0037 = 2131361847;
}
