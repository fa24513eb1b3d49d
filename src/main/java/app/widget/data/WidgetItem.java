/*
 * Immutable value for one entry of the day or notes list, built by WidgetDataParser.parseItems. It
 * has the fields of a full-list entry minus date and kind, and its equality, hashing and string
 * form cover all six.
 */
package app.widget.data;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetItem {
   @NotNull
   private final String title;
   /**
    * The parser reads this with a default of 0, so a 0 can stand for a missing value.
    */
   private final long at;
   /**
    * Kept as the JSON text and not derived from at, so the two can disagree.
    */
   @NotNull
   private final String time;
   private final boolean strong;
   private final boolean dateOnly;
   /**
    * When built by the parser this is null unless the JSON held a positive endAt.
    */
   @Nullable
   private final Long endAt;

   public WidgetItem(@NotNull String title, long at, @NotNull String time, boolean strong, boolean dateOnly, @Nullable Long endAt) {
     Intrinsics.checkNotNullParameter(title, "title");
     Intrinsics.checkNotNullParameter(time, "time");
     this.title = title;
     this.at = at;
     this.time = time;
     this.strong = strong;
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

   public final boolean isStrong() {
     return this.strong;
   }

   public final boolean isDateOnly() {
     return this.dateOnly;
   }

   @Nullable
   public final Long getEndAt() {
     return this.endAt;
   }

   /**
    * endAt goes through Intrinsics.areEqual, so two nulls are equal and boxed Longs compare by
    * value.
    */
   public boolean equals(@Nullable Object other) {
     if (this == other) {
       return true;
     } else if (!(other instanceof WidgetItem)) {
        return false;
     } else {
        var otherItem = (WidgetItem)other;
        if (!Intrinsics.areEqual(this.title, otherItem.title)) {
           return false;
        } else if (this.at != otherItem.at) {
           return false;
        } else if (!Intrinsics.areEqual(this.time, otherItem.time)) {
           return false;
        } else if (this.strong != otherItem.strong) {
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
    * Folds the six fields with factor 31 in the order equals checks them; a null endAt adds 0, and
    * overflow wraps.
    */
   public int hashCode() {
     var result = this.title.hashCode();
     result = result * 31 + Long.hashCode(this.at);
     result = result * 31 + this.time.hashCode();
     result = result * 31 + Boolean.hashCode(this.strong);
     result = result * 31 + Boolean.hashCode(this.dateOnly);
     result = result * 31 + (this.endAt == null ? 0 : this.endAt.hashCode());
     return result;
   }

   @NotNull
   public String toString() {
     return "WidgetItem(title=" + this.title + ", at=" + this.at + ", time=" + this.time + ", strong=" + this.strong + ", dateOnly=" + this.dateOnly + ", endAt=" + this.endAt + ")";
   }
}
