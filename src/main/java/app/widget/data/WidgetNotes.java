/*
 * Holds the parsed notes list and a total count that parseNotes keeps at least items.size(), so
 * the count can run past the notes listed.
 */
package app.widget.data;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class WidgetNotes {
   @NotNull
   private final List<WidgetItem> items;
   /**
    * For example, from the parser, notesCount 12 with 3 parsed notes gives 12, while notesCount 1
    * gives 3.
    */
   private final int count;

   public WidgetNotes(@NotNull List<WidgetItem> items, int count) {
     Intrinsics.checkNotNullParameter(items, "items");
     this.items = items;
     this.count = count;
   }

   @NotNull
   public final List<WidgetItem> getItems() {
     return this.items;
   }

   public final int getCount() {
     return this.count;
   }

   public boolean equals(@Nullable Object other) {
     if (this == other) {
       return true;
     } else if (!(other instanceof WidgetNotes)) {
        return false;
     } else {
        var otherNotes = (WidgetNotes)other;
        if (!Intrinsics.areEqual(this.items, otherNotes.items)) {
           return false;
        } else if (this.count != otherNotes.count) {
           return false;
        } else {
           return true;
        }
     }
   }

   /**
    * Combines items then count with factor 31, matching the fields that equals compares.
    */
   public int hashCode() {
     return this.items.hashCode() * 31 + Integer.hashCode(this.count);
   }

   @NotNull
   public String toString() {
     return "WidgetNotes(items=" + this.items + ", count=" + this.count + ")";
   }
}
