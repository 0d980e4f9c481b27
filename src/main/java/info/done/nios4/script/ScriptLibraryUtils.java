/*
 * Connects Lua scripts run through LuaJ to the app: it converts record fields, JSON, Java lists
 * and NFC records into Lua values and back, shows toasts and dialogs, and uploads files to the
 * server. Work that touches the UI is posted through the script's runOnUiThread. Where the script
 * needs that work finished or needs an answer, the method then calls yield, and the posted code
 * calls resume with the result, which yield hands back to the caller. PropertiesMetatable exposes
 * Java getters and setters as fields of a Lua table, and Callback carries results out of dialogs
 * and background uploads.
 */
package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorenzostanco.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.utils.nfc.model.BaseRecord;
import info.done.nios4.utils.nfc.model.NDEFExternalType;
import info.done.nios4.utils.nfc.model.RDTSpRecord;
import info.done.nios4.utils.nfc.model.RDTTextRecord;
import info.done.nios4.utils.nfc.model.RDTUrlRecord;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaInteger;
import org.luaj.vm2.LuaNumber;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;

import timber.log.Timber;

public final class ScriptLibraryUtils {
    /**
     * Picks the Lua type from the field type, in this order: a TID field becomes Unix seconds, a
     * real field a double, another numeric field a long, and anything else the string form of the
     * stored object. A null field gives an empty string.
     */
    public static LuaValue getFieldValue(SynconeCampo field) {
        if (field != null) {
            int fieldType = field.getTipoCampo();
            if (SynconeCampo.isTID(fieldType)) {
                Date date = SynconeUtils.getDateFromTid(SynconeCampo.objToLong(field.getObj()));
                // The TID is turned into a Date and then into whole seconds, so scripts see the
                // same number that setFieldValue accepts.
                return LuaNumber.valueOf(ScriptLibraryUtils.getTimestampFromDate(date));
            } else if (SynconeCampo.isRealNumber(fieldType)) {
                return LuaNumber.valueOf(SynconeCampo.objToDouble(field.getObj()));
            } else if (SynconeCampo.isNumber(fieldType)) {
                return LuaInteger.valueOf(SynconeCampo.objToLong(field.getObj()));
            } else {
                return LuaString.valueOf(field.getObj().toString());
            }
        }
        return LuaString.valueOf("");
    }

    /**
     * The write runs on the UI thread while the calling script stays suspended at yield until
     * resume is called. The script gets nil back, not the stored value.
     */
    public static LuaValue setFieldValue(SynconeCampo field, LuaValue value, Script host) {
        host.runOnUiThread(() -> {
            if (field != null) {
                // Both flags go into the field's user info before setObj, so they are already
                // present when the value changes.
                field.getUserInfo().put("finalize_skip", true);
                field.getUserInfo().put("script_skip", true);

                int fieldType = field.getTipoCampo();
                if (SynconeCampo.isTID(fieldType)) {
                    long timestamp = value.tolong();
                    // A timestamp of 0 is stored as 0L without conversion. Any other value may be
                    // Unix seconds or a raw TID, because getDateFromTimestampOrTID tells the two
                    // apart.
                    field.setObj(timestamp != 0 ? SynconeUtils.getTidFromDate(getDateFromTimestampOrTID(timestamp)) : 0L);
                } else if (SynconeCampo.isRealNumber(fieldType)) {
                    field.setObj(value.todouble());
                } else if (SynconeCampo.isNumber(fieldType)) {
                    field.setObj(value.tolong());
                } else {
                    field.setObj(value.tojstring());
                }
            }
            // Resume is called even when the field is null; without it the script would stay
            // suspended at the yield below.
            host.resume();
        });
        // Posting first and yielding second makes the script wait until the UI thread has applied
        // the value.
        host.yield();
        return LuaValue.NIL;
    }

    /**
     * Values above 10^13 are read as a TID and anything smaller as Unix seconds. For example,
     * 1700000000 is below the limit and becomes 1700000000000 ms. If the conversion throws, the
     * current time is returned instead of an error.
     */
    public static Date getDateFromTimestampOrTID(long timestamp) {
        try {
            if (timestamp > 10000000000000L) {
                return SynconeUtils.getDateFromTid(timestamp);
            } else {
                return new Date(timestamp * 1000);
            }
        } catch (Exception e) {
            return new Date();
        }
    }

    /**
     * Integer division drops the milliseconds, so 1999 ms gives 1 second.
     */
    public static long getTimestampFromDate(Date date) {
        return date.getTime() / 1000L;
    }

