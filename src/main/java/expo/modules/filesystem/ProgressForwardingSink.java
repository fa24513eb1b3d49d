package expo.modules.filesystem;

import kotlin.jvm.functions.Function2;

import ra.D_2;
import ra.h_2;
import ra.m_2;

final class ProgressForwardingSink extends m_2 {
    private final long totalBytes;

    private final Function2 progressListener;

    private long bytesWritten;

    public ProgressForwardingSink(final D_2 delegate, final long totalBytes, final Function2 progressListener) {
        super(delegate);
        s8.m_2.g(delegate, "sink");
        s8.m_2.g(progressListener, "progressListener");
        this.totalBytes = totalBytes;
        this.progressListener = progressListener;
    }

    @Override public void write(final h_2 source, final long byteCount) {
        s8.m_2.g(source, "source");
        super.write(source, byteCount);
        // Running total across every write on this sink; the listener gets it together with the
        // fixed total passed in at construction.
        this.bytesWritten += byteCount;
        this.progressListener.invoke(this.bytesWritten, this.totalBytes);
    }
}
