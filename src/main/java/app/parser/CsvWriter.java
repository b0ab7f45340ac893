/*
 * Writes CSV rows to a Writer: writeHeader writes the names as they are, and writeRow reads each
 * mapped property through its get<Name>() getter and runs the matching processor if there is one.
 * Both go through writeColumns, which quotes columns where needed and ends every row with the
 * configured line end. flush and close go straight to the wrapped Writer.
 */
package app.parser;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

import app.cellprocessor.ColumnProcessor;
import app.prefs.CsvConfig;

/**
 * Writes a header and bean rows as CSV: each name in the mapping is read through its getter.
 * Columns holding the delimiter, a quote, a line break or edge spaces are quoted.
 */
public class CsvWriter implements Closeable {
    private final Writer writer;
    private final CsvConfig preferences;

    public CsvWriter(Writer writer, CsvConfig p_preferences) {
        this.writer = writer;
        this.preferences = p_preferences;
    }

    public void writeHeader(String... header) throws IOException {
        writeColumns(header);
    }

    public void writeRow(Object bean, String[] nameMapping, ColumnProcessor[] processors) throws IOException {
        String[] columns = new String[nameMapping.length];
        for (int i = 0; i < nameMapping.length; i++) {
            Object value;
            try {
                // Only the first letter is upper-cased, so "title" calls getTitle() with no
                // arguments.
                value = bean.getClass().getMethod("get" + Character.toUpperCase(nameMapping[i].charAt(0))
                        + nameMapping[i].substring(1)).invoke(bean);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot read " + nameMapping[i] + " of " + bean.getClass().getName(), e);
            }
            // processors may be null, shorter than the mapping or hold nulls; a column with no
            // processor keeps the value its getter returned.
            if (processors != null && i < processors.length && processors[i] != null) {
                value = processors[i].process(value);
            }
            // A null value is written as an empty column.
            columns[i] = value == null ? "" : value.toString();
        }
        writeColumns(columns);
    }

    private void writeColumns(String[] columns) throws IOException {
        char quote = preferences.getQuoteChar();
        char delimiter = preferences.getDelimiterChar();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < columns.length; i++) {
            if (i > 0) {
                line.append(delimiter);
            }
            String c = columns[i] == null ? "" : columns[i];
            // Edge spaces also force quoting, so " x" is written with quotes around it and keeps
            // its leading space.
            if (c.indexOf(delimiter) >= 0 || c.indexOf(quote) >= 0 || c.indexOf('\n') >= 0 || c.indexOf('\r') >= 0
                    || (c.length() > 0 && (c.charAt(0) == ' ' || c.charAt(c.length() - 1) == ' '))) {
                String q = String.valueOf(quote);
                // Inner quotes are doubled, the form CsvLineSource reads back as one quote, so 5"
                // becomes "5""".
                line.append(quote).append(c.replace(q, q + q)).append(quote);
            } else {
                line.append(c);
            }
        }
        // Each row ends with the configured symbols, "\r\n" for CsvConfig.DEFAULT.
        line.append(preferences.getEndOfLineSymbols());
        writer.write(line.toString());
    }

    public void flush() throws IOException {
        writer.flush();
    }

    @Override
    public void close() throws IOException {
        writer.close();
    }
}
