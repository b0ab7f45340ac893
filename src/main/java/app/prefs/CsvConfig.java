package app.prefs;

/**
 * Quote character, delimiter and line end of a CSV file. DEFAULT is the comma-separated form.
 */
public final class CsvConfig {
    public static final CsvConfig DEFAULT = new CsvConfig('"', ',', "\r\n");

    private final char quoteChar;
    private final char delimiterChar;
    private final String endOfLineSymbols;

    public CsvConfig(char quoteChar, char delimiterChar, String endOfLineSymbols) {
        this.quoteChar = quoteChar;
        this.delimiterChar = delimiterChar;
        this.endOfLineSymbols = endOfLineSymbols;
    }

    public char getQuoteChar() {
        return quoteChar;
    }

    public char getDelimiterChar() {
        return delimiterChar;
    }

    public String getEndOfLineSymbols() {
        return endOfLineSymbols;
    }
}
