/*
 * Maps each CSV record onto a new bean: records come from the RecordReader base class, and
 * header[i] names the property that column i sets through a public set<Name>(String) method. The
 * bean class needs a no-argument constructor, and null is returned once input runs out.
 */
package app.parser;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import app.cellprocessor.ColumnProcessor;
import app.prefs.CsvConfig;

/**
 * Reads CSV rows into beans: each header name is a String property set through its setter. A
 * first row that repeats the header names (as CsvWriter writes it) is skipped.
 */
public class CsvReader extends RecordReader implements TypedReader {

    public CsvReader(Reader reader, CsvConfig p_preferences) {
        super(reader, p_preferences);
    }

    public <T> T readRow(Class<T> p_rowBeanType, String[] header, ColumnProcessor... p_processors) throws IOException {
        return readAs(p_rowBeanType, header, p_processors);
    }

    @Override
    public <T> T readAs(Class<T> p_rowBeanType, String[] header, ColumnProcessor... p_overriddenProcessors) throws IOException {
        if (!readNextRecord()) {
            return null;
        }
        // Only the first record is tested: if its columns equal the header names (ignoring case
        // and surrounding spaces), it is dropped and the next record used, or null is returned if
        // there is none.
        if (getRecordCount() == 1 && isHeader(header) && !readNextRecord()) {
            return null;
        }
        List<Object> values = fillRecords(new ArrayList<Object>(), p_overriddenProcessors);
        try {
            T bean = p_rowBeanType.getDeclaredConstructor().newInstance();
            for (int i = 0; i < header.length; i++) {
                // A null header entry leaves that column unset.
                if (header[i] == null) {
                    continue;
                }
                // Only the first letter is upper-cased, so "title" calls setTitle(String).
                Method setter = p_rowBeanType.getMethod("set" + Character.toUpperCase(header[i].charAt(0))
                        + header[i].substring(1), String.class);
                Object value = values.get(i);
                // Non-null values are passed as their toString().
                setter.invoke(bean, value == null ? null : value.toString());
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot fill " + p_rowBeanType.getName() + " at line " + getLineNumber(), e);
        }
    }

    private boolean isHeader(String[] header) {
        List<String> row = getPendingLines();
        // A row with a different column count, such as 3 columns against 4 names, is never taken
        // as the header.
        if (row.size() != header.length) {
            return false;
        }
        for (int i = 0; i < header.length; i++) {
            if (!row.get(i).trim().equalsIgnoreCase(header[i])) {
                return false;
            }
        }
        return true;
    }
}
