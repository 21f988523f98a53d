package com.belviria.movil.movilpost.utils;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Values of the current session, kept in memory only. They are gone when the process dies, so
 * screens check has() on return from the background.
 */
public final class Session {

    private static final Map<String, Object> valores = new ConcurrentHashMap<>();

    private Session() {}

    public static boolean has(String key) {
        return valores.containsKey(key);
    }

    public static Object get(String key) {
        return valores.get(key);
    }

    /**
     * A null value removes the key.
     */
    public static void put(String key, Object value) {
        if (value == null) valores.remove(key);
        else valores.put(key, value);
    }
}
