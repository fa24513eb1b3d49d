package expo.modules.filesystem;

import ca.C_2;
import ca.x_2;

import d8.g_2;

import kotlin.Lazy;
import kotlin.jvm.functions.Function2;

import ra.i_2;
import ra.s_2;

import s8.m_2;

/**
 * Request body that wraps another one and reports the bytes written to a progress listener.
 */
final class ProgressRequestBody extends C_2 {
    private final C_2 requestBody;

    private final Function2 progressListener;

    private final Lazy lazyContentLength;

    public ProgressRequestBody(final C_2 requestBody, final Function2 progressListener) {
        super();
        m_2.g(requestBody, "requestBody");
        m_2.g(progressListener, "progressListener");
        this.requestBody = requestBody;
        this.progressListener = progressListener;
        final ProgressRequestBody body = this;
        // The wrapped body's length is read on first use and then reused, so a() and e() see the
        // same value and the wrapped body is asked only once.
        this.lazyContentLength = g_2.b(() -> ProgressRequestBody.computeContentLength(body));
    }

    private static final long computeContentLength(final ProgressRequestBody body) {
        return body.requestBody.a();
    }

    private final long readContentLength() {
        return ((Number) this.lazyContentLength.getValue()).longValue();
    }

    // content length
    @Override public long a() {
        return this.readContentLength();
    }

    // content type
    @Override public x_2 b() {
        return this.requestBody.b();
    }

    // writes the wrapped body through a progress-reporting sink
    @Override public void e(final i_2 sink) {
        m_2.g(sink, "sink");
        // The listener's total is this body's content length, read once before the wrapped body
        // starts writing.
        final i_2 forwardingSink = s_2.c(new ProgressForwardingSink(sink, this.readContentLength(), this.progressListener));
        this.requestBody.e(forwardingSink);
        // Flushes the wrapping sink before returning, so everything the wrapped body wrote is
        // passed on.
        forwardingSink.flush();
    }
}
