/*
 * Turns three JSON strings into widget values: one day's items and counts, the full to-do list,
 * and the notes list. Each public method first parses the string into a JSONObject and returns an
 * empty or null value if that fails. It then walks the arrays with the opt accessors, so a missing
 * field gets a default instead of throwing. The day and notes paths share parseItems, and both
 * item loops use parseEndAt. The parser keeps no instance state.
 */
package app.widget.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parses the widget JSON blobs.
 *
 * Never throws: a missing or malformed blob yields an empty result (or {@code null} for a day).
 */
public final class WidgetDataParser {
   /**
    * The one shared instance, and the private constructor below stops other code from making more.
    */
   public static final WidgetDataParser instance = new WidgetDataParser();

   private WidgetDataParser() {
     super();
   }

   /**
    * Parses the day blob and returns the row for the day of {@code nowMillis}, or {@code null}.
    *
    * Looks for a matching {@code dayKey} in {@code days[]} first, then at the top-level object.
    */
   @Nullable
   public final WidgetDay parseWidgetDay(@Nullable String json, long nowMillis) {
     if (json == null) {
       return null;
     } else {
        JSONObject root;
        try {
           // Throwable is caught, not only JSONException, so any failure while parsing becomes
           // null.
           root = new JSONObject(json);
        } catch (Throwable e) {
           return null;
        }

        // SimpleDateFormat is built without a time zone, so today's key follows the device's
        // default zone. The same instant can therefore give different keys in two zones on either
        // side of midnight.
        String today = this.formatDayKey(nowMillis);
        JSONArray days = root.optJSONArray("days");
        if (days != null) {
           int index = 0;

           // The first element whose dayKey equals today wins. Null or non-object elements are
           // skipped, and later elements with the same key are never read.
           for(int count = days.length(); index < count; ++index) {
              JSONObject day = days.optJSONObject(index);
              if (day != null && Intrinsics.areEqual(day.optString("dayKey"), today)) {
                 return this.parseDay(day);
              }
           }
        }

        // Fallback for a blob that is itself a single day object. If nothing in days matched and
        // the top-level dayKey is absent or different, the result is null.
        return Intrinsics.areEqual(root.optString("dayKey"), today) ? this.parseDay(root) : null;
     }
   }

   /**
    * Parses the full to-do list blob. The pending count is never smaller than the number of items.
    */
   @NotNull
   public final AllTodos parseAllTodos(@Nullable String json) {
     if (json == null) {
       List emptyItems = CollectionsKt.emptyList();
       return new AllTodos(emptyItems, 0);
     } else {
        JSONObject root;
        try {
           root = new JSONObject(json);
        } catch (Throwable e) {
           List emptyItems = CollectionsKt.emptyList();
           return new AllTodos(emptyItems, 0);
        }

        // A missing all field, or one that is not an array, gives an empty list with pending 0
        // even when allPending is set.
        JSONArray allArray = root.optJSONArray("all");
        if (allArray == null) {
           List emptyItems = CollectionsKt.emptyList();
           return new AllTodos(emptyItems, 0);
        } else {
           List items = new ArrayList(allArray.length());
           int index = 0;

           for(int count = allArray.length(); index < count; ++index) {
              // Elements that are not JSON objects are skipped, so items can end up shorter than
              // the array.
              JSONObject item = allArray.optJSONObject(index);
              if (item != null) {
                 String titleText = item.optString("title", "");
                 Intrinsics.checkNotNullExpressionValue(titleText, "optString(...)");
                 String title = titleText;
                 long at = item.optLong("at", 0L);
                 String text = item.optString("time", "");
                 Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                 String timeText = text;
                 text = item.optString("date", "");
                 Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                 String dateText = text;
                 boolean strong = item.optBoolean("strong", false);
                 // Entries with no kind get the text scheduled.
                 text = item.optString("kind", "scheduled");
                 Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
                 String kind = text;
                 boolean dateOnly = item.optBoolean("dateOnly", false);
                 items.add(new AllTodoItem(title, at, timeText, dateText, strong, kind, dateOnly, this.parseEndAt(item)));
              }
           }

           // With 5 parsed items, allPending 3 gives 5, allPending 9 gives 9, and a missing
           // allPending defaults to the item count, 5.
           int pending = Math.max(root.optInt("allPending", items.size()), items.size());
           return new AllTodos(items, pending);
        }
     }
   }

   /**
    * Parses the notes blob. The count is {@code notesCount}, but never smaller than the number of items.
    */
   @NotNull
   public final WidgetNotes parseNotes(@Nullable String json) {
     if (json == null) {
       List emptyItems = CollectionsKt.emptyList();
       return new WidgetNotes(emptyItems, 0);
     } else {
        JSONObject root;
        try {
           root = new JSONObject(json);
        } catch (Throwable e) {
           List emptyItems = CollectionsKt.emptyList();
           return new WidgetNotes(emptyItems, 0);
        }

        // A missing notes array gives no items, and the count is then notesCount or 0, whichever
        // is larger.
        List items = this.parseItems(root.optJSONArray("notes"));
        int count = Math.max(root.optInt("notesCount", items.size()), items.size());
        return new WidgetNotes(items, count);
     }
   }

   private final WidgetDay parseDay(JSONObject day) {
     String dayKeyText = day.optString("dayKey", "");
     Intrinsics.checkNotNullExpressionValue(dayKeyText, "optString(...)");
     String dayKey = dayKeyText;
     List items = this.parseItems(day.optJSONArray("items"));
     // Unlike the other counts, pending and done are not raised to the item count, and a missing
     // one becomes 0.
     int pending = day.optInt("pending", 0);
     int done = day.optInt("done", 0);
     return new WidgetDay(dayKey, items, pending, done);
   }

   @NotNull
   private final String formatDayKey(long nowMillis) {
     // A new formatter is made on each call, so callers on different threads never share one
     // SimpleDateFormat instance.
     SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
     Date date = new Date(nowMillis);
     String formatted = format.format(date);
     Intrinsics.checkNotNullExpressionValue(formatted, "format(...)");
     return formatted;
   }

   /**
    * The item's {@code endAt}, but only when it is present, not null and positive.
    */
   @Nullable
   private final Long parseEndAt(JSONObject item) {
     // has and isNull together reject both an absent key and an explicit JSON null. optLong gives
     // 0 for a value it cannot read as a number, and the positive test then drops it, so an endAt
     // of -5 or 0 yields null.
     if (item.has("endAt") && !item.isNull("endAt")) {
       long endAt = item.optLong("endAt", 0L);
       return endAt > 0L ? endAt : null;
     } else {
       return null;
     }
   }

   /**
    * Used by the day and notes paths and returns an empty list for a null array. It builds
    * WidgetItem, which lacks the date and kind fields that full-list entries carry.
    */
   private final List<WidgetItem> parseItems(JSONArray array) {
     if (array == null) {
       return CollectionsKt.emptyList();
     } else {
        List items = new ArrayList(array.length());
        int index = 0;

        for(int count = array.length(); index < count; ++index) {
           JSONObject item = array.optJSONObject(index);
           if (item != null) {
              String text = item.optString("title", "");
              Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
              String title = text;
              long at = item.optLong("at", 0L);
              text = item.optString("time", "");
              Intrinsics.checkNotNullExpressionValue(text, "optString(...)");
              String time = text;
              boolean strong = item.optBoolean("strong", false);
              boolean dateOnly = item.optBoolean("dateOnly", false);
              items.add(new WidgetItem(title, at, time, strong, dateOnly, this.parseEndAt(item)));
           }
        }

        return items;
     }
   }
}
