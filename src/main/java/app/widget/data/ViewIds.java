/*
 * Holds public static ints that are not final, so callers read them at run time instead of
 * inlining them as constants, and any code can reassign them. The numbered day fields come in four
 * runs of seven (row, time, title and strong) laid out one after another.
 */
package app.widget.data;

/**
 * Every value in this class is distinct. root to dayRow6 run consecutively, and dayRow7
 * continues right after dayRow6.
 */
public abstract class ViewIds {
  public static int root = 2131296846;
  public static int ring = 2131296847;
  public static int mascot = 2131296848;
  public static int listPendingCount = 2131296849;
  public static int listContainer = 2131296850;
  public static int listEmpty = 2131296851;
  public static int listMore = 2131296852;
  public static int headerDivider = 2131296853;
  public static int headerTitle = 2131296854;
  public static int todoTime = 2131296855;
  public static int todoTitle = 2131296856;
  public static int todoStrong = 2131296857;
  public static int paywallBadge = 2131296858;
  public static int inputTitle = 2131296859;
  public static int inputSubtitle = 2131296860;
  public static int dayPendingCount = 2131296861;
  public static int dayEmpty = 2131296862;
  public static int dayEmptyText = 2131296863;
  public static int dayNotes = 2131296864;
  public static int dayMore = 2131296865;
  public static int dayRow1 = 2131296866;
  public static int dayRow2 = 2131296867;
  public static int dayRow3 = 2131296868;
  public static int dayRow4 = 2131296869;
  public static int dayRow5 = 2131296870;
  public static int dayRow6 = 2131296871;

  public static int dayRow7 = 2131296872;
  /**
   * Each dayTimeN is dayRowN plus 7; for example, dayRow3 2131296868 plus 7 gives dayTime3
   * 2131296875.
   */
  public static int dayTime1 = 2131296873;
  public static int dayTime2 = 2131296874;
  public static int dayTime3 = 2131296875;
  public static int dayTime4 = 2131296876;
  public static int dayTime5 = 2131296877;
  public static int dayTime6 = 2131296878;
  public static int dayTime7 = 2131296879;
  /**
   * Each dayTitleN is dayRowN plus 14; for example, dayTitle1 2131296880 is dayRow1 2131296866
   * plus 14.
   */
  public static int dayTitle1 = 2131296880;
  public static int dayTitle2 = 2131296881;
  public static int dayTitle3 = 2131296882;
  public static int dayTitle4 = 2131296883;
  public static int dayTitle5 = 2131296884;
  public static int dayTitle6 = 2131296885;
  public static int dayTitle7 = 2131296886;
  /**
   * Each dayStrongN is dayRowN plus 21, and dayStrong7 2131296893 closes the unbroken run that
   * begins at root.
   */
  public static int dayStrong1 = 2131296887;
  public static int dayStrong2 = 2131296888;
  public static int dayStrong3 = 2131296889;
  public static int dayStrong4 = 2131296890;
  public static int dayStrong5 = 2131296891;
  public static int dayStrong6 = 2131296892;
  public static int dayStrong7 = 2131296893;
}
