/*
 * Exports a Syncone database in the background as a zip holding a JSON dump plus attached files.
 * It then either moves the zip to the public Downloads folder with a share option, or uploads it
 * to a support endpoint. doInBackground counts tables, fields and records first. It then streams
 * settings, so_tables rows, so_fields rows, every record as an insert command and file references
 * into a JSON file in the cache, while writeFilesFromCursor and writeWelcomeFiles put the file
 * bytes into the zip. The write helpers share progressStep, progressCurrent and progressTotal:
 * setProgressStep resets them per phase, and getProgressBar maps them onto one 0–1 bar shown by
 * onProgressUpdate.
 */
package info.done.nios4.export;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.JsonWriter;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.MasterWS;
import info.done.nios4.utils.io.FileCacheUtils;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * The result type is Object because doInBackground returns the finished zip File, the Exception
 * that stopped the export, or null when the activity is gone. onPostExecute tells these apart with
 * instanceof.
 */
public class ExportSynconeDatabase extends AsyncTask<Void, Void, Object> {

    /**
     * Subfolder of the external cache dir, or of the internal cache dir when external storage is
     * unavailable, that holds both the temporary JSON and the zip.
     */
    private static final String EXPORT_CACHE_FOLDER = "export/";
    /**
     * Progress is published once every this many rows. With 50, rows 50, 100, 150 and so on each
     * trigger onProgressUpdate, so large tables don't post an update for every row.
     */
    private static final long PROGRESS_EVERY = 50;

    /**
     * Chooses what onPostExecute does with the finished zip.
     */
    public enum Reason {
        EXPORT, // Esporta database
        SEND_TO_SUPPORT, // Invia database a assistenza
    }

    /**
     * Phases in the order doInBackground runs them. getProgressBar gives each a fixed slice of the
     * bar: 0–10%, 10–30%, 30–80% and 80–100%.
     */
    public enum ProgressStep {
        EXPORTING_TABLES,
        EXPORTING_FIELDS,
        EXPORTING_RECORDS,
        EXPORTING_FILES,
    }

    /**
     * Full export: record attachments are included in the zip.
     */
    public static ExportSynconeDatabase export(final Activity activity, ProgressOverlayUtil progressOverlay, Database database) {
        return new ExportSynconeDatabase(Reason.EXPORT, activity, progressOverlay, database, true);
    }

    /**
     * Support upload: exportFiles is false, so record attachments are skipped. Welcome-folder
     * files and the JSON dump still go into the zip.
     */
    public static ExportSynconeDatabase sendToSupport(final Activity activity, ProgressOverlayUtil progressOverlay, Database database) {
        return new ExportSynconeDatabase(Reason.SEND_TO_SUPPORT, activity, progressOverlay, database, false);
    }

    /**
     * Activity and overlay are held weakly so the task does not keep them alive; every later use
     * re-reads get() and handles null.
     */
    private ExportSynconeDatabase(final Reason reason, final Activity activity, ProgressOverlayUtil progressOverlay, Database database, boolean exportFiles) {
        this.reason = reason;
        this.activity = new WeakReference<>(activity);
        this.progressOverlay = new WeakReference<>(progressOverlay);
        this.database = database;
        this.exportFiles = exportFiles;
    }

