/*
 * Shows a record form. onCreate reads the table definition, its fields and the record (from saved
 * state, from the database, or a fresh one), builds one row view per visible field grouped into
 * panel tabs, and attaches a grid for each child table and for cart rows. Field edits come back
 * through didChangeObject, which completes linked fields, recomputes expressions and fires
 * value-changed scripts. Saving is a chain of callbacks: pre-save scripts, counter numbering for
 * the record and each grid, the database write, then post-save scripts. Table scripts drive the
 * screen through the DataView methods, and the Syncone database is opened and closed around each
 * block of reads or writes.
 */
package info.done.nios4.editing.dettaglio;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.lorenzostanco.utils.ToastQueue;

import info.done.nios4.R;
import info.done.nios4.editing.Estrazioni;
import info.done.nios4.editing.FinalizeUpdateCampo;
import info.done.nios4.editing.FragmentSaveableWithChanges;
import info.done.nios4.editing.Modificatore;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.editing.editor.CampoEditorUtils;
import info.done.nios4.editing.grid.GridManager;
import info.done.nios4.editing.grid.GridViewManager;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.espressioni.OperazionaleUtils;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.script.Script;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.script.ScriptUtils;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.stampa.PrintManagerUI;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeCostantiProvider;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUsersProvider;
import info.done.syncone.SynconeUtils;

import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import pl.aprilapps.easyphotopicker.MediaSource;

import timber.log.Timber;

/**
 * Scheda di un record (esistente o nuovo): i campi visibili all'utente, modificabili con gli
 * editor dei campi, le tabelle di dettaglio come griglie, e il salvataggio.
 */
public class DettaglioActivity extends AppCompatActivity implements ScriptLibrary.DataView.Implementation, ScriptLibrary.Program.Implementation, SynconeCampo.Owner {

  /**
   * One request code serves both single and multiple image picks. onActivityResult tells them
   * apart by pickFieldName and pickTableName.
   */
  private static final int REQUEST_PICK_IMAGE = 7301;

  /**
   * Inviato alla chiusura della scheda aperta da uno script (extra "dataViewUID")
   */
  public static class ClosedEvent {
    /**
     * Lets the script that opened this form learn it has closed. onDestroy posts it only when the
     * activity is finishing and has a dataViewUID.
     */
    public final String dataViewUID;

    public ClosedEvent(String dataViewUID) {
      this.dataViewUID = dataViewUID;
    }
  }


  //
  // Avvio
  //

  public static void startActivityForEditing(Context context, String tableName, String gguid) {
    // A blank gguid makes onCreate treat the record as new.
    start(context, buildIntentForEditing(context, tableName, gguid));
  }

  public static Intent buildIntentForEditing(Context context, String tableName, String gguid) {
    // Extras read back in onCreate: "tablename" picks the table, "gguid" the record to load.
    return new Intent(context, DettaglioActivity.class).putExtra("tablename", tableName).putExtra("gguid", gguid);
  }

  /**
   * Nuovo record; se dati, gguidp e tap lo legano a un record padre
   */
  public static Intent buildIntentForNew(Context context, String tableName, String gguidp, String tap) {
    // onCreate copies gguidp and tap into the new record only when gguidp is non-null.
    return new Intent(context, DettaglioActivity.class).putExtra("tablename", tableName).putExtra("gguidp", gguidp).putExtra("tap", tap);
  }

  /**
   * Nuovo documento dal carrello: le righe vanno nella tabella di dettaglio rowTableName
   */
  public static void startActivityForCart(Context context, String tableName, String rowTableName, List<Map<String, Object>> rows, String gguid) {
    // Each row is copied into a HashMap so the list can travel as a Serializable intent extra.
    ArrayList<HashMap<String, Object>> righe = new ArrayList<>();
    for (Map<String, Object> row : rows) righe.add(new HashMap<>(row));
    start(context, buildIntentForNew(context, tableName, null, null)
        .putExtra("cart_row_tablename", rowTableName)
        .putExtra("cart_rows", righe)
        .putExtra("cart_gguid", gguid));
  }

  /**
   * Nuovo documento dal carrello, compilato dallo script del documento
   */
  public static void startActivityForCartScript(Context context, String tableName, String gguid, String script) {
    // The script is run by runCartScript, after the new-form triggers have completed.
    start(context, buildIntentForNew(context, tableName, null, null)
        .putExtra("cart_gguid", gguid)
        .putExtra("cart_script", script));
  }

  private static void start(Context context, Intent intent) {
    // Starting an activity from a context that is not an Activity requires FLAG_ACTIVITY_NEW_TASK.
    if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    context.startActivity(intent);
  }


  //
  // Stato
  //

  private Syncone syncone;
  /**
   * Gives each grid access to the record's files; also passed to image handling and printing.
   */
  private SynconeFileManager fileManager;
  private SynconeTable table;
  private String tableName;
  private String gguid;
  /**
   * True until the first successful save. It decides whether counters are numbered and whether the
   * delete button shows.
   */
  private boolean isNew;
  /**
   * Covers only the main record; hasChanges also asks every grid.
   */
  private boolean changes = false;
  /**
   * Set while FinalizeUpdateCampo runs, so changes it makes to linked fields don't trigger
   * finalizing again.
   */
  private boolean finalizing = false;
  /**
   * UID of the script that opened this form. It is posted in ClosedEvent, or handed on by
   * switchDettaglio.
   */
  private String dataViewUID;

