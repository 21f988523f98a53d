/*
 * Writes the loaded report to a new temp file as CSV in the default Commons CSV format: a header
 * row of the column names, then one row per record.
 */
package com.belviria.movil.movilpost.reporte.internal;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

public class ReportCsv extends ReportIt {

    public ReportCsv(String nombre) {
        super(nombre);
    }

    @Override
    public File toFile() throws IOException {
        return toCsv();
    }

    public File toCsv() throws IOException {
        File temp = crearTemp();
        // Try-with-resources closes the printer and its writer even if writing a row fails.
        try (CSVPrinter printer = new CSVPrinter(new FileWriter(temp), CSVFormat.DEFAULT)) {
            printer.printRecord(columns);
            for (Object[] record : records)
                printer.printRecord(record);
            printer.flush();
        }
        return temp;
    }
}
