/*
 * Exports a database cursor to a timestamped CSV file in an app folder on external storage. The
 * constructor creates the folder and file and wraps the file stream in a CsvWriter. If storage is
 * not writable or the file cannot be opened, writer stays null and writeCursor writes nothing.
 * Otherwise writeCursor streams a header row and every row through the writer, which quotes each
 * cell, then closes the stream, so each exporter writes one cursor.
 */
package app.telemetry;

import android.content.Context;
import android.database.Cursor;
import android.os.Environment;

import app.device.sensor.state.LocationFixResult;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

import meteor.test.and.grade.internet.connection.speed.R;

public class CsvExporter {
    public final String prefix;
    public final Context context;
    public CsvWriter writer;

    public File file;

    public CsvExporter(Context context, String prefix) {
        this.context = context;
        this.prefix = prefix;

        if (Environment.getExternalStorageDirectory().canWrite()) {
            File dir = new File(Environment.getExternalStorageDirectory() + "/" + context.getResources().getString(R.string.app_directory_name) + "/");
            if (dir.exists() || dir.mkdir()) {

                // The name is prefix, underscore, locale date-time and ".csv", with spaces turned
                // into underscores and colons dropped.
                String filename = prefix + "_";
                filename += DateFormat.getDateTimeInstance().format(new Date()) + ".csv";
                filename = filename.replaceAll(" ", "_").replaceAll(":", "");
                file = new File(dir, filename);
                try {
                    // A failure here is ignored; the FileOutputStream below still creates the file
                    // if it can.
                    file.createNewFile();
                } catch (IOException ioe) {
                }

                try {
                    FileOutputStream fos = new FileOutputStream(file);
                    BufferedOutputStream bos = new BufferedOutputStream(fos);

                    this.writer = new CsvWriter(bos);
                } catch (FileNotFoundException fnfe) {
                }
            }
        }
    }

    /**
     * Writes a header row of column names, then one line per cursor row, and closes the file.
     * Every cell is double-quoted and comma-separated, and each line ends with "\n".
     */
    public void writeCursor(Cursor cursor) throws IOException {
        int columnCount = cursor.getColumnCount();
        // No writer means the constructor could not open the file, so the export is skipped
        // without an error.
        if (this.writer == null) {
            return;
        }
        //write head
        for (int i = 0; i < columnCount; i++) {
            boolean isTheEnd = i == columnCount - 1;
            writer.writeCell(cursor.getColumnName(i), isTheEnd);
        }
        writer.stream.write("\n".getBytes());

        //write rows
        cursor.moveToFirst();
        int rowCount = cursor.getCount();

        // Each pass writes one row and advances; the loop ends once moveToNext has moved past the
        // last row to position rowCount.
        while (cursor.getPosition() < rowCount) {
            for (int i = 0; i < columnCount; i++) {
                String value;

                // Latitude and longitude columns are read as doubles to keep full precision. Other
                // float columns go through getFloat, and everything else through getString.
                if (cursor.getColumnName(i).equals(LocationFixResult.LocationAgeField.LATITUDE.name()) || cursor.getColumnName(i).equals(LocationFixResult.LocationAgeField.LONGITUDE.name())) {
                    value = "" + cursor.getDouble(i);
                } else {
                    value = cursor.getType(i) == Cursor.FIELD_TYPE_FLOAT ? "" + cursor.getFloat(i) : cursor.getString(i);
                }

                boolean isTheEnd = i == columnCount - 1;
                writer.writeCell(value, isTheEnd);
            }
            writer.stream.write("\n".getBytes());
            cursor.moveToNext();
        }
        // Closing flushes the buffered bytes to the file; the writer cannot be used again
        // afterwards.
        writer.stream.close();
    }

    public class CsvWriter {
        public final BufferedOutputStream stream;

        public CsvWriter(BufferedOutputStream stream) {
            this.stream = stream;
        }

        /**
         * Wraps the cell in quotes and adds a comma unless it ends the row, so a"b becomes
         * "a""b",. A null cell becomes the text "null" through String.valueOf, and write
         * exceptions are swallowed.
         */
        public void writeCell(String cell, boolean eol) {
            try {
                // A quote inside the cell is doubled, as CSV readers expect.
                cell = "\"" + String.valueOf(cell).replace("\"", "\"\"") + "\"" + (eol ? "" : ",");
                stream.write(cell.getBytes());
            } catch (Exception ignored) {

            }
        }
    }
}