  /**
   * Rows of so_fields for this table, not deleted, ordered by ind. Used to build the record and to
   * check mandatory fields.
   */
  private List<ContentValues> fields;
  /**
   * Record fields keyed by field name, built by SynconeUtils.buildRecord in onCreate.
   */
  private Map<String, SynconeCampo> record;
  private final List<SynconeCampo> fieldsVisible = new ArrayList<>();
  /**
   * Always a subset of fieldsVisible. A field is editable only if both the table and the field
   * allow it for the current user.
   */
  private final List<SynconeCampo> fieldsVisibleAndEditable = new ArrayList<>();
  private final Map<String, View> fieldViews = new HashMap<>();
  private final Map<String, String> fieldLabels = new HashMap<>();
  /**
   * Insertion order is kept, so grids appear and are listed in the order they were added: the cart
   * rows first, then child tables by ind.
   */
  private final LinkedHashMap<String, GridViewManager> additionalTables = new LinkedHashMap<>();
  private final Map<String, GridManager> additionalManagers = new HashMap<>();
  /**
   * One FrameLayout per grid, so hideAdditionalTable can hide a grid together with its toolbar.
   */
  private final Map<String, View> additionalContainers = new HashMap<>();

  // Schede: la colonna panel di so_fields; i campi senza pannello sono sempre visibili
  private final Map<String, String> fieldPanels = new HashMap<>();
  private final List<String> panels = new ArrayList<>();
  /**
   * Null when no visible field has a panel.
   */
  private String currentPanel;
  private boolean tabsHidden = false;

  // Utenti che condividono il record (uta) e modelli di stampa della tabella (so_prints)
  private List<SynconeUsersProvider.User> users;
  private boolean utaHidden = false;
  private List<ContentValues> prints;

  private boolean saveEnabled = true;
  private boolean actionsEnabled = true;

  private CampoEditorManager editor;
  private ProgressOverlayUtil progressOverlay;
  private TextView titleView;
  private Button saveButton;
  private ViewGroup fieldsView;

  /**
   * Field that receives a single picked image. Null for a multi-pick, which uses pickTableName and
   * pickTag instead.
   */
  private String pickFieldName;
  private Script pickScript;

  // Campi calcolati (param "expressions" della tabella: [{"key", "exp", "modifier"}])
  private final List<SynconeTable.Espressione> espressioni = new ArrayList<>();
  private final ListOrderedMap<String, Modificatore> modificatori = new ListOrderedMap<>();
  /**
   * Set while expressions are resolved. Changes made during resolution neither recompute again nor
   * fire value-changed scripts.
   */
  private boolean calcolando = false;