    /**
     * Returns the "gguidfile" member when the value is a JSON object that has it, so
     * '{"gguidfile":"abc"}' gives "abc". Text that is not JSON, or an object without that key,
     * makes the parser throw, and the input is returned unchanged.
     */
    public static String getOrUnpackFileGGUID(String value) {
        try {
            return new JSONObject(value).getString("gguidfile");
        } catch (JSONException e) { }
        return value;
    }

    /**
     * A blank gguid returns null without scanning. Otherwise the match ignores case, and the first
     * matching record wins.
     */
    public static ContentValues findRecordWithGGUID(List<ContentValues> records, String gguid) {
        if (StringUtils.isNotBlank(gguid)) {
            for (ContentValues record : records) {
                if (StringUtils.equalsIgnoreCase(record.getAsString("gguid"), gguid)) {
                    return record;
                }
            }
        }
        return null;
    }

    /**
     * Sends the raw file bytes as a POST body to the "file_upload_temp" endpoint, with the name in
     * the query string. It blocks until the server replies, so it must not run on the UI thread.
     * It returns the URL from the reply only when result is "OK" and the URL is not blank. Any
     * other outcome, including network and JSON errors, is logged and gives "".
     */
    public static String uploadTemporaryFile(Syncone syncone, File file, String filename) {
        Timber.v("Uploading temporary file to server: %s", file.getAbsolutePath());
        String result = "";
        Uri.Builder builder = syncone.prepareURL("file_upload_temp");
        builder.appendQueryParameter("filename", filename);
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(builder.build().toString()).openConnection();
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            FileUtils.copyFile(file, conn.getOutputStream());
            JSONObject job = new JSONObject(IOUtils.toString(conn.getInputStream(), "UTF-8"));
            if (job.getString("result").equals("OK")) {
                result = job.optString("url");
                if (StringUtils.isNotBlank(result)) {
                    return result;
                }
            } else {
                // A reply other than OK is turned into an exception carrying the server's error
                // code (500 if there is none), so it is logged by the same catch as I/O failures.
                throw new Exception("Upload failed with WS error: " + job.optInt("error", 500));
            }
        } catch (Exception e) {
            Timber.e(e);
            Timber.e("File upload failed: %s", file.getAbsolutePath());
        } finally {
            // The connection is released on every path, including a successful early return.
            if (conn != null) {
                conn.disconnect();
            }
        }
        return "";
    }

    /**
     * Starts a new thread for each call. The callback runs on that thread, not the UI thread, and
     * receives "" when the upload fails.
     */
    public static void uploadTemporaryFileInBackground(Syncone syncone, File file, String filename, Callback<String> onResult) {
        new Thread(() -> {
            String result = uploadTemporaryFile(syncone, file, filename);
            onResult.callback(result);
        }).start();
    }

    /**
     * Does not yield, so the script carries on at once while the toast is queued. If the context
     * has already been collected, the message is dropped.
     */
    public static LuaValue showMessage(WeakReference<? extends Context> context, Script script, LuaValue arg) {
        script.runOnUiThread(() -> {
            Context contextStrong = context.get();
            if (contextStrong != null) {
                ToastQueue.enqueue(contextStrong, arg.tojstring(), Toast.LENGTH_LONG);
            }
        });

        return LuaValue.NIL;
    }

    /**
     * A Yes/No question: the script waits for the answer, true for Yes (false if the activity has
     * been collected).
     */
    public static LuaValue showConfirm(WeakReference<? extends Activity> activity, Script script, LuaValue arg) {
        script.runOnUiThread(() -> {
            Activity activityStrong = activity.get();
            if (activityStrong != null) {
                // Buttons code 3 is Yes/No and icon code 2 is the question mark. Key 1 means Yes,
                // so every other result resumes the script with false.
                showMessageBox(activityStrong, arg.tojstring(), 3, 2, key ->
                        script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.valueOf(key.intValue() == 1) })));
            } else {
                script.resume(LuaValue.varargsOf(new LuaValue[]{ LuaValue.FALSE }));
            }
        });
        // The first value passed to resume becomes the script's return value.
        return script.yield().arg(1);
    }

    /**
     * Inflates views and shows a dialog, so it must be called on the activity's UI thread. The
     * callback gets the typed text on OK or the keyboard Done action, and "" on Cancel.
     */
    public static void showPrompt(Activity activity, String title, String prompt, boolean multiline, Callback<String> callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_script_prompt, null);
        TextView titleView = dialogView.findViewById(R.id.title);
        EditText valueField = dialogView.findViewById(R.id.value);
        // A blank title hides the title view completely instead of leaving an empty line.
        titleView.setVisibility(StringUtils.isBlank(title) ? View.GONE : View.VISIBLE);
        titleView.setText(StringUtils.defaultIfEmpty(title, ""));
        valueField.setHint(StringUtils.defaultIfEmpty(prompt, ""));
        // The multiline flag is added to plain text input, so false gives a single-line field.
        valueField.setInputType(InputType.TYPE_CLASS_TEXT | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setNegativeButton(R.string.CANCEL, (DialogInterface dialog, int which) -> {
            // User cancelled the dialog
            callback.callback("");
        });
        builder.setPositiveButton(R.string.OK, (DialogInterface dialog, int which) -> {
            // User clicked the OK button
            callback.callback(valueField.getText().toString());
        });
        AlertDialog dialog = builder.create();
        // The Done action is handled by hand, so the dialog has to be dismissed here as well; the
        // OK button closes it by itself.
        valueField.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                callback.callback(valueField.getText().toString());
                dialog.dismiss();
                return true;
            }
            return false;
        });
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
            callback.callback("");
        }
    }

    /**
     * Must be called on the UI thread. The callback receives one of the result codes listed below,
     * once per button press.
     */
    public static void showMessageBox(Activity activity, String message, int buttons, int icon, Callback<Integer> callback) {
        View dialogView = LayoutInflater.from(activity).inflate(R.layout.dialog_script_message_box, null);
        TextView messageView = dialogView.findViewById(R.id.title);
        ImageView iconView = dialogView.findViewById(R.id.icon);
        messageView.setText(StringUtils.defaultIfEmpty(message, ""));
        // Icons: 1 information, 2 question, 3 warning, 4 error
        switch (icon) {
            case 1:
                iconView.setImageResource(R.drawable.ic_info_black_24dp);
                break;
            case 2:
                iconView.setImageResource(R.drawable.ic_baseline_help_24);
                break;
            case 3:
                iconView.setImageResource(R.drawable.ic_baseline_warning_24);
                break;
            case 4:
                iconView.setImageResource(R.drawable.ic_baseline_error_24);
                break;
            default:
                // An unknown icon code hides the icon instead of failing.
                iconView.setVisibility(View.GONE);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setView(dialogView);
        builder.setCancelable(false);
        // Buttons: 1 OK, 2 OK/Cancel, 3 Yes/No, 4 Yes/No/Cancel; results: 1 yes, 2 no, 3 ok, 4 cancel, 0 none
        switch (buttons) {
            case 1:
                builder.setPositiveButton(R.string.OK, (DialogInterface dialog, int which) -> {
                    callback.callback(3);
                });
                break;
            case 2:
                builder.setPositiveButton(R.string.OK, (DialogInterface dialog, int which) -> {
                    callback.callback(3);
                });
                builder.setNegativeButton(R.string.CANCEL, (DialogInterface dialog, int which) -> {
                    callback.callback(4);
                });
                break;
            case 3:
                builder.setPositiveButton(R.string.YES, (DialogInterface dialog, int which) -> {
                    callback.callback(1);
                });
                builder.setNegativeButton(R.string.NO, (DialogInterface dialog, int which) -> {
                    callback.callback(2);
                });
                break;
            case 4:
                builder.setPositiveButton(R.string.YES, (DialogInterface dialog, int which) -> {
                    callback.callback(1);
                });
                builder.setNegativeButton(R.string.NO, (DialogInterface dialog, int which) -> {
                    callback.callback(2);
                });
                builder.setNeutralButton(R.string.CANCEL, (DialogInterface dialog, int which) -> {
                    callback.callback(4);
                });
                break;
            default:
                // An unknown buttons code still gives a single OK button, but it reports 0 rather
                // than 3.
                builder.setPositiveButton(R.string.OK, (DialogInterface dialog, int which) -> {
                    callback.callback(0);
                });
        }
        try {
            // If the window is gone, 0 is reported just as for an unknown layout, so callers
            // always get an answer.
            builder.show();
        } catch (WindowManager.BadTokenException e) {
            callback.callback(0);
        }
    }

    /**
     * Works recursively. JSON arrays become Lua tables indexed from 1, so element 0 is stored at
     * key 1. Objects become tables keyed by member name, and every number goes through
     * doubleValue. JSONObject.NULL and any unknown type become nil.
     */
    public static LuaValue getLuaValueFromJson(Object object) {
        if (object instanceof JSONArray) {
            LuaTable result = new LuaTable();
            JSONArray array = (JSONArray) object;
            for (int i = 0; i < array.length(); i++) {
                try {
                    // An element that cannot be read is skipped, leaving nil at that index.
                    result.set(i + 1, getLuaValueFromJson(array.get(i)));
                } catch (JSONException e) { }
            }
            return result;
        } else if (object instanceof JSONObject) {
            LuaTable result = new LuaTable();
            JSONObject obj = (JSONObject) object;
            Iterator<String> iter = obj.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                result.set(key, getLuaValueFromJson(obj.opt(key)));
            }
            return result;
        } else if (object instanceof Boolean) {
            return LuaValue.valueOf((Boolean) object);
        } else if (object instanceof Number) {
            return LuaValue.valueOf(((Number) object).doubleValue());
        } else if (object instanceof String) {
            return LuaValue.valueOf((String) object);
        } else {
            return LuaValue.NIL;
        }
    }

    /**
     * A table whose key 1 is not nil is treated as an array, read from 1 upward until the first
     * nil. So {1, 2, nil, 4} gives [1, 2], and string keys in such a table are dropped. Other
     * tables become objects with every key turned into a string. Nil, functions and other values
     * give null.
     */
    public static Object getJsonFromLuaValue(LuaValue value) {
        if (value.istable()) {
            if (!value.get(1).isnil()) {
                JSONArray array = new JSONArray();
                int i = 1;
                LuaValue element;
                while (!(element = value.get(i)).isnil()) {
                    array.put(getJsonFromLuaValue(element));
                    i++;
                }
                return array;
            } else {
                JSONObject obj = new JSONObject();
                LuaValue k = LuaValue.NIL;
                while (true) {
                    // The next-based loop visits every key, including non-string ones, which are
                    // converted with tojstring.
                    Varargs n = value.next(k);
                    if ((k = n.arg1()).isnil()) {
                        break;
                    }
                    LuaValue v = n.arg(2);
                    try {
                        obj.put(k.tojstring(), getJsonFromLuaValue(v));
                    } catch (JSONException e) { }
                }
                return obj;
            }
        } else if (value.isboolean()) {
            return value.toboolean();
        } else if (value instanceof LuaNumber) {
            // The narrowest fitting Java type is chosen: 3 becomes an Integer, 2^40 a Long, and
            // 2.5 a Double.
            if (value.isint()) {
                return value.toint();
            } else if (value.islong()) {
                return value.tolong();
            } else {
                return value.todouble();
            }
        } else if (value.isstring()) {
            return value.tojstring();
        } else {
            return null;
        }
    }

    public static LuaValue getLuaValueFromIntegersList(List<Integer> list) {
        return getLuaValueFromIntegersList(list, 0);
    }

    /**
     * Adds the offset to each element, so [0, 2] with offset 1 gives 1 and 3, stored in a Lua list
     * indexed from 1. Null elements become nil.
     */
    public static LuaValue getLuaValueFromIntegersList(List<Integer> list, int offset) {
        LuaValue[] result = new LuaValue[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) == null ? LuaValue.NIL : LuaString.valueOf(list.get(i) + offset);
        }
        return LuaValue.listOf(result);
    }

    public static LuaValue getLuaValueFromDoublesList(List<Double> list) {
        LuaValue[] result = new LuaValue[list.size()];
        for (int i = 0; i < list.size(); i++) {
            // Null elements become nil; the others are converted one by one and keep their list
            // order.
            result[i] = list.get(i) == null ? LuaValue.NIL : LuaString.valueOf(list.get(i));
        }
        return LuaValue.listOf(result);
    }

    public static LuaValue getLuaValueFromStringsList(List<String> list) {
        LuaValue[] result = new LuaValue[list.size()];
        for (int i = 0; i < list.size(); i++) {
            result[i] = list.get(i) == null ? LuaValue.NIL : LuaString.valueOf(list.get(i));
        }
        return LuaValue.listOf(result);
    }

    /**
     * Copies every pair with both key and value turned into strings, so 1 and "1" collide and the
     * key visited later wins. Anything that is not a table gives null rather than an empty map.
     */
    public static Map<String, String> getStringsMapFromLuaValue(LuaValue value) {
        if (value.istable()) {
            Map<String, String> map = new HashMap<>();
            LuaValue k = LuaValue.NIL;
            while (true) {
                Varargs n = value.next(k);
                if ((k = n.arg1()).isnil()) {
                    break;
                }
                LuaValue v = n.arg(2);
                map.put(k.tojstring(), v.tojstring());
            }
            return map;
        }
        return null;
    }

    /**
     * Every record gets "type", a hex "id" and the "string" payload (null becomes ""). The
     * subclasses are then checked in this order; the first match replaces "type" and adds its own
     * fields.
     */
    public static LuaValue getLuaValueFromNfcResult(BaseRecord rec) {
        LuaTable record = new LuaTable();
        record.set("type", "Unknown");
        record.set("id", byteArrayToHex(rec.id));
        record.set("string", StringUtils.defaultString(rec.payload));

        if (rec instanceof RDTUrlRecord) {
            record.set("type", "Uri");
            RDTUrlRecord urlRec = (RDTUrlRecord) rec;
            record.set("url", StringUtils.defaultString(urlRec.url));
            record.set("prefix", urlRec.prefix);
        } else if (rec instanceof RDTSpRecord) {
            record.set("type", "Smart Poster");
            RDTSpRecord sp = (RDTSpRecord) rec;
            record.set("locale", StringUtils.defaultString(sp.language));
            record.set("sptype", StringUtils.defaultString(sp.type));
        } else if (rec instanceof RDTTextRecord) {
            record.set("type", "Text");
            RDTTextRecord text = (RDTTextRecord) rec;
            record.set("locale", StringUtils.defaultString(text.language));
        } else if (rec instanceof NDEFExternalType) {
            record.set("type", "Type");
            NDEFExternalType ext = (NDEFExternalType) rec;
            record.set("content", StringUtils.defaultString(ext.extContent));
        }

        return record;
    }

    public static LuaValue getLuaValueFromNfcResults(List<BaseRecord> records) {
        LuaValue[] result = new LuaValue[records.size()];
        for (int i = 0; i < records.size(); i++) {
            result[i] = getLuaValueFromNfcResult(records.get(i));
        }
        return LuaValue.listOf(result);
    }

    /**
     * Booleans are used as they are. Any other value is converted with toint, so only a value
     * whose integer part is not 0 counts as true; 0.5 gives 0 and is false.
     */
    public static boolean isTruthy(LuaValue value) {
        return value.isboolean() ? value.toboolean() : value.toint() != 0;
    }

    /**
     * Each byte becomes two uppercase hex digits, and negative bytes are printed as unsigned, so
     * -1 gives "FF". A null array gives "".
     */
    public static String byteArrayToHex(byte[] bytes) {
        if (bytes == null) return "";
        final int length = bytes.length;
        final StringBuilder output = new StringBuilder(length * 2);
        for (byte b : bytes) {
            output.append(String.format("%02x", b).toUpperCase());
        }
        return output.toString();
    }

    /**
     * Meant to be used as a Lua metatable. Reads of absent keys go through __index to a registered
     * Property, or give nil. Writes to absent keys go to that property's setter, or are stored raw
     * on the table itself. After a raw store the key exists on the table, so later reads and
     * writes of it bypass these hooks.
     */
    public static class PropertiesMetatable extends LuaTable {
        /**
         * Kept apart from the table's own entries, so property names never collide with "__index"
         * and "__newindex".
         */
        private Map<String, Property> properties;

        public PropertiesMetatable() {
            this.properties = new HashMap<>();

            // Set metatable functions
            this.set("__index", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue table, LuaValue key) {
                    Property p = properties.get(key.tojstring());
                    if (p != null) {
                        return p.get();
                    } else {
                        return LuaValue.NIL;
                    }
                }
            });
            this.set("__newindex", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue table, LuaValue key, LuaValue value) {
                    Property p = properties.get(key.tojstring());
                    if (p != null) {
                        p.set(value);
                    } else {
                        table.rawset(key, value);
                    }
                    return LuaValue.NIL;
                }
            });
        }

        /**
         * A property registered under a name that is already taken replaces the earlier one.
         */
        public void set(String name, Property property) {
            this.properties.put(name, property);
        }

        /**
         * Wraps a getter-only property; writes to it are accepted and silently discarded rather
         * than stored raw.
         */
        public void set(String name, ReadOnlyProperty property) {
            this.properties.put(name, new Property() {
                @Override
                LuaValue get() {
                    return property.get();
                }

                @Override
                void set(LuaValue value) { }
            });
        }

        /**
         * Its get answers reads and its set receives writes arriving through the metatable hooks.
         */
        public abstract static class Property {
            abstract LuaValue get();
            abstract void set(LuaValue value);
        }

        public interface ReadOnlyProperty {
            LuaValue get();
        }
    }

    /**
     * The single-method result interface shared by dialogs and background uploads.
     */
    public interface Callback<T> {
        void callback(T arg);
    }
}
