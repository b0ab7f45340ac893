package app.parser;

import java.io.Closeable;
import java.io.IOException;
import java.util.List;

/**
 * readRecord returns false when no record was read. RecordReader counts records by this result.
 */
public interface LineSource extends Closeable {

    /**
     * Reads the next record from the source into the given list.
     */
    public boolean readRecord(List<String> destination) throws IOException;

    public int getLineNumber();
}
