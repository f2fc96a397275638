package org.v2u.doge;

import java.lang.reflect.Method;
import java.util.function.BiFunction;

public class DogeUtil {

    public static String lowerFirst(String text) {
        if (null == text) {
            return null;
        }

        if (!text.isEmpty()) {
            char f = text.charAt(0);
            if (Character.isUpperCase(f)) {
                return Character.toLowerCase(f) + (text.length() > 1 ? text.substring(1) : "");
            }
        }

        return text;
    }

    /**
     * Always returns one leading slash and no trailing slash, with runs of slashes collapsed:
     * "//a//b/" gives "/a/b", and "" or "/" gives "/". Throws on null.
     */
    public static String normalizePath(String path) {
        return "/" + path.replaceFirst("^/+", "").replaceFirst("/+$", "").replaceAll("/{2,}", "/");
    }

    /**
     * Route from controller class and method name like:
     * <br/>
     * <code>MyController -> actionIndex    =>  /my/index</code>
     * <br/>
     * <code>MyController -> actionList$   =>  /my/list/*</code>
     *
     * @param cls    controller class
     * @param method method in the controller class
     * @return route path or null if no match
     */
    public static String controllerActionRouteStrategy(Class<?> cls, Method method) {
        if (!method.getName().startsWith("action")) {
            return null;
        }

        // Keeps the part of the simple name before a "$$" sequence, so "MyController$$X" is
        // treated as "MyController".
        String clsName = cls.getSimpleName().split("\\${2}")[0];
        String group = lowerFirst(clsName.replaceFirst("Controller$", "")); // my
        String action = lowerFirst(method.getName().replaceFirst("^action", "")).replaceFirst("\\$$", "/*"); // index, list$
        return "/" + group + "/" + action;
    }

    /**
     * Prepend the class's package path, without the given prefix, to the action route.
     * <br/>
     * <code>com.example.a.MyController -> actionIndex    =>  /a/my/index</code> (prefix <code>com.example</code>)
     *
     * @param prefixPackage prefix to be removed of package path
     * @return route strategy returning the route path or null if no match
     */
    public static BiFunction<Class<?>, Method, String> packageControllerActionRouteStrategy(String prefixPackage) {
        // The prefix is used as a regex, so its dots match any character; it is removed only at
        // the start of the package name.
        String removePrefix = "^" + prefixPackage;
        return (cls, mtd) -> {
            String route = controllerActionRouteStrategy(cls, mtd);
            if (route == null) {
                return null;
            }

            // With prefix "com.example", package "com.example.a" leaves ".a", which becomes "/a";
            // normalizePath then collapses the doubled slash before the route.
            String group = cls.getPackageName().replaceFirst(removePrefix, "").replace(".", "/");
            return normalizePath(group + route);
        };
    }

}
