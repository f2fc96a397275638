/*
 * Single-method hook that Doge.install calls with itself to configure it.
 */
package org.v2u.doge;

@FunctionalInterface
public interface DogePlugin {

    void install(Doge<?> app);

}
