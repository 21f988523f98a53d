/*
 * Reads CSV text whose first row is the header and exposes records through an iterator whose
 * hasNext does the advancing: it fetches and caches the next record, while next and get read that
 * cached record. Callers therefore call hasNext once per record and then next or get; a second
 * hasNext in between skips a record. Header names are stripped of BOM characters so lookups by
 * name work on files saved with a UTF-8 BOM. The static records, hasColumns and validColumns
 * helpers work on a plain CSVParser instead.
 */
package com.belviria.movil.movilpost.utils;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.io.input.BOMInputStream;

public class CSVRecords implements Iterator<CSVRecord> {

    private static final Charset ENCODING = Charset.forName("UTF-8");

    /**
     * Record made current by the last successful hasNext; null until then.
     */
    CSVRecord current;
    /**
     * Zero-based position of current, starting at -1 so the first successful hasNext makes it 0.
     */
    int index = -1;
    public final CSVParser parser;
    public final Map<String, Integer> headers;
    final Iterator<CSVRecord> it;

    public CSVRecords(Reader reader) throws IOException {
        parser = CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(reader);
        headers = cleanMap(parser.getHeaderMap());
        it = parser.iterator();
    }

    public CSVRecords(InputStream inputStream, String charset) throws IOException {
        this(new InputStreamReader(inputStream, charset));
    }

    public CSVRecords(File file) throws IOException {
        // FileReader decodes with the platform default charset, whereas records always reads
        // UTF-8.
        this(new FileReader(file));
    }

    public static Map<String, Integer> cleanMap(Map<String, Integer> map) {
        Map<String, Integer> cleaned = new LinkedHashMap<>(map.size());
        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            // If two headers differ only by BOM characters, the later column index wins for that
            // name.
            cleaned.put(cleanKey(entry.getKey()), entry.getValue());
        }
        return cleaned;
    }

    public static String cleanKey(String key) {
        StringBuilder newKey = new StringBuilder(key.length());
        for (int i = 0; i < key.length(); i++) {
            char ch = key.charAt(i);
            if (ch == '\uFEFF') // BOM de UTF-8
                continue;
            newKey.append(key.charAt(i));
        }
        return newKey.toString();
    }

    @Override
    public boolean hasNext() {
        boolean next = it.hasNext();
        if (next) {
            // Advancing here rather than in next is why hasNext must not be called twice in a row.
            current = it.next();
            index++;
        }
        return next;
    }

    @Override
    public CSVRecord next() {
        return current;
    }

    public String get(String columnname) {
        Integer index = headers.get(columnname);
        // Unknown columns give null instead of an exception.
        if (index == null) {
            return null;
        }
        return next().get(index);
    }

    public boolean isMapped(String columnname) {
        return headers.containsKey(columnname);
    }

    public static CSVParser records(InputStream inputStream) throws IOException {
        // Skips a UTF-8 BOM, which would otherwise stay in the first column's name.
        final InputStream sinBom = BOMInputStream.builder().setInputStream(inputStream).get();
        return CSVFormat.DEFAULT.withFirstRecordAsHeader().parse(new InputStreamReader(sinBom, ENCODING));
    }

    public static boolean hasColumns(CSVParser parser, String... columns) {
        // Checks the parser's own header map, which is not BOM-cleaned the way headers is.
        Map<String, Integer> headers = parser.getHeaderMap();
        for (String column : columns) {
            if (!headers.containsKey(column)) {
                return false;
            }
        }
        return true;
    }

    public static void validColumns(CSVParser parser, String... columns) throws Exception {
        // Throws when any listed column is missing, naming all required columns in the message.
        if (!hasColumns(parser, columns)) {
            throw new Exception("El CSV tiene que contener las siguientes columnas " + Arrays.toString(columns));
        }
    }
}
