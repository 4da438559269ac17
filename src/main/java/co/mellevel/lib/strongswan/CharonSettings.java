package co.mellevel.lib.strongswan;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the settings text handed to charon: dotted keys become nested sections, e.g.
 * "connection.server" gives "connection {\n server = \"host\"\n}\n". Booleans are written as 1 or
 * 0; null values are left out.
 */
public class CharonSettings {
    private final Map<String, Object> root = new LinkedHashMap<>();

    @SuppressWarnings("unchecked")
    public CharonSettings put(String key, String value) {
        // A null value adds nothing and leaves any earlier value for the key in place.
        if (value == null) return this;
        Map<String, Object> section = root;
        String[] parts = key.split("\\.");
        for (int i = 0; i < parts.length - 1; i++) {
            Object child = section.get(parts[i]);
            // A plain value already stored at a section name is replaced by a section, e.g.
            // put("a","1") then put("a.b","2") writes only a { b = "2" }.
            if (!(child instanceof Map)) {
                child = new LinkedHashMap<String, Object>();
                section.put(parts[i], child);
            }
            section = (Map<String, Object>) child;
        }
        // If the key already names a section, the whole section is replaced by this value.
        section.put(parts[parts.length - 1], value);
        return this;
    }

    public CharonSettings put(String key, boolean value) {
        return put(key, value ? "1" : "0");
    }

    public CharonSettings put(String key, int value) {
        return put(key, String.valueOf(value));
    }

    public String build() {
        StringBuilder out = new StringBuilder();
        write(out, root);
        return out.toString();
    }

    @SuppressWarnings("unchecked")
    private void write(StringBuilder out, Map<String, Object> section) {
        // Keys are written in the order they were first put.
        for (Map.Entry<String, Object> entry : section.entrySet()) {
            if (entry.getValue() instanceof Map) {
                out.append(entry.getKey()).append(" {\n");
                write(out, (Map<String, Object>) entry.getValue());
                out.append("}\n");
            } else {
                // Backslashes are escaped before quotes, so the quote escapes are not doubled; a"b
                // is written as a\"b.
                String value = ((String) entry.getValue()).replace("\\", "\\\\").replace("\"", "\\\"");
                out.append(entry.getKey()).append(" = \"").append(value).append("\"\n");
            }
        }
    }
}
