/*
 * Result of a CSV data export: OK with code 0, KO with code 1.
 */
package it.resis.elios4you.framework.data;

public enum CsvDataExportResult {
    OK(0),
    KO(1);

    private int code = 0;

    CsvDataExportResult(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }
}
