/*
 * Loads script records from the so_scriptslua table, turns them into Lua scripts bound to the
 * app's database and activity, and runs them one after another. getScripts selects records by
 * table name and script type, and buildScript decodes each record's body, registers the Lua
 * globals and adds a listener that locks orientation and opens the database for the run.
 * runScripts chains the scripts through one shared queue, so each completion starts the next
 * script. A failure is shown in a dialog, and the ScriptsRunnerCallback decides whether the chain
 * goes on; scripts are offered only for a non-local database or once the unlock is purchased.
 */
package info.done.nios4.script;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;

import info.done.nios4.R;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.syncone.Syncone;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Queue;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaString;

import timber.log.Timber;

/**
 * Holds only static helpers and nested types, so it has no instance state of its own.
 */
public final class ScriptUtils {

    /**
     * Key, inside the global table named by SCRIPT_ERROR_KEY, where buildScript stores the error
     * code when a record has no loadable code.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String SCRIPT_ERROR_CODE_KEY = "errorcode";

    /**
     * Key, in the same global table, for the readable error message set alongside the code.
     */
    @SuppressWarnings("WeakerAccess")
    public static final String SCRIPT_ERROR_MESSAGE_KEY = "errormessage";

    /**
     * Name of the Lua global table that carries error details to the script.
     */
    public static final String SCRIPT_ERROR_KEY = "errorn";

    public static final String SCRIPT_ERROR_CODE_NONE = "E000";

    /**
     * Code that buildScript writes when a record has no usable code.
     */
    public static final String SCRIPT_ERROR_CODE_GENERIC = "E406";

    // Alcune costanti dei tipi di script supportati da NiOS
    public static final int TIPO_NESSUNO = 0;
    /**
     * The type values below are passed as the type argument of getScripts, which binds them as
     * text against the scripttype column.
     */
    public static final int TIPO_NUOVA_SCHEDA = 1;
    public static final int TIPO_APRI_SCHEDA = 2;
    public static final int TIPO_PRE_SALVATAGGIO_SCHEDA = 3;
    public static final int TIPO_POST_SALVATAGGIO_SCHEDA = 4;
    public static final int TIPO_PRE_CESTINO_SCHEDA = 5;
    public static final int TIPO_POST_CESTINO_SCHEDA = 6;
    public static final int TIPO_RIPRISTINO_SCHEDA = 7;
    public static final int TIPO_PRE_ELIMINAZIONE_SCHEDA = 8;
    public static final int TIPO_POST_ELIMINAZIONE_SCHEDA = 9;
    public static final int TIPO_PRE_STAMPA_SCHEDA = 10;
    public static final int TIPO_POST_STAMPA_SCHEDA = 11;
    public static final int TIPO_AZIONE_SCHEDA = 12;
    public static final int TIPO_CHIUDI_SCHEDA = 13;
    public static final int TIPO_VALORE_IN_MODIFICA_SCHEDA = 14;
    public static final int TIPO_VALORE_CAMBIATO_SCHEDA = 15;
    public static final int TIPO_AGGIUNTA_RIGA_TABELLA = 16;
    public static final int TIPO_PRE_SALVATAGGIO_RIGA_TABELLA = 17;
    public static final int TIPO_POST_SALVATAGGIO_RIGA_TABELLA = 18;
    public static final int TIPO_PRE_CESTINO_RIGA_TABELLA = 19;
    public static final int TIPO_POST_CESTINO_RIGA_TABELLA = 20;
    public static final int TIPO_RIPRISTINO_RIGA_TABELLA = 21;
    public static final int TIPO_PRE_ELIMINAZIONE_RIGA_TABELLA = 22;
    public static final int TIPO_POST_ELIMINAZIONE_RIGA_TABELLA = 23;
    public static final int TIPO_AZIONE_RIGA_TABELLA = 24;
    public static final int TIPO_VALORE_CAMBIATO_RIGA_TABELLA = 25;
    public static final int TIPO_APERTURA_DATA_BASE = 26;
    public static final int TIPO_APERTURA_PROGRAMMA = 27;
    public static final int TIPO_CHIUSURA_PROGRAMMA = 28;
    public static final int TIPO_AZIONE_PROGRAMMA = 29;
    public static final int TIPO_PRE_ARCHIVIAZIONE_SCHEDA = 30;
    public static final int TIPO_POST_ARCHIVIAZIONE_SCHEDA = 31;
    public static final int TIPO_PRE_ARCHIVIAZIONE_RIGA = 32;
    public static final int TIPO_POST_ARCHIVIAZIONE_RIGA = 33;
    public static final int TIPO_RICEZIONE_NUOVI_DATI_SYNC = 34;
    public static final int TIPO_RICEZIONE_AGGIORNAMENTI_DATI_SYNC = 35;
    public static final int TIPO_INIZIO_SINCRONIZZAZIONE = 36;
    public static final int TIPO_FINE_SINCRONIZZAZIONE = 37;
    public static final int TIPO_RICEZIONE_ELIMINAZIONE_DATI_SYNC = 38;
    public static final int TIPO_ACQUISIZIONE_CONTATORE_SCHEDA = 39;
    public static final int TIPO_ACQUISIZIONE_CONTATORE_RIGA = 40;
    public static final int TIPO_AZIONE_STAMPA_SCHEDA = 41;
    public static final int IMPORTAZIONE_DATI = 47;
    public static final int TIPO_SEZIONE = 48;

