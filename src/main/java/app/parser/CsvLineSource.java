/*
 * Reads one CSV record per call from the lines the base class supplies, splitting on the delimiter
 * and honouring the quote character, both taken from CsvConfig at construction. A quoted column
 * that is still open at the end of a line pulls in the next line, joined with '\n', so one record
 * can span several physical lines.
 */
package app.parser;

import java.io.IOException;
import java.io.Reader;
import java.util.List;

import app.prefs.CsvConfig;

/**
 * Splits CSV lines into columns. A quoted column may hold delimiters, doubled quotes and line
 * breaks; empty lines are skipped.
 */
public class CsvLineSource extends LineSourceBase {
    private final char quote;
    private final char delimiter;

    public CsvLineSource(Reader reader, CsvConfig p_preferences) {
        super(reader, p_preferences);
        this.quote = p_preferences.getQuoteChar();
        this.delimiter = p_preferences.getDelimiterChar();
    }

    @Override
    public boolean readRecord(List<String> destination) throws IOException {
        // The caller's list is cleared first, so one list can be reused for every record; when
        // false is returned it stays empty.
        destination.clear();
        String line;
        // Blank lines are skipped, and end of input before any non-empty line returns false.
        do {
            line = readLine();
            if (line == null) {
                return false;
            }
        } while (line.length() == 0);

        StringBuilder column = new StringBuilder();
        boolean inQuotes = false;
        // The first line's number is kept for the error raised if the quote never closes.
        int start = getLineNumber();
        while (true) {
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                if (inQuotes) {
                    // Inside quotes, a doubled quote gives one literal quote and skips the second,
                    // so a""b reads as a"b.
                    if (c == quote && i + 1 < line.length() && line.charAt(i + 1) == quote) {
                        column.append(quote);
                        i++;
                    } else if (c == quote) {
                        inQuotes = false;
                    } else {
                        column.append(c);
                    }
                } else if (c == delimiter) {
                    destination.add(column.toString());
                    column.setLength(0);
                } else if (c == quote && column.length() == 0) {
                    inQuotes = true;
                } else {
                    column.append(c);
                }
            }
            if (!inQuotes) {
                break;
            }
            line = readLine();
            if (line == null) {
                throw new IOException("end of file inside a quoted column that starts on line " + start);
            }
            column.append('\n');
        }
        // The last column is added after the loop, so a,b, gives three columns, the last one
        // empty.
        destination.add(column.toString());
        return true;
    }
}
