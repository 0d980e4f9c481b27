/*
 * Builds a local "moduli" database with a clienti table, then opens list-type module screens on it
 * and checks the rows shown. The checks cover search, the tree drawer, the empty state, CSV export
 * failures, per-user field swaps in the gallery and the agenda's date lookup. setUp writes the
 * schema, a table param with a title and a sort on nome, and five rows. Each test then builds a
 * module record and shows it in a fresh activity, and reads the adapter the module fragment
 * attaches to its RecyclerView.
 */
package info.done.nios4.moduli;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Environment;
import android.widget.TextView;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListAgendaAdapter;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.utils.ui.SearchView;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static info.done.nios4.StandInTestSupport.message;
import static info.done.nios4.StandInTestSupport.showModulo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The list module screens on a local database: rows, search, tree filter, per-user values and
 * the agenda's day.
 */
@RunWith(RobolectricTestRunner.class)
public class ModuloListTest {

    /**
     * One day in milliseconds, 86,400,000. The long literal keeps the products with day offsets at
     * the record dates and the agenda check in long arithmetic.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        Database database = new Database();
        database.name = "moduli";
        database.label = "moduli";
        DatabaseManager.addDatabaseLocal(RuntimeEnvironment.getApplication(), database);
        DatabaseManager.setCurrentDatabase(RuntimeEnvironment.getApplication(), "moduli");
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(RuntimeEnvironment.getApplication());
        syncone.createDatabase();
        syncone.createTable("clienti");
        ContentValues field = new ContentValues();
        // A displayable of Integer.MAX_VALUE is passed for each field, so none of them is kept out
        // of any view.
        field.put("displayable", Integer.MAX_VALUE);
        syncone.createField("clienti", "nome", 1, field);
        syncone.createField("clienti", "alias", 1, field);
        syncone.createField("clienti", "zona", 22, field);
        syncone.createField("clienti", "inizio", 7, field);
        // The clienti row of so_tables is fetched and written back with a new param, so the update
        // lands on the existing row. Its fields_data sorts the list by nome, as the alphabetical
        // order in the first test shows.
        ContentValues table = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{"clienti"}));
        table.put("param", "{\"list_layout\":{\"title\":\"[nome]\"},\"fields_data\":[{\"field\":\"nome\",\"src\":1,\"asc\":1}]}");
        syncone.updateRecords("so_tables", Collections.singletonList(table));

        // Mario and Luca in zone N, Anna in zone S, Bruno in the trash, Zeno hidden by the module filter.
        String[][] rows = {{"Mario", "N", "0", "-1"}, {"Anna", "S", "0", "0"}, {"Luca", "N", "0", "1"}, {"Bruno", "N", "1", "0"}, {"Zeno", "S", "0", "0"}};
        List<ContentValues> records = new ArrayList<>();
        // Each row array is nome, zone letter, eli and day offset. The loop derives alias as the
        // upper-cased nome, zona as "Zona " plus the letter, and gguid_zona as "zona-" plus the
        // letter. inizio is the tid of now plus offset days: offset -1 gives yesterday.
        for (String[] row : rows) {
            ContentValues record = new ContentValues();
            record.put("nome", row[0]);
            record.put("alias", row[0].toUpperCase());
            record.put("zona", "Zona " + row[1]);
            record.put("gguid_zona", "zona-" + row[1]);
            record.put("eli", Integer.parseInt(row[2]));
            record.put("inizio", SynconeUtils.getTidFromDate(new Date(System.currentTimeMillis() + Integer.parseInt(row[3]) * DAY)));
            records.add(record);
        }
        syncone.updateRecords("clienti", records);
    }

    /**
     * Every module here points at clienti under the same gguid. The tests pass formtype 0 for the
     * list, 6 for the gallery and 3 for the agenda, and param holds the module's JSON options.
     */
    private ModuloFragment open(int formtype, String param) {
        ContentValues modulo = new ContentValues();
        modulo.put("gguid", "modulo-clienti");
        modulo.put("formname", "Clienti");
        modulo.put("tablename", "clienti");
        modulo.put("formtype", formtype);
        modulo.put("param", param);
        return showModulo(Robolectric.buildActivity(AppCompatActivity.class).setup().get(), modulo, true);
    }