    /**
     * Base class that runScripts calls back into. The two notification methods are empty by
     * default, so only the decision after an error must be supplied.
     */
    public abstract static class ScriptsRunnerCallback {
        /**
         * Invocato quando viene inizializzato ciascun script, prima di eseguirlo.
         */
        @SuppressWarnings("WeakerAccess")
        public void onScriptInitialized(Script script) {}

        /**
         * Invocato quando i vari script sono stati eseguiti con successo.
         */
        @SuppressWarnings("WeakerAccess")
        public void onScriptsCompleted() {}

        /**
         * Invocato se uno degli script da eseguire è andato in errore, quando l'utente clicca su
         * "OK" dopo aver visto il messaggio di errore relativo.
         *
         * @return Returns {@code true} se la "catena" di script eseguita fino a quel momento deve
         * continuare con i restanti script. In caso contrario, la "catena" viene interrotta.
         */
        public abstract boolean onScriptErrorDismissWillContinue(Script script, String code, String message);
    }

    /**
     * Builds a script from a record with no extra listener.
     */
    public static Script buildScript(ScriptLibrary.Program.Implementation proxy, Syncone syncone,
                                     ContentValues record) {

        return buildScript(proxy, syncone, record, null);

    }

    /**
     * Reads the id, code and name out of the record before building. A null record gives an empty
     * id, a null code and the name "N/A".
     */
    public static Script buildScript(ScriptLibrary.Program.Implementation proxy, Syncone syncone,
                                     ContentValues record, Script.Listener listener) {

        // A missing or blank gguid becomes an empty string, so the Lua global gguidscript is
        // always a string.
        String scriptGGUID = StringUtils.defaultIfBlank(record == null ? null : record.getAsString("gguid"), "");
        String scriptCode = getScriptCode(record);
        String scriptName = getScriptName(record);

        return buildScript(proxy, syncone, scriptGGUID, scriptName, scriptCode, listener);

    }

