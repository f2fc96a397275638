package org.v2u.doge.example;

import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.v2u.doge.Doge;
import org.v2u.doge.DogeExchange;
import org.v2u.doge.SseEmitter;
import org.v2u.doge.plugin.MicrometerPlugin;

/**
 * ExampleApp
 * <p>
 * The caller's part: one app with a filter, nested groups, a controller, a static folder, server-sent
 * events and metrics. Takes the port as its first argument, 8080 without one.
 */
public class ExampleApp {

    public static void main(String[] args) throws Exception {
        // A non-numeric first argument makes parseInt throw and the app never starts.
        Doge<DogeExchange> app = Doge.create().port(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        app.install(new MicrometerPlugin());

        // Without next.run() the header would be set but /api routes would never run.
        app.filter("/api/*", (ctx, next) -> {
            ctx.response().setHeader("X-Doge", "wow");
            next.run();
        });

        // GET /api/v1/hello
        app.group("/api", () -> app.group("/v1", () -> app.route("/hello", ctx ->
            write(ctx, "application/json", ctx.jsonMapper().encode(Map.of("hello", ctx.method()))))));

        // GET /hello/index and /hello/page/<anything>
        app.attach(List.of(new HelloController()));

        // GET /static/hello.txt
        app.staticDir("/static", "classpath:public");

        // GET /events
        app.route("/events", ExampleApp::events);

        app.start();
        app.dump();
    }

    @SneakyThrows
    static void events(DogeExchange ctx) {
        // Set before any event is sent, because headers cannot change once the response is
        // committed.
        ctx.response().setContentType("text/event-stream");
        SseEmitter sse = new SseEmitter(ctx.request().startAsync());
        for (int i = 1; i <= 3; i++) {
            sse.send("tick", "much event " + i);
        }
        sse.complete();
    }

    @SneakyThrows
    static void write(DogeExchange ctx, String contentType, String body) {
        // The content type goes before getWriter(), since a charset given after the writer is
        // obtained has no effect.
        ctx.response().setContentType(contentType);
        ctx.response().getWriter().write(body);
    }

    public static class HelloController {

        public void actionIndex(DogeExchange ctx) {
            write(ctx, "text/plain", "hello from the controller");
        }

        /**
         * The trailing $ serves /hello/page/ and anything below it; the remainder is in
         * getPathInfo().
         */
        public void actionPage$(DogeExchange ctx) {
            write(ctx, "text/plain", "page " + ctx.request().getPathInfo());
        }

    }

}
