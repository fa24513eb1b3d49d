/*
 * Turns widget payload data into Android RemoteViews and works out when each widget should next
 * refresh. For the list widget, items are sorted into due buckets by bucketOf, then a row budget
 * from rowCountFromOptions is spent on headings and item rows. The day widget fills seven fixed
 * rows plus a notes block, sized from rowCountFromCompactOptions. Both share formatTimeRange for
 * time labels, applyRingDrawable for themed images and deepLinkIntent for the tap action.
 * nextRefreshForItems and nextRefreshForNotes reduce their items to timed due instants and pass
 * them to nextRefreshTime. Every call goes through the single INSTANCE, and the class holds no
 * state that changes between calls.
 */
package expo.modules.homewidget;

import app.widget.data.AllTodoItem;
import app.widget.data.AllTodos;
import app.widget.data.ColorIds;
import app.widget.data.LayoutIds;
import app.widget.data.StringIds;
import app.widget.data.ThemeResolver;
import app.widget.data.ViewIds;
import app.widget.data.WidgetDay;
import app.widget.data.WidgetItem;
import app.widget.data.WidgetNotes;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.CollectionsKt;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;


/**
 * Builds the RemoteViews of the home screen widgets: the list timeline, the day timeline,
 * the quick-input widget and the paywall widget.
 */
public final class HomeWidgetBuilder {
    /**
     * Single shared instance; the constructor is private, and the build methods reach their
     * helpers through it.
     */
    public static final HomeWidgetBuilder INSTANCE = new HomeWidgetBuilder();

    // Minimum width in dp for the wide quick-input layout.
    private static final int MIN_WIDTH_DP_FOR_WIDE = 220;

    /**
     * Row container ids of the day widget, indexed 0..6. buildDayWidget indexes these four arrays
     * with the same loop counter, so each must hold seven entries in the same row order.
     */
    private static final int[] dayContainerIds = new int[]{
        ViewIds.dayRow1, ViewIds.dayRow2, ViewIds.dayRow3, ViewIds.dayRow4, ViewIds.dayRow5, ViewIds.dayRow6, ViewIds.dayRow7,
    };

    /**
     * Time label view of each day row, in the same order as dayContainerIds.
     */
    private static final int[] dayTimeIds = new int[]{
        ViewIds.dayTime1, ViewIds.dayTime2, ViewIds.dayTime3, ViewIds.dayTime4, ViewIds.dayTime5, ViewIds.dayTime6, ViewIds.dayTime7,
    };

    /**
     * Title view of each day row, in the same row order.
     */
    private static final int[] dayTitleIds = new int[]{
        ViewIds.dayTitle1, ViewIds.dayTitle2, ViewIds.dayTitle3, ViewIds.dayTitle4, ViewIds.dayTitle5, ViewIds.dayTitle6, ViewIds.dayTitle7,
    };

    /**
     * Strong-marker view of each day row, in the same row order.
     */
    private static final int[] dayStrongIds = new int[]{
        ViewIds.dayStrong1, ViewIds.dayStrong2, ViewIds.dayStrong3, ViewIds.dayStrong4, ViewIds.dayStrong5, ViewIds.dayStrong6, ViewIds.dayStrong7,
    };

    private HomeWidgetBuilder() {
        super();
    }

    // Earliest due time after `now` that comes before the next local midnight, else that midnight.
    private final long nextRefreshTime(final List<Long> dueTimes, final long now) {
        // Calendar.getInstance() uses the device's default time zone, so the midnight found below
        // is local. For example, a now of 15:20 ends up at 00:00 of the following day.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(now);
        // Zeroing the time of day and adding one day gives the next local midnight.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, 1);
        long nextMidnight = calendar.getTimeInMillis();
        // Stays null when the list is null or no due time lies after now, and then midnight is
        // returned.
        Long nextDue = null;
        if (dueTimes != null) {
            Iterable dueIterable = (Iterable) dueTimes;
            Collection upcoming = new ArrayList();
            for (Object dueTime : dueIterable) {
                // Only times strictly after now count; a due time equal to now is treated as
                // already passed.
                if (((Number) dueTime).longValue() > now) {
                    upcoming.add(dueTime);
                }
            }
            // minOrNull gives null for an empty collection, which is the case where every time has
            // passed.
            nextDue = (Long) CollectionsKt.minOrNull((Iterable<Long>) upcoming);
        }
        // Example: due times 14:00 and 18:00 with now at 15:00 give 18:00. A lone due time at
        // 01:00 tomorrow falls after midnight, so midnight wins. The result is never later than
        // the next local midnight.
        return (nextDue != null && nextDue < nextMidnight) ? nextDue : nextMidnight;
    }

