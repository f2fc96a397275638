package org.v2u.doge;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import lombok.SneakyThrows;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.v2u.doge.plugin.MicrometerPlugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class DogeTest {

    /**
     * One client serves every call; JUnit makes a new test instance per test method, so this
     * client and the apps list are fresh for each test.
     */
    private final HttpClient client = HttpClient.newHttpClient();
    private final List<Doge<DogeExchange>> apps = new ArrayList<>();

    @AfterEach
    void stopApps() {
        // Stops every app started in this test, even when an assertion failed midway, so ports are
        // not left bound.
        this.apps.forEach(Doge::stop);
    }

    //----------------------------------------------------------------------------------------------------
    // Jobs

    @Test
    void routeAnswersUntilStop() throws Exception {
        Doge<DogeExchange> app = this.start(a -> a.route("/hi", ctx -> write(ctx, "hi " + ctx.method())));
        assertEquals("hi POST", this.call(app, "POST", "/hi").body());

        // Once stopped, nothing listens on the port, so the next request fails to connect and the
        // client throws IOException.
        app.stop();
        assertThrows(IOException.class, () -> this.call(app, "GET", "/hi"));
    }

    @Test
    void filterContinuesOrEndsAndSharesTheExchange() throws Exception {
        AtomicReference<DogeExchange> seen = new AtomicReference<>();
        Doge<DogeExchange> app = this.start(a -> {
            // The open filter records the exchange and calls next, so the chain goes on to the
            // route.
            a.filter("/open/*", (ctx, next) -> {
                seen.set(ctx);
                next.run();
            });
            // This filter never calls next, so the route is never reached and the response carries
            // only the 403.
            a.filter("/closed/*", (ctx, next) -> ctx.response().setStatus(403));
            // Answers "same" only if the filter and the route received the identical exchange
            // object.
            a.route("/open/x", ctx -> write(ctx, seen.get() == ctx ? "same" : "other"));
            a.route("/closed/x", ctx -> write(ctx, "reached"));
        });

        assertEquals("same", this.call(app, "GET", "/open/x").body());
        HttpResponse<String> closed = this.call(app, "GET", "/closed/x");
        assertEquals(403, closed.statusCode());
        // An empty body shows that the route's "reached" was never written.
        assertEquals("", closed.body());
    }

    @Test
    void nestedGroupsPrefixTheRoute() throws Exception {
        // The inner prefix "v1" has no leading slash yet still joins as "/api/v1/x"; the bare "/x"
        // path must not match, giving 404.
        Doge<DogeExchange> app = this.start(a -> a.group("/api", () -> a.group("v1", () -> a.route("/x", ctx -> write(ctx, "x")))));
        assertEquals("x", this.call(app, "GET", "/api/v1/x").body());
        assertEquals(404, this.call(app, "GET", "/x").statusCode());
    }

    public static class ShopController {

        public void actionIndex(DogeExchange ctx) {
            write(ctx, "index");
        }

        /**
         * The trailing $ makes a prefix route: "/shop/list/a/b" matches, and the rest of the path,
         * "/a/b", shows up as the path info.
         */
        public void actionList$(DogeExchange ctx) {
            write(ctx, "list " + ctx.request().getPathInfo());
        }

        /**
         * Its parameter is not an exchange, so the test expects no route for it (404 on
         * "/shop/skip").
         */
        public void actionSkip(String notAnExchange) {
        }

        public void actionBoom(DogeExchange ctx) {
            // The test expects the thrown exception to become a 500 HTML error page that shows the
            // exception class and message.
            throw new IllegalStateException("much boom");
        }

    }

    @Test
    void attachRoutesControllerActions() throws Exception {
        Doge<DogeExchange> app = this.start(a -> a.attach(List.of(new ShopController())));
        assertEquals("index", this.call(app, "GET", "/shop/index").body());
        assertEquals("list /a/b", this.call(app, "GET", "/shop/list/a/b").body());
        assertEquals(404, this.call(app, "GET", "/shop/skip").statusCode());
        HttpResponse<String> boom = this.call(app, "GET", "/shop/boom");
        assertEquals(500, boom.statusCode());
        assertTrue(boom.body().contains("MESSAGE:</th><td>java.lang.IllegalStateException: much boom"), boom.body());

        Doge<DogeExchange> byPackage = this.start(a -> a
            .routeStrategy(DogeUtil.packageControllerActionRouteStrategy("org.v2u"))
            .attach(List.of(new ShopController())));
        // With the strategy rooted at "org.v2u", the rest of the package, "doge", becomes a path
        // prefix: org.v2u.doge gives "/doge/shop/index".
        assertEquals("index", this.call(byPackage, "GET", "/doge/shop/index").body());
    }

    @Test
    void staticDirServesClasspathFolder() throws Exception {
        Doge<DogeExchange> app = this.start(a -> a.staticDir("/static", "classpath:public"));
        assertEquals("Such static, very file.\n", this.call(app, "GET", "/static/hello.txt").body());
        assertEquals(404, this.call(app, "GET", "/static/missing.txt").statusCode());
    }

    @Test
    void micrometerPluginTimesRequests() throws Exception {
        Doge<DogeExchange> app = this.start(a -> a.install(new MicrometerPlugin()).route("/hi", ctx -> write(ctx, "hi")).route("/page/*", ctx -> write(ctx, "page")));
        this.call(app, "GET", "/hi");
        this.call(app, "GET", "/page/1");
        this.call(app, "GET", "/page/2");
        this.call(app, "GET", "/nowhere");

        String metrics = this.call(app, "GET", "/metrics").body();
        assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"200\",uri=\"/hi\",} 1.0"), metrics);
        assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"200\",uri=\"/page/*\",} 2.0"), metrics);
        assertTrue(metrics.contains("http_server_requests_seconds_count{method=\"GET\",status=\"404\",uri=\"NOT_FOUND\",} 1.0"), metrics);
    }

    @Test
    void sseEmitterStreamsEventsUntilComplete() throws Exception {
        Doge<DogeExchange> app = this.start(a -> a.route("/sse", DogeTest::events));
        // A named event writes an "event:" line, then one "data:" line per line of the payload
        // ("a\nb" gives two). An unnamed event has only data, and a blank line ends each event.
        assertEquals("event: greet\ndata: a\ndata: b\n\ndata: x\n\n", this.call(app, "GET", "/sse").body());
    }

    //----------------------------------------------------------------------------------------------------
    // Utility

    @SneakyThrows
    static void events(DogeExchange ctx) {
        // startAsync keeps the response open after this handler returns, until the emitter
        // completes it.
        SseEmitter sse = new SseEmitter(ctx.request().startAsync());
        sse.send("greet", "a\nb");
        sse.send("x");
        sse.complete();
        // The expected body has no "late" event, so a send after complete must add nothing to the
        // stream.
        sse.send("late");
    }

    @SneakyThrows
    static void write(DogeExchange ctx, String body) {
        ctx.response().getWriter().write(body);
    }

    private Doge<DogeExchange> start(Consumer<Doge<DogeExchange>> routes) throws Exception {
        Doge<DogeExchange> app = Doge.create().port(0);
        routes.accept(app);
        // Recorded before start, so an app whose start throws is still stopped in teardown.
        this.apps.add(app);
        return app.start();
    }

    private HttpResponse<String> call(Doge<DogeExchange> app, String method, String path) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + app.port() + path))
            .method(method, HttpRequest.BodyPublishers.noBody())
            .build();
        return this.client.send(request, HttpResponse.BodyHandlers.ofString());
    }

}
