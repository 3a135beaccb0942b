package eu.selvoza.passkeep.helpers;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;

/**
 * Class to help with writing CSV files.
 */
public class CsvWriter {
    private PrintWriter writer;
    private char delimiter;
    private char quoteChar;
    private char escapeChar;
    private String lineEnd;

    public CsvWriter(Writer writer) {
        this(writer, ',', '"', '"', "\n");
    }

    public CsvWriter(Writer writer, char delimiter, char quoteChar, char escapeChar, String lineEnd) {
        this.writer = new PrintWriter(writer);
        this.delimiter = delimiter;
        this.quoteChar = quoteChar;
        this.escapeChar = escapeChar;
        this.lineEnd = lineEnd;
    }

    public void writeNext(String[] nextLine) {
        if (nextLine == null) {
            return;
        }

        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < nextLine.length; i++) {
            if (i != 0) {
                sb.append(delimiter);
            }
            String currentItem = nextLine[i];
            if (currentItem == null) {
                continue;
            }
            if (quoteChar != '\u0000') {
                sb.append(quoteChar);
            }
            for (int j = 0; j < currentItem.length(); j++) {
                char ch = currentItem.charAt(j);
                if ((escapeChar != '\u0000') && (ch == quoteChar)) {
                    sb.append(escapeChar).append(ch);
                } else if ((escapeChar != '\u0000') && (ch == escapeChar)) {
                    sb.append(escapeChar).append(ch);
                } else {
                    sb.append(ch);
                }
            }
            if (quoteChar != '\u0000') {
                sb.append(quoteChar);
            }
        }

        sb.append(lineEnd);
        writer.write(sb.toString());
    }

    public void close() throws IOException {
        writer.flush();
        // PrintWriter keeps its write errors to itself; checkError tells if any occurred.
        boolean failed = writer.checkError();
        writer.close();
        if (failed) throw new IOException("CSV data could not be written");
    }
}
