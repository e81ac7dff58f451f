// Stand-in for the app's back-end service: the little JSON it reads and writes (maps, lists, strings, numbers).
package com.pelrofen.backend;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads JSON through one cursor over the text without checking syntax, so whatever character
 * stands where a colon or closing bracket belongs is consumed unchecked; integers with no fraction
 * or exponent become Long, other numbers Double, and write turns every map key into a string
 * through String.valueOf.
 */
final class Json {
    private final String s;
    private int i;

    private Json(String s) {
        this.s = s;
    }

    static Object parse(String text) {
        return new Json(text).value();
    }

    private char next() {
        while (Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        return s.charAt(i);
    }

    private Object value() {
        char c = next();
        if (c == '{' || c == '[') {
            boolean isMap = c == '{';
            Map<String, Object> map = new LinkedHashMap<>();
            List<Object> list = new ArrayList<>();
            i++;
            if (next() == (isMap ? '}' : ']')) {
                i++;
            } else {
                do {
                    if (isMap) {
                        next();
                        String key = string();
                        next();
                        i++; // ':'
                        map.put(key, value());
                    } else {
                        list.add(value());
                    }
                } while (next() == ',' && i++ >= 0);
                i++; // '}' or ']'
            }
            return isMap ? map : list;
        }
        if (c == '"') {
            return string();
        }
        for (Object word : new Object[]{true, false, null}) {
            if (s.startsWith(String.valueOf(word), i)) {
                i += String.valueOf(word).length();
                return word;
            }
        }
        int start = i;
        while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
            i++;
        }
        String number = s.substring(start, i);
        // An integer too long for a long throws NumberFormatException here rather than becoming a
        // Double.
        return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
    }

    private String string() {
        StringBuilder sb = new StringBuilder();
        i++;
        for (char c = s.charAt(i++); c != '"'; c = s.charAt(i++)) {
            if (c == '\\') {
                c = s.charAt(i++);
                int k = "bfnrt".indexOf(c);
                if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i, i + 4), 16);
                    i += 4;
                } else if (k >= 0) {
                    c = "\b\f\n\r\t".charAt(k);
                }
            }
            sb.append(c);
        }
        return sb.toString();
    }

    static String write(Object v) {
        StringBuilder sb = new StringBuilder();
        write(v, sb);
        return sb.toString();
    }

    private static void write(Object v, StringBuilder sb) {
        if (v instanceof Map) {
            sb.append('{');
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                write(String.valueOf(e.getKey()), sb);
                sb.append(':');
                write(e.getValue(), sb);
                sb.append(',');
            }
            close(sb, '}');
        } else if (v instanceof List) {
            sb.append('[');
            for (Object o : (List<?>) v) {
                write(o, sb);
                sb.append(',');
            }
            close(sb, ']');
        } else if (v instanceof String) {
            sb.append('"');
            for (char c : ((String) v).toCharArray()) {
                if (c == '"' || c == '\\') {
                    sb.append('\\').append(c);
                } else if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
            sb.append('"');
        } else {
            sb.append(v);
        }
    }

    private static void close(StringBuilder sb, char c) {
        if (sb.charAt(sb.length() - 1) == ',') {
            sb.setLength(sb.length() - 1);
        }
        sb.append(c);
    }
}