  /**
   * Order matters below: the views must exist before the record is built, the record before the
   * field lists, and the grids need gguid already set.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_dettaglio);

    titleView = findViewById(R.id.title);
    saveButton = findViewById(R.id.save);
    fieldsView = findViewById(R.id.fields);
    findViewById(R.id.close).setOnClickListener(v -> onBackPressed());
    saveButton.setOnClickListener(v -> save(null));
    findViewById(R.id.delete).setOnClickListener(v -> delete());
    findViewById(R.id.uta).setOnClickListener(v -> editUta());
    findViewById(R.id.print).setOnClickListener(v -> choosePrint());

    editor = new CampoEditorManager(this, savedInstanceState);
    progressOverlay = new ProgressOverlayUtil(this, findViewById(R.id.progress_overlay));

    dataViewUID = getIntent().getStringExtra("dataViewUID");
    tableName = getIntent().getStringExtra("tablename");
    // The Syncone instance and file manager of the current database, reused for every later read
    // and write.
    syncone = DatabaseManager.getCurrentSynconeNN(this);
    fileManager = DatabaseManager.getCurrentFileManagerNN(this);

    // opened is true only if this call opened the database, so it is closed afterwards only then.
    boolean opened = syncone.openDatabase();
    table = new SynconeTable(Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{tableName})));
    fields = syncone.modelForTable("so_fields", null, "ind", true, "tablename = ? COLLATE NOCASE AND eli = 0", new String[]{tableName});
    // Each expression entry gives a field key and its formula. An optional "modifier" names the
    // field whose text adjusts the result, keyed by the same field name.
    JSONArray exps = table.getParametriOrEmpty().optJSONArray("expressions");
    for (int i = 0; exps != null && i < exps.length(); i++) {
      JSONObject e = exps.optJSONObject(i);
      if (e == null) continue;
      espressioni.add(new SynconeTable.Espressione(e.optString("key"), e.optString("exp")));
      if (StringUtils.isNotBlank(e.optString("modifier")))
        modificatori.put(Operazionale.nomeCampoInChiaveEspressione(e.optString("key")), new Modificatore(Operazionale.nomeCampoInChiaveEspressione(e.optString("modifier"))));
    }

    // Record: dallo stato salvato, dal database, oppure nuovo
    ContentValues values = savedInstanceState != null ? savedInstanceState.getParcelable("record") : null;
    gguid = savedInstanceState != null ? savedInstanceState.getString("gguid") : getIntent().getStringExtra("gguid");
    isNew = savedInstanceState != null ? savedInstanceState.getBoolean("isNew") : StringUtils.isBlank(gguid);
    changes = savedInstanceState != null && savedInstanceState.getBoolean("changes");
    if (values == null) {
      if (isNew) {
        // A new record gets a random gguid and eli = 0, the flag delete() sets to 1 to move a
        // record to the trash.
        gguid = SynconeUtils.randomGguid();
        values = new ContentValues();
        values.put("eli", 0);
        if (getIntent().getStringExtra("gguidp") != null) {
          values.put("gguidp", getIntent().getStringExtra("gguidp"));
          values.put("tap", getIntent().getStringExtra("tap"));
        }
      } else {
        // A record missing from the database closes the form with an error toast, before any view
        // is built or any script runs.
        values = syncone.modelForTable(tableName, gguid);
        if (values == null) {
          if (opened) syncone.closeDatabase();
          ToastQueue.enqueue(this, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT);
          finish();
          return;
        }
      }
    }
    boolean restoredChanges = changes;
    record = SynconeUtils.buildRecord(gguid, fields, values, this);
    changes = restoredChanges;  // buildRecord assegna il gguid, che non è una modifica

    // Campi visibili e modificabili dall'utente
    boolean tableEditable = syncone.isUserAllowed(table.getPermessiEditazione());
    for (ContentValues field : fields) {
      SynconeCampo campo = record.get(field.getAsString("fieldname"));
      // Fields without an entry in the record are skipped entirely.
      if (campo == null || !syncone.isUserAllowed(nvl(field.getAsLong("displayable")))) continue;
      fieldsVisible.add(campo);
      fieldPanels.put(campo.getNomeCampo(), StringUtils.defaultString(field.getAsString("panel")));
      if (tableEditable && syncone.isUserAllowed(nvl(field.getAsLong("editable"))))
        fieldsVisibleAndEditable.add(campo);
    }

    // Tabella di dettaglio delle righe del carrello
    String rowTableName = getIntent().getStringExtra("cart_row_tablename");
    // Cart rows are added only on a fresh start; after a rotation they come back from the grid's
    // saved bundle.
    if (rowTableName != null) {
      GridManager manager = addAdditionalTable(rowTableName);
      if (savedInstanceState == null) {
        Serializable rows = getIntent().getSerializableExtra("cart_rows");
        if (rows instanceof List) {
          for (Object row : (List<?>) rows) {
            //noinspection unchecked
            manager.addRow((Map<String, Object>) row);
          }
        }
      }
    }
    // Tabelle di dettaglio: quelle che in so_tables hanno questa tabella come padre (tap)
    for (ContentValues t : syncone.modelForTable("so_tables", null, "ind", true, "eli = 0 AND tap = ? COLLATE NOCASE", new String[]{tableName})) {
      if (additionalManagers.containsKey(t.getAsString("tablename"))) continue;
      GridManager manager = addAdditionalTable(t.getAsString("tablename"));
      // Rows are loaded from the database only for an existing record on a fresh start; a new
      // record starts with empty grids.
      if (savedInstanceState == null && !isNew) {
        manager.loadRowsFromDB();
        additionalTables.get(t.getAsString("tablename")).refresh();
      }
    }
    // Restores each grid from the "table_" + name bundle written by onSaveInstanceState.
    if (savedInstanceState != null) {
      for (String name : additionalManagers.keySet()) {
        Bundle b = savedInstanceState.getBundle("table_" + name);
        if (b != null) additionalManagers.get(name).restoreInstanceState(b);
        additionalTables.get(name).refresh();
      }
    }
    // Users and print templates are read while the database is still open.
    users = SynconeUsersProvider.getUsersAll(syncone);
    prints = syncone.modelForTable("so_prints", null, "ind", true, "eli = 0 AND tap = ? COLLATE NOCASE", new String[]{tableName});
    if (opened) syncone.closeDatabase();

    titleView.setText(getRecordTitle());
    // Delete is hidden for a record never saved, and print when the table has no templates.
    findViewById(R.id.delete).setVisibility(isNew ? View.GONE : View.VISIBLE);
    findViewById(R.id.print).setVisibility(prints.isEmpty() ? View.GONE : View.VISIBLE);
    // Restored before buildTabs, which falls back to the first panel if the saved one no longer
    // exists.
    if (savedInstanceState != null) currentPanel = savedInstanceState.getString("panel");
    buildFieldViews();
    buildTabs();
    refreshUta();

    // Script della scheda: nuova o aperta, poi quello del documento dal carrello
    if (savedInstanceState == null) {
      // Only on a fresh start, so a rotation doesn't rerun the scripts. The cart script runs after
      // the open/new chain completes.
      runTriggers(isNew ? ScriptUtils.TIPO_NUOVA_SCHEDA : ScriptUtils.TIPO_APRI_SCHEDA, this::runCartScript, null);
    }
  }

  /**
   * Runs the cart script with the module's cart exposed as the "carttable" global, besides
   * "dataview". Errors are dismissed and never stop it.
   */
  private void runCartScript() {
    String code = getIntent().getStringExtra("cart_script");
    if (StringUtils.isBlank(code)) return;
    boolean opened = syncone.openDatabase();
    // The cart is found through the so_forms row whose gguid came with the intent as cart_gguid.
    ScriptLibrary.CartTable cartTable = new ScriptLibrary.CartTable(syncone, CartManager.get().getCart(syncone, syncone.modelForTable("so_forms", getIntent().getStringExtra("cart_gguid"))));
    if (opened) syncone.closeDatabase();
    Script script = buildScript(ScriptUtils.buildScript(this, syncone, SynconeUtils.randomGguid(), getString(R.string.CART), code, null));
    script.setGlobal("carttable", cartTable);
    ScriptUtils.runScripts(this, Collections.singletonList(script), new ScriptUtils.ScriptsRunnerCallback() {
      @Override
      public boolean onScriptErrorDismissWillContinue(Script script, String code, String message) {
        return true;
      }
    });
  }

