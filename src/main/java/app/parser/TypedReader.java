/*
 * Declares reading a record as the given bean type, using header names and optional overriding
 * column processors.
 */
package app.parser;

import java.io.Closeable;
import java.io.IOException;

import app.cellprocessor.ColumnProcessor;

public interface TypedReader extends Closeable {

    public <T> T readAs(Class<T> p_rowBeanType, String[] header, ColumnProcessor... p_overriddenProcessors) throws IOException;
}
