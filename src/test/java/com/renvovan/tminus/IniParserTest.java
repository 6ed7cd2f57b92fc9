/*
 * Checks that IniParser.parseFile reads a TOML-like file into a map. Top-level keys stay at the
 * root, a [section] becomes a nested map, and each [[table]] header appends a new map to a list
 * under that name. Values become booleans (TRUE is accepted too), ints, strings or lists, and a
 * file that does not exist gives an empty map.
 */
package com.renvovan.tminus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IniParserTest {
    @Test
    void parsesRootSectionsRepeatedTablesCommentsAndValueTypes(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("test.toml");
        Files.writeString(file, """
                # comment
                name = plain text # note
                quoted = "a#b" # note
                on = TRUE
                off = false
                count = 42
                big = 3000000000
                escaped = "x\\ny"
                [section]
                list = [1, "two", 3]
                empty = []
                no equals sign here
                [[jobs]]
                id = 1
                [[jobs]]
                id = 2
                last = a = b
                """);
        Map<String, Object> map = IniParser.parseFile(file.toFile());
        // An unquoted # starts a trailing comment and is trimmed off; inside quotes, as in the
        // next assertion, it stays part of the value.
        assertEquals("plain text", map.get("name"));
        assertEquals("a#b", map.get("quoted"));
        assertEquals(true, map.get("on"));
        assertEquals(false, map.get("off"));
        assertEquals(42, map.get("count"));
        // 3000000000 is above Integer.MAX_VALUE (2147483647), so it is expected back as the raw
        // string, not as a long; 42 must arrive as an Integer for the previous assertion to pass.
        assertEquals("3000000000", map.get("big"));
        assertEquals("x\ny", map.get("escaped"));
        // The line without '=' is expected to be skipped, leaving only list and empty in the
        // section; below, "last = a = b" splits at the first '=' only.
        assertEquals(Map.of("list", List.of(1, "two", 3), "empty", List.of()), map.get("section"));
        // Keys of a [[table]] are typed as the others are.
        assertEquals(List.of(Map.of("id", 1), Map.of("id", 2, "last", "a = b")), map.get("jobs"));
    }

    @Test
    void missingFileGivesEmptyMap(@TempDir Path dir) throws Exception {
        assertTrue(IniParser.parseFile(new File(dir.toFile(), "none.toml")).isEmpty());
    }
}
