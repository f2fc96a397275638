package org.v2u.doge;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * DogeExchange
 * <p>
 * The request and response of one HTTP exchange, handed to every route, filter and controller
 * action. Subclass it and pass a factory to {@code new Doge<>(factory)} to add your own members.
 */
@Data
@Accessors(fluent = true)
public class DogeExchange {

    //----------------------------------------------------------------------------------------------------
    // Fields

    private final HttpServletRequest request;
    /**
     * Final fields get only getters and are set through the constructor Lombok generates for them.
     */
    private final HttpServletResponse response;

    /**
     * Not final, so Lombok also makes a chained fluent setter, jsonMapper(x), next to the getter.
     */
    private JsonMapper jsonMapper;
    private int maxRequestBodySize;

    //----------------------------------------------------------------------------------------------------
    // Public

    /**
     * The request's HTTP method, such as GET or POST.
     */
    public String method() {
        // Reads the live request on each call and caches nothing.
        return this.request.getMethod();
    }

}
