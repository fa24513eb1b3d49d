package app.widget.data;

/**
 * Gaps follow allDone, inputSubtitle and voiceTitle; the last two fill the one after moreCount. No
 * value can be found from another by a fixed offset.
 */
public abstract class StringIds {
  public static int bucketOverdue = 2131886391;
  public static int bucketToday = 2131886392;
  public static int bucketTomorrow = 2131886393;
  public static int bucketLater = 2131886394;
  public static int notesCount = 2131886395;
  public static int listPendingCount = 2131886396;
  public static int dayPendingCount = 2131886397;
  public static int pendingCountShort = 2131886398;
  public static int moreCount = 2131886399;
  public static int moreWithNotes = 2131886402;
  public static int doneCount = 2131886403;
  public static int allDone = 2131886404;

  public static int nothingPlanned = 2131886409;
  public static int endsNextDay = 2131886410;

  public static int inputTitle = 2131886411;
  public static int inputSubtitle = 2131886412;

  public static int voiceTitle = 2131886414;

  public static int voiceSubtitle = 2131886416;
  public static int inputShortcutLabel = 2131886417;
  public static int inputShortcutLongLabel = 2131886418;
  public static int voiceShortcutLabel = 2131886400;
  public static int voiceShortcutLongLabel = 2131886401;
}
