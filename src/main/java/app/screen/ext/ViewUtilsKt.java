/*
 * Small helpers over a View's parent and layout state, each checking its receiver for null first
 * and keeping no state of its own. A missing parent, fragment or layout yields null, false or no
 * change instead of an exception.
 */
package app.screen.ext;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.ViewKt;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ViewUtilsKt {
  /**
   * Removes this view from its parent.
   */
  public static final void removeFromParent(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");
     // Only a ViewGroup parent can remove children, so a detached view, or one whose parent is
     // some other ViewParent, stays where it is.
     ViewParent parent = view.getParent();
     ViewGroup group;
     if (parent instanceof ViewGroup) {
        group = (ViewGroup) parent;
     } else {
        group = null;
     }

     if (group != null) {
        group.removeView(view);
     }
  }

  @Nullable
  public static final Fragment findFragment(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");

     // ViewKt.findFragment reports a missing fragment with IllegalStateException, and turning that
     // into null lets callers test the result instead of catching.
     try {
        return ViewKt.findFragment(view);
     } catch (IllegalStateException e) {
        return null;
     }
  }

  public static final boolean hasBeenLaidOut(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");
     // A view measured with any nonzero side counts as laid out even before isLaidOut turns true,
     // while one measured 0 by 0 and not yet laid out gives false.
     if (view.getMeasuredWidth() != 0 || view.getMeasuredHeight() != 0 || view.isLaidOut()) {
        return true;
     }

     return false;
  }

  @Nullable
  public static final View getParentView(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");
     ViewParent parent = view.getParent();
     View parentView;
     if (parent instanceof View) {
        parentView = (View) parent;
     } else {
        parentView = null;
     }

     return parentView;
  }

  @Nullable
  public static final ViewGroup getParentViewGroup(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");
     ViewParent parent = view.getParent();
     ViewGroup parentGroup;
     if (parent instanceof ViewGroup) {
        parentGroup = (ViewGroup) parent;
     } else {
        parentGroup = null;
     }

     return parentGroup;
  }

  @NotNull
  public static final View resetView(@NotNull View view) {
     Intrinsics.checkNotNullParameter(view, "<this>");
     // endViewTransition runs before removeView so the parent lets go of any transition it still
     // holds for the view. Visibility and translationY are reset even when there is no parent, and
     // the same view is returned.
     ViewGroup parentGroup = getParentViewGroup(view);
     if (parentGroup != null) {
        parentGroup.endViewTransition(view);
        parentGroup.removeView(view);
     }

     view.setVisibility(View.VISIBLE);
     view.setTranslationY(0f);
     return view;
  }
}
