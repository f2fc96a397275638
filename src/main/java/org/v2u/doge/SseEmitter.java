/*
 * Streams Server-Sent Events over a servlet async context. The constructor disables the timeout
 * and takes the response writer, and send writes each event in SSE text form. Whichever comes
 * first, complete or a failed send, ends the stream once; the error handler runs only on the
 * failure path.
 */
package org.v2u.doge;

import jakarta.servlet.AsyncContext;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.concurrent.atomic.AtomicBoolean;

public class SseEmitter {
    private final AsyncContext asyncContext;
    private final PrintWriter writer;
    private final AtomicBoolean completed = new AtomicBoolean(false);
    private Runnable onError;

    public SseEmitter(AsyncContext asyncContext) throws IOException {
        this.asyncContext = asyncContext;
        // A zero timeout means the async request never expires, so the stream stays open until
        // completed.
        this.asyncContext.setTimeout(0L);
        this.writer = asyncContext.getResponse().getWriter();
    }

    public void send(Object data) {
        send(null, data);
    }

    public synchronized void send(String eventName, Object data) {
        // Sends after completion are dropped silently.
        if (completed.get()) return;
        try {
            if (eventName != null) {
                writer.print("event: " + eventName + "\n");
            }
            String payload = data.toString();
            // Each payload line gets its own data prefix, e.g. "a\nb" becomes "data: a" and "data:
            // b", which the client rejoins with a newline.
            for (String line : payload.split("\n")) {
                writer.print("data: " + line + "\n");
            }
            // The blank line marks the end of the event.
            writer.print("\n");
            writer.flush();

            // PrintWriter swallows IOExceptions, so checkError is how a dropped client is
            // detected.
            if (writer.checkError()) {
                throw new IOException("Client disconnected");
            }
        } catch (Exception e) {
            completeWithError(e);
        }
    }

    public void complete() {
        if (completed.compareAndSet(false, true)) {
            try {
                asyncContext.complete();
            } catch (Exception ignored) {}
        }
    }

    /**
     * Only a handler set before the failing send is run, and it runs at most once.
     */
    public void onError(Runnable handler) {
        this.onError = handler;
    }

    private void completeWithError(Throwable t) {
        if (completed.compareAndSet(false, true)) {
            if (onError != null) {
                onError.run();
            }
            try {
                asyncContext.complete();
            } catch (Exception ignored) {}
        }
    }
}
