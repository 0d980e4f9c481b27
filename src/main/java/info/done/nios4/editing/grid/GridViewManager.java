/*
 * Draws the rows of a GridManager as a simple table and implements the script TableView on top of
 * it. Any manager change runs refresh, which rebuilds the header and every row from scratch, so
 * click handlers always use current indexes. Script setters change the add, remove, edit and
 * field-enable flags and redraw. These flags are kept across recreation through saveInstanceState
 * and restoreInstanceState. Visibility and editability of each column depend on the user's
 * permissions, and editability also on those flags.
 */
package info.done.nios4.editing.grid;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import info.done.nios4.R;
import info.done.nios4.editing.editor.CampoEditorManager;
import info.done.nios4.script.ScriptLibrary;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeTranslations;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * Interfaccia della griglia: intestazione con le colonne visibili, una riga per record, pulsanti
 * per aggiungere e togliere righe. Un tocco su una cella apre l'editor del campo, oppure (solo
 * selezione) sceglie la riga.
 */
public class GridViewManager implements ScriptLibrary.TableView.Implementation {

  public interface SelectionOnlyListener {
    void onSelect(Map<String, SynconeCampo> rowValues);
  }

  private final FragmentActivity activity;
  private final Syncone syncone;
  private final GridManager manager;
  private final CampoEditorManager editor;
  private final boolean selectionOnly;

  private View view;
  private LinearLayout rowsView;
  private SelectionOnlyListener selectionOnlyListener;
  private ScriptLibrary.DataView.Implementation dataViewImplementation;

  private boolean rowsAddEnabled = true;
  private boolean rowsRemoveEnabled = true;
  private boolean rowsMoveEnabled = true;
  private boolean tableIsEditable = true;
  private final Set<String> disabledFields = new HashSet<>();

  public GridViewManager(FragmentActivity activity, Syncone syncone, ViewGroup container, GridManager manager, CampoEditorManager editor, boolean selectionOnly) {
    this.activity = activity;
    this.syncone = syncone;
    this.manager = manager;
    this.editor = editor;
    this.selectionOnly = selectionOnly;
    // A selection-only grid is never editable. Otherwise editing needs the table's edit
    // permission, and scripts may turn it off later.
    this.tableIsEditable = !selectionOnly && syncone.isUserAllowed(manager.getTable().getPermessiEditazione());

    view = LayoutInflater.from(activity).inflate(R.layout.grid_view, container, false);
    container.addView(view);
    rowsView = view.findViewById(R.id.grid_rows);
    view.findViewById(R.id.grid_add).setOnClickListener(v -> rowAdd());
    // Becomes the manager's only listener, replacing any previous one, so each change redraws this
    // view.
    manager.setChangeListener(this::refresh);
    refresh();
  }

  public void setSelectionOnlyListener(SelectionOnlyListener selectionOnlyListener) {
    this.selectionOnlyListener = selectionOnlyListener;
  }

  public void setDataViewImplementation(ScriptLibrary.DataView.Implementation dataViewImplementation) {
    this.dataViewImplementation = dataViewImplementation;
  }

  public void setToolbarVisibility(boolean visible) {
    view.findViewById(R.id.grid_toolbar).setVisibility(visible ? View.VISIBLE : View.GONE);
  }

  public void restoreInstanceState(Bundle b) {
    if (b == null) return;
    // Missing keys keep the current values.
    rowsAddEnabled = b.getBoolean("rowsAddEnabled", rowsAddEnabled);
    rowsRemoveEnabled = b.getBoolean("rowsRemoveEnabled", rowsRemoveEnabled);
    rowsMoveEnabled = b.getBoolean("rowsMoveEnabled", rowsMoveEnabled);
    tableIsEditable = b.getBoolean("tableIsEditable", tableIsEditable);
    refresh();
  }

  public Bundle saveInstanceState() {
    Bundle b = new Bundle();
    b.putBoolean("rowsAddEnabled", rowsAddEnabled);
    b.putBoolean("rowsRemoveEnabled", rowsRemoveEnabled);
    b.putBoolean("rowsMoveEnabled", rowsMoveEnabled);
    b.putBoolean("tableIsEditable", tableIsEditable);
    return b;
  }

  public void unload() {
    // Detaching the listener first stops later manager changes from redrawing a view that has left
    // the screen.
    manager.setChangeListener(null);
    if (view.getParent() != null) ((ViewGroup) view.getParent()).removeView(view);
  }


  //
  // Disegno
  //

  private boolean isVisible(ContentValues field) {
    Long displayable = field.getAsLong("displayable");
    // A field without "displayable" is checked as permission 0.
    return syncone.isUserAllowed(displayable != null ? displayable : 0L);
  }

  private boolean isEditable(ContentValues field) {
    Long editable = field.getAsLong("editable");
    // Editable only when the table is, the field isn't disabled by script, and the user has the
    // field's "editable" permission (0 when missing).
    return tableIsEditable && !disabledFields.contains(field.getAsString("fieldname"))
        && syncone.isUserAllowed(editable != null ? editable : 0L);
  }