  /**
   * Gli script della tabella per il tipo dato, con la scheda come "dataview"; done arriva a catena
   * finita; dopo un errore la catena prosegue, o si ferma chiamando stopped se dato
   */
  private void runTriggers(int tipo, Runnable done, Runnable stopped) {
    // Runs the table's scripts of type tipo in sequence and calls done once they have all
    // completed. If stopped is given, a script error calls it and halts the chain. save() passes
    // fine here, so a failing pre-save script ends the save without writing.
    List<Script> scripts = new ArrayList<>();
    for (ContentValues record : ScriptUtils.getScripts(syncone, tableName, tipo)) {
      scripts.add(buildScript(ScriptUtils.buildScript(this, syncone, record)));
    }
    ScriptUtils.runScripts(this, scripts, new ScriptUtils.ScriptsRunnerCallback() {
      @Override
      public void onScriptsCompleted() {
        if (done != null) done.run();
      }

      @Override
      public boolean onScriptErrorDismissWillContinue(Script script, String code, String message) {
        if (stopped != null) stopped.run();
        return stopped == null;
      }
    });
  }

  private Script buildScript(Script script) {
    // The form reaches scripts through a WeakReference, so a script holding its dataview doesn't
    // keep a closed activity in memory.
    script.setGlobal("dataview", new ScriptLibrary.DataView(new WeakReference<>(this), this, script));
    return script;
  }

  private static long nvl(Long l) {
    // A null Long counts as 0.
    return l != null ? l : 0L;
  }

  private GridManager addAdditionalTable(String name) {
    // The grid is tied to this record through gguid, so gguid must be set before any grid is
    // created.
    GridManager manager = new GridManager(this, syncone, fileManager, gguid, name);
    manager.setParentTableName(tableName);
    FrameLayout container = new FrameLayout(this);
    ((ViewGroup) findViewById(R.id.additional_tables)).addView(container);
    // Each grid is registered under the same name in the three maps; lookups by table name rely on
    // that.
    GridViewManager viewManager = new GridViewManager(this, syncone, container, manager, editor, false);
    viewManager.setDataViewImplementation(this);
    additionalManagers.put(name, manager);
    additionalContainers.put(name, container);
    additionalTables.put(name, viewManager);
    return manager;
  }


  //
  // Campi
  //

  private void buildFieldViews() {
    // One row per visible field, in ind order. refreshField fills label and value right after the
    // row is added.
    fieldsView.removeAllViews();
    fieldViews.clear();
    LayoutInflater inflater = LayoutInflater.from(this);
    for (SynconeCampo campo : fieldsVisible) {
      View v = inflater.inflate(R.layout.dettaglio_campo, fieldsView, false);
      v.setOnClickListener(b -> {
        // A tap opens the editor only for editable fields; read-only rows are also disabled by
        // refreshField.
        if (fieldsVisibleAndEditable.contains(campo)) editor.open(campo, record, false);
      });
      fieldViews.put(campo.getNomeCampo(), v);
      fieldsView.addView(v);
      refreshField(campo.getNomeCampo());
    }
  }

  private void buildTabs() {
    ViewGroup tabs = findViewById(R.id.tabs);
    // Panels are collected in order of first appearance among the visible fields, so tab order
    // follows field order.
    for (SynconeCampo campo : fieldsVisible) {
      String panel = fieldPanels.get(campo.getNomeCampo());
      if (StringUtils.isNotBlank(panel) && !panels.contains(panel)) panels.add(panel);
    }
    if (!panels.contains(currentPanel)) currentPanel = panels.isEmpty() ? null : panels.get(0);
    for (String panel : panels) {
      TextView tab = new TextView(this);
      // The translated panel name is shown, or the raw name if the translation is blank.
      tab.setText(StringUtils.defaultIfBlank(SynconeTranslations.get().map(this, panel), panel));
      tab.setTextColor(ContextCompat.getColor(this, R.color.dettaglio_toolbar_fg));
      tab.setPadding(24, 16, 24, 16);
      tab.setOnClickListener(v -> {
        currentPanel = panel;
        refreshTabs();
      });
      tabs.addView(tab);
    }
    refreshTabs();
  }

  private void refreshTabs() {
    ViewGroup tabs = findViewById(R.id.tabs);
    tabs.setVisibility(tabsHidden || panels.isEmpty() ? View.GONE : View.VISIBLE);
    // Tab i matches panels[i] because buildTabs adds them in the same order. The current tab is
    // shown fully opaque, the others dimmed.
    for (int i = 0; i < tabs.getChildCount(); i++) tabs.getChildAt(i).setAlpha(panels.get(i).equals(currentPanel) ? 1.0f : 0.5f);
    for (SynconeCampo campo : fieldsVisible) {
      String panel = fieldPanels.get(campo.getNomeCampo());
      // A field shows when tabs are hidden, when it has no panel, or when its panel is the current
      // one.
      boolean visible = tabsHidden || StringUtils.isBlank(panel) || panel.equals(currentPanel);
      fieldViews.get(campo.getNomeCampo()).setVisibility(visible ? View.VISIBLE : View.GONE);
    }
  }

  private String getUta() {
    // A null uta becomes an empty string, so splitting it later yields no ids.
    return Objects.toString(record.get("uta").getObj(), "");
  }

  private void refreshUta() {
    Button uta = findViewById(R.id.uta);
    uta.setVisibility(utaHidden || users.isEmpty() ? View.GONE : View.VISIBLE);
    // Falls back to the generic users label when no selected user has a label.
    uta.setText(StringUtils.defaultIfBlank(SynconeUsersProvider.getLabelsForUTA(users, getUta(), true), getString(R.string.DETTAGLIO_USERS)));
  }

