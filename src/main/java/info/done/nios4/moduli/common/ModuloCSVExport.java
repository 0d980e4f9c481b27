/*
 * Writes a list of records to a CSV file in the public Documents folder, with one column per field
 * descriptor and one row per record, then offers to open the file. The shorter overloads pass
 * defaults to the seven-argument export. That method rejects empty input, asks Dexter for the
 * storage permission and does all the writing in the permission callback. The field descriptors
 * are first turned into per-column arrays, so the row loop only indexes them. A header row, the
 * data rows and an optional totals row are written in that order, then the writer is closed and a
 * success dialog is shown.
 */
package info.done.nios4.moduli.common;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;
import com.opencsv.CSVWriter;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.io.FilenameUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeTranslations;

import java.io.File;
import java.io.FileWriter;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public final class ModuloCSVExport {

    /**
     * Same as the full overload, with no totals row and no translation.
     */
    public static void export(Activity activity, List<ContentValues> data, List<ContentValues> fields, String filename, boolean addTimestampToFilename) {
        export(activity, data, fields, filename, addTimestampToFilename, null);
    }

    /**
     * Same as the full overload, without translating labels or join values.
     */
    public static void export(Activity activity, List<ContentValues> data, List<ContentValues> fields, String filename, boolean addTimestampToFilename, Set<String> fieldsWithSums) {
        export(activity, data, fields, filename, addTimestampToFilename, fieldsWithSums, false);
    }

    /**
     * fields holds the column descriptors, read by the keys fieldtype, fieldname, fieldlabel and
     * style, and data holds the records, keyed by fieldname. fieldsWithSums names the columns to
     * total in a trailing row; null or empty means there is no such row. translate maps the header
     * labels, and the values of join-type columns, through SynconeTranslations.
     */
    public static void export(final Activity activity, final List<ContentValues> data, final List<ContentValues> fields, String title, boolean includeTimestampInFilename, final Set<String> fieldsWithSums, boolean translate) {
        // No records or no columns gives an error dialog, with no permission request and no file.
        if (data.isEmpty() || fields.isEmpty()) {
            showError(activity, null, activity.getString(R.string.EXPORT_NO_DATA));
            return;
        }
        Dexter.withActivity(activity)
                .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .withListener(new BaseMultiplePermissionsListener() {
                    // Any exception raised in this body is logged and ends in the cannot-save
                    // dialog rather than propagating.
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // Set while the file is being written, so that a failure closes and removes it.
                        CSVWriter cw = null;
                        File partial = null;
                        try {
                            // A blank title falls back to the app name plus " export". For
                            // example, the title "Orders" without a timestamp becomes Orders.csv.
                            // The timestamp is appended before sanitizing, so it goes through the
                            // same filename rules.
                            String filename = StringUtils.defaultIfBlank(title, activity.getString(R.string.app_name) + " export");
                            if (includeTimestampInFilename) {
                                filename += " " + new SimpleDateFormat("yyyy-MM-dd HH-mm", Locale.ITALY).format(new Date());
                            }
                            filename = FilenameUtils.sanitizeFilename(filename) + ".csv";
                            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
                            final File file = new File(dir, filename);
                            // Creates the Documents directory if it is missing; a failure to
                            // create it throws and lands in the catch.
                            FileUtils.forceMkdirParent(file);

                            // One default-locale format with grouping off serves both the data
                            // rows and the totals row, so 1234.5 becomes 1234.5 or 1234,5 but
                            // never 1,234.5.
                            NumberFormat nf = NumberFormat.getNumberInstance();
                            nf.setGroupingUsed(false);
                            // Column separator: ';' where ',' is the decimal separator, ',' otherwise
                            char columnSeparator = nf instanceof DecimalFormat && ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator() == ',' ? ';' : ',';

                            // Each descriptor is read once into parallel arrays indexed by column.
                            // A missing fieldtype makes getAsInteger return null, and unboxing it
                            // throws, which aborts the export.
                            int fc = fields.size();
                            String[] fieldnames = new String[fc];
                            int[] fieldtypes = new int[fc];
                            boolean[] isNumber = new boolean[fc];
                            boolean[] isJoin = new boolean[fc];
                            boolean[] isCustom = new boolean[fc];
                            JSONObject[] defNumerazione = new JSONObject[fc];
                            for (int i = 0; i < fc; i++) {
                                ContentValues field = fields.get(i);
                                int fieldtype = field.getAsInteger("fieldtype");
                                fieldnames[i] = field.getAsString("fieldname");
                                fieldtypes[i] = fieldtype;
                                // Type 18 is kept out of plain number formatting because it has
                                // its own branch in the row loop, which is checked first.
                                isNumber[i] = SynconeCampo.isNumber(fieldtype) && fieldtype != 18;
                                isJoin[i] = fieldtype == 12 || fieldtype == 31 || fieldtype == 27 || fieldtype == 21 || fieldtype == 22 || fieldtype == 29;
                                // For type 18 the style string is parsed as JSON and kept for
                                // rendering. If the style cannot be parsed, the definition is null
                                // and rendering still goes ahead with that null.
                                if (fieldtype == 18) {
                                    isCustom[i] = true;
                                    try {
                                        defNumerazione[i] = new JSONObject(field.getAsString("style"));
                                    } catch (JSONException e) {
                                        defNumerazione[i] = null;
                                    }
                                } else {
                                    isCustom[i] = false;
                                    defNumerazione[i] = null;
                                }
                            }

                            // Set before the writer opens so that the catch block can delete a
                            // half-written file; the delete only happens once cw is non-null.
                            partial = file;
                            cw = new CSVWriter(new FileWriter(file), columnSeparator);

                            String[] row;

                            row = new String[fc];
                            for (int i = 0; i < fc; i++) {
                                // The header cell is the label, or the field name when the label
                                // is blank.
                                String fieldlabel = StringUtils.defaultIfBlank(fields.get(i).getAsString("fieldlabel"), fieldnames[i]);
                                if (translate) {
                                    fieldlabel = SynconeTranslations.get().map(activity, fieldlabel);
                                }
                                row[i] = fieldlabel;
                            }
                            cw.writeNext(row);

                            for (ContentValues v : data) {
                                row = new String[fc];
                                for (int i = 0; i < fc; i++) {
                                    // Branches are tried in order: type 18, then numbers, then
                                    // join types (only when translating). Everything else,
                                    // including join types without translation, is written as the
                                    // raw string.
                                    if (isCustom[i]) {
                                        Long valueNumerazioneLong = v.getAsLong(fieldnames[i]);
                                        row[i] = SynconeCampoView.valueDescriptionForTipoCampo(activity, 18, valueNumerazioneLong, null, defNumerazione[i]);
                                    } else if (isNumber[i]) {
                                        // A null or absent number gives an empty cell rather than
                                        // 0.
                                        row[i] = v.getAsDouble(fieldnames[i]) == null ? "" : nf.format(v.getAsDouble(fieldnames[i]));
                                    } else if (isJoin[i] && translate) {
                                        row[i] = SynconeCampoView.valueDescriptionForTipoCampo(activity, fieldtypes[i], v.getAsString(fieldnames[i]), null, null, true);
                                    } else {
                                        row[i] = v.getAsString(fieldnames[i]);
                                    }
                                }
                                cw.writeNext(row);
                            }
                            // In the totals row, unlisted columns stay empty. Listed
                            // numeric-display columns sum every record's value, e.g. 2 and 3.5
                            // give 5.5, formatted with the same nf. Other listed columns get the
                            // type's description of a null value.
                            if (fieldsWithSums != null && fieldsWithSums.size() > 0) {
                                row = new String[fc];
                                for (int i = 0; i < fc; i++) {
                                    if (!fieldsWithSums.contains(fieldnames[i])) {
                                        row[i] = "";
                                    } else if (SynconeCampo.isNumberDisplayed(fieldtypes[i])) {
                                        Double totale = 0d;
                                        for (ContentValues v : data) {
                                            totale += SynconeCampo.objToDouble(v.get(fieldnames[i]));
                                        }
                                        row[i] = nf.format(totale);
                                    } else {
                                        row[i] = SynconeCampoView.valueDescriptionForTipoCampo(activity, fieldtypes[i], null, null, null);
                                    }
                                }
                                cw.writeNext(row);
                            }

                            // Closed and nulled before the dialog, so the catch no longer treats
                            // the finished file as partial and will not delete it.
                            cw.close();
                            cw = null;

                            AlertDialog.Builder b = new AlertDialog.Builder(activity);
                            // Shows only the folder name and the file name, for example
                            // Documents/Orders.csv.
                            b.setMessage(activity.getString(R.string.EXPORT_SAVED_IN, dir.getName() + "/" + file.getName()));
                            b.setPositiveButton(R.string.OK, null);
                            b.setNeutralButton(R.string.EXPORT_SAVED_OPEN, (dialog, which) -> {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                // getUriForFile needs an authority that matches a FileProvider
                                // declared for the app. The flags grant the chosen viewer read and
                                // write access to that URI.
                                Uri uri = FileProvider.getUriForFile(activity, "info.done.oneorder.provider", file);
                                intent.setDataAndType(uri, "text/csv");
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.OPEN_WITH)));
                            });
                            b.show();
                        } catch (Exception e) {
                            Timber.e(e);
                            // Cleanup only runs for a writer that was opened: close it quietly,
                            // then remove the partial file.
                            if (cw != null) {
                                IOUtils.closeQuietly(cw);
                                FileUtils.deleteQuietly(partial);
                            }
                            showError(activity, null, activity.getString(R.string.EXPORT_CANNOT_SAVE));
                        }
                    }
                }).check();
    }

    /**
     * True only when all five hold: billing is available in the country, unlock is enabled, the
     * unlock is not yet purchased, isWhiteLabelNoBuy is false, and the
     * config_enable_export_purchase resource is on.
     */
    public static boolean isExportPurchasable(Context context) {
        return PurchaseUtils.isPlayBillingAvailableInCountry() && PurchaseUnlock.isEnabled(context) && !PurchaseUnlock.isPurchased(context) && !PurchaseUtils.isWhiteLabelNoBuy(context) && context.getResources().getBoolean(R.bool.config_enable_export_purchase);
    }

    /**
     * A null title gives a message-only dialog; its OK button just dismisses it.
     */
    private static void showError(Context context, String title, String message) {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        b.setTitle(title);
        b.setMessage(message);
        b.setPositiveButton(R.string.OK, null);
        b.show();
    }

}
