/*
 * Holds an immutable major and minor number; the class defines no ordering or equality of its own,
 * so callers compare through its accessors.
 */
package app.version;

/**
 * A major.minor version, as VersionUtils compares it.
 */
public final class Version {
    private final int major;
    private final int minor;

    public Version(final int major, final int minor) {
        this.major = major;
        this.minor = minor;
    }

    public int major() {
        return this.major;
    }

    public int minor() {
        return this.minor;
    }
}
