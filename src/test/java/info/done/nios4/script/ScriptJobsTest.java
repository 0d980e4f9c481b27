/*
 * Runs the sample cloud database's Lua scripts through the real screens under Robolectric. Each
 * test logs in and syncs, opens the clienti module or a record form, starts a script, then answers
 * the dialogs and activities it raises in the order the script asks. Because scripts finish
 * asynchronously, every step waits with waitFor before reading a dialog or a table. Helpers find
 * menu items and field values by their visible text. The mail test also starts a loopback SMTP and
 * HTTP server that the script's mail and web calls reach.
 */
package info.done.nios4.script;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;

import info.done.nios4.R;
import info.done.nios4.StandInTestSupport;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.editing.editor.CampoEditorSottotabellaActivity;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.syncone.Syncone;

import java.util.ArrayList;
import com.sun.net.httpserver.HttpServer;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;
import java.net.Socket;
import java.net.ServerSocket;
import java.net.InetSocketAddress;
import java.net.InetAddress;
import java.io.PrintWriter;
import java.io.InputStreamReader;
import java.io.File;
import java.io.BufferedReader;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The sample cloud database's scripts, run as the user does: logged in as demo, synced, from the
 * clienti module's actions menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ScriptJobsTest extends StandInTestSupport {

    private final Context context = RuntimeEnvironment.getApplication();

    private Syncone loginAndSync() throws Exception {
        // PicassoProvider, which the manifest declares, is not started by Robolectric
        try {
            // setSingletonInstance throws IllegalStateException once a singleton exists, which
            // happens from the second test on, so that case is ignored.
            Picasso.setSingletonInstance(new Picasso.Builder(context).build());
        } catch (IllegalStateException alreadySet) { }
        return loginDemoSynced(context).syncone(context);
    }

    private ModuloFragment openClienti(Syncone syncone) {
        // Hosts the clienti form module, the so_forms row form-clienti, in a bare
        // AppCompatActivity.
        return showModulo(launch(AppCompatActivity.class, null), syncone.modelForTable("so_forms", "form-clienti"), true);
    }

    /** Taps the actions button, then the menu item with the given label. */
    private static void runAction(ModuloFragment fragment, String label) {
        fragment.getView().findViewById(R.id.actions).performClick();
        // The actions button opens a popup window; the latest one Robolectric saw holds the menu
        // list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = (ListView) popup.getContentView();
        // Each row view is built from the adapter and searched for a text equal to the label. The
        // first match is clicked, and an unknown label fails the test.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            View item = menu.getAdapter().getView(i, null, menu);
            if (texts(item).contains(label)) {
                menu.performItemClick(item, i, i);
                return;
            }
        }
        throw new AssertionError("no action " + label);
    }

    /**
     * Collects every TextView text under a view, depth first and parent before children. It is
     * used to match labels and to dump a dialog's contents on failure.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        return texts;
    }

    /** Waits for the next dialog: the script's own (AppCompat) or the error dialog. */
    private static Dialog waitDialog(Dialog previous) {
        // Passing null as previous accepts any showing dialog; otherwise the dialog just answered
        // is excluded, so a step never reads its own dialog again.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog() != previous && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static Dialog click(Dialog dialog, int which) {
        (dialog instanceof AlertDialog ? ((AlertDialog) dialog).getButton(which) : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which)).performClick();
        // Returned so the caller can pass it to waitDialog as the dialog to skip.
        return dialog;
    }

    private static List<String> names(RecyclerView list) {
        DataListAdapter adapter = (DataListAdapter) list.getAdapter();
        List<String> names = new ArrayList<>();
        // Lists ragionesociale in adapter order, to check what the module shows.
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getDataItem(i).getAsString("ragionesociale"));
        return names;
    }

    @Test
    public void programScriptOfTheActionsMenuChangesTheList() throws Exception {
        Syncone syncone = loginAndSync();
        ModuloFragment fragment = openClienti(syncone);
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Counts clients not deleted (eli = 0) before the script runs, to check the count in its
        // message.
        int before = syncone.modelForTable("clienti", null, null, "eli = 0", null).size();

        // Cancelling the input box: the script stops with its own error, shown with code and message
        runAction(fragment, "Nuovo cliente");
        // Cancels the script's input box; the error dialog that follows must carry the script's
        // own code and text.
        Dialog input = click(waitDialog(null), DialogInterface.BUTTON_NEGATIVE);
        Dialog error = waitDialog(input);
        String shown = message(error);
        assertTrue(shown, shown.contains("E100") && shown.contains("Ragione sociale mancante"));
        click(error, DialogInterface.BUTTON_POSITIVE);

        // Inserts a client with only ragionesociale. With N clients before, this makes N+1; the
        // script removes it and adds one, so its message still says N+1.
        ContentValues old = new ContentValues();
        old.put("ragionesociale", "Da eliminare");
        syncone.updateRecords("clienti", java.util.Collections.singletonList(old));
        runAction(fragment, "Nuovo cliente");
        // waitDialog(error) skips the error dialog just closed.
        input = waitDialog(error);
        ((EditText) input.findViewById(R.id.value)).setText("Verdi snc");
        click(input, DialogInterface.BUTTON_POSITIVE);
        Dialog message = waitDialog(input);
        assertEquals("Verdi snc: " + (before + 1) + " clienti", ((TextView) message.findViewById(R.id.title)).getText().toString());
        click(message, DialogInterface.BUTTON_POSITIVE);
        // The list refreshes asynchronously, so the test waits for the new name before checking
        // that the removed one is gone.
        waitFor(() -> names(list).contains("Verdi snc"));
        assertFalse(names(list).contains("Da eliminare"));
        ContentValues added = Syncone.getFirst(syncone.modelForTable("clienti", null, null, "ragionesociale = ?", new String[]{"Verdi snc"}));
        // The script builds the email from the lower-cased name and starts ordini at 1.
        assertEquals("verdi snc@example.com", added.getAsString("email"));
        assertEquals(1L, (long) added.getAsLong("ordini"));
    }

    @Test
    public void scriptFormsContinueWithWhatTheUserEntered() throws Exception {
        Syncone syncone = loginAndSync();
        ModuloFragment fragment = openClienti(syncone);
        int clienti = syncone.modelForTable("clienti", null, null, "eli = 0", null).size();
        runAction(fragment, "Sconto clienti");
        // peekNextStartedActivity leaves the intent in place, so launchNext can still take it.
        waitFor(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        ScriptDataFormActivity form = launchNext(fragment.requireActivity(), ScriptDataFormActivity.class);
        // The second child of the fields is the discount, which the script's form fills with 5.
        EditText sconto = (EditText) ((ViewGroup) form.findViewById(R.id.fields)).getChildAt(1);
        assertEquals("5", sconto.getText().toString());
        sconto.setText("10");
        form.findViewById(R.id.ok).performClick();
        waitFor(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        ScriptFormTableActivity table = launchNext(fragment.requireActivity(), ScriptFormTableActivity.class);
        assertTrue(texts(table.findViewById(R.id.table)).contains("Rossi srl"));
        // Closing the table lets the script continue to its closing message.
        table.onBackPressed();
        Dialog message = waitDialog(null);
        // The message carries the value typed in the form, 10, so the script read what the user
        // entered.
        assertEquals("Sconto 10 per " + clienti + " clienti", ((TextView) message.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void scriptMailsPrintsNotifiesAndSyncs() throws Exception {
        // a small SMTP server of the test's own, and a web page, on this machine
        ServerSocket smtp = new ServerSocket(2525, 5, InetAddress.getLoopbackAddress());
        // Body lines between DATA and the lone dot collect here; they are checked after join.
        StringBuilder received = new StringBuilder();
        Thread smtpThread = new Thread(() -> {
            try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
                 PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                out.print("220 test\r\n"); out.flush();
                for (String line; (line = in.readLine()) != null; ) {
                    if (line.equals("DATA")) {
                        out.print("354 go\r\n"); out.flush();
                        while (!(line = in.readLine()).equals(".")) received.append(line).append('\n');
                    }
                    // After a DATA block, line holds the final dot, so this 250 acknowledges the
                    // message.
                    out.print(line.startsWith("QUIT") ? "221 bye\r\n" : line.startsWith("EHLO") ? "250-test\r\n250 OK\r\n" : "250 OK\r\n");
                    out.flush();
                    if (line.startsWith("QUIT")) break;
                }
            } catch (Exception ignored) { }
        });
        smtpThread.start();
        HttpServer web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 18090), 0);
        web.createContext("/listino", exchange -> {
            byte[] body = "Listino 2026".getBytes(StandardCharsets.UTF_8);
            // The declared length is the byte count, so the body is sent whole.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        web.start();
        try {
            Syncone syncone = loginAndSync();
            // The server stores each sent mail as a JSON file in this folder.
            File mailDir = new File(server.dataDir, "mail");
            ModuloFragment fragment = openClienti(syncone);
            runAction(fragment, "Invia listino");
            // the mail stand-in answers after its callback's timeout: the main looper's clock must move
            waitAdvancing(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog) || syncone.modelForTable("so_notifications", null, null, "notificationtitle = ?", new String[]{"Listino inviato"}).size() == 1);
            // ProgressDialog is an AlertDialog too, so it is left out; any other alert is a script
            // error, and its texts become the failure message.
            if (ShadowDialog.getLatestDialog() instanceof AlertDialog && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog)) throw new AssertionError(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).toString());
            // Waits up to five seconds for the SMTP thread to finish writing the message.
            smtpThread.join(5000);
            assertTrue(received.toString(), received.toString().contains("Subject: Listino") && received.toString().contains("Listino 2026"));
            File[] stored = mailDir.listFiles();
            // Exactly one stored mail: the script sent once.
            assertEquals(1, stored.length);
            JSONObject mail = new JSONObject(new String(Files.readAllBytes(stored[0].toPath()), StandardCharsets.UTF_8));
            assertEquals("demo_cloud", mail.getString("db"));
            assertEquals("scheda.pdf", mail.getJSONArray("attachments").getJSONObject(0).getString("filename"));
            assertTrue(mail.getJSONArray("attachments").getJSONObject(0).getString("content").startsWith("JVBERi")); // %PDF
            // The script writes the page text, wrapped in a listino tag, to an XML file in the
            // app's external documents folder.
            File xml = new File(context.getExternalFilesDir(android.os.Environment.DIRECTORY_DOCUMENTS), "listino.xml");
            assertTrue(new String(Files.readAllBytes(xml.toPath()), StandardCharsets.UTF_8).contains("<listino>Listino 2026</listino>"));
            // forcesync: the notification reaches the cloud database
            waitFor(() -> new String(readCloud(), StandardCharsets.UTF_8).contains("Listino inviato"));
        } finally {
            // Stopped in finally so the fixed ports are free for later runs even when an assertion
            // fails; closing the socket also ends a pending accept.
            web.stop(0);
            smtp.close();
        }
    }

    /**
     * Finds a field row by its label text and returns its value view; an unknown label fails the
     * test with that label.
     */
    private static TextView value(DettaglioActivity a, String label) {
        ViewGroup fields = a.findViewById(R.id.fields);
        for (int i = 0; i < fields.getChildCount(); i++) {
            if (((TextView) fields.getChildAt(i).findViewById(R.id.campo_label)).getText().toString().equals(label)) return fields.getChildAt(i).findViewById(R.id.campo_value);
        }
        throw new AssertionError(label);
    }

    @Test
    public void recordScriptsChangeValuesAndBlockSaveAndDelete() throws Exception {
        Syncone syncone = loginAndSync();
        DettaglioActivity a = launch(DettaglioActivity.class, DettaglioActivity.buildIntentForNew(context, "prodotti", null, null));
        // The new-record script fills Nome; waiting for it shows the script has run.
        waitFor(() -> "Nuovo prodotto".equals(value(a, "Nome").getText().toString()));
        a.findViewById(R.id.save).performClick();
        Dialog refused = waitDialog(null);
        // Saving with no price is refused with the script's E300 code and text.
        assertEquals("E300 - Prezzo mancante", message(refused));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        // After the refusal no product with that name exists; LIKE is used so the check doesn't
        // rest on letter case.
        assertTrue(syncone.modelForTable("prodotti", null, null, "nome LIKE ?", new String[]{"nuovo prodotto"}).isEmpty());

        ((View) value(a, "Prezzo").getParent()).performClick();
        // Tapping a field opens its editor as a fragment tagged campo_editor.
        View editor = a.getSupportFragmentManager().findFragmentByTag("campo_editor").requireView();
        ((EditText) editor.findViewById(R.id.value)).setText("5");
        editor.findViewById(R.id.campo_editor_confirm).performClick();
        // Setting the price makes the script upper-case Nome, shown once the change is handled.
        waitFor(() -> "NUOVO PRODOTTO".equals(value(a, "Nome").getText().toString()));
        a.findViewById(R.id.save).performClick();
        waitFor(() -> syncone.modelForTable("prodotti", null, null, "nome = ?", new String[]{"NUOVO PRODOTTO"}).size() == 1);

        DettaglioActivity b = launch(DettaglioActivity.class, DettaglioActivity.buildIntentForEditing(context, "prodotti", "p-0001"));
        waitFor(() -> !b.findViewById(R.id.save).isEnabled());   // the open script: a listed product is read-only
        b.findViewById(R.id.delete).performClick();
        // Confirms the delete prompt; the script then refuses and returns its own error.
        Dialog confirm = click(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        refused = waitDialog(confirm);
        assertEquals("E301 - Prodotto a listino", message(refused));
        click(refused, DialogInterface.BUTTON_POSITIVE);
        ShadowLooper.idleMainLooper();
        // The refused delete leaves eli at 0 and the form open.
        assertEquals(0L, (long) syncone.modelForTable("prodotti", "p-0001").getAsLong("eli"));
        assertFalse(b.isFinishing());
    }

    @Test
    public void scriptPicksFromASubtableAndOpensAFormThenContinues() throws Exception {
        Syncone syncone = loginAndSync();
        ModuloFragment fragment = openClienti(syncone);
        // The inline script picks a product from the clienti subtable, opens its form, reads the
        // row again and shows its name and price.
        ScriptUtils.buildScript(fragment, syncone, "scr-test", "Test", "local sel = program.showsubtable('clienti', 'prodotto', '')\n"
                + "program.showdataview('prodotti', sel[1])\n"
                + "local r = database.getsql(\"SELECT * FROM prodotti WHERE gguid = '\" .. sel[1] .. \"'\").getrows()[1]\n"
                + "program.showmessagebox(r.getvalue('nome') .. ' ' .. r.getvalue('prezzo'), 1, 1)\n", null).start();
        waitFor(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        CampoEditorSottotabellaActivity pick = launchNext(fragment.requireActivity(), CampoEditorSottotabellaActivity.class);
        ListView list = pick.getSupportFragmentManager().findFragmentByTag("campo_editor").requireView().findViewById(R.id.campo_editor_list);
        // Picks position 1 of the list; the test goes on to show this is p-0002.
        list.performItemClick(null, 1, 0);
        waitFor(() -> shadowOf(fragment.requireActivity()).peekNextStartedActivity() != null);
        // Built with a controller so the form can be paused, stopped and destroyed later, which
        // lets the script go on.
        ActivityController<DettaglioActivity> form = Robolectric.buildActivity(DettaglioActivity.class, shadowOf(fragment.requireActivity()).getNextStartedActivity()).setup();
        DettaglioActivity d = form.get();
        ShadowLooper.idleMainLooper();
        assertEquals("Tazzina", value(d, "Nome").getText().toString());   // loading is no value change
        ((View) value(d, "Prezzo").getParent()).performClick();
        View editor = d.getSupportFragmentManager().findFragmentByTag("campo_editor").requireView();
        ((EditText) editor.findViewById(R.id.value)).setText("4");
        editor.findViewById(R.id.campo_editor_confirm).performClick();
        d.findViewById(R.id.save).performClick();
        waitFor(() -> syncone.modelForTable("prodotti", "p-0002").getAsDouble("prezzo") == 4.0);
        // Saving a valid price raises no dialog.
        assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
        d.onBackPressed();
        // Once the form is closed, the script reads the saved row: the upper-cased name and price
        // 4 give TAZZINA 4.
        form.pause().stop().destroy();
        Dialog message = waitDialog(null);
        assertEquals("TAZZINA 4", ((TextView) message.findViewById(R.id.title)).getText().toString());
    }

    @Test
    public void recordScriptAsksToConfirmHidesTableButtonsAndDeletesItsSavedNotification() throws Exception {
        Syncone syncone = loginAndSync();
        // Counts notifications not deleted; the script saves one and then deletes it, so the count
        // must not change.
        int notifications = syncone.modelForTable("so_notifications", null, null, "eli = 0", null).size();
        DettaglioActivity d = launch(DettaglioActivity.class, DettaglioActivity.buildIntentForEditing(context, "ed_documenti", "ed-doc-0001"));
        ShadowLooper.idleMainLooper();
        Script script = ScriptUtils.buildScript(d, syncone, "scr-test", "Test", "local n = dataview.newnotification()\n"
                + "assert(n.save() and n.delete())\n"
                + "for _, t in ipairs(dataview.listatable()) do dataview.hidebuttonsatable(t) end\n"
                + "local t = dataview.getatable(dataview.listatable()[1])\n"
                + "program.setparam('answers', tostring(program.showconfirm('A?')) .. tostring(dataview.showconfirm('B?')) .. tostring(t.showconfirm('C?')))", null);
        // Binds the Lua global dataview to this form, so the script's dataview calls act on d.
        script.setGlobal("dataview", new ScriptLibrary.DataView(new java.lang.ref.WeakReference<>(d), d, script));
        script.start();
        // Answers A yes, B no and C yes, which the script joins as truefalsetrue.
        Dialog a = click(waitDialog(null), DialogInterface.BUTTON_POSITIVE);
        Dialog b = click(waitDialog(a), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("C?", ((TextView) click(waitDialog(b), DialogInterface.BUTTON_POSITIVE).findViewById(R.id.title)).getText().toString());
        waitFor(() -> ScriptLibrary.getParam("answers") != null);
        assertEquals("truefalsetrue", ScriptLibrary.getParam("answers").tojstring());
        assertEquals(notifications, syncone.modelForTable("so_notifications", null, null, "eli = 0", null).size());
        assertEquals(View.GONE, d.findViewById(R.id.grid_toolbar).getVisibility());
    }

    /**
     * Reads the cloud database as the server stores it; any failure is rethrown unchecked so the
     * call fits inside waitFor's lambda.
     */
    private byte[] readCloud() {
        try {
            return Files.readAllBytes(new File(server.dataDir, "sync/demo_cloud/database.json").toPath());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
