/*
 * Builds and runs an embedded Jetty HTTP server whose routes, filters and static directories are
 * all registered on one root servlet context. Route and filter callbacks get a per-request
 * exchange made by the supplied factory and cached as a request attribute, so the filters and the
 * servlet of one request share one object. Nested groups keep a stack of path prefixes that route
 * and filter registration join into the mapped path, under a lock that rejects configuration from
 * a second thread instead of waiting. start builds the thread pool and connector, runs the server
 * configurators, attaches the root context and starts Jetty.
 */
package org.v2u.doge;

import jakarta.servlet.DispatcherType;
import jakarta.servlet.FilterChain;
import jakarta.servlet.MultipartConfigElement;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRegistration;
import jakarta.servlet.http.HttpFilter;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import lombok.Data;
import lombok.SneakyThrows;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import org.eclipse.jetty.server.ForwardedRequestCustomizer;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ErrorHandler;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.util.thread.QueuedThreadPool;
import org.eclipse.jetty.util.thread.ThreadPool;

/**
 * Doge
 * <p>
 * Routes, filters and static files served by an embedded Jetty server.
 */
@Slf4j
@Data
@Accessors(fluent = true)
public class Doge<T extends DogeExchange> {

    /**
     * Request attribute name, qualified by the class name, under which makeExchange caches the
     * exchange.
     */
    private static final String EXCHANGE_ATTR_KEY = Doge.class.getName() + ".EXCHANGE";

    //----------------------------------------------------------------------------------------------------
    // Static

    public static Doge<DogeExchange> create() {
        // One mapper instance is shared by every exchange this factory creates.
        JsonMapper jm = new JacksonJsonMapper();
        return new Doge<>((req, res) -> new DogeExchange(req, res).jsonMapper(jm));
    }

    //----------------------------------------------------------------------------------------------------
    // Fields

    private final ReentrantLock configLock = new ReentrantLock();
    /**
     * Run in insertion order inside start, after the default connector is added and before the
     * root context is installed as the handler.
     */
    private final List<Consumer<Server>> serverConfigurators = new ArrayList<>();

    // Multipart config
    private MultipartConfigElement multipartConfig = new MultipartConfigElement(
        System.getProperty("java.io.tmpdir"), 50 * 1024 * 1024, 100 * 1024 * 1024, 0);

    // Jetty
    private Server server;
    /**
     * 0 lets the OS pick a free port; start writes the bound port back here.
     */
    private int port = 8080;
    /**
     * When null, start builds a QueuedThreadPool from minThreads, maxThreads and idleTimeout; a
     * pool set here is used as is, and those three fields do not touch it.
     */
    private ThreadPool threadPool;
    private int acceptQueueSize = 1024;
    /**
     * Not passed to Jetty; makeExchange copies it onto each exchange.
     */
    private int maxRequestBodySize = 10 * 1024 * 1024;
    private int requestHeaderSize = 16 * 1024;
    private int responseHeaderSize = 8 * 1024;
    private int outputBufferSize = 32 * 1024;
    private int minThreads = 10;
    private int maxThreads = 200;
    /**
     * Milliseconds, used for the connector and, cast to int, for the default pool; 30000 fits an
     * int.
     */
    private long idleTimeout = 30 * 1000L;
    private long stopTimeout = 30 * 1000L;

    // Serve as a controller
    private BiFunction<Class<?>, Method, String> routeStrategy = DogeUtil::controllerActionRouteStrategy;

    private final BiFunction<HttpServletRequest, HttpServletResponse, T> exchangeFactory;

    // Error handler
    private ErrorHandler errorHandler = new ErrorHandler();

    //--------------------------------------------------
    // Internal fields

    private final Deque<String> pathStack = new ArrayDeque<>();
    /**
     * Registration can happen before start because setDefaultHandlers only sets its path and error
     * handler and attaches it to the server.
     */
    private final ServletContextHandler rootContext = new ServletContextHandler();

