package app.processors;

import app.cellprocessor.ColumnProcessor;

/**
 * Default processor: passes the value through unchanged (null stays null).
 */
public class ColumnProcessorImpl implements ColumnProcessor {

    @Override
    public Object process(Object value) {
        return value;
    }

    @Override
    public String toString() {
        return "ColumnProcessorImpl";
    }
}