  @Override
  public void refresh() {
    Context context = activity;
    view.findViewById(R.id.grid_add).setVisibility(tableIsEditable && rowsAddEnabled ? View.VISIBLE : View.GONE);
    // The whole grid is rebuilt on each call, including the header.
    rowsView.removeAllViews();

    // Campi visibili e modificabili dall'utente, una volta per disegno
    List<ContentValues> visibili = new ArrayList<>();
    Set<String> modificabili = new HashSet<>();
    for (ContentValues field : manager.getFields()) {
      if (!isVisible(field)) continue;
      visibili.add(field);
      if (isEditable(field)) modificabili.add(field.getAsString("fieldname"));
    }

    // Intestazione
    LinearLayout header = newRow();
    for (ContentValues field : visibili) {
      String label = SynconeTranslations.get().map(context, field.getAsString("fieldlabel"));
      header.addView(newCell(StringUtils.defaultIfBlank(label, field.getAsString("fieldname"))));
    }
    rowsView.addView(header);

    List<Map<String, SynconeCampo>> rows = manager.getRows();
    for (int i = 0; i < rows.size(); i++) {
      // Final copies for the click lambdas.
      final Map<String, SynconeCampo> row = rows.get(i);
      final int index = i;
      LinearLayout rowView = newRow();
      for (ContentValues field : visibili) {
        SynconeCampo campo = row.get(field.getAsString("fieldname"));
        // A field the row lacks shows an empty cell. Other values are shown as text formatted for
        // their field type.
        TextView cell = newCell(campo == null ? "" : StringUtils.defaultString(SynconeCampoView.valueDescriptionForTipoCampo(context, campo.getTipoCampo(), campo.getObj(), campo.getJsonParametri(), campo.getJsonStile())));
        if (selectionOnly) {
          // In selection mode every cell selects the row, whatever its editability.
          cell.setOnClickListener(v -> {
            if (selectionOnlyListener != null) selectionOnlyListener.onSelect(row);
          });
        } else if (campo != null && modificabili.contains(field.getAsString("fieldname"))) {
          // Cells that aren't editable get no click handler.
          cell.setOnClickListener(v -> editor.open(campo, row, false));
        }
        rowView.addView(cell);
      }
      if (tableIsEditable && rowsRemoveEnabled) {
        Button remove = new Button(context);
        remove.setText(R.string.GRID_REMOVE_ROW);
        // The captured index stays valid, because any add or remove triggers a redraw with fresh
        // indexes.
        remove.setOnClickListener(v -> rowRemove(index));
        rowView.addView(remove);
      }
      rowsView.addView(rowView);
    }
  }

  private LinearLayout newRow() {
    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    return row;
  }

  private TextView newCell(String text) {
    // Inflated against rowsView for its layout params but not attached, since the caller adds the
    // cell to a row.
    TextView cell = (TextView) LayoutInflater.from(activity).inflate(R.layout.grid_cell, rowsView, false);
    cell.setText(text);
    return cell;
  }


  //
  // ScriptLibrary.TableView.Implementation
  //

  @Override
  public boolean isRowsAddEnabled() {
    return rowsAddEnabled;
  }

  @Override
  public void setRowsAddEnabled(boolean rowsAddEnabled) {
    this.rowsAddEnabled = rowsAddEnabled;
    refresh();
  }

  @Override
  public boolean isRowsRemoveEnabled() {
    return rowsRemoveEnabled;
  }

  @Override
  public void setRowsRemoveEnabled(boolean rowsRemoveEnabled) {
    this.rowsRemoveEnabled = rowsRemoveEnabled;
    refresh();
  }

  @Override
  public boolean isRowsMoveEnabled() {
    return rowsMoveEnabled;
  }

  @Override
  public void setRowsMoveEnabled(boolean rowsMoveEnabled) {
    // No redraw is needed, since this grid draws no controls for moving rows.
    this.rowsMoveEnabled = rowsMoveEnabled;
  }

  @Override
  public void setFieldEnabled(String fieldName, boolean enabled) {
    // A disabled field keeps showing its value, but its cells stop opening the editor.
    if (enabled) disabledFields.remove(fieldName);
    else disabledFields.add(fieldName);
    refresh();
  }

  @Override
  public void setTableIsEditable(boolean isEditable) {
    this.tableIsEditable = isEditable;
    refresh();
  }

  @Override
  public List<Map<String, SynconeCampo>> getRows() {
    return manager.getRows();
  }

  @Override
  public int rowAdd() {
    // The manager notifies the change, which redraws, so this method needs no refresh of its own.
    return manager.addRow(null);
  }

  @Override
  public void rowRemove(int index) {
    manager.removeRow(index);
  }

  @Override
  public Map<String, ContentValues> getFieldsByName() {
    // Keys follow the so_fields order; a repeated name keeps the last field.
    Map<String, ContentValues> byName = new LinkedHashMap<>();
    for (ContentValues field : manager.getFields()) {
      byName.put(field.getAsString("fieldname"), field);
    }
    return byName;
  }

  @Override
  public Syncone getSyncone() {
    return syncone;
  }

  @Override
  public String getTableName() {
    return manager.getTableName();
  }

  @Override
  public ScriptLibrary.DataView.Implementation getDataViewImplementation() {
    return dataViewImplementation;
  }

  @Override
  public Context getContext() {
    return activity;
  }

  @Override
  public Activity getActivity() {
    return activity;
  }

}