    //----------------------------------------------------------------------------------------------------
    // Constructors

    public Doge(BiFunction<HttpServletRequest, HttpServletResponse, T> exchangeFactory) {
        this.exchangeFactory = exchangeFactory;
    }

    //----------------------------------------------------------------------------------------------------
    // Public

    @SuppressWarnings("unchecked")
    public Doge<T> install(DogePlugin plugin) {
        // The plugin gets this instance and can register routes, filters or configurators on it.
        plugin.install(this);
        return this;
    }

    public Doge<T> configureServer(Consumer<Server> config) {
        // Configurators are only read in start, so one added after start does not reach the
        // running server.
        serverConfigurators.add(config);
        return this;
    }

    /**
     * The first call for a request runs the factory, applies the body size limit and stores the
     * result; later calls for the same request, from filters or the route servlet, return that
     * stored object unchanged.
     */
    protected T makeExchange(HttpServletRequest req, HttpServletResponse res) {
        // within the same request context, make the same exchange object
        Object existing = req.getAttribute(EXCHANGE_ATTR_KEY);
        if (existing != null) {
            // Unchecked cast that holds because only this method stores a value under this key.
            return (T) existing;
        }

        T exchange = exchangeFactory.apply(req, res);
        exchange.maxRequestBodySize(maxRequestBodySize);
        req.setAttribute(EXCHANGE_ATTR_KEY, exchange);

        return exchange;
    }

    public Doge<T> start() throws Exception {
        if (threadPool == null) {
            QueuedThreadPool pool = new QueuedThreadPool();
            pool.setName(Doge.class.getSimpleName());
            pool.setMinThreads(minThreads);
            pool.setMaxThreads(maxThreads);
            // The pool takes an int; the long timeout is narrowed here.
            pool.setIdleTimeout((int)idleTimeout);
            threadPool = pool;
        }

        server = new Server(this.threadPool);
        server.setStopTimeout(stopTimeout);
        // Registers a JVM shutdown hook that stops the server.
        server.setStopAtShutdown(true);

        HttpConfiguration httpConfig = new HttpConfiguration();
        httpConfig.setRequestHeaderSize(requestHeaderSize);
        httpConfig.setResponseHeaderSize(responseHeaderSize);
        httpConfig.setOutputBufferSize(outputBufferSize);
        // Lets Forwarded and X-Forwarded-* headers set the request's scheme, host and client
        // address.
        httpConfig.addCustomizer(new ForwardedRequestCustomizer()); // 应用 HTTP 标头，URI重写

        ServerConnector http = new ServerConnector(server, new HttpConnectionFactory(httpConfig));
        http.setPort(this.port);
        http.setIdleTimeout(idleTimeout);
        http.setAcceptQueueSize(acceptQueueSize);
        http.setName("HTTP/1.1");
        server.addConnector(http);

        for (Consumer<Server> config : this.serverConfigurators) {
            config.accept(server);
        }

        // Runs after the configurators, so a handler a configurator set on the server is replaced
        // by the root context.
        this.setDefaultHandlers();
        server.start();

        // Only after start does the connector know the real port; e.g. port 0 may become 54321
        // here.
        if (this.port == 0) {
            this.port = http.getLocalPort();
        }

        return this;
    }

    /**
     * Errors are logged, not thrown; before start the server is null and nothing happens.
     */
    public void stop() {
        try {
            if (this.server != null) {
                this.server.stop();
            }
        }
        catch (Exception e) {
            log.error("Stop error", e);
        }
    }

    /**
     * Overridable hook; a subclass that skips attaching rootContext leaves every registered route
     * unreachable.
     */
    protected void setDefaultHandlers() {
        this.rootContext.setContextPath("/");
        this.rootContext.setErrorHandler(this.errorHandler);
        this.server.setHandler(this.rootContext);
    }

    public Doge<T> staticDir(String urlPath, String resourcePath) {
        return this.staticDir(urlPath, resourcePath, Map.of());
    }