    /**
     * Builds the script, attaches listeners and registers the Lua globals. A caller's listener is
     * added before the lifecycle listener, then runScripts adds its chaining listener after both.
     */
    public static Script buildScript(final ScriptLibrary.Program.Implementation implementation, final Syncone syncone,
                                     final String scriptGGUID, final String scriptName, final String scriptCode,
                                     Script.Listener listener) {

        // A null code still creates a runnable object with an empty body, and it is marked as
        // failed further down.
        Script script = new Script(scriptCode == null ? "" : scriptCode, scriptName);
        if (listener != null) {
            script.addListener(listener);
        }
        // The lifecycle listener pairs each start with an error or completion: it locks
        // orientation and opens the database on start, and undoes both when the script ends either
        // way.
        script.addListener(new Script.SimpleListener() {
            // Set when the listener is created, then reset in onScriptStarted, so the elapsed time
            // covers only the run itself.
            private long timeStart = System.currentTimeMillis();

            // True only when openDatabase reported that this run opened the database, so the
            // script never closes a database that someone else opened.
            private boolean needCloseDatabase = false;

            @Override
            public void onScriptStarted(Script script) {
                ActivityUtils.lockCurrentOrientation(implementation.getActivity());

                timeStart = System.currentTimeMillis();

                needCloseDatabase = syncone.openDatabase();

                Timber.d("%s (%s) - Started", StringUtils.defaultIfBlank(scriptName, "(no name)"), scriptGGUID);
            }

            @Override
            public void onScriptError(Script script, String errorCode, String errorMessage) {
                // The database is closed before any forced sync, so the sync runs after the script
                // has let it go.
                if (needCloseDatabase) {
                    syncone.closeDatabase();
                }

                ActivityUtils.unlockOrientation(implementation.getActivity());

                Timber.e("%s (%s) - %s - %s", StringUtils.defaultIfBlank(scriptName, "(no name)"), scriptGGUID, errorCode, errorMessage);

                // The forcesync custom flag triggers a sync even when the script failed.
                if (script.hasCustomFlag("forcesync")) {
                    syncone.sync();
                }
            }

            @Override
            public void onScriptCompleted(Script script) {
                if (needCloseDatabase) {
                    syncone.closeDatabase();
                }

                // For example, 1530 ms between start and completion logs as 1.53 seconds.
                float timeElapsedSeconds = (System.currentTimeMillis() - timeStart) / 1000f;

                ActivityUtils.unlockOrientation(implementation.getActivity());

                Timber.d("%s - Completed in %.2f seconds", scriptName, timeElapsedSeconds);

                if (script.hasCustomFlag("forcesync")) {
                    syncone.sync();
                }
            }
        });

        // Globals are registered before any start, so the script body can use output, utility,
        // database, program and errorn from its first line.
        script.setGlobal("gguidscript", LuaString.valueOf(scriptGGUID));
        script.setGlobal("output", new ScriptLibrary.Output());
        // The activity and implementation are held through weak references, so a script that
        // outlives them does not keep them in memory.
        script.setGlobal("utility", new ScriptLibrary.Utility(new WeakReference<>(implementation.getActivity())));
        script.setGlobal("database", new ScriptLibrary.Database(new WeakReference<>(implementation), syncone, script));
        script.setGlobal("program", new ScriptLibrary.Program(new WeakReference<>(implementation), syncone, script));
        script.setGlobal(SCRIPT_ERROR_KEY, new ScriptLibrary.Errorn());

        // When the record had no usable code, the error table is filled first and the script is
        // then flagged, so the later error report can read the code and message.
        if (scriptCode == null) {
            script.getGlobals().get(SCRIPT_ERROR_KEY).set(SCRIPT_ERROR_CODE_KEY, SCRIPT_ERROR_CODE_GENERIC);
            script.getGlobals().get(SCRIPT_ERROR_KEY).set(SCRIPT_ERROR_MESSAGE_KEY, implementation.getActivity().getString(R.string.SCRIPT_ERROR_CODE_NOT_FOUND));
            script.setErrorCannotLoadCode();
        }

        return script;

    }

    /**
     * A null record or a blank scriptname both give "N/A".
     */
    public static String getScriptName(ContentValues scriptRecord) {

        return scriptRecord == null ? "N/A" : StringUtils.defaultIfBlank(scriptRecord.getAsString("scriptname"), "N/A");

    }

    /**
     * Returns null when the record is null, the body is blank or the decrypted text is not valid
     * JSON. It returns an empty string when the JSON has no BODY or a null BODY, so such a record
     * runs as empty code instead of failing.
     */
    public static String getScriptCode(ContentValues scriptRecord) {

        if (scriptRecord == null) {
            return null;
        }

        String encodedCode = scriptRecord.getAsString("scriptbody");
        if (StringUtils.isBlank(encodedCode)) {
            return null;
        }

        try {
            // The stored body is decrypted first and must then parse as a JSON object holding the
            // code under BODY.
            JSONObject scriptCodeInfo = new JSONObject(Syncone.decrypt(encodedCode));
            return scriptCodeInfo.has("BODY") && !scriptCodeInfo.isNull("BODY") ? scriptCodeInfo.getString("BODY") : "";
        } catch (JSONException e) {
            return null;
        }

    }

