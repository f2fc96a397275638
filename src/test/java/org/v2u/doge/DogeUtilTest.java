/*
 * Checks two DogeUtil string helpers with edge cases: path normalization, and lowering only the
 * first letter. Empty and null input are covered too.
 */
package org.v2u.doge;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class DogeUtilTest {

    @Test
    void normalizePathGivesOneLeadingSlashAndNoTrailingOne() {
        // Doubled slashes collapse and the trailing one is dropped, so "//a//b/" becomes "/a/b".
        assertEquals("/a/b", DogeUtil.normalizePath("//a//b/"));
        // Empty input and the root both normalize to "/".
        assertEquals("/", DogeUtil.normalizePath(""));
        assertEquals("/", DogeUtil.normalizePath("/"));
    }

    @Test
    void lowerFirstLowersOnlyAnUppercaseFirstLetter() {
        assertEquals("myController", DogeUtil.lowerFirst("MyController"));
        assertEquals("a", DogeUtil.lowerFirst("A"));
        assertEquals("", DogeUtil.lowerFirst(""));
        // Null input is returned as null rather than raising.
        assertNull(DogeUtil.lowerFirst(null));
    }

}