    public Doge<T> staticDir(String urlPath, String resourcePath, Map<String, String> initParams) {
        // Example: "classpath:static" becomes "/static", resolved from the classpath root; if
        // missing, a warning is logged and the raw "classpath:..." string is still used as the
        // base.
        if (resourcePath.startsWith("classpath:")) {
            String path = resourcePath.substring("classpath:".length());
            if (!path.startsWith("/")) {
                path = "/" + path;
            }

            URL url = Doge.class.getResource(path);
            if (url != null) {
                resourcePath = url.toExternalForm();
            }
            else {
                log.warn("resource not found: classpath:{}", path);
            }
        }

        // The servlet name comes from urlPath, so two static dirs on the same urlPath share one
        // name.
        ServletHolder holder = new ServletHolder("static-" + urlPath, DefaultServlet.class);
        holder.setInitParameter("resourceBase", resourcePath);   // 资源目录
        holder.setInitParameter("dirAllowed", "false");
        // With pathInfoOnly the file is looked up by the part after the mapping prefix, e.g.
        // "/assets/app.js" reads "app.js" under the resource base.
        holder.setInitParameter("pathInfoOnly", "true");
        holder.setInitParameter("cacheControl", "max-age=3600,public");
        // Set after the defaults, so a caller's entry with the same key overrides them.
        for (Map.Entry<String, String> kv : initParams.entrySet()) {
            holder.setInitParameter(kv.getKey(), kv.getValue());
        }

        String mapping = urlPath.endsWith("/*") ? urlPath : (urlPath.endsWith("/") ? urlPath + "*" : (urlPath + "/*"));
        holder.setInitOrder(0);
        this.rootContext.addServlet(holder, mapping);

        return this;
    }

