package app.widget.data;

/**
 * Every value in this class is distinct. viewIdA to viewIdZ run consecutively, and itemIdA
 * continues right after viewIdZ.
 */
public abstract class ViewIds {
  /**
   * Non-final, so these are not compile-time constants: they are not inlined and cannot be used as
   * switch case labels.
   */
  public static int viewIdA = 2131296846;
  public static int viewIdB = 2131296847;
  public static int viewIdC = 2131296848;
  public static int viewIdD = 2131296849;
  public static int viewIdE = 2131296850;
  public static int viewIdF = 2131296851;
  public static int viewIdG = 2131296852;
  public static int viewIdH = 2131296853;
  public static int viewIdI = 2131296854;
  public static int viewIdJ = 2131296855;
  public static int viewIdK = 2131296856;
  public static int viewIdL = 2131296857;
  public static int viewIdM = 2131296858;
  public static int viewIdN = 2131296859;
  public static int viewIdO = 2131296860;
  public static int viewIdP = 2131296861;
  public static int viewIdQ = 2131296862;
  public static int viewIdR = 2131296863;
  public static int viewIdS = 2131296864;
  public static int viewIdT = 2131296865;
  public static int viewIdU = 2131296866;
  public static int viewIdV = 2131296867;
  public static int viewIdW = 2131296868;
  public static int viewIdX = 2131296869;
  public static int viewIdY = 2131296870;
  public static int viewIdZ = 2131296871;

  public static int itemIdA = 2131296872;
  public static int itemIdB = 2131296873;
  public static int itemIdC = 2131296874;
  public static int itemIdD = 2131296875;
  public static int itemIdE = 2131296876;
  public static int itemIdF = 2131296877;
  public static int itemIdG = 2131296878;
  public static int itemIdH = 2131296879;
  public static int itemIdI = 2131296880;
  public static int itemIdJ = 2131296881;
  public static int itemIdK = 2131296882;
  public static int itemIdL = 2131296883;
  public static int itemIdM = 2131296884;
  public static int itemIdN = 2131296885;
  public static int itemIdO = 2131296886;
  public static int itemIdP = 2131296887;
  public static int itemIdQ = 2131296888;
  public static int itemIdR = 2131296889;
  public static int itemIdS = 2131296890;
  public static int itemIdT = 2131296891;
  public static int itemIdU = 2131296892;
  public static int itemIdV = 2131296893;
}
