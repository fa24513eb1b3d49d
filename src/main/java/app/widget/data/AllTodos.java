/*
 * Pairs the parsed full to-do list with a pending count, and stores and returns the list reference
 * as given without copying it.
 */
package app.widget.data;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class AllTodos {
   @NotNull
   private final List<AllTodoItem> items;
   /**
    * parseAllTodos keeps this at least items.size(), so it can exceed the list length when the
    * JSON reports more pending entries than it lists.
    */
   private final int pending;

   public AllTodos(@NotNull List<AllTodoItem> items, int pending) {
     Intrinsics.checkNotNullParameter(items, "items");
     this.items = items;
     this.pending = pending;
   }

   @NotNull
   public final List<AllTodoItem> getItems() {
     return this.items;
   }

   public final int getPending() {
     return this.pending;
   }

   public boolean equals(@Nullable Object other) {
     if (this == other) {
       return true;
     } else if (!(other instanceof AllTodos)) {
        return false;
     } else {
        var otherTodos = (AllTodos)other;
        if (!Intrinsics.areEqual(this.items, otherTodos.items)) {
           return false;
        } else if (this.pending != otherTodos.pending) {
           return false;
        } else {
           return true;
        }
     }
   }

   /**
    * Uses the same two fields as equals, items then pending, so equal objects hash alike.
    */
   public int hashCode() {
     return this.items.hashCode() * 31 + Integer.hashCode(this.pending);
   }

   @NotNull
   public String toString() {
     return "AllTodos(items=" + this.items + ", pending=" + this.pending + ")";
   }
}
