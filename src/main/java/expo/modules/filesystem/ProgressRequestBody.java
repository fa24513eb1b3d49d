package expo.modules.filesystem;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;

/**
 * Request body that wraps another one and reports the bytes written to a progress listener.
 */
final class ProgressRequestBody extends RequestBody {
    private final RequestBody requestBody;

    private final Function2 progressListener;

    private final Lazy lazyContentLength;

    public ProgressRequestBody(final RequestBody requestBody, final Function2 progressListener) {
        super();
        Intrinsics.checkNotNullParameter(requestBody, "requestBody");
        Intrinsics.checkNotNullParameter(progressListener, "progressListener");
        this.requestBody = requestBody;
        this.progressListener = progressListener;
        // The wrapped body's length is read on first use and then reused, so contentLength() and writeTo() see the
        // same value and the wrapped body is asked only once.
        this.lazyContentLength = LazyKt.lazy(() -> computeContentLength(this));
    }

    private static final long computeContentLength(final ProgressRequestBody body) {
        // Kotlin's lazy takes no checked exception, so the wrapped body's IOException passes unchecked.
        try {
            return body.requestBody.contentLength();
        } catch (final java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    private final long readContentLength() {
        return ((Number) this.lazyContentLength.getValue()).longValue();
    }

    // content length
    @Override public long contentLength() {
        return this.readContentLength();
    }

    // content type
    @Override public MediaType contentType() {
        return this.requestBody.contentType();
    }

    // writes the wrapped body through a progress-reporting sink
    @Override public void writeTo(final BufferedSink sink) throws java.io.IOException {
        Intrinsics.checkNotNullParameter(sink, "sink");
        // The listener's total is this body's content length, read once before the wrapped body
        // starts writing.
        final BufferedSink forwardingSink = Okio.buffer(new ProgressForwardingSink(sink, this.readContentLength(), this.progressListener));
        this.requestBody.writeTo(forwardingSink);
        // Flushes the wrapping sink before returning, so everything the wrapped body wrote is
        // passed on.
        forwardingSink.flush();
    }
}
