/*
 * Turns the query part of a URL-like string into a key-value map. extractQuery takes the text
 * after the first '?', and parseParams splits it on '&' and then '='. Values are not URL-decoded.
 * Null is returned when the input or its query is empty.
 */
package com.pelrofen.salesforcecard.util;

import android.text.TextUtils;

import java.util.HashMap;

public class UrlParams {

    public static HashMap<String, String> parseParams(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        String values = extractQuery(s);
        if (TextUtils.isEmpty(values)) {
            return null;
        }

        HashMap<String, String> result = new HashMap<>();
        String[] array = values.split("[&]");
        for (String v : array) {
            String[] array1 = v.split("[=]");
            // split drops trailing empty strings, so both "b" and "b=" give one element and are
            // skipped: "a=1&b&c=3" yields {a=1, c=3}.
            if (array1.length <= 1)
                continue;
            // The value is only the text between the first and second '='. "a==b" stores "" for a,
            // and "a=x=y" stores "x".
            if (!TextUtils.isEmpty(array1[1])) {
                result.put(array1[0], array1[1]);
            } else {
                result.put(array1[0], "");
            }
        }
        return result;
    }

    private static String extractQuery(String s) {
        if (TextUtils.isEmpty(s)) {
            return null;
        }
        s = s.trim();

        // Only the segment between the first and second '?' is kept, so "x?a=1?b=2" yields "a=1".
        String[] array = s.split("[?]");
        if (array.length <= 1 || array[1] == null) {
            return null;
        }

        return array[1];
    }
}
