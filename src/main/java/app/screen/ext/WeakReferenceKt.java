/*
 * Reports whether a weak reference currently points at a given object, compared by identity.
 */
package app.screen.ext;

import android.os.Build;

import java.lang.ref.WeakReference;

import kotlin.jvm.internal.Intrinsics;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class WeakReferenceKt {
  public static final boolean refersToObject(@NotNull WeakReference reference, @Nullable Object objectOrNull) {
    Intrinsics.checkNotNullParameter(reference, "<this>");
    if (Build.VERSION.SDK_INT >= 33) {
       return reference.refersTo(objectOrNull);
    } else {
       // Before API 33 there is no refersTo, so the referent is read and compared with ==, and a
       // cleared reference matches only null.
       Object referent = reference.get();
       return referent != null ? referent == objectOrNull : objectOrNull == null;
    }
  }
}