    /**
     * Returns an empty list without touching the database when scripts are not available.
     */
    public static List<ContentValues> getScripts(Syncone syncone, String recordName, int type) {

        return areScriptsAvailable(syncone) ? getScriptsIgnoringAvailability(syncone, recordName, type) : new ArrayList<ContentValues>();

    }

    /**
     * Queries by table name and type, ordered by ind, and closes the database only if this call
     * opened it.
     */
    public static List<ContentValues> getScriptsIgnoringAvailability(Syncone syncone, String recordName, int type) {

        boolean needCloseDatabase = syncone.openDatabase();

        // Nome vuoto o che inizia con "**": script validi per tutte le tabelle
        boolean matchAll = StringUtils.isBlank(recordName) || StringUtils.startsWith(recordName, "**");

        // With matchAll the name test becomes LIKE '**%', so a recordName of "**abc" or "" selects
        // every script whose tablename starts with "**", not only the given name. Otherwise the
        // name must match exactly, ignoring case.
        List<ContentValues> scripts = syncone.modelForTable("so_scriptslua", null, "ind", true,
                String.format(Locale.US, "tablename %s ? COLLATE NOCASE AND scripttype = ? AND %s",
                        matchAll ? "LIKE" : "=",
                        getScriptsFilterCondition(syncone)),
                new String[]{matchAll ? "**%" : recordName, String.valueOf(type)});

        if (needCloseDatabase) {
            syncone.closeDatabase();
        }

        return scripts;

    }

    /**
     * Builds a SQL fragment that keeps rows with eli = 0, whose scriptenable bits overlap the
     * user's categories and whose scriptclient has bit 4 set. For example, categories 6 gives "eli
     * = 0 AND (scriptenable & 6 != 0) AND (scriptclient & 4 != 0)".
     */
    public static String getScriptsFilterCondition(Syncone syncone) {

        final int CATEGORIES_CLIENT = 4;

        Long projectCategories = syncone.getUserInfo().getAsLong("categories");

        return String.format(Locale.US, "eli = 0 AND (scriptenable & %d != 0) AND (scriptclient & %d != 0)", projectCategories, CATEGORIES_CLIENT);

    }

    /**
     * Passes each key of the JSON object to ScriptLibrary.setParam as a Lua value; a null object
     * does nothing.
     */
    public static void setParams(JSONObject params) {

        if (params == null) {
            return;
        }

        Iterator<String> iter = params.keys();
        while (iter.hasNext()) {
            String paramName = iter.next();
            Object paramValue = params.opt(paramName);

            ScriptLibrary.setParam(paramName, ScriptLibraryUtils.getLuaValueFromJson(paramValue));
        }

    }

    /**
     * Looks up the matching records, then builds and runs them in query order.
     */
    public static void runScripts(ScriptLibrary.Program.Implementation proxy, Syncone syncone, String recordName, int type, ScriptsRunnerCallback callback) {

        List<ContentValues> scripts = getScripts(syncone, recordName, type);

        runScripts(proxy, syncone, scripts, callback);

    }

    /**
     * Each record becomes a script through the three-argument buildScript, so no caller listener
     * is attached.
     */
    public static void runScripts(ScriptLibrary.Program.Implementation proxy, Syncone syncone, List<ContentValues> scriptRecords, ScriptsRunnerCallback callback) {

        List<Script> scripts = new ArrayList<>();

        for (ContentValues scriptRecord : scriptRecords) {
            scripts.add(buildScript(proxy, syncone, scriptRecord));
        }

        runScripts(proxy, scripts, callback);

    }

    /**
     * Every script gets a listener that shares one queue. The queue is filled completely before
     * the first start, so each completion can start the next script or report that the whole chain
     * is done.
     */
    public static void runScripts(final ScriptLibrary.Program.Implementation proxy, List<Script> scripts, final ScriptsRunnerCallback callback) {

        final Queue<Script> scriptsQueue = new ArrayDeque<>();

        for (final Script script : scripts) {
            script.addListener(new Script.SimpleListener() {
                @Override
                public void onScriptError(Script failedScript, String code, String message) {
                    // After an error the dialog waits for the user. If the callback returns true,
                    // the same completion path starts the next script; if it returns false, the
                    // chain stops and onScriptsCompleted is not called.
                    showScriptErrorDialog(proxy.getActivity(), failedScript.getName(), failedScript.isErrorCustom(), code, message, dialog -> {
                        if (callback.onScriptErrorDismissWillContinue(failedScript, code, message)) {
                            onScriptCompleted(failedScript);
                        }
                    });
                }

                @Override
                public void onScriptCompleted(Script script) {
                    if (scriptsQueue.isEmpty()) {
                        callback.onScriptsCompleted();
                    } else {
                        Script nextScript = scriptsQueue.remove();
                        nextScript.start();
                    }
                }
            });

            // Each script is reported as initialized in list order, before any of them starts.
            callback.onScriptInitialized(script);

            scriptsQueue.add(script);
        }

        // An empty list completes at once, so the callback always gets a result even with no
        // scripts.
        if (scriptsQueue.isEmpty()) {
            callback.onScriptsCompleted();
        } else {
            Script script = scriptsQueue.remove();
            script.start();
        }

    }

