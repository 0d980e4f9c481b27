/*
 * Lists the choices for a field and writes the tapped one at once. Three parallel lists hold, at
 * the same index, the shown label, the value to store and the record GGUID or null, and aggiungi
 * keeps them aligned. Type 4 offers yes and no, types 20 and 22 load the records of the table
 * named by the ntab parameter, and other types use the document states or the field's named list.
 * On confirm, a chosen record's GGUID is put into the field's user info before the base class
 * writes the value.
 */
package info.done.nios4.editing.editor;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTranslations;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Editor a scelta: casella (sì/no), elenco, record di una sottotabella (tipo 20) o nodo di un
 * albero (tipo 22, rientrato per livello). Un tocco sceglie e conferma.
 */
public class CampoEditorSceltaFragment extends CampoEditorFragment {

  private final List<String> etichette = new ArrayList<>();
  private final List<Object> valori = new ArrayList<>();
  private final List<String> gguids = new ArrayList<>();
  /**
   * -1 means nothing was tapped, in which case the value falls back to the field's current object.
   */
  private int scelta = -1;

  @Override
  protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    Context context = inflater.getContext();
    int tipo = campo.getTipoCampo();
    if (tipo == 4) {
      // Yes stores the Long 1 and No stores the Long 0, with no record GGUID.
      aggiungi(context.getString(R.string.YES), 1L, null);
      aggiungi(context.getString(R.string.NO), 0L, null);
    } else if (tipo == 20 || tipo == 22) {
      caricaRecord(context, campo.getJsonParametriOrEmpty().optString("ntab"), tipo == 22);
    } else {
      // A states parameter selects the document-state list instead of the list tied to the field
      // name.
      List<SynconeElencoProvider.Item> items = campo.getJsonParametriOrEmpty().has("states")
          ? SynconeElencoProvider.listForStatoDocumento(campo)
          : SynconeElencoProvider.get().listForElenco(context, SynconeElencoProvider.get().elencoGguidForNomeCampo(context, campo.getNomeCampo(), campo.getNomeTabella()));
      // A null list gives no choices.
      for (int i = 0; items != null && i < items.size(); i++) {
        // The label is translated, while the stored value stays untranslated.
        aggiungi(SynconeTranslations.get().map(context, items.get(i).getValue()), items.get(i).getValue(), null);
      }
    }
    ListView list = new ListView(context);
    list.setId(R.id.campo_editor_list);
    list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, etichette));
    list.setOnItemClickListener((parent, view, position, id) -> {
      scelta = position;
      confirmCampoEditorValue();
    });
    return list;
  }

  private void aggiungi(String etichetta, Object valore, String gguid) {
    etichette.add(etichetta);
    valori.add(valore);
    gguids.add(gguid);
  }

  /**
   * I record della tabella collegata, con l'etichetta dal titolo del suo list_layout; l'albero in
   * ordine di padre (gguidp) e figli
   */
  private void caricaRecord(Context context, String ntab, boolean albero) {
    // A blank ntab leaves the list empty.
    if (StringUtils.isBlank(ntab)) return;
    Syncone syncone = DatabaseManager.getCurrentSynconeNN(context);
    // The database is closed after loading only when openDatabase returned true here.
    boolean opened = syncone.openDatabase();
    // The table's row in so_tables is matched by name case-insensitively. If no row or no
    // list_layout is found, the title is empty and labels fall back to GGUIDs.
    ContentValues tabella = Syncone.getFirst(syncone.modelForTable("so_tables", null, null, "tablename = ? COLLATE NOCASE", new String[]{ntab}));
    JSONObject layout = tabella == null ? null : SynconeJSONUtils.parseJSONObject(tabella.getAsString("param")).optJSONObject("list_layout");
    String titolo = layout == null ? "" : layout.optString("title");
    // Only rows matching eli = 0 are loaded.
    List<ContentValues> righe = syncone.modelForTable(ntab, null, "ind", true, "eli = 0", null);
    if (opened) syncone.closeDatabase();
    if (albero) aggiungiNodi(context, righe, titolo, null, 0);
    else for (ContentValues riga : righe) {
      String etichetta = etichetta(context, riga, titolo);
      // A plain subtable stores the label itself as the value and keeps the GGUID for the user
      // info.
      aggiungi(etichetta, etichetta, riga.getAsString("gguid"));
    }
  }

  private void aggiungiNodi(Context context, List<ContentValues> righe, String titolo, String gguidp, int livello) {
    for (ContentValues riga : righe) {
      // A blank gguidp is turned into null, so top-level rows match the first call. Each call
      // scans every row, so only rows reachable from a top-level row are listed, each right after
      // its parent.
      if (!StringUtils.equals(StringUtils.defaultIfBlank(riga.getAsString("gguidp"), null), gguidp)) continue;
      String etichetta = etichetta(context, riga, titolo);
      // Indentation is four spaces per level and appears only in the shown label. For example, a
      // child of a root row gets four spaces, but its stored value has none.
      aggiungi(StringUtils.repeat("    ", livello) + etichetta, etichetta, riga.getAsString("gguid"));
      aggiungiNodi(context, righe, titolo, riga.getAsString("gguid"), livello + 1);
    }
  }

  private static String etichetta(Context context, ContentValues riga, String titolo) {
    // Fills the title template with the row's values, and uses the row's GGUID when the result is
    // blank.
    return StringUtils.defaultIfBlank(Operazionale.stringByReplacingVariableDescription(context, titolo, riga, null, null), riga.getAsString("gguid"));
  }

  @Override
  protected Object getCampoEditorValue() {
    return scelta >= 0 ? valori.get(scelta) : campo.getObj();
  }

  /**
   * Il record scelto va nelle informazioni del campo, che FinalizeUpdateCampo legge alla modifica
   */
  @Override
  protected void confirmCampoEditorValue() {
    // Only record choices carry a GGUID, so yes/no and list choices leave the user info untouched.
    // Tree fields use a different key from subtables.
    if (scelta >= 0 && gguids.get(scelta) != null) {
      campo.getUserInfo().put(campo.getTipoCampo() == 22 ? "editor_albero_gguid" : "editor_sottotabella_gguid", gguids.get(scelta));
    }
    // Runs after the user info is set, so that information is present when the base class writes
    // the value into the field.
    super.confirmCampoEditorValue();
  }

}
