/*
 * Wraps an Okio sink so that each write goes to the delegate first. After that, the running byte
 * total and the expected total are reported to a two-argument listener.
 */
package expo.modules.filesystem;

import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

final class ProgressForwardingSink extends ForwardingSink {
    private final long totalBytes;

    private final Function2 progressListener;

    /**
     * Running total of bytes passed on so far; it only grows, and it starts at zero for each new
     * sink.
     */
    private long bytesWritten;

    public ProgressForwardingSink(final Sink delegate, final long totalBytes, final Function2 progressListener) {
        super(delegate);
        Intrinsics.checkNotNullParameter(delegate, "sink");
        Intrinsics.checkNotNullParameter(progressListener, "progressListener");
        this.totalBytes = totalBytes;
        this.progressListener = progressListener;
    }

    @Override public void write(final Buffer source, final long byteCount) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(source, "source");
        super.write(source, byteCount);
        // If the delegate write throws, the total does not grow and the listener is not called for
        // that write.
        this.bytesWritten += byteCount;
        this.progressListener.invoke(this.bytesWritten, this.totalBytes);
    }
}