    /**
     * Takes the display name from the record, with "N/A" for a null or unnamed record.
     */
    public static void showScriptErrorDialog(Context context, ContentValues script, boolean errorCustom, String errorCode, String errorMessage, final DialogInterface.OnDismissListener listener) {

        showScriptErrorDialog(context, getScriptName(script), errorCustom, errorCode, errorMessage, listener);

    }

    /**
     * A custom error shows only "code - message"; any other error uses the formatted resource
     * string with the script name, code and message.
     */
    public static void showScriptErrorDialog(Context context, String scriptName, boolean errorCustom, String errorCode, String errorMessage, final DialogInterface.OnDismissListener listener) {

        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setMessage(errorCustom ? errorCode + " - " + errorMessage : context.getString(R.string.SCRIPT_ERROR_s_s_s, scriptName, errorCode, errorMessage));
        // Both the button and a cancel report to the same listener, so the caller sees one dismiss
        // whichever way the dialog closes.
        dialog.setPositiveButton(R.string.DISMISS, (dialogInterface, which) -> {
            if (listener != null) {
                listener.onDismiss(dialogInterface);
            }
        });
        dialog.setOnCancelListener(dialogInterface -> {
            if (listener != null) {
                listener.onDismiss(dialogInterface);
            }
        });
        dialog.show();

    }

    /**
     * A database that is not local always allows scripts; a local one allows them only once the
     * unlock has been purchased.
     */
    public static boolean areScriptsAvailable(Syncone syncone) {

        if (!syncone.getDatabase().local) {
            return true;
        }

        Context context = syncone.getContext();

        if (PurchaseUnlock.isPurchased(context)) {
            return true;
        }

        return false;

    }

    /**
     * True only when scripts are not yet available and the purchase can be offered: Play billing
     * is available in the country, the unlock is enabled, the build is not marked as white label
     * without purchase, and the unlock has not been bought.
     */
    public static boolean areScriptsPurchasable(Syncone syncone) {

        Context context = syncone.getContext();

        return !areScriptsAvailable(syncone) &&
                PurchaseUtils.isPlayBillingAvailableInCountry() &&
                PurchaseUnlock.isEnabled(context) &&
                !PurchaseUtils.isWhiteLabelNoBuy(context) &&
                !PurchaseUnlock.isPurchased(context);

    }

    /**
     * Listener that shows the error dialog for one script record, for callers that run a script
     * outside runScripts.
     */
    public static class ErrorDialogListener extends Script.SimpleListener {

        /**
         * Held weakly, so a closed screen is not kept alive by a running script.
         */
        private final WeakReference<Context> contextRef;

        /**
         * Record used only to get the name shown in the dialog.
         */
        private final ContentValues script;

        private final DialogInterface.OnDismissListener dismissListener;

        public ErrorDialogListener(Context context, ContentValues script) {
            this(context, script, null);
        }

        public ErrorDialogListener(Context context, ContentValues script, DialogInterface.OnDismissListener dismissListener) {
            this.contextRef = new WeakReference<>(context);
            this.script = script;
            this.dismissListener = dismissListener;
        }

        @Override
        public void onScriptError(Script script, String code, String message) {

            // If the context has already been collected, no dialog is shown and the dismiss
            // listener is never called.
            Context context = contextRef.get();
            if (context != null) {
                showScriptErrorDialog(context, this.script, script.isErrorCustom(), code, message, dismissListener);
            }

        }

    }

}
