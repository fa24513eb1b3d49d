/*
 * Casts a Fragment to ScreenFragment after a null check, and any fragment of another type makes
 * the cast throw ClassCastException.
 */
package app.screen.ext;

import androidx.fragment.app.Fragment;

import app.screen.ext.ScreenFragment;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;

public abstract class ScreenFragmentKt {
  @NotNull
  public static final ScreenFragment asScreenFragment(@NotNull Fragment fragment) {
    Intrinsics.checkNotNullParameter(fragment, "<this>");
    return (ScreenFragment) fragment;
  }
}
