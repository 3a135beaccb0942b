/*
 * Reads a CSV backup into Password objects, choosing the parser from the header. A 16-column
 * header selects the format whose rows carry an id and optional custom-field columns, where
 * further rows with the same id add more fields. Otherwise each row is read on its own by its
 * column count (7, 8 or 10). The reader's mark and reset undo the one line read ahead while
 * collecting custom fields. A toast reports success or the first exception, and the passwords
 * parsed so far are returned either way.
 */
package eu.selvoza.passkeep.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import eu.selvoza.passkeep.R;
import eu.selvoza.passkeep.model.CustomField;
import eu.selvoza.passkeep.model.Password;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CsvImporter {

    /** A comma followed by an even number of quotes, so not inside a quoted value. */
    private static final String COMMA_OUTSIDE_QUOTES = ",(?=(?:[^\"]*\"[^\"]*\")*[^\"]*$)";

    /**
     * Any exception ends the loop and is only reported by toast, so the result can be empty or
     * hold just the rows parsed before the failure. An empty file makes headerLine null and goes
     * down the same failure path.
     */
    public static ArrayList<Password> importCsv(String csvFile, Context context) {
        BufferedReader br = null;
        String line;
        ArrayList<Password> passwords = new ArrayList<Password>();
        try {
            br = new BufferedReader(new FileReader(csvFile));
            String headerLine = br.readLine();
            // Splits on commas outside quoted values. String.split also drops trailing empty
            // columns, which can change the length checks below.
            int splitLength = headerLine.split(COMMA_OUTSIDE_QUOTES).length;
            // Only the exact count 16 selects the custom-field format; a header of any other width
            // falls back to per-row parsing by column count.
            boolean hasCustomFields = splitLength == 16;
            System.out.println("Header line: " + headerLine);
            System.out.println("Is new CSV format: " + hasCustomFields);
            // The mark limit is the file's length, so no line can outrun a mark.
            final int markLimit = (int) new File(csvFile).length();

            while ((line = br.readLine()) != null) {
                // use comma as separator
                String[] cols = line.split(COMMA_OUTSIDE_QUOTES);
                Password pass = null;
                if (cols.length > 0) {
                    if (hasCustomFields) {
                        // Marks the position so a read-ahead line can be undone.
                        br.mark(markLimit);
                        ArrayList<CustomField> customFields = new ArrayList<>();
                        // Quotes are stripped from every column. Columns 0 and 7 are parsed as
                        // integers, so a non-numeric value or a row with fewer than 10 columns
                        // throws and ends the import in the catch below.
                        pass = new Password(
                                Integer.parseInt(cols[0].replaceAll("\"", "")),
                                cols[1].replaceAll("\"", ""),
                                cols[3].replaceAll("\"", ""),
                                cols[2].replaceAll("\"", ""),
                                cols[9].replaceAll("\"", ""),
                                cols[4].replaceAll("\"", ""),
                                cols[8].replaceAll("\"", ""),
                                cols[5].replaceAll("\"", ""),
                                cols[6].replaceAll("\"", ""),
                                Integer.parseInt(cols[7].replaceAll("\"", "")),
                                customFields);
                        boolean hasMoreFields = false;

                        // More than 10 columns means the row carries its first custom field in
                        // columns 10 to 14. Column 10 is the field id, 13 the owning password id,
                        // and 14 is 1 for a password-type field; 11 and 12 go to the constructor
                        // as its text values.
                        if (cols.length > 10) {
                            int fieldId = Integer.parseInt(cols[10].replaceAll("\"", ""));
                            int fieldPasswordId = Integer.parseInt(cols[13].replaceAll("\"", ""));
                            boolean isPassword = Integer.parseInt(cols[14].replaceAll("\"", "")) == 1;

                            CustomField customField = new CustomField(fieldId, fieldPasswordId, cols[11].replaceAll("\"", ""), cols[12].replaceAll("\"", ""), isPassword, false);
                            Log.i("TEST1", customField.toString());
                            customFields.add(customField);

                            String nextField;
                            // Reads ahead while following rows have the same id in column 0. For
                            // example, rows with ids 3, 3, 3, 4 give entry 3 three fields, and the
                            // row with id 4 ends the loop.
                            while ((nextField = br.readLine()) != null) {
                                String[] customFieldsCols = nextField.split(COMMA_OUTSIDE_QUOTES);
                                String nextIdStr = customFieldsCols[0].replaceAll("\"", "");
                                int nextId = Integer.parseInt(nextIdStr);
                                if (pass.getId() == nextId) {
                                    // move on to adding another field
                                    hasMoreFields = true;
                                    fieldId = Integer.parseInt(customFieldsCols[10].replaceAll("\"", ""));
                                    fieldPasswordId = Integer.parseInt(customFieldsCols[13].replaceAll("\"", ""));
                                    isPassword = Integer.parseInt(customFieldsCols[14].replaceAll("\"", "")) == 1;

                                    customField = new CustomField(fieldId,
                                            fieldPasswordId,
                                            customFieldsCols[11].replaceAll("\"", ""),
                                            customFieldsCols[12].replaceAll("\"", ""), isPassword, false);
                                    Log.i("TEST2", customField.toString());
                                    customFields.add(customField);
                                    // remember the position after this entry's last custom field line
                                    br.mark(markLimit);
                                } else {
                                    break;
                                }
                            }
                        }

                        // setCustomFields is called only when at least one extra row matched; a
                        // single-field entry keeps the list given to the constructor.
                        if (hasMoreFields) {
                            pass.setCustomFields(customFields);
                        }
                        // need to reset here as we've read ahead a line which belongs to the next entry
                        br.reset();
                    } else {
                        // Older formats are read by position without stripping quotes. A row with
                        // any column count other than 7, 8 or 10 yields no Password and is
                        // skipped.
                        switch (cols.length) {
                            case 7:
                                // These rows get id -1. The 7-column layout passes an empty string
                                // where the 8-column layout passes column 7.
                                pass = new Password(-1, cols[0], cols[2], cols[1], "", cols[3],
                                        "", cols[4], cols[5], Integer.parseInt(cols[6]), null);
                                break;
                            case 8:
                                pass = new Password(-1, cols[0], cols[2], cols[1], "", cols[3],
                                        cols[7], cols[4], cols[5], Integer.parseInt(cols[6]), null);
                                break;
                            case 10: //old format to be imported
                                ArrayList<CustomField> customFields = new ArrayList<CustomField>();

                                // A non-empty column 3 in the 10-column layout becomes a
                                // password-type custom field named "Password2".
                                if (!TextUtils.isEmpty(cols[3])) {
                                    CustomField customField = new CustomField(-1, -1, "Password2", cols[3], true, false);
                                    customFields.add(customField);
                                }

                                String dateStr = cols[6];
                                if (!TextUtils.isEmpty(dateStr)) {
                                    try {
                                        // Rewrites the stored date from the device locale's long
                                        // form into a fixed numeric form. For example, "March 5
                                        // 2016 14:30" becomes "2016-03-05 14:30:00" under an
                                        // English locale. If parsing fails, the original text is
                                        // kept.
                                        DateFormat parser = new SimpleDateFormat("MMMM d y HH:mm", Locale.getDefault());
                                        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
                                        dateStr = formatter.format(parser.parse(dateStr));
                                    } catch (ParseException e) {
                                        Log.e(CsvImporter.class.getSimpleName(), "Error parsing old date");
                                        e.printStackTrace();
                                    }
                                }

                                pass = new Password(-1, cols[0], cols[2], cols[1], cols[7],
                                        cols[4], cols[8], cols[5], dateStr, Integer.parseInt(cols[9]), customFields);
                                break;
                        }
                    }
                }

                if (pass != null)
                    passwords.add(pass);
            }
            // The file path is appended directly to the success message, with no separator.
            Toast.makeText(context, context.getString(R.string.toast_message_restore_success) + csvFile, Toast.LENGTH_SHORT)
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.toast_message_restore_failed)
                            + e.getMessage(),
                    Toast.LENGTH_SHORT).show();
        } finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        return passwords;
    }
}
