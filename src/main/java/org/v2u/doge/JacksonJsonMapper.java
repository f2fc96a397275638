/*
 * Wraps one Jackson ObjectMapper behind the JsonMapper contract; because the mapper is static and
 * configured once, every instance encodes, decodes and converts with identical settings.
 */
package org.v2u.doge;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import lombok.SneakyThrows;

public class JacksonJsonMapper implements JsonMapper {
    private static final ObjectMapper MAPPER = new ObjectMapper();
    static {
        // Lets a lone JSON value fill an array or collection target, and skips JSON properties the
        // target class lacks instead of failing.
        MAPPER.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
        MAPPER.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    }

    @Override
    @SneakyThrows
    public String encode(Object obj) {
        // @SneakyThrows rethrows Jackson's checked exceptions although the signature declares
        // none.
        return MAPPER.writeValueAsString(obj);
    }

    @Override
    @SneakyThrows
    public <T> T decode(String json, Class<T> tClass) {
        return MAPPER.readValue(json, tClass);
    }

    @Override
    public <T> T convertValue(Object obj, Class<T> tClass) {
        return MAPPER.convertValue(obj, tClass);
    }
}