    /**
     * Only OVERDUE and NOTES put the count n into their text; the other three strings take no
     * argument.
     */
    private final String labelFor(final Context ctx, final DueBucket bucket, final int n) {
        switch (bucket) {
            case OVERDUE: {
                String string = ctx.getString(StringIds.bucketOverdue, new Object[]{Integer.valueOf(n)});
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            case TODAY: {
                String string = ctx.getString(StringIds.bucketToday);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            case TOMORROW: {
                String string = ctx.getString(StringIds.bucketTomorrow);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            case LATER: {
                String string = ctx.getString(StringIds.bucketLater);
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
            case NOTES: {
                String string = ctx.getString(StringIds.notesCount, new Object[]{Integer.valueOf(n)});
                Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                return string;
            }
        }
        // Reached only for a bucket the switch does not cover; all five current constants have a
        // case.
        throw new NoWhenBranchMatchedException();
    }

    // Row count of the list widget from its minimum height: 48dp chrome, 24dp per row, 2..18 rows.
    public final int rowCountFromOptions(final Bundle options) {
        // Missing options count as 180dp. Example: 180dp gives (180-48)/24 = 5 rows, 60dp gives 0
        // and is raised to 2, and 600dp gives 23 and is capped at 18.
        int heightDp = options != null ? options.getInt("appWidgetMinHeight", 180) : 180;
        return RangesKt.coerceIn((heightDp - 48) / 24, 2, 18);
    }

    // Noted items go to NOTES, missed ones to OVERDUE, the rest by calendar days from `now`.
    public final DueBucket bucketOf(final AllTodoItem item, final long now) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The kind is checked before the date, so a noted or missed item is never placed by its
        // time.
        if (Intrinsics.areEqual(item.getKind(), "noted")) {
            return DueBucket.NOTES;
        }
        if (Intrinsics.areEqual(item.getKind(), "missed")) {
            return DueBucket.OVERDUE;
        }
        // Example: an item due at 00:30 tomorrow, with now at 23:30 today, gives a diff of 1 and
        // lands in TOMORROW, though it is one hour away.
        long diff = this.daysSinceEpoch(item.getAt()) - this.daysSinceEpoch(now);
        return diff < 0L ? DueBucket.OVERDUE : (diff == 0L ? DueBucket.TODAY : (diff == 1L ? DueBucket.TOMORROW : DueBucket.LATER));
    }

    // Groups the items by bucket and fills the row budget: each shown bucket takes a heading
    // row plus at least one item row; a "+N more" line shows when items are left out.
    public final RemoteViews buildListWidget(final Context ctx, final AllTodos all, final long payloadTime, final int rowCount, final boolean widthWide) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(all, "all");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), LayoutIds.listWidget);
        // Passing the mascot view id themes both the ring and the mascot image.
        this.applyRingDrawable(ctx, rv, ViewIds.mascot);
        int doneColor = ContextCompat.getColor(ctx, ColorIds.colorDone);
        int pendingColor = ContextCompat.getColor(ctx, ColorIds.colorPending);
        // The pending text is blank at zero pending; a wide widget uses the short form of the
        // string.
        rv.setTextViewText(ViewIds.listPendingCount, all.getPending() > 0 ? ctx.getString(widthWide ? StringIds.pendingCountShort : StringIds.listPendingCount, new Object[]{Integer.valueOf(all.getPending())}) : "");
        // The container is emptied before rows are appended to it with addView.
        rv.removeAllViews(ViewIds.listContainer);
        Iterable allItems = (Iterable) all.getItems();
        // LinkedHashMap keeps each bucket's items in payload order; bucket order itself comes from
        // DueBucket.values() below.
        Map itemsByBucket = new LinkedHashMap();
        for (Object element : allItems) {
            AllTodoItem item = (AllTodoItem) element;
            // Buckets are worked out against the payload time, not the device clock at render
            // time.
            DueBucket key = INSTANCE.bucketOf(item, payloadTime);
            Object bucketItems = itemsByBucket.get(key);
            if (bucketItems == null) {
                List created = new ArrayList();
                itemsByBucket.put(key, created);
                bucketItems = created;
            }
            ((List) bucketItems).add(element);
        }
        // Walking values() fixes the display order as OVERDUE, TODAY, TOMORROW, LATER, NOTES and
        // drops any bucket that has no items.
        DueBucket[] buckets = DueBucket.values();
        ArrayList populated = new ArrayList();
        for (DueBucket key : buckets) {
            List items = (List) itemsByBucket.get(key);
            Pair pair = null;
            if (items != null) {
                List filtered = items.isEmpty() ? null : items;
                if (filtered != null) {
                    pair = TuplesKt.to(key, filtered);
                }
            }
            if (pair != null) {
                populated.add(pair);
            }
        }
        // rowSum is the number of rows needed to show everything: every item plus one heading per
        // bucket.
        int rowSum = 0;
        for (Object entry : populated) {
            rowSum += ((List) ((Pair) entry).getSecond()).size() + 1;
        }
        // The list is crowded when that total exceeds rowCount, or when the payload counts more
        // pending items than it lists. Then one row is held back for the more line. Example:
        // rowCount 5 with buckets of 3 and 2 items needs 7 rows, so the budget drops to 4.
        boolean crowded = rowSum > rowCount || all.getPending() > all.getItems().size();
        int budgetRows = crowded ? rowCount - 1 : rowCount;
        List noteItems = (List) itemsByBucket.get(DueBucket.NOTES);
        // Two rows are kept free for the notes block when there is room for it.
        int noteReserve = noteItems != null && !noteItems.isEmpty() && budgetRows >= 4 ? 2 : 0;
        int rowIndex = 0;
        int itemsShown = 0;
        Iterator pairs = populated.iterator();
        while (pairs.hasNext()) {
            Pair pair = (Pair) pairs.next();
            DueBucket bucket = (DueBucket) pair.getFirst();
            List<AllTodoItem> bucketTodos = (List) pair.getSecond();
            // The reserve shrinks the budget of each bucket before NOTES. The NOTES bucket itself
            // may spend everything that remains.
            int reserveForNotes = bucket == DueBucket.NOTES ? 0 : noteReserve;
            int bucketBudget = budgetRows - reserveForNotes;
            // A bucket that cannot fit a heading plus one item is skipped, but later buckets are
            // still tried. Since budgetRows only shrinks, only NOTES, which drops the reserve, can
            // appear after a skip.
            if (bucketBudget < 2) {
                continue;
            }
            // One row of the bucket budget goes to the heading. Continuing the example, with a
            // budget of 4 and no reserve, the first bucket shows min(3, 3) = 3 items and leaves 0
            // rows, so the second bucket is skipped.
            int shown = Math.min(bucketTodos.size(), bucketBudget - 1);
            RemoteViews headerView = new RemoteViews(ctx.getPackageName(), LayoutIds.bucketHeader);
            // Only the first heading drops its divider.
            headerView.setViewVisibility(ViewIds.headerDivider, rowIndex == 0 ? View.GONE : View.VISIBLE);
            rowIndex++;
            // The heading count is the bucket's full size, not the number of rows shown under it.
            headerView.setTextViewText(ViewIds.headerTitle, INSTANCE.labelFor(ctx, bucket, bucketTodos.size()));
            // Only the overdue heading takes the pending colour.
            headerView.setTextColor(ViewIds.headerTitle, bucket == DueBucket.OVERDUE ? pendingColor : doneColor);
            rv.addView(ViewIds.listContainer, headerView);
            for (AllTodoItem todo : (List<AllTodoItem>) CollectionsKt.take(bucketTodos, shown)) {
                RemoteViews todoView = new RemoteViews(ctx.getPackageName(), LayoutIds.todoRow);
                // Urgent rows are every overdue item, plus timed items due today whose time has
                // come by the payload time. Date-only items due today are never urgent.
                boolean urgent = bucket == DueBucket.OVERDUE || (bucket == DueBucket.TODAY && !todo.isDateOnly() && todo.getAt() <= payloadTime);
                String timeText;
                // Today and tomorrow rows show only a time, overdue and later rows lead with the
                // date, and notes show none.
                switch (bucket) {
                    case NOTES: {
                        timeText = null;
                        break;
                    }
                    case TODAY:
                    case TOMORROW: {
                        // The wide layout uses the plain time label; the narrower one gets the
                        // full start–end range.
                        timeText = widthWide ? todo.getTime() : INSTANCE.formatTimeRange(ctx, todo.getTime(), todo.getAt(), todo.getEndAt());
                        break;
                    }
                    case OVERDUE:
                    case LATER: {
                        // A date-only item shows its date alone at any width.
                        if (widthWide || todo.isDateOnly()) {
                            timeText = todo.getDate();
                            break;
                        } else {
                            timeText = todo.getDate() + " " + INSTANCE.formatTimeRange(ctx, todo.getTime(), todo.getAt(), todo.getEndAt());
                            break;
                        }
                    }
                    default:
                        throw new NoWhenBranchMatchedException();
                }
                // A null time hides the time view entirely rather than showing an empty label.
                if (timeText == null) {
                    todoView.setViewVisibility(ViewIds.todoTime, View.GONE);
                } else {
                    todoView.setTextViewText(ViewIds.todoTime, timeText);
                    todoView.setTextColor(ViewIds.todoTime, urgent ? pendingColor : doneColor);
                }
                todoView.setTextViewText(ViewIds.todoTitle, todo.getTitle());
                todoView.setViewVisibility(ViewIds.todoStrong, todo.isStrong() ? View.VISIBLE : View.GONE);
                rv.addView(ViewIds.listContainer, todoView);
            }
            // The budget shrinks by the shown items plus the heading, so later buckets see only
            // what remains.
            budgetRows -= shown + 1;
            itemsShown += shown;
        }
        // When no bucket has items, the empty-state view takes the place of the list.
        rv.setViewVisibility(ViewIds.listEmpty, populated.isEmpty() ? View.VISIBLE : View.GONE);
        rv.setViewVisibility(ViewIds.listContainer, populated.isEmpty() ? View.GONE : View.VISIBLE);
        // Measured against the pending count rather than the listed items, so pending items the
        // payload did not list are counted too. A zero or negative result hides the line.
        int notShown = all.getPending() - itemsShown;
        if (!populated.isEmpty() && notShown > 0) {
            rv.setViewVisibility(ViewIds.listMore, View.VISIBLE);
            rv.setTextViewText(ViewIds.listMore, ctx.getString(StringIds.moreCount, new Object[]{Integer.valueOf(notShown)}));
        } else {
            rv.setViewVisibility(ViewIds.listMore, View.GONE);
        }
        // A tap anywhere on the widget opens the today screen.
        rv.setOnClickPendingIntent(ViewIds.root, INSTANCE.deepLinkIntent(ctx, "today"));
        return rv;
    }