    /**
     * Each route gets its own servlet; service is overridden, so every HTTP method reaches fn.
     */
    public Doge<T> route(String path, Consumer<T> fn) {
        HttpServlet servlet = new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse res) {
                fn.accept(makeExchange(req, res));
            }
        };

        ServletHolder holder = new ServletHolder(servlet);
        holder.setInitOrder(0);
        // Needed for multipart parsing (getParts) on this route's requests.
        holder.getRegistration().setMultipartConfig(this.multipartConfig);
        holder.setAsyncSupported(true);
        return this.tryLock(() -> {
            // The mapped path includes the prefixes of every enclosing group.
            this.rootContext.addServlet(holder, this.fullPath(path));
            return this;
        });
    }

    public Doge<T> filter(String path, BiConsumer<T, Runnable> fn) {
        // Only plain REQUEST dispatches pass through; forwards, includes and error dispatches skip
        // the filter.
        return this.filter(path, fn, EnumSet.of(DispatcherType.REQUEST));
    }

    public Doge<T> filter(String path, BiConsumer<T, Runnable> fn, EnumSet<DispatcherType> dispatches) {
        HttpFilter filter = new HttpFilter() {
            @Override
            protected void doFilter(HttpServletRequest req, HttpServletResponse res, FilterChain chain) {
                // fn must call next to continue the chain; if it does not, the request ends in the
                // filter. Checked exceptions are wrapped because Runnable cannot throw them.
                Runnable next = () -> {
                    try {
                        chain.doFilter(req, res);
                    }
                    catch (IOException | ServletException e) {
                        throw new RuntimeException(e);
                    }
                };

                fn.accept(makeExchange(req, res), next);
            }
        };

        return this.tryLock(() -> {
            FilterHolder holder = new FilterHolder(filter);
            holder.setAsyncSupported(true);
            this.rootContext.addFilter(holder, this.fullPath(path), dispatches);
            return this;
        });
    }

    /**
     * Example: group("/api", () -> group("v1", () -> route("users", fn))) maps "/api/v1/users".
     * The lock is reentrant, so the nested route and filter calls on the same thread reacquire it.
     */
    public Doge<T> group(String path, Runnable groupRoutes) {
        return this.tryLock(() -> {
            this.pathStack.push(DogeUtil.normalizePath(path));
            try {
                groupRoutes.run();
            }
            finally {
                // Popped in finally so a failing block does not leave its prefix on the stack for
                // later registrations.
                this.pathStack.pop();
            }

            return this;
        });
    }

    public Doge<T> attach(List<?> ctrls) {
        for (Object ctrl : ctrls) {
            // getMethods yields public methods including inherited ones, so base controller
            // actions are routed too.
            for (Method method : ctrl.getClass().getMethods()) {

                int modifiers = method.getModifiers();
                if (!Modifier.isPublic(modifiers) || Modifier.isStatic(modifiers)) {
                    continue;
                }

                // A null path means the strategy does not treat this method as an action.
                String path = this.routeStrategy.apply(ctrl.getClass(), method);
                if (path == null) {
                    continue;
                }

                // Methods with the wrong signature are skipped with a warning, not rejected, so
                // attach continues with the rest.
                if (method.getParameterCount() != 1) {
                    log.warn("Warning: Method {} mapped to {} ignored because it must have exactly 1 parameter.", method.getName(), path);
                }
                else if (!DogeExchange.class.isAssignableFrom(method.getParameterTypes()[0])) {
                    log.warn("Warning: Method {} mapped to {} ignored because parameter is not exchange", method.getName(), path);
                }
                else {
                    // Needed so public methods of a non-public controller class can be invoked
                    // reflectively.
                    method.setAccessible(true);

                    Consumer<T> handler = new Consumer<>() {
                        @SneakyThrows
                        @Override
                        public void accept(T ctx) {
                            try {
                                method.invoke(ctrl, ctx);
                            }
                            catch (InvocationTargetException e) {
                                // Unwraps the reflection wrapper so the controller's own exception
                                // propagates; SneakyThrows lets this checked Throwable leave
                                // accept.
                                throw e.getCause() != null ? e.getCause() : e;
                            }
                        }
                    };

                    this.route(path, handler);
                }
            }
        }

        return this;
    }

    /**
     * Logs one line per servlet, static dirs included, with its mappings joined, e.g. " |-
     * /my/index", sorted alphabetically.
     */
    public void dump() {
        Map<String, ? extends ServletRegistration> regs = this.rootContext.getServletContext().getServletRegistrations();
        ArrayList<String> routers = new ArrayList<>();
        for (Map.Entry<String, ? extends ServletRegistration> reg : regs.entrySet()) {
            Collection<String> mapping = reg.getValue().getMappings();
            if (mapping != null && !mapping.isEmpty()) {
                routers.add(" |- " + String.join(", ", mapping));
            }
        }

        routers.sort(String::compareTo);

        log.info("+Routers:\n" + String.join("\n", routers));
    }

    //--------------------------------------------------
    // Utility

    protected String fullPath(String path) {
        // push adds at the head, so the descending walk runs from outermost to innermost group:
        // stack "/api" then "/v1" plus "users" gives "/api/v1/users". The last normalize folds
        // doubles such as "/" + "/x" into "/x".
        StringBuilder full = new StringBuilder();
        for (Iterator<String> descendingIterator = this.pathStack.descendingIterator(); descendingIterator.hasNext(); ) {
            full.append(descendingIterator.next());
        }
        full.append(DogeUtil.normalizePath(path));
        return DogeUtil.normalizePath(full.toString());
    }

    /**
     * Does not wait: if another thread holds the lock this throws at once, while the owning thread
     * may reenter for nested calls.
     */
    private <R> R tryLock(Supplier<R> supplier) {
        if (!this.configLock.tryLock()) {
            throw new IllegalStateException("Doge configuration must be single-threaded!");
        }

        try {
            return supplier.get();
        }
        finally {
            this.configLock.unlock();
        }
    }

}