  /**
   * Sceglie gli utenti che condividono il record: i loro id vanno in uta ("3|7")
   */
  private void editUta() {
    // For example uta "3|7" gives ["3", "7"], so the users with id 3 and 7 start checked.
    List<String> ids = Arrays.asList(StringUtils.split(getUta(), '|'));
    String[] names = new String[users.size()];
    boolean[] checked = new boolean[users.size()];
    for (int i = 0; i < users.size(); i++) {
      names[i] = users.get(i).displayName;
      checked[i] = ids.contains(String.valueOf(users.get(i).id));
    }
    new AlertDialog.Builder(this)
        .setTitle(R.string.DETTAGLIO_USERS)
        .setMultiChoiceItems(names, checked, (d, w, c) -> checked[w] = c)
        .setPositiveButton(R.string.OK, (d, w) -> {
          List<String> selected = new ArrayList<>();
          for (int i = 0; i < users.size(); i++) {
            if (checked[i]) selected.add(String.valueOf(users.get(i).id));
          }
          // Ids are joined in the order of the users list, whatever order they had before.
          record.get("uta").setObj(StringUtils.join(selected, '|'));
          refreshUta();
        })
        .setNegativeButton(R.string.CANCEL, null)
        .show();
  }

  /**
   * Stampa il record con un modello di so_prints della tabella (a scelta se più d'uno)
   */
  private void choosePrint() {
    // A single template prints at once without a choice dialog.
    if (prints.size() == 1) {
      print(prints.get(0));
      return;
    }
    String[] names = new String[prints.size()];
    for (int i = 0; i < prints.size(); i++) names[i] = prints.get(i).getAsString("printname");
    new AlertDialog.Builder(this)
        .setTitle(R.string.DETTAGLIO_PRINT)
        .setItems(names, (d, w) -> print(prints.get(w)))
        .show();
  }

  private void print(ContentValues template) {
    try {
      // The template's printmobile column holds JSON. A parse or print failure is caught below and
      // shown as a generic error toast.
      PrintManager printManager = PrintManager.createWithTemplate(this, syncone, fileManager, new JSONObject(template.getAsString("printmobile")), this);
      printManager.setDocumentTitle(getRecordTitle());
      // Record nuovo o modificato: si stampano i valori non ancora salvati
      if (isNew || hasChanges()) {
        printManager.initTemporaryDatabase();
        saveChangesInPrintManager(printManager);
      }
      PrintManagerUI.launchPrint(this, printManager, progressOverlay, getSupportFragmentManager(), getPrintEmailsTo());
    } catch (Exception e) {
      Timber.w(e);
      ToastQueue.enqueue(this, R.string.GENERIC_ERROR, Toast.LENGTH_SHORT);
    }
  }

  @Override
  public void refreshField(String fieldName) {
    View v = fieldViews.get(fieldName);
    SynconeCampo campo = record.get(fieldName);
    if (v == null || campo == null) return;
    // A label set by a script overrides the translated field label, and a blank label falls back
    // to the field name.
    String label = fieldLabels.containsKey(fieldName) ? fieldLabels.get(fieldName) : SynconeTranslations.get().map(this, campo.getEtichetta());
    ((TextView) v.findViewById(R.id.campo_label)).setText(StringUtils.defaultIfBlank(label, fieldName));
    ((TextView) v.findViewById(R.id.campo_value)).setText(SynconeCampoView.valueDescriptionForTipoCampo(this, campo.getTipoCampo(), campo.getObj(), campo.getJsonParametri(), campo.getJsonStile()));
    // Read-only fields are disabled and drawn at 60% opacity.
    v.setEnabled(fieldsVisibleAndEditable.contains(campo));
    v.setAlpha(fieldsVisibleAndEditable.contains(campo) ? 1.0f : 0.6f);
  }

  /**
   * Un campo cambiato: completa i campi collegati (link, albero, posizione) e aggiorna la vista
   */
  @Override
  public void didChangeObject(SynconeCampo campo, Object newValue) {
    // Steps in order: mark the change, complete linked fields, recompute expressions, redraw every
    // visible field, then run value-changed scripts.
    changes = true;
    // The skip flags apply to one change only: each is removed as soon as it is read.
    boolean scriptSkip = campo.getUserInfoValueAsBoolean("script_skip", false);
    campo.getUserInfo().remove("script_skip");
    if (finalizing || campo.getUserInfoValueAsBoolean("finalize_skip", false)) {
      campo.getUserInfo().remove("finalize_skip");
    } else {
      finalizing = true;
      try {
        FinalizeUpdateCampo.finalizeUpdateCampoSottotabella(campo, record, this, this);
        FinalizeUpdateCampo.finalizeUpdateCampoAlbero(campo, record);
        FinalizeUpdateCampo.finalizeUpdateCampoPosizioneGeografica(campo, record);
      } finally {
        finalizing = false;
      }
    }
    // Nested calls made while expressions are resolving skip this block, so resolution isn't
    // re-entered.
    if (!calcolando) {
      calcolando = true;
      try {
        // record is null if this is called before onCreate has assigned it, so expressions are
        // skipped then.
        if (record != null) OperazionaleUtils.resolveExpressions(espressioni, record, this, false, modificatori);
      } finally {
        calcolando = false;
      }
    }
    if (fieldsView != null) {
      for (SynconeCampo c : fieldsVisible) refreshField(c.getNomeCampo());
    }
    // calcolando is true here only inside an outer resolution, so fields changed by expressions
    // don't fire scripts; only the change that started it does.
    if (!scriptSkip && !calcolando && fieldsView != null && record != null) runTriggers(ScriptUtils.TIPO_VALORE_CAMBIATO_SCHEDA, null, null);
  }

  @Override
  public Object valueForVariable(String variable) {
    // A leading "$" names a constant; any other name is a field, looked up after the same key
    // conversion used for expressions.
    if (StringUtils.isEmpty(variable)) return null;
    if (variable.charAt(0) == '$') return SynconeCostantiProvider.get().getValoreCostante(syncone, variable);
    SynconeCampo campo = record.get(Operazionale.nomeCampoInChiaveEspressione(variable));
    return campo != null ? campo.getObj() : null;
  }


