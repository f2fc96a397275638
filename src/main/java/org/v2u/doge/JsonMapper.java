/*
 * Declares JSON encoding, decoding and type conversion as one swappable contract.
 */
package org.v2u.doge;

public interface JsonMapper {
    String encode(Object obj);
    <T> T decode(String json, Class<T> tClass);
    <T> T convertValue(Object obj, Class<T> tClass);
}
