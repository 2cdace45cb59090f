/*
 * Stand-in for the analytics library's hit builders: a (screen view), b (event) and c
 * (exception). The analytics service is not to be had here; each builder only collects the hit's
 * fields, and a() hands them to the tracker (i).
 */
package com.google.android.gms.analytics;

import java.util.LinkedHashMap;
import java.util.Map;

public class f {

    static class d {

        final Map<String, String> fields = new LinkedHashMap<>();

        d(String hitType) {
            fields.put("&t", hitType);
        }

        public Map<String, String> a() {
            return new LinkedHashMap<>(fields);
        }
    }

    public static class a extends d {

        public a() {
            super("screenview");
        }
    }

    public static class b extends d {

        public b() {
            super("event");
        }

        public b a(String category) {
            fields.put("&ec", category);
            return this;
        }

        public b b(String action) {
            fields.put("&ea", action);
            return this;
        }

        public b c(String label) {
            fields.put("&el", label);
            return this;
        }

        /** A custom dimension. */
        public b a(int index, String value) {
            fields.put("&cd" + index, value);
            return this;
        }
    }

    public static class c extends d {

        public c() {
            super("exception");
        }

        public c a(String description) {
            fields.put("&exd", description);
            return this;
        }

        public c a(boolean fatal) {
            fields.put("&exf", fatal ? "1" : "0");
            return this;
        }
    }
}
