/*
 * Abstract base that wraps the given Reader in a LineNumberReader, so that subclasses read lines
 * through readLine while close and getLineNumber use the same wrapper. Both constructor arguments
 * must be non-null.
 */
package app.parser;

import java.io.IOException;
import java.io.LineNumberReader;
import java.io.Reader;
import java.util.Objects;

import app.prefs.CsvConfig;

/**
 * Delegates line reading to the nested LineNumberReader
 */
public abstract class LineSourceBase implements LineSource {
    private final LineNumberReader reader;
    private final CsvConfig preferences;

    /**
     * Both checks run before the reader is wrapped, so a null argument throws NullPointerException
     * with the given message and no LineNumberReader is created.
     */
    public LineSourceBase(Reader reader, CsvConfig p_preferences) {
        Objects.requireNonNull(reader, "reader should not be null");
        Objects.requireNonNull(p_preferences, "preferences should not be null");
        this.preferences = p_preferences;
        this.reader = new LineNumberReader(reader);
    }

    protected String readLine() throws IOException {
        return reader.readLine();
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }

    @Override
    public int getLineNumber() {
        // This counts the lines consumed so far through readLine. It is 0 before the first read.
        return reader.getLineNumber();
    }

}
