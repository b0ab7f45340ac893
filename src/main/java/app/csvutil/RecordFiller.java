package app.csvutil;

import java.util.List;

import app.cellprocessor.ColumnProcessor;

public final class RecordFiller {

    private RecordFiller() {
    }

    /**
     * Runs each column through its processor into destination. A row whose column count differs
     * from the processor count is malformed and throws IllegalArgumentException.
     */
    public static void fill(List<Object> destination, List<String> source, ColumnProcessor[] processors, int lineNo, int rowNo) {
        if (source.size() != processors.length) {
            throw new IllegalArgumentException("line " + lineNo + " (row " + rowNo + ") has " + source.size()
                    + " columns, expected " + processors.length);
        }
        destination.clear();
        for (int i = 0; i < processors.length; i++) {
            Object value = source.get(i);
            destination.add(processors[i] == null ? value : processors[i].process(value));
        }
    }
}
