/*
 * Immutable value for the one day that WidgetDataParser.parseWidgetDay picks from its blob. dayKey
 * is kept and takes part in equality, hashing and toString, yet it has no getter, so readers see
 * only items, pending and done.
 */
package app.widget.data;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * One parsed widget day: its items and the pending and done counts.
 */
public final class WidgetDay {
   /** The day as yyyy-MM-dd. */
   @NotNull
   private final String dayKey;
   @NotNull
   private final List<WidgetItem> items;
   /**
    * Stored as read from the JSON, so pending and done need not agree with items.size(); a blob
    * listing 3 items can report pending 10.
    */
   private final int pending;
   private final int done;

   /**
    * dayKey and items are null-checked, and the list is stored by reference without being copied.
    */
   public WidgetDay(@NotNull String dayKey, @NotNull List<WidgetItem> items, int pending, int done) {
     Intrinsics.checkNotNullParameter(dayKey, "dayKey");
     Intrinsics.checkNotNullParameter(items, "items");
     this.dayKey = dayKey;
     this.items = items;
     this.pending = pending;
     this.done = done;
   }

   @NotNull
   public final List<WidgetItem> getItems() {
     return this.items;
   }

   public final int getPending() {
     return this.pending;
   }

   public final int getDone() {
     return this.done;
   }

   public boolean equals(@Nullable Object other) {
     if (this == other) {
       return true;
     } else if (!(other instanceof WidgetDay)) {
        return false;
     } else {
        var otherDay = (WidgetDay)other;
        if (!Intrinsics.areEqual(this.dayKey, otherDay.dayKey)) {
           return false;
        } else if (!Intrinsics.areEqual(this.items, otherDay.items)) {
           return false;
        } else if (this.pending != otherDay.pending) {
           return false;
        } else if (this.done != otherDay.done) {
           return false;
        } else {
           return true;
        }
     }
   }

   /**
    * Uses the same field order as equals (dayKey, items, pending, done), folding each in with
    * factor 31, so equal days hash alike.
    */
   public int hashCode() {
     var result = this.dayKey.hashCode();
     result = result * 31 + this.items.hashCode();
     result = result * 31 + Integer.hashCode(this.pending);
     result = result * 31 + Integer.hashCode(this.done);
     return result;
   }

   @NotNull
   public String toString() {
     return "WidgetDay(dayKey=" + this.dayKey + ", items=" + this.items + ", pending=" + this.pending + ", done=" + this.done + ")";
   }
}