    // Sets the ring (and, when an image id is given, the mascot) drawable for the chosen theme;
    // the layout's default stays when no theme is set or the drawable is missing.
    public final void applyRingDrawable(final Context ctx, final RemoteViews rv, final Integer imageId) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(rv, "rv");
        // With no theme set the method returns before any lookup, so neither image changes.
        String themeName = (new ThemeResolver(ctx)).getTheme();
        if (themeName == null) {
            return;
        }
        // The drawable is looked up by a name built from the theme; getIdentifier returns 0 when
        // no drawable has that name.
        int ring = ctx.getResources().getIdentifier("twnkle_ring_" + themeName, "drawable", ctx.getPackageName());
        if (ring != 0) {
            rv.setImageViewResource(ViewIds.ring, ring);
        }
        // The wide quick-input layout passes null, so only the ring is themed there.
        if (imageId != null) {
            int mascot = ctx.getResources().getIdentifier("twnkle_ring_mascot_" + themeName, "drawable", ctx.getPackageName());
            if (mascot != 0) {
                rv.setImageViewResource(imageId, mascot);
            }
        }
    }

    // Local calendar date of `millis` as a day number, so consecutive dates differ by one.
    private final long daysSinceEpoch(final long millis) {
        // Uses the device's default time zone, so the day boundary is local midnight.
        Calendar localCal = Calendar.getInstance();
        localCal.setTimeInMillis(millis);
        Calendar utcCal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        utcCal.clear();
        // Rebuilding the local date at UTC midnight makes the division by a day's milliseconds
        // exact, with no offset or daylight-saving drift. So 23:30 and 00:30 the next day differ by 1.
        utcCal.set(localCal.get(Calendar.YEAR), localCal.get(Calendar.MONTH), localCal.get(Calendar.DAY_OF_MONTH));
        return utcCal.getTimeInMillis() / DateUtils.DAY_IN_MILLIS;
    }

    // Opens `<package>://<path>` in the app as a new task with single-top activity launch.
    public final PendingIntent deepLinkIntent(final Context ctx, final String path) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(path, "path");
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(ctx.getPackageName() + "://" + path));
        // Limits resolution of the intent to this app's own activities.
        intent.setPackage(ctx.getPackageName());
        // A new task is needed because a widget launches from outside any activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Android requires an explicit mutability flag when targeting API 31 or later.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        // Distinct paths give distinct URIs and request codes, so their PendingIntents do not
        // replace one another. A repeat call with the same path reuses the existing one and
        // updates it.
        PendingIntent pendingIntent = PendingIntent.getActivity(ctx, path.hashCode(), intent, flags);
        Intrinsics.checkNotNullExpressionValue(pendingIntent, "getActivity(...)");
        return pendingIntent;
    }

    /**
     * Paywall widget: the badge shows only when trial is set, and a tap opens the paywall with
     * widget as the reason.
     */
    public final RemoteViews buildPaywallWidget(final Context ctx, final boolean trial) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), LayoutIds.paywall);
        rv.setViewVisibility(ViewIds.paywallBadge, trial ? View.VISIBLE : View.GONE);
        rv.setOnClickPendingIntent(ViewIds.root, INSTANCE.deepLinkIntent(ctx, "paywall?reason=widget"));
        return rv;
    }

    // Next refresh for the day widget: the next upcoming timed item of the day, else local midnight.
    public final long nextRefreshForNotes(final WidgetDay day, final long payloadTime) {
        List timedAtList;
        // A null day passes null on, which nextRefreshTime answers with the next midnight.
        List dayItems = day != null ? day.getItems() : null;
        if (dayItems != null) {
            Iterable dayIterable = (Iterable) dayItems;
            ArrayList timedItems = new ArrayList();
            for (Object dayItem : dayIterable) {
                // Date-only items never set the refresh time; only timed items do.
                if (!((WidgetItem) dayItem).isDateOnly()) {
                    timedItems.add(dayItem);
                }
            }
            Iterable timedIterable = (Iterable) timedItems;
            Collection ats = new ArrayList(CollectionsKt.collectionSizeOrDefault(timedIterable, 10));
            for (Object timedItem : timedIterable) {
                ats.add(Long.valueOf(((WidgetItem) timedItem).getAt()));
            }
            timedAtList = (List) ats;
        } else {
            timedAtList = null;
        }
        return nextRefreshTime(timedAtList, payloadTime);
    }

    // Next refresh for the list widget: the next upcoming timed, not noted item, else local midnight.
    public final long nextRefreshForItems(final List<AllTodoItem> items, final long payloadTime) {
        Intrinsics.checkNotNullParameter(items, "items");
        Iterable itemIterable = (Iterable) items;
        ArrayList timedItems = new ArrayList();
        for (Object element : itemIterable) {
            AllTodoItem item = (AllTodoItem) element;
            // Unlike the day variant, this takes a non-null list and also drops noted items along
            // with date-only ones.
            if (!Intrinsics.areEqual(item.getKind(), "noted") && !item.isDateOnly()) {
                timedItems.add(element);
            }
        }
        Iterable timedIterable = (Iterable) timedItems;
        Collection ats = new ArrayList(CollectionsKt.collectionSizeOrDefault(timedIterable, 10));
        for (Object timedItem : timedIterable) {
            ats.add(Long.valueOf(((AllTodoItem) timedItem).getAt()));
        }
        return nextRefreshTime((List) ats, payloadTime);
    }

    // Picks the quick-input layout by widget size; a tap opens voice or text input.
    public final RemoteViews buildAdaptiveWidget(final Context ctx, final boolean voice, final WidgetSize size) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(size, "size");
        RemoteViews rv;
        // Below 100dp wide or 90dp high the small layout is used whatever the mode. Example:
        // 180x110 gives the compact layout, 250x110 the wide one and 250x80 the small one.
        if (size.width() >= 100 && size.height() >= 90) {
            if (size.width() >= MIN_WIDTH_DP_FOR_WIDE) {
                rv = new RemoteViews(ctx.getPackageName(), LayoutIds.inputWide);
                INSTANCE.applyRingDrawable(ctx, rv, null);
                rv.setTextViewText(ViewIds.inputTitle, ctx.getString(voice ? StringIds.voiceTitle : StringIds.inputTitle));
                rv.setTextViewText(ViewIds.inputSubtitle, ctx.getString(voice ? StringIds.voiceSubtitle : StringIds.inputSubtitle));
            } else {
                // The compact layouts differ by mode; the small layout is shared, and there only
                // the tap target tells voice from text.
                rv = new RemoteViews(ctx.getPackageName(), voice ? LayoutIds.voiceCompact : LayoutIds.inputCompact);
            }
        } else {
            rv = new RemoteViews(ctx.getPackageName(), LayoutIds.inputSmall);
        }
        // Every size sets the same tap target, voice or input, chosen by the flag.
        rv.setOnClickPendingIntent(ViewIds.root, INSTANCE.deepLinkIntent(ctx, voice ? "voice" : "input"));
        return rv;
    }

    // Row count of the day widget from its minimum height: 30dp chrome, 26dp per row, 1..7 rows.
    public final int rowCountFromCompactOptions(final Bundle options) {
        // Example: the default of 110dp gives (110-30)/26 = 3 rows, and 240dp gives 8, capped at 7
        // to match the seven fixed day rows.
        int heightDp = options != null ? options.getInt("appWidgetMinHeight", 110) : 110;
        return RangesKt.coerceIn((heightDp - 30) / 26, 1, 7);
    }

    // Reads the widget's minimum size in dp from the app widget options.
    public final WidgetSize sizeFromOptions(final Bundle options) {
        // Missing options or keys fall back to 110 by 110, which picks the compact quick-input
        // layout.
        int width = options != null ? options.getInt("appWidgetMinWidth", 110) : 110;
        int height = options != null ? options.getInt("appWidgetMinHeight", 110) : 110;
        return new WidgetSize(width, height);
    }

    // Appends the end time to the label ("9:30 AM–10:45 AM"), in 12- or 24-hour form as the
    // label is; an end on another day uses the next-day format. Without a later end the
    // label is returned as is.
    public final String formatTimeRange(final Context ctx, final String timeLabel, final long at, final Long endAt) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(timeLabel, "time");
        // An end equal to or before the start is treated as no end at all.
        if (endAt == null || endAt <= at) {
            return timeLabel;
        }
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(at);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(endAt.longValue());
        int endHour = endCal.get(Calendar.HOUR_OF_DAY);
        int endMin = endCal.get(Calendar.MINUTE);
        // The 12-hour form is detected only from a trailing " AM" or " PM" in the label,
        // case-sensitive; anything else gets a 24-hour end.
        boolean twelveHour = StringsKt.endsWith(timeLabel, " AM", false) || StringsKt.endsWith(timeLabel, " PM", false);
        String endPart;
        if (twelveHour) {
            String meridiem = endHour < 12 ? "AM" : "PM";
            Locale locale = Locale.US;
            int hour12 = endHour % 12;
            // Hour 0 maps to 12, so an end at 00:15 gives 12:15 AM and one at 13:05 gives 1:05 PM.
            int displayHour = hour12 != 0 ? hour12 : 12;
            String format = String.format(locale, "%d:%02d %s", Arrays.copyOf(new Object[]{Integer.valueOf(displayHour), Integer.valueOf(endMin), meridiem}, 3));
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            endPart = format;
        } else {
            // The 24-hour end is zero-padded, so an end at 9:05 gives 09:05.
            String format2 = String.format(Locale.US, "%02d:%02d", Arrays.copyOf(new Object[]{Integer.valueOf(endHour), Integer.valueOf(endMin)}, 2));
            Intrinsics.checkNotNullExpressionValue(format2, "format(...)");
            endPart = format2;
        }
        // Same day means the same year and day of year in the default time zone; an end past
        // midnight switches to the next-day string.
        boolean sameDay = startCal.get(Calendar.YEAR) == endCal.get(Calendar.YEAR) && startCal.get(Calendar.DAY_OF_YEAR) == endCal.get(Calendar.DAY_OF_YEAR);
        if (sameDay) {
            // Same meridiem on both ends: drop it from the start label.
            if (twelveHour && StringsKt.endsWith(timeLabel, " " + (endHour < 12 ? "AM" : "PM"), false)) {
                // dropLast(3) removes the space and the meridiem. Example: 9:30 AM to 11:00 AM
                // gives 9:30–11:00 AM, while 11:00 AM to 1:00 PM keeps both and gives 11:00
                // AM–1:00 PM.
                String prefix = StringsKt.dropLast(timeLabel, 3);
                return prefix + "–" + endPart;
            }
            return timeLabel + "–" + endPart;
        }
        // The end part goes into the next-day string, and the start label keeps its meridiem.
        String nextDayTime = ctx.getString(StringIds.endsNextDay, new Object[]{endPart});
        return timeLabel + "–" + nextDayTime;
    }

    // Builds the day widget: up to seven item rows, a notes block when there is room for it,
    // and a footer for the items and notes that are left out.
    public final RemoteViews buildDayWidget(final Context ctx, final WidgetDay day, final WidgetNotes notes, final long payloadTime, final int listRows, final boolean compact) {
        Intrinsics.checkNotNullParameter(ctx, "context");
        Intrinsics.checkNotNullParameter(notes, "notes");
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), LayoutIds.dayWidget);
        INSTANCE.applyRingDrawable(ctx, rv, ViewIds.mascot);
        // A null day counts as zero pending, zero done and no items.
        int pending = day != null ? day.getPending() : 0;
        int n = notes.getCount();
        // Notes appear only when at least two rows remain after one row per pending item: one
        // heading and at least one note. Example: 7 rows, 4 pending and 5 notes give min(5, 7-4-1)
        // = 2 note rows.
        int noteRows = (n > 0 && pending + 2 <= listRows) ? Math.min(notes.getItems().size(), listRows - pending - 1) : 0;
        List todayItems = day != null ? day.getItems() : null;
        if (todayItems == null) {
            todayItems = CollectionsKt.emptyList();
        }
        // Items are capped at listRows, and the note rows do not take from this cap.
        List shownItems = CollectionsKt.take(todayItems, listRows);
        List shownNotes = CollectionsKt.take(notes.getItems(), noteRows);
        int done = day != null ? day.getDone() : 0;
        int doneColor = ContextCompat.getColor(ctx, ColorIds.colorDone);
        int pendingColor = ContextCompat.getColor(ctx, ColorIds.colorPending);
        // The header shows the pending count when there is any. Otherwise it shows the done count,
        // except when nothing is done or in compact mode, where it is blank.
        rv.setTextViewText(ViewIds.dayPendingCount, pending > 0 ? ctx.getString(compact ? StringIds.pendingCountShort : StringIds.dayPendingCount, new Object[]{Integer.valueOf(pending)}) : (done <= 0 || compact) ? "" : ctx.getString(StringIds.doneCount, new Object[]{Integer.valueOf(done)}));
        boolean emptyDay = shownItems.isEmpty() && shownNotes.isEmpty();
        rv.setViewVisibility(ViewIds.dayEmpty, emptyDay ? View.VISIBLE : View.GONE);
        if (emptyDay) {
            // The empty message tells a finished day apart from one with nothing planned.
            rv.setTextViewText(ViewIds.dayEmptyText, ctx.getString(done > 0 ? StringIds.allDone : StringIds.nothingPlanned));
        }
        // Each of the seven fixed rows gets its visibility set on every call, so a row with no
        // item is hidden rather than keeping earlier content.
        for (int row = 0; row < 7; row++) {
            WidgetItem item = (WidgetItem) CollectionsKt.getOrNull(shownItems, row);
            if (item == null) {
                rv.setViewVisibility(dayContainerIds[row], View.GONE);
            } else {
                // Overdue means a timed item whose time is at or before the payload time;
                // date-only items never take the pending colour.
                boolean overdue = !item.isDateOnly() && item.getAt() <= payloadTime;
                rv.setViewVisibility(dayContainerIds[row], View.VISIBLE);
                // Compact rows show the bare time label; the others show the start–end range.
                rv.setTextViewText(dayTimeIds[row], compact ? item.getTime() : INSTANCE.formatTimeRange(ctx, item.getTime(), item.getAt(), item.getEndAt()));
                rv.setTextColor(dayTimeIds[row], overdue ? pendingColor : doneColor);
                rv.setTextViewText(dayTitleIds[row], item.getTitle());
                rv.setViewVisibility(dayStrongIds[row], item.isStrong() ? View.VISIBLE : View.GONE);
            }
        }
        // The notes container is cleared first, because addView appends to it.
        rv.removeAllViews(ViewIds.dayNotes);
        if (!shownNotes.isEmpty()) {
            RemoteViews header = new RemoteViews(ctx.getPackageName(), LayoutIds.bucketHeader);
            // The notes heading hides its divider when no item rows sit above it.
            header.setViewVisibility(ViewIds.headerDivider, shownItems.isEmpty() ? View.GONE : View.VISIBLE);
            // The heading shows the total note count, which can be larger than the number of note
            // rows shown.
            header.setTextViewText(ViewIds.headerTitle, ctx.getString(StringIds.notesCount, new Object[]{Integer.valueOf(notes.getCount())}));
            rv.addView(ViewIds.dayNotes, header);
            for (WidgetItem note : (List<WidgetItem>) shownNotes) {
                RemoteViews row = new RemoteViews(ctx.getPackageName(), LayoutIds.todoRow);
                row.setViewVisibility(ViewIds.todoTime, View.GONE);
                row.setTextViewText(ViewIds.todoTitle, note.getTitle());
                rv.addView(ViewIds.dayNotes, row);
            }
        }
        rv.setViewVisibility(ViewIds.dayNotes, shownNotes.isEmpty() ? View.GONE : View.VISIBLE);
        // Footer: hidden pending items, and the note count when no note row is shown.
        int hiddenPending = pending - shownItems.size();
        boolean notesLine = shownNotes.isEmpty() && notes.getCount() > 0;
        // Example: 2 hidden items and 3 notes with no note row give the combined string. Hidden
        // items alone give the more count, and notes alone give the notes count. With neither
        // there is no footer.
        String footer = (hiddenPending <= 0 || !notesLine) ? (hiddenPending > 0 ? ctx.getString(StringIds.moreCount, new Object[]{Integer.valueOf(hiddenPending)}) : (notesLine ? ctx.getString(StringIds.notesCount, new Object[]{Integer.valueOf(notes.getCount())}) : null)) : ctx.getString(StringIds.moreWithNotes, new Object[]{Integer.valueOf(hiddenPending), Integer.valueOf(notes.getCount())});
        if (footer != null) {
            rv.setViewVisibility(ViewIds.dayMore, View.VISIBLE);
            rv.setTextViewText(ViewIds.dayMore, footer);
        } else {
            rv.setViewVisibility(ViewIds.dayMore, View.GONE);
        }
        // A tap anywhere on the widget opens the today screen, as the list widget does.
        rv.setOnClickPendingIntent(ViewIds.root, INSTANCE.deepLinkIntent(ctx, "today"));
        return rv;
    }

    /**
     * The list widget shows buckets in this declaration order, since buildListWidget walks
     * values().
     */
    public enum DueBucket {
        OVERDUE,
        TODAY,
        TOMORROW,
        LATER,
        NOTES;

        private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());
    }

    /**
     * Widget size in dp, as read by sizeFromOptions; two sizes are equal when both width and
     * height match.
     */
    public static final class WidgetSize {
        private final int width;

        private final int height;

        public WidgetSize(final int width, final int height) {
            super();
            this.width = width;
            this.height = height;
        }

        public int height() {
            return this.height;
        }

        public int width() {
            return this.width;
        }

        @Override public boolean equals(final Object other) {
            if (this == other) return true;
            if (!(other instanceof WidgetSize)) return false;
            final WidgetSize sizeDp = (WidgetSize) other;
            if (this.width != sizeDp.width) return false;
            if (this.height != sizeDp.height) return false;
            return true;
        }

        @Override public int hashCode() {
            int result = Integer.hashCode(this.width);
            result = (31 * result) + Integer.hashCode(this.height);
            return result;
        }

        @Override public String toString() {
            return "SizeDp(width=" + this.width + ", height=" + this.height + ")";
        }
    }
}