    /**
     * Collects nome of each adapter item in display order, so an assertion sees both which rows
     * passed the filters and their order.
     */
    private static List<String> names(DataListAdapter adapter) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) names.add(adapter.getDataItem(i).getAsString("nome"));
        return names;
    }

    @Test
    public void listShowsTheModuleRowsAndFiltersThem() {
        // FILTROSQL drops "Zeno" and the eli=1 row stays out as trashed, leaving three rows in
        // nome order. ALBERO groups the rows by zona for the tree drawer.
        ModuloFragment fragment = open(0, "{\"FILTROSQL\":\"nome != 'Zeno'\",\"ALBERO\":\"[zona]\"}");
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        DataListAdapter adapter = (DataListAdapter) list.getAdapter();
        assertEquals(List.of("Anna", "Luca", "Mario"), names(adapter));

        SearchView search = fragment.getView().findViewById(R.id.search);
        // "ri" matches only the first expected name's last row and "lu" only another row. No row
        // holds both words, so the list is empty: every word of the search must match the same
        // row.
        search.getTextView().setText("ri lu");
        assertEquals(List.of(), names(adapter));
        // "ar" is found in only one nome, so one row remains.
        search.getTextView().setText("ar");
        assertEquals(List.of("Mario"), names(adapter));
        // The search is cleared first, so the tree filter below is tested on its own.
        search.getTextView().setText("");

        // The tree drawer: "all", then one entry per zone.
        ListView albero = fragment.getView().findViewById(R.id.albero_list);
        // Three entries: one for all rows, then one per zone among the shown rows, N and S.
        // Clicking position 1 keeps zone N's two rows; position 0 brings all three back.
        assertEquals(3, albero.getAdapter().getCount());
        albero.performItemClick(null, 1, 1);
        assertEquals(List.of("Luca", "Mario"), names(adapter));
        albero.performItemClick(null, 0, 0);
        assertEquals(3, adapter.getItemCount());
    }

    /**
     * Rewrites the clienti param in so_tables. Only modules opened afterwards are built from the
     * new param, hence the second open in the empty-list test.
     */
    private void setTableParam(String param) {
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(RuntimeEnvironment.getApplication());
        ContentValues table = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ?", new String[]{"clienti"}));
        table.put("param", param);
        syncone.updateRecords("so_tables", Collections.singletonList(table));
    }

    @Test
    public void emptyListOffersQuickAddUnlessTheTableIsReadOnly() {
        // The filter matches no row, so the empty wrapper shows and its label names the table.
        // Clicking it starts DettaglioActivity for clienti, a quick add.
        ModuloFragment fragment = open(0, "{\"FILTROSQL\":\"nome = 'Nessuno'\"}");
        View view = fragment.getView();
        assertEquals(View.VISIBLE, view.findViewById(R.id.list_empty_wrapper).getVisibility());
        assertEquals("clienti", ((TextView) view.findViewById(R.id.list_empty_label)).getText().toString());
        view.findViewById(R.id.list_empty).performClick();
        Intent nuovo = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertEquals(DettaglioActivity.class.getName(), nuovo.getComponent().getClassName());
        assertEquals("clienti", nuovo.getStringExtra("tablename"));

        // rdev: neither the button nor the quick add; no searchable field: no search box.
        setTableParam("{\"rdev\":1,\"list_layout\":{\"title\":\"[nome]\"}}");
        view = open(0, "{\"FILTROSQL\":\"nome = 'Nessuno'\"}").getView();
        assertEquals(View.GONE, view.findViewById(R.id.new_insertion).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.search).getVisibility());
        // Under rdev the empty label switches to EDITING_FIELD_EMPTY and the empty view no longer
        // takes clicks. With no field in the param to search, the search box is gone too.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.EDITING_FIELD_EMPTY), ((TextView) view.findViewById(R.id.list_empty_label)).getText().toString());
        assertFalse(view.findViewById(R.id.list_empty).isEnabled());
    }

    @Test
    public void csvExportReportsNoDataAndWriteFailures() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        Syncone syncone = DatabaseManager.getCurrentSynconeNN(activity);
        List<ContentValues> fields = syncone.modelForTable("so_fields", null, null, "tablename = 'clienti'", null);
        // An empty record list ends at once in the EXPORT_NO_DATA dialog.
        ModuloCSVExport.export(activity, new ArrayList<>(), fields, "Clienti", false, null, true);
        assertEquals(activity.getString(R.string.EXPORT_NO_DATA), dialogMessage());

        // Documents can't be made: the export ends in the save error.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        File documents = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
        FileUtils.deleteQuietly(documents);
        documents.getParentFile().mkdirs();
        FileUtils.write(documents, "", StandardCharsets.UTF_8);
        ModuloCSVExport.export(activity, syncone.modelForTable("clienti", null, null, null, null), fields, "Clienti", false, null, true);
        // The export's result is posted to the main looper, which is idled before the dialog is
        // read.
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.EXPORT_CANNOT_SAVE), dialogMessage());
    }

    private static String dialogMessage() {
        // Idles the main looper so a dialog posted by the code under test is shown before the
        // latest one is read.
        ShadowLooper.idleMainLooper();
        return message(ShadowDialog.getLatestDialog());
    }

    @Test
    public void galleryShowsEachUserItsOwnValues() {
        // The local maker is user 0: it sees alias in place of nome.
        ModuloFragment fragment = open(6, "{\"userswap\":{\"nome\":{\"0\":\"alias\"}},\"list_layout\":{\"subtitle\":\"[zona]\"}}");
        RecyclerView list = fragment.getView().findViewById(R.id.list);
        // Gives the RecyclerView an 800 by 1600 size and lays it out before any item is read.
        list.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 800, 1600);
        DataListAdapter adapter = (DataListAdapter) list.getAdapter();
        assertEquals("ANNA", adapter.getItem(fragment.requireContext(), 0).title.getText().toString());
        assertEquals("Zona S", adapter.getItem(fragment.requireContext(), 0).subtitle);
    }

    @Test
    public void agendaFindsTodaysFirstRow() {
        // DINI takes each row's day from inizio. There is no FILTROSQL here, so the trashed row is
        // out but "Zeno" is in. The row dated yesterday comes first, so today's first row sits at
        // position 1. Three days ahead no row exists, which gives -1.
        ModuloFragment fragment = open(3, "{\"DINI\":\"[inizio]\"}");
        DataListAgendaAdapter adapter = (DataListAgendaAdapter) ((RecyclerView) fragment.getView().findViewById(R.id.list)).getAdapter();
        assertEquals("Mario", adapter.getDataItem(0).getAsString("nome"));
        assertEquals(1, adapter.getDatePosition(new Date()));
        assertEquals(-1, adapter.getDatePosition(new Date(System.currentTimeMillis() + 3 * DAY)));
    }
}
