/*
 * Adds Prometheus monitoring to a Doge app around one registry. JVM binders attach at install
 * time, and Jetty thread-pool and connection metrics attach in the server configuration callback.
 * A filter times every request, and /metrics returns the scraped registry as text. getRegistry
 * exposes the same registry so callers can register their own meters.
 */
package org.v2u.doge.plugin;

import io.micrometer.core.instrument.Tags;
import io.micrometer.core.instrument.binder.jetty.JettyConnectionMetrics;
import io.micrometer.core.instrument.binder.jetty.JettyServerThreadPoolMetrics;
import io.micrometer.core.instrument.binder.jvm.ClassLoaderMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmGcMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmMemoryMetrics;
import io.micrometer.core.instrument.binder.jvm.JvmThreadMetrics;
import io.micrometer.core.instrument.binder.system.ProcessorMetrics;
import io.micrometer.prometheus.PrometheusConfig;
import io.micrometer.prometheus.PrometheusMeterRegistry;

import java.time.Duration;

import org.eclipse.jetty.server.Connector;
import org.eclipse.jetty.server.ServerConnector;
import org.v2u.doge.Doge;
import org.v2u.doge.DogePlugin;

public class MicrometerPlugin implements DogePlugin {
    private final PrometheusMeterRegistry registry = new PrometheusMeterRegistry(PrometheusConfig.DEFAULT);

    @Override
    public void install(Doge<?> doge) {
        // --- 1. JVM Metrics ---
        new ClassLoaderMetrics().bindTo(registry);
        new JvmMemoryMetrics().bindTo(registry);
        new JvmGcMetrics().bindTo(registry);
        new ProcessorMetrics().bindTo(registry);
        new JvmThreadMetrics().bindTo(registry);

        // --- 2. Jetty Metrics (Connections + Threads) ---
        doge.configureServer(server -> {
            // Bound inside the configureServer callback, where the server's thread pool and
            // connectors are at hand; only ServerConnector instances get connection metrics.
            new JettyServerThreadPoolMetrics(server.getThreadPool(), Tags.empty()).bindTo(registry);
            for (Connector connector : server.getConnectors()) {
                if (connector instanceof ServerConnector serverConnector) {
                    // Registered as a connector bean so the connector reports its connections to
                    // it.
                    serverConnector.addBean(new JettyConnectionMetrics(registry, serverConnector));
                }
            }
        });

        // --- 3. HTTP Requests (Filter) ---
        doge.filter("/*", (ctx, next) -> {
            // nanoTime measures elapsed time regardless of wall-clock changes.
            long start = System.nanoTime();
            // The matched servlet mapping, such as /page/*, so each route gets one uri tag however
            // many distinct URIs it answers.
            String uri = ctx.request().getHttpServletMapping().getPattern();
            String method = ctx.method();

            try {
                next.run();
            } finally {
                // The finally block records the request even when the handler throws, using
                // whatever status the response holds at that point.
                long duration = System.nanoTime() - start;
                int status = ctx.response().getStatus();
                // 404 and 3xx responses share fixed uri tags, e.g. a 302 from any route is tagged
                // REDIRECTION, which keeps the number of tag values bounded.
                if (status == 404) {
                    uri = "NOT_FOUND";
                } else if (status >= 300 && status < 400) {
                    uri = "REDIRECTION";
                }
                // Looking up the same name and tags returns the same timer, so each uri, method
                // and status combination accumulates into one series.
                registry.timer("http.server.requests",
                        "uri", uri,
                        "method", method,
                        "status", String.valueOf(status))
                        .record(Duration.ofNanos(duration));
            }
        });

        // --- 4. Metrics Endpoint ---
        doge.route("/metrics", ctx -> {
            // Content type of the Prometheus text exposition format, version 0.0.4.
            ctx.response().setContentType("text/plain; version=0.0.4; charset=utf-8");
            try {
                ctx.response().getWriter().write(registry.scrape());
            } catch (Exception e) {
                // Any write failure is rethrown unchecked.
                throw new RuntimeException(e);
            }
        });
    }

    public PrometheusMeterRegistry getRegistry() {
        return registry;
    }
}
