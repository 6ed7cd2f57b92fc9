/*
 * Reads a simple INI-style text file into nested maps. Plain keys go to the root map, keys under a
 * [name] header go into a map stored under name, and each [[name]] header appends a fresh map to a
 * list stored under name. parseFile walks the lines, tracks which of those targets is current,
 * strips inline comments, and hands the value text to parseValue, which turns it into a list,
 * string, boolean, integer or plain text.
 */
package com.renvovan.tminus;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class IniParser {

    @SuppressWarnings("unchecked")
    public static Map<String, Object> parseFile(File file) throws IOException {
        Map<String, Object> config = new HashMap<>();
        // A missing file gives an empty map rather than an exception.
        if (!file.exists()) return config;

        String currentSection = null;
        // Each header sets one of these and clears the other; while both are null, keys land in
        // the root map.
        List<Map<String, Object>> currentArrayTable = null;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;

                if (line.startsWith("[[") && line.endsWith("]]")) {
                    currentSection = null;
                    String sectionName = line.substring(2, line.length() - 2).trim();
                    // Repeated [[name]] headers share one list, so two [[jobs]] blocks give a list
                    // of two maps, and keys always go into the newest one.
                    currentArrayTable = (List<Map<String, Object>>) config.computeIfAbsent(sectionName, k -> new ArrayList<Map<String, Object>>());
                    currentArrayTable.add(new HashMap<>());
                } else if (line.startsWith("[") && line.endsWith("]")) {
                    currentArrayTable = null;
                    currentSection = line.substring(1, line.length() - 1).trim();
                } else {
                    int eqIndex = line.indexOf('=');
                    // Non-header lines without '=' are skipped, and only the first '=' splits, so
                    // a = b = c stores key a with text b = c.
                    if (eqIndex != -1) {
                        String key = line.substring(0, eqIndex).trim();
                        String valRaw = line.substring(eqIndex + 1).trim();

                        // Strip inline comments, but preserve # inside quotes
                        if (!valRaw.startsWith("\"")) {
                            int commentIdx = valRaw.indexOf('#');
                            if (commentIdx != -1) {
                                valRaw = valRaw.substring(0, commentIdx).trim();
                            }
                        } else {
                            // For quoted strings, find the last quote to support inline comments after the closing quote
                            int lastQuote = valRaw.lastIndexOf('"');
                            // Text after the last quote is dropped, so "a#b" # note keeps "a#b"
                            // along with its '#'.
                            if (lastQuote > 0) {
                                valRaw = valRaw.substring(0, lastQuote + 1);
                            }
                        }

                        Object value = parseValue(valRaw);

                        if (currentArrayTable != null) {
                            currentArrayTable.get(currentArrayTable.size() - 1).put(key, value);
                        } else if (currentSection != null) {
                            // The section table is created only when its first key is stored
                            Map<String, Object> section = (Map<String, Object>) config.get(currentSection);
                            if (section == null) {
                                section = new HashMap<>();
                                config.put(currentSection, section);
                            }
                            section.put(key, value);
                        } else {
                            config.put(key, value);
                        }
                    }
                }
            }
        }
        return config;
    }

    private static Object parseValue(String val) {
        if (val.startsWith("[") && val.endsWith("]")) {
            String inner = val.substring(1, val.length() - 1).trim();
            if (inner.isEmpty()) return new ArrayList<>();
            List<Object> list = new ArrayList<>();
            for (String item : inner.split(",")) {
                list.add(parseValue(item.trim()));
            }
            return list;
        }
        if (val.startsWith("\"") && val.endsWith("\"")) {
            // Only \n and \t escapes become a real newline and tab.
            return val.substring(1, val.length() - 1).replace("\\n", "\n").replace("\\t", "\t");
        }
        if (val.equalsIgnoreCase("true")) return true;
        if (val.equalsIgnoreCase("false")) return false;
        try {
            // Only whole numbers in int range become Integer, so 1.5 or 3000000000 stay as text.
            return Integer.parseInt(val);
        } catch (NumberFormatException e) {
            // Pokud to není číslo, vrátíme čistý text
            return val;
        }
    }
}
