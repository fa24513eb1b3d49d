package app.widget.data;

/**
 * The values ascend but have gaps after stringResI, stringResL, stringResP and stringResQ. No
 * value can be found from another by a fixed offset.
 */
public abstract class StringIds {
  public static int stringResA = 2131886391;
  public static int stringResB = 2131886392;
  public static int stringResC = 2131886393;
  public static int stringResD = 2131886394;
  public static int stringResE = 2131886395;
  public static int stringResF = 2131886396;
  public static int stringResG = 2131886397;
  public static int stringResH = 2131886398;
  public static int stringResI = 2131886399;
  public static int stringResJ = 2131886402;
  public static int stringResK = 2131886403;
  public static int stringResL = 2131886404;

  public static int stringResM = 2131886409;
  public static int stringResN = 2131886410;

  public static int stringResO = 2131886411;
  public static int stringResP = 2131886412;

  public static int stringResQ = 2131886414;

  public static int stringResR = 2131886416;
  public static int stringResS = 2131886417;
  public static int stringResT = 2131886418;
}