  //
  // Salvataggio
  //

  /**
   * Il callback arriva comunque a salvataggio finito (uno script attende lì), anche se non è riuscito.
   * Prima gli script di pre-salvataggio e i contatori dei record nuovi, dopo le estrazioni e gli
   * script di post-salvataggio.
   */
  @Override
  public void save(FragmentSaveableWithChanges.SaveCallback callback) {
    // Every exit path calls fine, so a waiting caller is always released, whether the save
    // succeeded or not.
    Runnable fine = () -> {
      if (callback != null) callback.onSaved();
    };
    // A form whose save a script has disabled, or with a mandatory field left empty, stops here
    // without writing.
    if (!saveEnabled || !GridManager.checkObbligatori(this, fields, Collections.singletonList(record))) {
      fine.run();
      return;
    }
    // Every grid is checked for mandatory and non-duplicable fields before anything is written.
    for (GridManager manager : additionalManagers.values()) {
      if (!manager.checkObbligatori() || !manager.checkCampiNonDuplicabili()) {
        fine.run();
        return;
      }
    }
    // Counters of the main record are numbered only when it is new; an existing record passes an
    // empty list, leaving its numbers as they are.
    runTriggers(ScriptUtils.TIPO_PRE_SALVATAGGIO_SCHEDA, () -> GridManager.numeraContatori(this, syncone, fields,
        isNew ? Collections.singletonList(record) : Collections.emptyList(),
        () -> numeraContatoriTabelle(new ArrayList<>(additionalManagers.values()), () -> scrivi(fine))), fine);
  }

  /**
   * Numbers each grid's cloud counters one after another through callbacks. The list passed in is
   * a copy because remove(0) consumes it.
   */
  private void numeraContatoriTabelle(List<GridManager> managers, Runnable done) {
    if (managers.isEmpty()) done.run();
    else managers.remove(0).incrementaContatoriCloud(() -> numeraContatoriTabelle(managers, done));
  }

  private void scrivi(Runnable fine) {
    // The record is written first, then each grid. Once one write fails, && skips saveChanges for
    // the remaining grids.
    boolean opened = syncone.openDatabase();
    ContentValues values = SynconeUtils.recordToContentValues(record.values());
    boolean done = syncone.updateRecords(tableName, Collections.singletonList(values));
    for (GridManager manager : additionalManagers.values()) {
      done = done && manager.saveChanges();
    }
    if (done) {
      // Extractions, the auto-sync flag and cart emptying happen only when every write succeeded.
      Estrazioni.esegui(syncone, table, values);
      syncone.flagAutoSync();
      // Un documento nuovo fatto dal carrello svuota il carrello del modulo
      if (isNew && getIntent().hasExtra("cart_gguid"))
        CartManager.get().getCart(syncone, syncone.modelForTable("so_forms", getIntent().getStringExtra("cart_gguid"))).empty(syncone);
    }
    if (opened) syncone.closeDatabase();

    // After success the form counts as an existing, unchanged record, and post-save scripts run
    // before fine in any case.
    if (done) {
      isNew = false;
      changes = false;
      findViewById(R.id.delete).setVisibility(View.VISIBLE);
      ToastQueue.enqueue(this, R.string.SAVE_SUCCESS, Toast.LENGTH_LONG);
      for (SynconeCampo c : fieldsVisible) refreshField(c.getNomeCampo());
      runTriggers(ScriptUtils.TIPO_POST_SALVATAGGIO_SCHEDA, fine, fine);
    } else {
      new AlertDialog.Builder(this)
          .setTitle(R.string.GENERIC_ERROR)
          .setMessage(R.string.GENERIC_ERROR_MSG)
          .setPositiveButton(R.string.OK, null)
          .show();
      fine.run();
    }
  }

  /**
   * Sposta il record nel cestino (o lo elimina, se il database non ha il cestino), con le righe
   * delle estrazioni, e chiude la scheda
   */
  private void delete() {
    // Deletion is confirmed first, then run between the pre- and post-trash scripts. A failing
    // pre-trash script cancels it silently.
    new AlertDialog.Builder(this)
        .setMessage(R.string.DETTAGLIO_DELETE_CONFIRM)
        .setPositiveButton(R.string.YES, (d, w) -> runTriggers(ScriptUtils.TIPO_PRE_CESTINO_SCHEDA, () -> {
          boolean opened = syncone.openDatabase();
          // The record is read again from the database, so unsaved edits are not written while it
          // goes to the trash.
          ContentValues values = syncone.modelForTable(tableName, gguid);
          if (values != null) {
            if (syncone.hasCestino()) {
              values.put("eli", 1);
              syncone.updateRecords(tableName, Collections.singletonList(values));
            } else {
              syncone.killRecords(tableName, Collections.singletonList(values));
            }
            Estrazioni.pulisci(syncone, table, gguid);
            syncone.flagAutoSync();
                }
          if (opened) syncone.closeDatabase();
          // Clearing changes and reloading the grids keeps back navigation from asking to save a
          // deleted record.
          changes = false;
          for (GridManager manager : additionalManagers.values()) manager.loadRowsFromDB();
          // The form closes whether or not the post-trash scripts succeed.
          runTriggers(ScriptUtils.TIPO_POST_CESTINO_SCHEDA, this::finish, this::finish);
        }, () -> { }))
        .setNegativeButton(R.string.CANCEL, null)
        .show();
  }

