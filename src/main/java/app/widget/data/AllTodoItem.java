/*
 * Immutable value for one entry of the full to-do list, filled by WidgetDataParser.parseAllTodos
 * from one JSON object. Equality, hashing and the string form cover all eight fields, so two
 * entries parsed from identical JSON compare equal.
 */
package app.widget.data;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllTodoItem {
   @NotNull
   private final String title;
   /**
    * The parser reads at with a default of 0, so a 0 here can mean the value was absent as well as
    * a real 0.
    */
   private final long at;
   @NotNull
   private final String time;
   @NotNull
   private final String date;
   private final boolean strong;
   /**
    * The parser falls back to the text scheduled when the JSON has no kind.
    */
   @NotNull
   private final String kind;
   private final boolean dateOnly;
   /**
    * When built by the parser this is null unless the JSON held a positive endAt, so 0 and
    * negative values never reach it.
    */
   @Nullable
   private final Long endAt;

   /**
    * Only the four strings are null-checked, while at, the two flags and a possibly null endAt are
    * stored as given.
    */
   public AllTodoItem(@NotNull String title, long at, @NotNull String time, @NotNull String date, boolean strong, @NotNull String kind, boolean dateOnly, @Nullable Long endAt) {
     Intrinsics.checkNotNullParameter(title, "title");
     Intrinsics.checkNotNullParameter(time, "time");
     Intrinsics.checkNotNullParameter(date, "date");
     Intrinsics.checkNotNullParameter(kind, "kind");
     this.title = title;
     this.at = at;
     this.time = time;
     this.date = date;
     this.strong = strong;
     this.kind = kind;
     this.dateOnly = dateOnly;
     this.endAt = endAt;
   }

   @NotNull
   public final String getTitle() {
     return this.title;
   }

   public final long getAt() {
     return this.at;
   }

   @NotNull
   public final String getTime() {
     return this.time;
   }

   @NotNull
   public final String getDate() {
     return this.date;
   }

   public final boolean isStrong() {
     return this.strong;
   }

   @NotNull
   public final String getKind() {
     return this.kind;
   }

   public final boolean isDateOnly() {
     return this.dateOnly;
   }

   @Nullable
   public final Long getEndAt() {
     return this.endAt;
   }

   /**
    * endAt is compared with Intrinsics.areEqual, so two nulls count as equal and two boxed Longs
    * compare by value, not identity.
    */
   public boolean equals(@Nullable Object other) {
     if (this == other) {
       return true;
     } else if (!(other instanceof AllTodoItem)) {
        return false;
     } else {
        var otherItem = (AllTodoItem)other;
        if (!Intrinsics.areEqual(this.title, otherItem.title)) {
           return false;
        } else if (this.at != otherItem.at) {
           return false;
        } else if (!Intrinsics.areEqual(this.time, otherItem.time)) {
           return false;
        } else if (!Intrinsics.areEqual(this.date, otherItem.date)) {
           return false;
        } else if (this.strong != otherItem.strong) {
           return false;
        } else if (!Intrinsics.areEqual(this.kind, otherItem.kind)) {
           return false;
        } else if (this.dateOnly != otherItem.dateOnly) {
           return false;
        } else if (!Intrinsics.areEqual(this.endAt, otherItem.endAt)) {
           return false;
        } else {
           return true;
        }
     }
   }

   /**
    * Each field is folded in with factor 31 in the order equals checks them, and a null endAt adds
    * 0. For example, endAt null against endAt 5 changes only the last step, by Long.hashCode(5) =
    * 5. Overflow just wraps.
    */
   public int hashCode() {
     var result = this.title.hashCode();
     result = result * 31 + Long.hashCode(this.at);
     result = result * 31 + this.time.hashCode();
     result = result * 31 + this.date.hashCode();
     result = result * 31 + Boolean.hashCode(this.strong);
     result = result * 31 + this.kind.hashCode();
     result = result * 31 + Boolean.hashCode(this.dateOnly);
     result = result * 31 + (this.endAt == null ? 0 : this.endAt.hashCode());
     return result;
   }

   @NotNull
   public String toString() {
     return "AllTodoItem(title=" + this.title + ", at=" + this.at + ", time=" + this.time + ", date=" + this.date + ", strong=" + this.strong + ", kind=" + this.kind + ", dateOnly=" + this.dateOnly + ", endAt=" + this.endAt + ")";
   }
}