    private final WeakReference<Activity> activity;
    private final WeakReference<ProgressOverlayUtil> progressOverlay;
    private final Database database;
    private final boolean exportFiles;
    /**
     * Progress state is written by the write helpers on the background thread and read by
     * onProgressUpdate on the UI thread. setProgressStep resets the counter to 0 at each phase.
     */
    private ProgressStep progressStep;
    private long progressCurrent = 0;
    private long progressTotal = 0;
    private final Reason reason;

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        if (progressOverlay.get() != null) {
            progressOverlay.get().show();
        }
    }

    @Override
    protected Object doInBackground(Void... voids) {
        // Without an activity there is no context to open the database or resolve cache paths. The
        // task then returns null, and onPostExecute does nothing beyond hiding the overlay.
        final Context context = activity.get();
        if (context == null) {
            return null;
        }

        final Syncone syncone = database.syncone(context);
        final SynconeFileManager fileManager = database.fileManager(context);

        // The database is closed in finally only when this call returned true.
        final boolean wasOpen = syncone.openDatabase();

        OutputStream outputJsonStream = null;
        ZipOutputStream outputZipStream = null;
        FileInputStream inputFileStream = null;
        JsonWriter outputJsonWriter = null;
        File outputJsonFile;
        File outputZipFile;

        // Table names come from so_tables, sorted by name. The same list drives the up-front
        // counts, the record export and the file export.
        final List<ContentValues> tables = syncone.modelForTable("so_tables", new String[] { "tablename" }, null, null, null, new String[] { "tablename" });
        // Totals are gathered before writing so each phase has a denominator for the bar.
        // recordsCount sums COUNT(*) over all tables and is reused as the total for both the
        // records and the files phases.
        final long tablesCount = tables.size();
        final long fieldsCount = countRecords(syncone, "so_fields");
        long recordsCount = 0;

        for (final ContentValues table : tables) {
            final String tableName = table.getAsString("tablename");
            recordsCount += countRecords(syncone, tableName);
        }

        try {
            // The base name prefers the label and falls back to the name when the label is blank.
            // It is then sanitized for use as a file name and shared by the JSON and the zip.
            final String fileNameBase = FilenameUtils.sanitizeFilename(StringUtils.defaultIfBlank(database.label, database.name));

            final File cacheFolder = new File(ObjectUtils.defaultIfNull(context.getExternalCacheDir(), context.getCacheDir()), EXPORT_CACHE_FOLDER);

            outputJsonFile = new File(cacheFolder, fileNameBase + ".json");

            FileCacheUtils.clearCacheFolder(cacheFolder, 24);

            // openOutputStream creates missing parent folders, so the export subfolder need not
            // exist yet.
            outputJsonStream = FileUtils.openOutputStream(outputJsonFile);
            outputJsonWriter = new JsonWriter(new BufferedWriter(new OutputStreamWriter(outputJsonStream, "UTF-8")));
            outputJsonWriter.setIndent("  ");
            outputJsonWriter.beginObject();

            final JSONObject settings = syncone.getSynconeSettings();

            // The data object is a header: template 1, the two seeds, the label, LIM and a
            // timestamp, followed by any copied settings. It stays open until the tables section
            // starts.
            outputJsonWriter.name("data").beginObject();
            outputJsonWriter.name("TEMPLATE").value(1);
            outputJsonWriter.name("SSEED").value(settings.optString("SSEED", ""));
            outputJsonWriter.name("SEED").value(database.getSeed(syncone));
            outputJsonWriter.name("ETI").value(database.label);
            outputJsonWriter.name("LIM").value(settings.optString("LIM", ""));

            // The timestamp is formatted day/month/year with a 24-hour clock in the device's time
            // zone.
            outputJsonWriter.name("DATE").value(new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.ITALIAN).format(new Date()));

            // Copia le impostazioni scalari presenti
            final String[] settingsToCopy = { "LLOGO", "TLOGO", "LWELCOME", "LHELP", "TWE", "DWE", "TBWE", "LBWE", "CSWE", "TCWE", "DCWE", "BCWE", "BFCWE", "IMWE", "CSDB", "CTDB", "WELCOME", "BCWE2", "BFCWE2", "ABWE", "PBWE", "ABWE2", "TBWE2", "PBWE2" };
            // Only keys present in the settings are considered, and each is written only when its
            // value is a number, boolean or string. An absent key produces no entry rather than a
            // null.
            for (String settingToCopy : settingsToCopy) {
                if (settings.has(settingToCopy)) {
                    writeScalarValueIfPossible(outputJsonWriter, settingToCopy, settings.opt(settingToCopy));
                }
            }

            // BOXW: array di oggetti, anche serializzato come stringa
            try {
                // BOXW may be stored as a JSONArray or as its string form; a string is parsed
                // first. Only object elements are written, and inside each only scalar values. Any
                // failure in this block is swallowed so the rest of the export continues.
                if (settings.has("BOXW")) {
                    Object boxwData = settings.opt("BOXW");
                    if (boxwData instanceof String) {
                        boxwData = new JSONArray((String) boxwData);
                    }

                    if (boxwData instanceof JSONArray) {
                        outputJsonWriter.name("BOXW").beginArray();

                        for (int i = 0; i < ((JSONArray) boxwData).length(); i++) {
                            final JSONObject box = ((JSONArray) boxwData).optJSONObject(i);
                            if (box != null) {
                                outputJsonWriter.beginObject();

                                final Iterator<String> keys = box.keys();
                                while (keys.hasNext()) {
                                    final String key = keys.next();
                                    writeScalarValueIfPossible(outputJsonWriter, key, box.opt(key));
                                }

                                outputJsonWriter.endObject();
                            }
                        }

                        outputJsonWriter.endArray();
                    }
                }
            } catch (Exception ignored) {
            }

            // Tabelle
            {
                // Closes the data object. This must come before the tables name, or tables would
                // be nested inside the header.
                outputJsonWriter.endObject();

                this.setProgressStep(ProgressStep.EXPORTING_TABLES, tablesCount);

                outputJsonWriter.name("tables");
                // syncno is left out of every so_tables row. writeJsonArrayFromCursor closes the
                // cursor.
                writeJsonArrayFromCursor(outputJsonWriter, syncone.getSQLiteDatabase().rawQuery("SELECT * FROM so_tables", null), new String[]{"syncno"});
            }

            // Campi
            {
                this.setProgressStep(ProgressStep.EXPORTING_FIELDS, fieldsCount);

                outputJsonWriter.name("fields");
                // so_fields rows are written with every column kept.
                writeJsonArrayFromCursor(outputJsonWriter, syncone.getSQLiteDatabase().rawQuery("SELECT * FROM so_fields", null), null);
            }

            // Record
            {
                this.setProgressStep(ProgressStep.EXPORTING_RECORDS, recordsCount);

                // sync_box lists every row of every table as an insert command. A table whose
                // query or write fails is logged and skipped, so one table cannot abort the
                // export.
                outputJsonWriter.name("sync_box").beginArray();

                for (final ContentValues table : tables) {
                    final String tableName = table.getAsString("tablename");

                    try (final Cursor c = syncone.getSQLiteDatabase().query(tableName, null, null, null, null, null, null)) {
                        writeSyncBoxFromCursor(outputJsonWriter, c, tableName);
                    } catch (Exception e) {
                        Timber.e(e);
                    }
                }

                outputJsonWriter.endArray();
            }

            // File
            {
                // The zip is opened before the file section because attachment bytes are streamed
                // into it while their references go to the JSON. Its extension comes from a string
                // resource.
                outputZipFile = new File(cacheFolder, fileNameBase + "." + context.getString(R.string.config_file_extension));
                outputZipStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(outputZipFile)));

                // The total is recordsCount because this phase advances per row. Tables with file
                // fields add one per row in writeFilesFromCursor; tables without them add their
                // whole count at once.
                this.setProgressStep(ProgressStep.EXPORTING_FILES, recordsCount);

                outputJsonWriter.name("file").beginArray();

                // When exportFiles is false, the file array still exists but holds only
                // welcome-folder entries.
                if (exportFiles) {
                    for (final ContentValues table : tables) {
                        final String tableName = table.getAsString("tablename");

                        final List<ContentValues> fileFields = new ArrayList<>();

                        // Field types are looked up per table with a case-insensitive table-name
                        // match. Only file and image fields are kept for that table.
                        for (final ContentValues field : syncone.modelForTable("so_fields", new String[] { "fieldname", "fieldtype" }, null, "tablename = ? COLLATE NOCASE", new String[] { tableName })) {
                            final Integer fieldType = field.getAsInteger("fieldtype");
                            if (SynconeCampo.isFileOrImage(fieldType)) {
                                fileFields.add(field);
                            }
                        }

                        if (!fileFields.isEmpty()) {
                            try (final Cursor c = syncone.getSQLiteDatabase().query(tableName, null, null, null, null, null, null)) {
                                writeFilesFromCursor(outputJsonWriter, c, tableName, fileFields, outputZipStream, fileManager);
                            } catch (Exception e) {
                                Timber.e(e);
                            }
                        } else {
                            // A table with no file fields writes nothing, but its row count is
                            // still added so the bar can reach the end of the phase.
                            this.progressCurrent += countRecords(syncone, table.getAsString("tablename"));
                            this.publishProgress();
                        }
                    }
                }

                // Scrive i file presenti nel folder delle immagini di benvenuto
                try {
                    // Welcome files are added whatever exportFiles says. A failure there is logged
                    // and does not stop the export.
                    writeWelcomeFiles(outputJsonWriter, outputZipStream, fileManager);
                } catch (Exception e) {
                    Timber.e(e);
                }

                // Chiude l'array dei file
                outputJsonWriter.endArray();

                // Chiude l'oggetto JSON
                outputJsonWriter.endObject();
                // The writer must be closed before the copy so the buffered JSON is fully on disk.
                // Setting the references to null keeps finally from closing them a second time.
                outputJsonWriter.close();
                outputJsonWriter = null;
                outputJsonStream.close();
                outputJsonStream = null;

                // Scrive nello zip il file txt con il contenuto
                outputZipStream.putNextEntry(new ZipEntry("estrazione.txt"));
                // The JSON goes in as the last zip entry, after all attachments.
                inputFileStream = new FileInputStream(outputJsonFile);
                IOUtils.copy(inputFileStream, outputZipStream);
                inputFileStream.close();
                inputFileStream = null;

                // Closing the zip writes its central directory, so the archive is valid only after
                // this. The temporary JSON is then deleted, leaving just the zip in the cache
                // folder.
                outputZipStream.close();
                outputZipStream = null;

                FileUtils.deleteQuietly(outputJsonFile);
            }

            return outputZipFile;
        } catch (Exception e) {
            // Any exception becomes the task result so onPostExecute can show its message. It is
            // also logged and reported to Crashlytics.
            Timber.e(e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return e;
        } finally {
            // Closes whatever is still open after an early failure. Close errors are ignored so
            // the database is still released below.
            if (outputJsonWriter != null) {
                try {
                    outputJsonWriter.close();
                } catch (IOException ignored) { }
            }

            if (outputJsonStream != null) {
                try {
                    outputJsonStream.close();
                } catch (IOException ignored) { }
            }

            if (inputFileStream != null) {
                try {
                    inputFileStream.close();
                } catch (IOException ignored) { }
            }

            if (outputZipStream != null) {
                try {
                    outputZipStream.close();
                } catch (IOException ignored) { }
            }

            if (wasOpen) {
                syncone.closeDatabase();
            }
        }
    }

    @Override
    protected void onProgressUpdate(Void... values) {
        super.onProgressUpdate(values);

        if (progressOverlay.get() != null) {
            // getProgressBar returns a value from 0 to 1, scaled here to percent.
            progressOverlay.get().setProgressPercent(this.getProgressBar() * 100f);

            // The count text appears only during the records phase and only above 500 rows. For
            // example, 350 rows done out of 1200 shows "350 / 1200".
            if (progressStep == ProgressStep.EXPORTING_RECORDS && progressTotal > 500) {
                progressOverlay.get().setMessage(String.format(Locale.getDefault(), "%d / %d", progressCurrent, progressTotal));
            }
        }
    }

    @Override
    protected void onPostExecute(Object resultObject) {
        super.onPostExecute(resultObject);

        // The overlay is hidden before the activity check, so it goes away even when no dialog can
        // be shown.
        if (progressOverlay.get() != null) {
            progressOverlay.get().hide();
        }

        final Activity context = activity.get();
        if (context == null) {
            return;
        }

        // A null result, from a missing activity, matches neither branch. A File is acted on only
        // if it still exists.
        if (resultObject instanceof Exception) {
            ExportSynconeDatabase.showError(context, context.getString(R.string.GENERIC_ERROR), context.getString(R.string.EXPORT_CANNOT_SAVE) + "\n\n" + ((Exception) resultObject).getMessage());
        } else if (resultObject instanceof File) {
            final File outputFile = (File) resultObject;
            if (outputFile.exists()) {
                switch (reason) {
                    case EXPORT:
                        this.fileSaveAndShare(outputFile);
                        break;

                    case SEND_TO_SUPPORT:
                        this.fileSendToSupport(outputFile);
                        break;
                }
            }
        }
    }

    /**
     * Writes every cursor row as one JSON object keyed by column name, leaving out excluded
     * columns, and closes the cursor. INTEGER columns are written as longs and REAL columns
     * through getDouble. Everything else is read as a string, so SQL NULL
     * becomes JSON null.
     */
    private void writeJsonArrayFromCursor(JsonWriter writer, Cursor cursor, String[] excludeKeys) throws IOException {
        // A null exclusion list means every column is kept.
        final Set<String> excludeKeysSet = new HashSet<>(Arrays.asList(excludeKeys == null ? new String[0] : excludeKeys));

        final String[] columnsNames = Syncone.getColumnsNames(cursor);
        final int columnsCount = cursor.getColumnCount();

        writer.beginArray();

        while (cursor.moveToNext()) {
            writer.beginObject();
            for (int idx = 0; idx < columnsCount; idx++) {
                if (!excludeKeysSet.contains(columnsNames[idx])) {
                    writer.name(columnsNames[idx]);

                    try {
                        switch (cursor.getType(idx)) {
                            case Cursor.FIELD_TYPE_INTEGER:
                                writer.value(cursor.getLong(idx));
                                break;

                            case Cursor.FIELD_TYPE_FLOAT:
                                writer.value(cursor.getDouble(idx));
                                break;

                            default:
                                writer.value(cursor.getString(idx));
                                break;
                        }
                    } catch (Exception e) {
                        // If reading a value throws, an empty string is written so the name
                        // already emitted still gets a value and the object stays well-formed.
                        writer.value("");
                    }
                }
            }
            writer.endObject();

            // Each row counts as one step of the current phase, whatever its column count.
            this.progressCurrent++;

            if ((this.progressCurrent % PROGRESS_EVERY) == 0) {
                this.publishProgress();
            }
        }
        cursor.close();
        writer.endArray();
    }

    /**
     * Writes each row as a sync command. gguid, tid, eli, arc, ut and uta are copied as top-level
     * keys, next to the table name and the command insert. cvalues holds the whole row serialized
     * as a JSON string, so it is text inside the JSON, not a nested object. The caller opens and
     * closes the surrounding array; this method closes only the cursor.
     */
    private void writeSyncBoxFromCursor(JsonWriter writer, Cursor cursor, String tableName) throws IOException {
        final String[] columnsNames = Syncone.getColumnsNames(cursor);
        final int columnsCount = cursor.getColumnCount();

        while (cursor.moveToNext()) {
            final ContentValues record = Syncone.toCV(cursor, columnsCount, columnsNames);
            final JSONObject recordJSON = SynconeJSONUtils.toJSONObject(record);

            writer.beginObject();
            writer.name("gguid").value(record.getAsString("gguid"));
            writer.name("tid").value(record.getAsLong("tid"));
            writer.name("eli").value(record.getAsLong("eli"));
            writer.name("arc").value(record.getAsLong("arc"));
            writer.name("ut").value(record.getAsString("ut"));
            writer.name("uta").value(record.getAsString("uta"));
            writer.name("tablename").value(tableName);
            writer.name("command").value("insert");
            writer.name("cvalues").value(recordJSON.toString());
            writer.endObject();

            this.progressCurrent++;

            if ((this.progressCurrent % PROGRESS_EVERY) == 0) {
                this.publishProgress();
            }
        }

        cursor.close();
    }

    /**
     * For each row and each file field, reads the column as a JSON object with gguidfile and
     * nomefile. It writes a reference object into the open file array and streams the stored file
     * into the zip. Progress advances once per row, not once per file, to match the recordsCount
     * total.
     */
    private void writeFilesFromCursor(JsonWriter writer, Cursor cursor, String tableName, List<ContentValues> fileFields, ZipOutputStream zipStream, SynconeFileManager fileManager) throws IOException {
        final String[] columnsNames = Syncone.getColumnsNames(cursor);
        final int columnsCount = cursor.getColumnCount();

        while (cursor.moveToNext()) {
            final ContentValues record = Syncone.toCV(cursor, columnsCount, columnsNames);

            for (final ContentValues fileField : fileFields) {
                try {
                    final String fieldName = fileField.getAsString("fieldname");

                    if (record.containsKey(fieldName)) {
                        // A column that is not valid JSON throws JSONException, caught below,
                        // which skips just this field for this row.
                        final JSONObject fileJSON = new JSONObject(record.getAsString(fieldName));

                        final String fileGGUID = fileJSON.optString("gguidfile", "").trim();
                        final String fileName = fileJSON.optString("nomefile", "");

                        // A blank gguid after trimming means the field has no attachment, and
                        // nothing is written for it.
                        if (!StringUtils.isNotBlank(fileGGUID)) {
                            continue;
                        }

                        // Scrive il JSON del riferimento
                        writer.beginObject();
                        writer.name("gguidrif").value(fileGGUID);
                        writer.name("filename").value(fileName);
                        writer.name("tablename").value(tableName);
                        writer.name("fieldname").value(fieldName);
                        writer.name("gguidrec").value(record.getAsString("gguid"));
                        // type is 1 for image fields and 2 for other file fields.
                        writer.name("type").value(SynconeCampo.isImage(fileField.getAsInteger("fieldtype")) ? 1 : 2);
                        writer.endObject();

                        // The entry name is the gguid plus the original extension. For example,
                        // gguid abc with nomefile photo.JPG becomes abc.JPG, and a name with no
                        // extension gives just abc.
                        String fileExt = org.apache.commons.io.FilenameUtils.getExtension(fileName).trim();
                        if (StringUtils.isNotBlank(fileExt)) {
                            fileExt = "." + fileExt;
                        }

                        final String fileNameInZip = fileGGUID + fileExt;

                        // The reference is written even when the file is missing on disk; only the
                        // zip entry is skipped then.
                        final File file = fileManager.getFileForGGUID(fileGGUID);
                        if (file != null && file.exists()) {
                            try {
                                // ZipOutputStream throws ZipException for a duplicate entry name.
                                // A gguid referenced by several records is therefore stored once,
                                // and later attempts are ignored.
                                zipStream.putNextEntry(new ZipEntry(fileNameInZip));

                                try (final FileInputStream inputStream = new FileInputStream(file)) {
                                    IOUtils.copy(inputStream, zipStream);
                                }
                            } catch (ZipException ignored) {
                            }
                        }
                    }
                } catch (JSONException ignored) {
                }
            }

            this.progressCurrent++;

            if ((this.progressCurrent % PROGRESS_EVERY) == 0) {
                this.publishProgress();
            }
        }

        cursor.close();
    }

    /**
     * Adds loose files from the database folder whose names are lowercase letters and underscores
     * with optional trailing digits. For example, welcome_img2 matches but Logo.png or img.jpg do
     * not. Each gets a reference with tablename *welcome*, empty field and record ids and type 1.
     * Each is stored in the zip under its name plus an extension taken from its MIME type.
     * Progress is not updated here.
     */
    private static void writeWelcomeFiles(JsonWriter writer, ZipOutputStream zipStream, SynconeFileManager fileManager) throws IOException {
        final File dbFolder = fileManager.getDatabaseFolder();
        if (dbFolder.exists() && dbFolder.isDirectory()) {
            final File[] files = dbFolder.listFiles();
            if (files != null) {
                for (final File file : files) {
                    if (file.getName().matches("^[a-z_]+[0-9]*$") && file.exists() && file.isFile()) {
                        final String mimeType = SynconeFileManager.guessFileMimeType(file, null);

                        // Only JPEG, PNG and GIF get an extension; any other or unknown type
                        // leaves the name bare.
                        String ext = "";
                        if (mimeType != null) {
                            switch (mimeType) {
                                case "image/jpeg":
                                case "image/jpg":
                                    ext = "jpg";
                                    break;
                                case "image/png":
                                    ext = "png";
                                    break;
                                case "image/gif":
                                    ext = "gif";
                                    break;
                            }
                        }

                        // gguidrif keeps the bare name, while filename and the zip entry carry the
                        // extension. For example, welcome_img2 with MIME image/png becomes
                        // welcome_img2.png.
                        final String fileGGUID = file.getName();
                        final String fileName = file.getName() + (StringUtils.isNotBlank(ext) ? "." + ext : "");

                        // Scrive il JSON del riferimento
                        writer.beginObject();
                        writer.name("gguidrif").value(fileGGUID);
                        writer.name("filename").value(fileName);
                        writer.name("tablename").value("*welcome*");
                        writer.name("fieldname").value("");
                        writer.name("gguidrec").value("");
                        writer.name("type").value(1);
                        writer.endObject();

                        try {
                            zipStream.putNextEntry(new ZipEntry(fileName));

                            try (final FileInputStream inputStream = new FileInputStream(file)) {
                                IOUtils.copy(inputStream, zipStream);
                            }
                        } catch (ZipException ignored) { }
                    }
                }
            }
        }
    }

    /**
     * Writes the pair only for a Number, Boolean or String. JSONObject, JSONArray, JSONObject.NULL
     * and null are dropped without writing the name, so no name is left without a value. Writer
     * errors are swallowed.
     */
    private static void writeScalarValueIfPossible(JsonWriter writer, String keyName, Object value) {
        try {
            if (value instanceof Number) {
                writer.name(keyName).value((Number) value);
            } else if (value instanceof Boolean) {
                writer.name(keyName).value((Boolean) value);
            } else if (value instanceof String) {
                writer.name(keyName).value((String) value);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns the table's COUNT(*), or 0 when the query yields no row.
     */
    private static long countRecords(Syncone syncone, String tableName) {
        final ContentValues firstRecord = Syncone.getFirst(syncone.modelForQuery("SELECT COUNT(*) AS c FROM " + tableName));
        return (firstRecord != null) ? firstRecord.getAsLong("c") : 0;
    }

    private static void showError(Context context, String title, String message) {
        showMessage(context, title, message);
    }

    /**
     * Shows a dialog whose single OK button only dismisses it. The title may be null, as the
     * upload and save callers pass.
     */
    private static void showMessage(Context context, String title, String message) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.OK, null);
        builder.show();
    }

    /**
     * Maps the current phase ratio into that phase's slice. For example, in EXPORTING_RECORDS with
     * 250 of 1000 done: 0.3 + 0.25 × 0.5 = 0.425. A total of 0 counts as complete, and ratios are
     * clamped in case the counter passes the total. progressStep must already be set;
     * publishProgress is only called after the first setProgressStep.
     */
    public float getProgressBar() {
        float progress = 0f;
        switch (progressStep) {
            case EXPORTING_TABLES:
                progress = clampZeroOne((this.progressTotal != 0) ? ((float) (this.progressCurrent / (double) this.progressTotal)) : 1f) * 0.1f;
                break;
            case EXPORTING_FIELDS:
                progress = 0.1f + (clampZeroOne((this.progressTotal != 0) ? ((float) (this.progressCurrent / (double) this.progressTotal)) : 1f) * 0.2f);
                break;
            case EXPORTING_RECORDS:
                progress = 0.3F + (clampZeroOne((this.progressTotal != 0) ? ((float) (this.progressCurrent / (double) this.progressTotal)) : 1f) * 0.5F);
                break;
            case EXPORTING_FILES:
                progress = 0.8F + (clampZeroOne((this.progressTotal != 0) ? ((float) (this.progressCurrent / (double) this.progressTotal)) : 1f) * 0.2F);
                break;
        }
        return clampZeroOne(progress);
    }

    /**
     * Starts a phase: resets the counter so the helpers count from zero against the new total.
     */
    public void setProgressStep(ProgressStep step, long progressTotal) {
        this.progressStep = step;
        this.progressCurrent = 0;
        this.progressTotal = progressTotal;
    }

    private static float clampZeroOne(float value) {
        return Math.min(Math.max(value, 0f), 1f);
    }

    private void fileSaveAndShare(final File file) {
        final Activity context = activity.get();
        if (context == null) {
            return;
        }

        // Requests storage write permission through Dexter, then moves the zip into the public
        // Downloads folder. Any failure of the move is caught and shown with the exception
        // message.
        Dexter.withActivity(context).withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE).withListener(new BaseMultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                try {
                    final File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                    // An existing file of the same name is deleted first because moveFile refuses
                    // an existing destination. The move also removes the cache copy.
                    final File newFile = new File(downloadDir, file.getName());

                    FileUtils.forceMkdirParent(newFile);
                    FileUtils.deleteQuietly(newFile);
                    FileUtils.moveFile(file, newFile);

                    final AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setMessage(context.getString(R.string.EXPORT_SAVED_IN, downloadDir.getName() + "/" + newFile.getName()));
                    builder.setPositiveButton(R.string.OK, null);
                    // The neutral button opens a share chooser for the moved file, not the cache
                    // copy.
                    builder.setNeutralButton(R.string.SHARE_WITH, (dialog, which) -> ExportSynconeDatabase.fileShare(context, newFile));
                    builder.show();
                } catch (Exception e) {
                    Timber.e(e);
                    showError(context, null, context.getString(R.string.EXPORT_CANNOT_SAVE) + "\n\n" + e.getMessage());
                }
            }
        }).check();
    }

    /**
     * Exposes the file through a FileProvider content URI with a temporary read grant, so the
     * receiving app can read it without storage access. The generic binary MIME type lets any app
     * that accepts files appear in the chooser.
     */
    private static void fileShare(Context context, File file) {
        final Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(context, "info.done.oneorder.provider", file));
        shareIntent.setType("application/octet-stream");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.SHARE_WITH)));
    }

    /**
     * Uploads the zip to the support endpoint on a separate thread, showing a progress message
     * meanwhile. A missing activity or file returns before anything is shown.
     */
    private void fileSendToSupport(final File file) {
        final Activity context = activity.get();
        if (context == null || !file.exists()) {
            return;
        }

        if (progressOverlay.get() != null) {
            progressOverlay.get().show(context.getString(R.string.HELP_MENU_ASSISTENZA_INVA_DB_PROGRESS));
        }

        (new Thread(() -> {
            final Syncone syncone = database.syncone(context);

            final MasterWS masterWS = new MasterWS(context, false, false, false);

            // Query parameters describe the database and device. tid_sync comes from the Syncone
            // status, and dmodel falls back to N/A when the device name is blank.
            final Uri.Builder urlBuilder = masterWS.getURL("support_db_upload", new HashMap<String, String>() {{
                put("name", ExportSynconeDatabase.this.database.name);
                put("label", ExportSynconeDatabase.this.database.label);
                put("seed", ExportSynconeDatabase.this.database.getSeed(syncone));
                put("local", ExportSynconeDatabase.this.database.local ? "1" : "0");
                put("tid_sync", String.valueOf(syncone.getStatusTidInternal()));
                put("dos", "Android");
                put("dmodel", StringUtils.defaultIfBlank(App.getDeviceName(), "N/A"));
            }});

            HttpURLConnection connection = null;
            OutputStream outputStream;
            String response;

            try {
                final URL url = new URL(urlBuilder.build().toString());

                connection = (HttpURLConnection) url.openConnection();
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");

                outputStream = connection.getOutputStream();
                // The zip's bytes are sent as the raw POST body, with no multipart wrapping.
                FileUtils.copyFile(file, outputStream);

                response = IOUtils.toString(connection.getInputStream(), "UTF-8");
                final JSONObject responseJson = new JSONObject(response);

                // The server answers with JSON. error true becomes an exception carrying the
                // localized message for error_code, so it shares the error dialog path. A reply
                // that is not JSON or lacks error throws JSONException and lands there too.
                if (responseJson.getBoolean("error")) {
                    throw new Exception(context.getString(masterWS.getMessageForErrorCode(responseJson.optString("error_code"))));
                } else {
                    context.runOnUiThread(() -> showMessage(context, null, context.getString(R.string.HELP_MENU_ASSISTENZA_INVA_DB_SUCCESS)));
                }
            } catch (Exception e) {
                context.runOnUiThread(() -> showError(context, context.getString(R.string.GENERIC_ERROR), e.getMessage()));
            } finally {
                // Runs on success and failure alike: the connection is released and the overlay
                // hidden on the UI thread.
                if (connection != null) {
                    connection.disconnect();
                }

                context.runOnUiThread(() -> {
                    if (progressOverlay.get() != null) {
                        progressOverlay.get().hide();
                    }
                });
            }
        })).start();
    }

}
