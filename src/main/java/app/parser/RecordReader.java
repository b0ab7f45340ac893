/*
 * Base for readers that pull one record at a time from a CsvLineSource built over the given
 * Reader. The record's raw lines are kept in a single list that is reused, and successful reads
 * are counted. A subclass calls readNextRecord and then fillRecords. fillRecords hands the pending
 * lines, the column processors, and the current line and record numbers to RecordFiller, which
 * fills the caller's list.
 */
package app.parser;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import app.cellprocessor.ColumnProcessor;
import app.csvutil.RecordFiller;
import app.prefs.CsvConfig;

public abstract class RecordReader implements Closeable {

    private final LineSource source;
    /**
     * The same list is passed to the source on every read. Its contents after a read are whatever
     * readRecord leaves in it.
     */
    private final List<String> pendingLines = new ArrayList<String>();
    private final CsvConfig preferences;
    private int recordCount = 0;

    public RecordReader(Reader reader, CsvConfig p_preferences) {
        Objects.requireNonNull(reader, "reader should not be null");
        Objects.requireNonNull(p_preferences, "preferences should not be null");

        this.preferences = p_preferences;
        source = new CsvLineSource(reader, p_preferences);
    }

    protected List<Object> fillRecords(List<Object> p_records, ColumnProcessor[] p_processors) {
        // The caller's list is filled in place and returned, so the caller can chain on the
        // result.
        RecordFiller.fill(p_records, getPendingLines(), p_processors, getLineNumber(), getRecordCount());
        return p_records;
    }

    @Override
    public void close() throws IOException {
        source.close();
    }

    public int getLineNumber() {
        return source.getLineNumber();
    }

    protected List<String> getPendingLines() {
        return pendingLines;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public int getPendingCount() {
        return pendingLines.size();
    }

    /**
     * recordCount grows only when the source reports a record. For example, three successful reads
     * followed by one false result leave it at 3.
     */
    protected boolean readNextRecord() throws IOException {
        boolean success = source.readRecord(pendingLines);
        if (success) {
            recordCount += 1;
            return true;
        } else {
            return false;
        }
    }

}
