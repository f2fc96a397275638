/*
 * Checks that JacksonJsonMapper encodes and decodes leniently.
 */
package org.v2u.doge;

import java.util.Map;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class JacksonJsonMapperTest {

    record Point(int x, int y) {
    }

    @Test
    void encodesAndDecodesLeniently() {
        JsonMapper json = new JacksonJsonMapper();
        assertEquals("{\"x\":1,\"y\":2}", json.encode(new Point(1, 2)));
        // The unknown field "z" is ignored rather than rejected.
        assertEquals(new Point(1, 2), json.decode("{\"x\":1,\"y\":2,\"z\":3}", Point.class));
        // A single object read as an array type is expected to become a one-element array.
        assertEquals(new Point(3, 4), json.decode("{\"x\":3,\"y\":4}", Point[].class)[0]);
        // convertValue maps a plain Map onto the record.
        assertEquals(new Point(5, 6), json.convertValue(Map.of("x", 5, "y", 6), Point.class));
    }

}