  @Override
  public boolean hasChanges() {
    // Either the main record or any grid with unsaved edits counts.
    if (changes) return true;
    for (GridManager manager : additionalManagers.values()) {
      if (manager.hasChanges()) return true;
    }
    return false;
  }

  @Override
  public boolean isNew() {
    return isNew;
  }

  @Override
  public void onBackPressed() {
    // Back first closes an open field editor, without leaving the form.
    if (editor.isOpen()) {
      editor.close();
      return;
    }
    // When a script has disabled saving, back leaves without asking, even with pending changes.
    if (saveEnabled && hasChanges()) {
      new AlertDialog.Builder(this)
          .setMessage(R.string.PENDING_CHANGES_TTL_SAVE)
          .setPositiveButton(R.string.YES, (d, w) -> save(() -> {
            // Esce solo se il salvataggio è riuscito
            if (!hasChanges()) DettaglioActivity.super.onBackPressed();
          }))
          .setNegativeButton(R.string.NO, (d, w) -> DettaglioActivity.super.onBackPressed())
          .setNeutralButton(R.string.CANCEL, null)
          .show();
    } else {
      super.onBackPressed();
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // record is still null when onCreate finished early because the record was missing, so nothing
    // is saved then.
    if (record == null) return;
    // The record travels as ContentValues and is rebuilt by buildRecord in the next onCreate.
    outState.putParcelable("record", SynconeUtils.recordToContentValues(record.values()));
    outState.putString("gguid", gguid);
    outState.putBoolean("isNew", isNew);
    outState.putBoolean("changes", changes);
    outState.putString("panel", currentPanel);
    for (String name : additionalManagers.keySet()) {
      outState.putBundle("table_" + name, additionalManagers.get(name).saveInstanceState());
    }
  }

  @Override
  protected void onDestroy() {
    progressOverlay.unbind();
    // isFinishing is false across a configuration change, so the event is posted only when the
    // form really closes.
    if (isFinishing() && dataViewUID != null) {
      EventBus.getDefault().post(new ClosedEvent(dataViewUID));
    }
    super.onDestroy();
  }


  //
  // Immagini scelte per uno script (selettore di sistema)
  //

  @Override
  public void pickImageForScript(String fieldName, Script script) {
    // The field and script are remembered for onActivityResult. If no app can handle the intent,
    // the script resumes at once.
    pickFieldName = fieldName;
    pickScript = script;
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
    try {
      startActivityForResult(intent, REQUEST_PICK_IMAGE);
    } catch (Exception e) {
      Timber.w(e);
      resumePickScript();
    }
  }

  @Override
  public void pickMultipleImagesForScript(String tableName, String tag, Script script) {
    // Una immagine per riga: il campo immagine della riga si chiama come il tag
    GridManager manager = additionalManagers.get(tableName);
    // An unknown grid name resumes the script immediately, with nothing picked.
    if (manager == null) {
      script.resume();
      return;
    }
    // Clearing pickFieldName sends onActivityResult down the grid path.
    pickFieldName = null;
    pickScript = script;
    pickTableName = tableName;
    pickTag = tag;
    Intent intent = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_OPENABLE)
        .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
    try {
      startActivityForResult(intent, REQUEST_PICK_IMAGE);
    } catch (Exception e) {
      Timber.w(e);
      resumePickScript();
    }
  }

