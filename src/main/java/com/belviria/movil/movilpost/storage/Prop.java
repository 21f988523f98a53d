/*
 * A java.util.Properties that can also be read through the SharedPreferences read methods, so it
 * can be passed wherever a SharedPreferences is expected. Every put turns the value into a string,
 * and the typed getters parse that text back, with defValue as the fallback. Writing through edit,
 * string sets and change listeners is not supported and throws. load and store move the entries to
 * and from a file, and cifrar replaces one entry with an encrypted form.
 */
package com.belviria.movil.movilpost.storage;

import android.content.SharedPreferences;

import com.belviria.movil.movilpost.utils.Cifrar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import juno.io.IOUtils;
import juno.util.Convert;
import juno.util.Strings;

public class Prop extends Properties implements SharedPreferences {

    @Override
    public Map<String, ?> getAll() {
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<Object, Object> entry : super.entrySet()) {
            // Keys become strings so the map matches the SharedPreferences key type.
            String key = Convert.toString(entry.getKey(), null);
            map.put(key, entry.getValue());
        }
        return map;
    }

    public void cifrar(String name) {
        if (Strings.isEmpty(name))
            return;
        String value = getProperty(name);
        // Missing or empty entries are left unchanged.
        if (Strings.isEmpty(value))
            return;
        setProperty(name, Cifrar.cifrar(value, value));
    }

    @Override
    public Set<String> getStringSet(String name, Set<String> defValue) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String getString(String name, String defValue) {
        String prop = super.getProperty(name, defValue);
        // An empty stored value counts as missing; e.g. a line "key=" in a file returns defValue.
        return Strings.isEmpty(prop) ? defValue : prop;
    }

    @Override
    public int getInt(String name, int defValue) {
        String property = super.getProperty(name);
        // Parsing is left to Convert, with defValue as the fallback; because of put, the stored
        // form is always text.
        return Convert.toInt(property, defValue);
    }

    @Override
    public long getLong(String name, long defValue) {
        String property = super.getProperty(name);
        return Convert.toLong(property, defValue);
    }

    @Override
    public float getFloat(String name, float defValue) {
        String property = super.getProperty(name);
        return Convert.toFloat(property, defValue);
    }

    @Override
    public boolean getBoolean(String name, boolean defValue) {
        String property = super.getProperty(name);
        return Convert.toBool(property, defValue);
    }

    @Override
    public boolean contains(String name) {
        return containsKey(name);
    }

    @Override
    public SharedPreferences.Editor edit() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void registerOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void unregisterOnSharedPreferenceChangeListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public synchronized Object put(Object key, Object value) {
        // Values are stored as strings so the string-based getters can read anything put here.
        return super.put(key, Convert.toString(value, null));
    }

    public boolean load(File file) throws IOException {
        // Returns false without touching the entries when the file does not exist; otherwise the
        // loaded entries are added to the current ones.
        if (!file.exists())
            return false;
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            load(in);
        } finally {
            IOUtils.closeQuietly(in);
        }
        return true;
    }

    public void store(File file, String header) throws IOException {
        FileOutputStream out = null;
        try {
            // FileOutputStream replaces any existing file content; closeQuietly ignores close
            // errors.
            out = new FileOutputStream(file);
            store(out, header);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }
}
