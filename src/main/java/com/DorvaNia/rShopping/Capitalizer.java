/*
 * Lowercases a name. When the capitalize-names preference is on, it also uppercases the first
 * character at the start of the text and after a space, '.', '(', '"', '?', '!', or an inverted
 * question or exclamation mark. Null or empty input returns an empty string. Example: "hello
 * (WORLD)" becomes "Hello (World)".
 */
package com.DorvaNia.rShopping;

import android.content.Context;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

abstract class Capitalizer {
    public static String capitalizeWords(Context context, String name) {
        StringBuilder sb = new StringBuilder();
        int c;

        if (name != null && name.length() != 0) {
            if (Prefs.FeatureFlag.RSS_CAPITALIZE_NAMES.isEnabled(context)) {
                boolean wasSpace = true;
                Reader reader = new StringReader(name.toLowerCase());
                while (true) {
                    try {
                        c = reader.read();
                    } catch (IOException e) {
                        break;
                    }
                    if (c == -1)
                        break;
                    // Any other character clears wasSpace, digits included, so "2nd" stays
                    // lowercase after the digit.
                    if (c == ' ' || c == '.' || c == '(' || c == '"' || c == '?' || c == '!' || c == '\u00BF' || c == '\u00A1')
                        wasSpace = true;
                    else {
                        if (wasSpace) {
                            c = Character.toUpperCase((char)c);
                            wasSpace = false;
                        }
                    }
                    sb.append((char)c);
                }
            } else {
                sb.append(name.toLowerCase());
            }
        }
        return sb.toString();
    }
}
