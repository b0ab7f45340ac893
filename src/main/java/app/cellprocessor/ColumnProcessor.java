package app.cellprocessor;

/**
 * Converts one column value, when reading (text to property) or writing (property to text).
 */
public interface ColumnProcessor {
    public Object process(Object value);
}
