/*
 * Decides whether a version counts as supported: it must be 1.4 or later.
 */
package app.version;

import kotlin.jvm.internal.Intrinsics;

public abstract class VersionUtils {

    public static final boolean isAtLeast1_4(final Version v) {
        Intrinsics.checkNotNullParameter(v, "version");
        // Any major above 1 passes whatever the minor, so 2.0 passes, while 1.3 and 0.9 fail.
        return v.major() == 1 && v.minor() >= 4 || v.major() > 1;
    }

    public static final boolean isSupported(final Version v) {
        Intrinsics.checkNotNullParameter(v, "version");
        return isAtLeast1_4(v);
    }
}