  private String pickTableName;
  private String pickTag;

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode != REQUEST_PICK_IMAGE) {
      super.onActivityResult(requestCode, resultCode, data);
      return;
    }
    List<Uri> uris = new ArrayList<>();
    if (resultCode == RESULT_OK && data != null) {
      // A multi-selection arrives as ClipData, a single image as getData.
      if (data.getClipData() != null) {
        for (int i = 0; i < data.getClipData().getItemCount(); i++) uris.add(data.getClipData().getItemAt(i).getUri());
      } else if (data.getData() != null) {
        uris.add(data.getData());
      }
    }
    List<SynconeCampo> campi = new ArrayList<>();
    // A cancelled pick leaves campi empty, so storePickedImages resumes the script at once.
    if (pickFieldName != null && !uris.isEmpty()) {
      SynconeCampo campo = record.get(pickFieldName);
      if (campo != null) campi.add(campo);
    } else if (pickTableName != null) {
      GridManager manager = additionalManagers.get(pickTableName);
      for (int i = 0; i < uris.size() && manager != null; i++) {
        // One new row per image. The field in it named like the tag gets the image; if the row has
        // no such field, campo is null and that image is skipped.
        SynconeCampo campo = manager.getRows().get(manager.addRow(null)).get(pickTag);
        campi.add(campo);
      }
    }
    storePickedImages(uris, campi, 0);
  }

  /**
   * Handles image i, then calls itself for i + 1 once that image is done, so images are stored one
   * after another. It stops at the shorter of the two lists, then refreshes the grids and resumes
   * the script.
   */
  private void storePickedImages(List<Uri> uris, List<SynconeCampo> campi, int i) {
    if (i >= campi.size() || i >= uris.size()) {
      for (GridViewManager v : additionalTables.values()) v.refresh();
      resumePickScript();
      return;
    }
    SynconeCampo campo = campi.get(i);
    // The picked content is first copied into the app cache. A copy failure skips to the next
    // image.
    File file = new File(getCacheDir(), CampoEditorUtils.pickedFileName(this, uris.get(i)));
    try (InputStream in = getContentResolver().openInputStream(uris.get(i))) {
      FileUtils.copyInputStreamToFile(in, file);
    } catch (Exception e) {
      Timber.w(e);
      storePickedImages(uris, campi, i + 1);
      return;
    }
    if (campo == null) {
      storePickedImages(uris, campi, i + 1);
      return;
    }
    CampoEditorUtils.handlePickedImage(this, fileManager, campo, file, MediaSource.GALLERY, new CampoEditorUtils.PickedImageCallback() {
      @Override
      public void onPickedImageHandled(String fileName, String guessedName) {
        try {
          // The field value becomes JSON with the stored file id (gguidfile) and the guessed
          // original name (nomefile).
          campo.setObj(new JSONObject().put("gguidfile", fileName).put("nomefile", guessedName).toString());
        } catch (JSONException ignored) { }
        storePickedImages(uris, campi, i + 1);
      }

      @Override
      public void onPickedImageError(Exception e) {
        Timber.w(e);
        storePickedImages(uris, campi, i + 1);
      }
    });
  }

  private void resumePickScript() {
    // State is cleared before resume, so a script that starts another pick straight away keeps its
    // new state.
    Script script = pickScript;
    pickScript = null;
    pickFieldName = null;
    pickTableName = null;
    if (script != null) script.resume();
  }


  //
  // ScriptLibrary.DataView.Implementation
  //

  @Override
  public boolean isSaveEnabled() {
    return saveEnabled;
  }

  @Override
  public void setSaveEnabled(boolean isSaveEnabled) {
    // Besides the button, saveEnabled also gates save() and the pending-changes prompt on back.
    saveEnabled = isSaveEnabled;
    saveButton.setEnabled(isSaveEnabled);
    saveButton.setAlpha(isSaveEnabled ? 1.0f : 0.2f);
  }

  @Override
  public void setActionsEnabled(boolean isActionsEnabled) {
    // Only stored here and reported back through isActionsEnabled.
    actionsEnabled = isActionsEnabled;
  }

  @Override
  public boolean isActionsEnabled() {
    return actionsEnabled;
  }

  @Override
  public void hideUtaButton() {
    utaHidden = true;
    refreshUta();
  }

  @Override
  public void hideTabs(boolean hide) {
    tabsHidden = hide;
    refreshTabs();
  }

  @Override
  public void hideRipartitori() {
  }

  @Override
  public List<SynconeCampo> getFieldsVisible() {
    // The live list is returned, not a copy.
    return fieldsVisible;
  }

  @Override
  public List<SynconeCampo> getFieldsVisibleAndEditable() {
    return fieldsVisibleAndEditable;
  }

  @Override
  public void hideAdditionalTable(String tableName, boolean hide) {
    // Hides the grid's whole container, toolbar included.
    View container = additionalContainers.get(tableName);
    if (container != null) container.setVisibility(hide ? View.GONE : View.VISIBLE);
  }

  @Override
  public void hideAdditionalTableToolbar(String tableName, boolean hide) {
    GridViewManager t = additionalTables.get(tableName);
    if (t != null) t.setToolbarVisibility(!hide);
  }

  @Override
  public ScriptLibrary.TableView.Implementation getAdditionalTable(String tableName) {
    return additionalTables.get(tableName);
  }

  @Override
  public List<String> getAdditionalTablesNames() {
    // A copy, in the order the grids were added.
    return new ArrayList<>(additionalTables.keySet());
  }

  @Override
  public void setFieldBackgroundColor(String fieldName, int color) {
    View v = fieldViews.get(fieldName);
    if (v != null) v.setBackgroundColor(color);
  }

  @Override
  public void setFieldForegroundColor(String fieldName, int color) {
    View v = fieldViews.get(fieldName);
    if (v != null) ((TextView) v.findViewById(R.id.campo_value)).setTextColor(color);
  }

  @Override
  public void setFieldLabel(String fieldName, String label) {
    // Stored so later redraws keep the script's label.
    fieldLabels.put(fieldName, label);
    refreshField(fieldName);
  }

  @Override
  public void setSaveLabel(String label) {
    saveButton.setText(label);
  }

  @Override
  public Syncone getSyncone() {
    return syncone;
  }

  @Override
  public void saveChangesInPrintManager(PrintManager mPrintManager) throws Exception {
    // Each value is keyed by the field name in square brackets, so field totale becomes
    // "[totale]".
    for (SynconeCampo campo : record.values()) mPrintManager.setTemporaryValue("[" + campo.getNomeCampo() + "]", campo.getObj());
  }

  @Override
  public List<String> getPrintEmailsTo() {
    // No default recipients are offered for emailed prints.
    return new ArrayList<>();
  }

  @Override
  public ProgressOverlayUtil getProgressOverlay() {
    return progressOverlay;
  }

  @Override
  public FragmentActivity getActivity() {
    return this;
  }

  @Override
  public FragmentManager getOwnFragmentManager() {
    return getSupportFragmentManager();
  }

  @Override
  public String getRecordTitle() {
    // The translated table label, or the table name when the translation is blank.
    return StringUtils.defaultIfBlank(SynconeTranslations.get().map(this, table.getEtichetta()), tableName);
  }

  @Override
  public String getTableName() {
    return tableName;
  }

  @Override
  public void switchDettaglio(String targetTableName, String targetGguid) {
    // La scheda nuova eredita l'UID dello script, che riprende alla sua chiusura
    Intent intent = buildIntentForEditing(this, targetTableName, targetGguid);
    // The new form takes over the UID. Clearing it here keeps this finishing activity from posting
    // ClosedEvent in onDestroy.
    if (dataViewUID != null) intent.putExtra("dataViewUID", dataViewUID);
    dataViewUID = null;
    startActivity(intent);
    finish();
  }

  @Override
  public SynconeCampo getFieldByName(String fieldName) {
    // Null when the table has no field with this name.
    return record.get(fieldName);
  }

  @Override
  public String getGguid() {
    return gguid;
  }

}
