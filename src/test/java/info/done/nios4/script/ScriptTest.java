/*
 * Runs Lua scripts end to end inside a Robolectric activity and checks how they are chained, how
 * they fail, and how they hand work to the UI and resume. Each script comes from the same builder
 * used at run time. Its listener writes a line to the shared events list, with a marker if it was
 * called off the main looper. The test thread repeatedly drains the paused main looper while the
 * script thread waits, so UI work the script asks for can run. Results are read back through the
 * static parameter store of ScriptLibrary.
 */
package info.done.nios4.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.content.DialogInterface;
import android.os.Looper;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.moduli.html.NiosHtmlPopupActivity;
import info.done.nios4.utils.nfc.NfcReaderActivity;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Scripts built and chained as ScriptUtils does it: the chunk runs on its own thread, library
 * calls hand work to the UI thread and wait for it, listeners run on the UI thread.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptTest {

    /**
     * Minimal host the script library can drive: it supplies itself as the activity and its
     * support fragment manager for dialogs, and has no progress overlay.
     */
    public static class Host extends FragmentActivity implements ScriptLibrary.Program.Implementation {
        @Override public FragmentActivity getActivity() { return this; }
        @Override public FragmentManager getOwnFragmentManager() { return getSupportFragmentManager(); }
        @Override public ProgressOverlayUtil getProgressOverlay() { return null; }
    }

    /**
     * Recreated for every test in setUp, so dialogs and started activities from one test never
     * reach another.
     */
    private Host host;
    private Syncone syncone;
    /**
     * Listener output in call order; the assertions compare the whole list, so an extra or
     * repeated callback fails a test.
     */
    private final List<String> events = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() takes the activity through create, start and resume, so fragments can be shown
        // on it at once.
        host = Robolectric.buildActivity(Host.class).setup().get();
        Database database = new Database();
        database.name = "scripttest";
        // A database object named "scripttest"; tests that need tables or stored scripts call
        // createDatabase on it first.
        syncone = new Syncone(host, database);
    }

    private Script build(String name, String code) {
        // The script gguid becomes "g-" plus the name, the same form the sub-script test uses to
        // store and look up a script.
        return ScriptUtils.buildScript(host, syncone, "g-" + name, name, code, new Script.SimpleListener() {
            @Override
            public void onScriptError(Script script, String c, String m) {
                // Adds " (custom)" only when the script reports a custom error, so the expected
                // strings show whether the error came from the script's own errorn values.
                events.add(name + " error " + c + " " + m + (script.isErrorCustom() ? " (custom)" : "") + onUi());
            }

            @Override
            public void onScriptCompleted(Script script) {
                events.add(name + " completed" + onUi());
            }
        });
    }

    private static String onUi() {
        // Empty on the main looper, so any listener call from another thread changes the recorded
        // line and breaks the exact-string assertions.
        return Looper.myLooper() == Looper.getMainLooper() ? "" : " OFF THE UI THREAD";
    }

    /**
     * Polls for up to 20 seconds; it returns quietly on timeout and leaves the failure to the
     * assertion that follows.
     */
    private void runUntil(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            // The main looper is paused under Robolectric, so UI work posted by the script thread
            // runs only when it is drained here; the short sleep gives the script thread time to
            // move on.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void aRecordWrittenThroughTheUiThreadIsReadBack() throws Exception {
        // setvalue waits in yield until the UI thread has set the field and resumed the script
        Script script = build("write", "database.createtable('clienti')\n"
                + "database.createfield('clienti', 'nome', 'Nome', 0, 1, '', 1, 1)\n"
                + "local row = database.newdatarow('clienti')\n"
                + "row.setvalue('nome', 'Rossi')\n"
                + "assert(row.save())\n"
                + "local rows = database.getsql('SELECT * FROM clienti').getrows()\n"
                + "program.setparam('found', rows[1].getvalue('nome'))");
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        boolean[] completed = {false};
        ScriptUtils.runScripts(host, Arrays.asList(script), new ScriptUtils.ScriptsRunnerCallback() {
            @Override public void onScriptsCompleted() { completed[0] = true; }
            // Returning false stops the chain at the first error; no error is expected here.
            @Override public boolean onScriptErrorDismissWillContinue(Script s, String code, String message) { return false; }
        });
        runUntil(() -> completed[0]);
        assertEquals("[write completed]", events.toString());
        // The parameter store keeps its values after the script ends, which lets the test read
        // what the Lua code set.
        assertEquals("Rossi", ScriptLibrary.getParam("found").tojstring());
    }

    @Test
    public void errorsOfLuaOfTheScriptAndOfMissingCode() throws Exception {
        // Four scripts in order: a Lua runtime error, an error set through errorn, an errorn code
        // that ends normally, and a script with no code.
        List<Script> scripts = Arrays.asList(build("lua", "local x = nil + 1"),
                build("custom", "errorn.errorcode = 'E123'; errorn.errormessage = 'Stock too low'"),
                build("fine", "errorn.errorcode = 'E000'"),
                build("missing", null));
        boolean[] completed = {false};
        ScriptUtils.runScripts(host, scripts, new ScriptUtils.ScriptsRunnerCallback() {
            @Override public void onScriptsCompleted() { completed[0] = true; }
            // the chain goes on after each error once its dialog is dismissed
            @Override public boolean onScriptErrorDismissWillContinue(Script s, String code, String message) { return true; }
        });
        // Three of the four scripts fail, so three error dialogs must be dismissed for the chain
        // to reach its end.
        for (int i = 1; i <= 3; i++) {
            // Stops waiting either when a dialog appears or when every script has reported, so an
            // iteration that has no dialog does not block.
            runUntil(() -> events.size() >= scripts.size() || ShadowAlertDialog.getLatestAlertDialog() != null);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog.isShowing()) dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Clears the latest dialog so the next iteration sees only a dialog shown after this
            // click.
            ShadowAlertDialog.reset();
        }
        runUntil(() -> completed[0]);
        assertEquals(4, events.size());
        assertTrue(events.get(0), events.get(0).startsWith("lua error E406 ") && events.get(0).contains("attempt to perform arithmetic"));
        assertEquals("custom error E123 Stock too low (custom)", events.get(1));
        // Setting only errorcode to E000 does not count as an error: the script completes.
        assertEquals("fine completed", events.get(2));
        assertEquals("missing error E406 " + host.getString(R.string.SCRIPT_ERROR_CODE_NOT_FOUND), events.get(3));
    }

    /**
     * Builds one so_scriptslua row; the tests pick rows out only by the outcomes that getScripts
     * is expected to give.
     */
    private static ContentValues script(String name, String table, int type, int ind, int enable, int client, int eli) {
        ContentValues script = new ContentValues();
        script.put("scriptname", name);
        script.put("tablename", table);
        script.put("scripttype", type);
        script.put("ind", ind);
        script.put("scriptenable", enable);
        script.put("scriptclient", client);
        script.put("eli", eli);
        return script;
    }

    private List<String> names(String table, int type) {
        List<String> names = new ArrayList<>();
        // Keeps the order getScripts returns, so the assertions also check its ordering.
        for (ContentValues script : ScriptUtils.getScripts(syncone, table, type)) names.add(script.getAsString("scriptname"));
        return names;
    }

    @Test
    public void scriptsChosenByTableTypeUserAndClientAndOnALocalDatabaseByTheUnlock() throws Exception {
        syncone.createDatabase();
        int a = ScriptUtils.TIPO_AZIONE_PROGRAMMA;
        // Of these rows, the test expects only "first" and "second" for "clienti". "first" is
        // stored as "CLIENTI", so the table name matches regardless of case. It has ind 1 and
        // comes before "second" with ind 2. The other rows are expected to be left out, each
        // differing in one field: type, scriptclient, scriptenable, eli, or the "**" table.
        syncone.updateRecords("so_scriptslua", Arrays.asList(script("second", "clienti", a, 2, Integer.MAX_VALUE, 4, 0),
                script("first", "CLIENTI", a, 1, 2, 5, 0), script("other type", "clienti", a - 1, 0, Integer.MAX_VALUE, 4, 0),
                script("server only", "clienti", a, 0, Integer.MAX_VALUE, 1, 0), script("no category", "clienti", a, 0, 0, 4, 0),
                script("trashed", "clienti", a, 0, Integer.MAX_VALUE, 4, 1), script("all tables", "**", a, 0, Integer.MAX_VALUE, 4, 0)));
        // a local database (whose maker holds every category): scripts only once the unlock is
        // bought, and the billing stand-in answers unpaid
        syncone.getDatabase().local = true;
        // No scripts at all while the unlock is unpaid, even though the rows match.
        assertEquals(Arrays.asList(), names("clienti", a));
        // setPurchased is private, so it is reached by reflection; the null receiver shows it is
        // static.
        java.lang.reflect.Method setPurchased = PurchaseUnlock.class.getDeclaredMethod("setPurchased", Context.class, boolean.class);
        setPurchased.setAccessible(true);
        setPurchased.invoke(null, host, true);
        assertEquals(Arrays.asList("first", "second"), names("clienti", a));
        // An empty table name returns only the row stored for "**".
        assertEquals(Arrays.asList("all tables"), names("", a));
    }

    @Test
    public void aScriptShowsAPageThenReadsATagAndGoesOnWithTheResults() throws Exception {
        // the NFC hardware: Robolectric's shadow, switched on
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // The package manager must report the NFC feature as well, besides the shadow adapter
        // existing and being enabled.
        shadowOf(host.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        ((ShadowNfcAdapter) Shadow.extract(NfcAdapter.getDefaultAdapter(host))).setEnabled(true);
        Script script = build("nfc", "program.showhtml('scheda', '', '<b>Ciao</b>')\n"
                + "local tags = program.readnfc()\n"
                + "program.setparam('nfc', tags[1].type .. ' ' .. tags[1].string .. ' ' .. tags[1].id)");
        script.start();
        // showhtml starts the popup activity and waits; the test does not go on until that start
        // is recorded.
        runUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        // The page content travels as a sticky EventBus event rather than in the intent, so it is
        // read from the bus.
        NiosHtmlPopupActivity.OpenEvent page = EventBus.getDefault().getStickyEvent(NiosHtmlPopupActivity.OpenEvent.class);
        assertEquals("<b>Ciao</b> scheda", page.html + " " + page.identifier);
        // Closing the popup with back is what lets the waiting script go on to readnfc.
        Robolectric.buildActivity(NiosHtmlPopupActivity.class, shadowOf(host).getNextStartedActivity()).setup().get().onBackPressed();

        runUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        ActivityController<NfcReaderActivity> reader = Robolectric.buildActivity(NfcReaderActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        // Delivers a discovered NDEF intent to the reader, with id bytes {1, 0xab} and one text
        // record "tag-42". The script should then see type "Text", string "tag-42" and id "01AB".
        reader.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, new byte[]{1, (byte) 0xab})
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new NdefMessage[]{new NdefMessage(NdefRecord.createTextRecord("it", "tag-42"))}));
        runUntil(() -> !events.isEmpty());
        assertEquals("[nfc completed]", events.toString());
        assertEquals("Text tag-42 01AB", ScriptLibrary.getParam("nfc").tojstring());
    }

    @Test
    public void theLocationDialogResumesOnlyTheProgramThatOpenedIt() throws Exception {
        // This program stays blocked on its page until the end of the test.
        build("page", "program.showhtml('scheda', '', 'x')").start();
        runUntil(() -> shadowOf(host).peekNextStartedActivity() != null);
        Intent page = shadowOf(host).getNextStartedActivity();
        build("where", "program.geolocation()").start();
        // The location dialog is a DialogFragment; its appearance is the sign that geolocation is
        // waiting.
        runUntil(() -> !host.getSupportFragmentManager().getFragments().isEmpty());
        ((DialogFragment) host.getSupportFragmentManager().getFragments().get(0)).requireView().findViewById(R.id.cancel).performClick();
        long end = System.currentTimeMillis() + 500;   // time for the page program, still waiting, to end wrongly
        // Because && binds tighter than ||, this waits for two events, or for one event once the
        // half second has passed.
        runUntil(() -> events.size() > 1 || !events.isEmpty() && System.currentTimeMillis() > end);
        assertEquals("[where completed]", events.toString());
        // Only closing the page resumes the first program, which then completes as the second
        // event.
        Robolectric.buildActivity(NiosHtmlPopupActivity.class, page).setup().get().onBackPressed();
        runUntil(() -> events.size() > 1);
        assertEquals("[where completed, page completed]", events.toString());
    }

    @Test
    public void aSubScriptRunAgainResumesItsCallerOnceEachTime() throws Exception {
        syncone.createDatabase();
        ContentValues sub = script("sub", "", 0, 0, 0, 0, 0);
        sub.put("gguid", "g-sub");
        // The stored body is Base64 of a JSON object whose BODY holds the Lua code; each run adds
        // one to the "runs" parameter, starting from 0.
        sub.put("scriptbody", java.util.Base64.getEncoder().encodeToString("{\"BODY\": \"program.setparam('runs', (program.getparam('runs') or 0) + 1)\"}".getBytes()));
        syncone.updateRecords("so_scriptslua", Arrays.asList(sub));
        // Each execute must resume the caller exactly once; a second resume would run the caller's
        // remaining lines again and add events.
        build("again", "local sub = program.newsubscript('g-sub')\nsub.execute()\nsub.execute()\nsub.execute()\n"
                + "program.setparam('seen', program.getparam('runs'))").start();
        runUntil(() -> !events.isEmpty());
        assertEquals("[again completed]", events.toString());
        // Three runs leave "runs" at 3, which the caller copied into "seen" after the last
        // execute.
        assertEquals(3, ScriptLibrary.getParam("seen").toint());
    }
}
