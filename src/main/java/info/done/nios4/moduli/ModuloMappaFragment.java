/*
 * Shows the records of a module's table as markers on a Google map and lets the user open each one
 * for editing. load() resets all derived state, reads the module's JSON param to decide which
 * columns to fetch: the label formula's fields, the position field or fields, and an optional
 * color field. It then requests the map asynchronously. When the map is ready, loadData() queries
 * the filtered rows, adds one tinted marker per row that has a position, and fits the camera once.
 * Because load() only adds to requiredFields and markers, it depends on clear() running first.
 */
package info.done.nios4.moduli;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.editing.dettaglio.DettaglioActivity;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.moduli.common.ModuloCSVExport;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.moduli.common.ModuloUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Each marker carries its row as tag, so info window taps can be routed back to the record through
 * onInfoWindowClick.
 */
public class ModuloMappaFragment extends ModuloFragment implements GoogleMap.OnInfoWindowClickListener {

  @BindView(R.id.new_insertion) View newInsertionButton;
  @BindView(R.id.archives) View archivesButton;

  private Unbinder unbinder;

  // info del modulo
  protected Set<String> requiredFields = new HashSet<>();
  /**
   * Label formula taken from the CPTXT param; stays empty when the param has none.
   */
  protected String labelExpression = "";
  /**
   * Per-field format info built from the so_fields rows of the label's fields, passed to the label
   * substitution in loadData().
   */
  protected Map<String, Map<String, Object>> labelFormatInfo = new HashMap<>();
  /**
   * Single position field; its lat_/lng_ prefixed companion columns are also fetched, and it is
   * used only when the separate lat/lng fields are not both set.
   */
  protected String positionFieldName = null;
  /**
   * Separate latitude field from the LAT param; together with positionLngFieldName it overrides
   * positionFieldName in getRecordPosition().
   */
  protected String positionLatFieldName = null;
  protected String positionLngFieldName = null;
  /**
   * Field whose list value picks the marker hue; null when LMAP is blank, is not a column of the
   * table, or has no so_fields row.
   */
  protected SynconeCampo colorField = null;

  // view
  private GoogleMap map = null;
  /**
   * True until the first loadData() auto-zoom; clear() does not reset it, so later reloads keep
   * the user's camera.
   */
  boolean mapFitInitial = true;
  /**
   * Markers currently on the map, read by zoomToFit() and removed by clear().
   */
  private List<Marker> markers = new ArrayList<>();

  // permessi
  private boolean newInsertionAllowed = false;

  public ModuloMappaFragment() {
    // Required empty public constructor
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Icepick.restoreInstanceState(this, savedInstanceState);
  }

  @Nullable @Override
  public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
      @Nullable Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.fragment_modulo_mappa, container, false);
    // The unbinder is kept so onDestroyView() can release the bound views.
    unbinder = ButterKnife.bind(this, view);
    return view;
  }

  private void setupMap(GoogleMap googleMap) {
    map = googleMap;
    // Registering this fragment makes onInfoWindowClick receive marker taps.
    map.setOnInfoWindowClickListener(this);
    map.getUiSettings().setZoomControlsEnabled(true);
  }

  @Override public void load() {

    // Resets fields, sets and markers, since everything below only adds to them.
    clear();

    final Syncone syncone = DatabaseManager.getCurrentSyncone(getContext());
    if (syncone == null) return;
    // openDatabase() reports whether this call opened it; the close at the end is done only in
    // that case.
    boolean aperto = syncone.openDatabase();

    // Insertion needs the table's edit permission and a falsy "rdev" table param; without table
    // info it stays false.
    boolean hasPermission = false;
    if (getTableInfo() != null) {
      final SynconeTable table = new SynconeTable(getTableInfo());
      hasPermission =
          syncone.isUserAllowed(table.getPermessiEditazione())
              && !SynconeJSONUtils.optTruthy(table.getParametriOrEmpty(), "rdev");
    }
    newInsertionAllowed = hasPermission;

    ViewUtils.setVisibility(newInsertionButton, newInsertionAllowed());
    // The archives button is shown when either archives or a trash exist.
    ViewUtils.setVisibility(archivesButton, syncone.hasArchivi() || syncone.hasCestino());

    Context context = getContext();
    // With no context or module info, the map is not loaded and the state stays cleared.
    if (context != null && getModuloInfo() != null) {
      try {
        final JSONObject param = new JSONObject(getModuloInfo().getAsString("param"));
        // gguid is always fetched because onInfoWindowClick reads it from the marker's row.
        requiredFields.add("gguid");
        final Map<String, ContentValues> tableInfo = syncone.tableInfo(tableName);
        {
          labelExpression = param.optString("CPTXT", "");
          // Field names are grouped by scope; only the "local" group is looked up in this table.
          final Map<String, Set<String>> fieldsNames = Operazionale.expressionFieldsNames(labelExpression);
          // recupero complessivo dei nomi utilizzati (dai campi in chiaro ai campi nelle formule!)
          final Set<String> localFieldsUsed = fieldsNames.get("local");
          if (localFieldsUsed != null) {
            // lista di fieldname utilizzati nella formula
            final Set<String> labelFields = new HashSet<>();
            final Map<String, ContentValues> labelFieldsInfo = new HashMap<>();
            // cerca dettagli se il fieldname è effettivamente un campo
            for (final String fn : localFieldsUsed) {
              // Blank names and names that are not columns are skipped, e.g. if the formula uses
              // "nome" and "x" and only "nome" is a column, only "nome" is fetched.
              if (StringUtils.isNotBlank(fn) && tableInfo.containsKey(fn)) {
                labelFields.add(fn); // lo aggiunge comunque all'elenco dei fieldname utilizzati..
                if (!labelFieldsInfo.containsKey(fn)) {
                  // recupera il primo campo con questo fieldname
                  final ContentValues field = Syncone.getFirst(syncone.modelForTable("so_fields",
                      new String[] { "fieldname", "fieldtype", "style", "param" }, null,
                      "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[] { tableName, fn }));
                  // A column without a so_fields row is still fetched but adds no format info.
                  if (field != null) {
                    labelFieldsInfo.put(fn, field);
                  }
                }
              }
            }
            requiredFields.addAll(labelFields);
            labelFormatInfo = SynconeUtils.buildFormatInfo(labelFieldsInfo.values());
          }
        }
        // posizione
        positionFieldName = Operazionale.nomeCampoInChiaveEspressione(param.getString("CPGPS"));
        // LAT and LNG are optional; optString gives an empty string when they are absent.
        positionLatFieldName = Operazionale.nomeCampoInChiaveEspressione(param.optString("LAT"));
        positionLngFieldName = Operazionale.nomeCampoInChiaveEspressione(param.optString("LNG"));
        // tutti i campi ggps
        requiredFields.add(positionFieldName);
        requiredFields.add("lat_" + positionFieldName);
        requiredFields.add("lng_" + positionFieldName);
        if (StringUtils.isNotBlank(positionLatFieldName)) requiredFields.add(positionLatFieldName);
        if (StringUtils.isNotBlank(positionLngFieldName)) requiredFields.add(positionLngFieldName);
        // colorazione
        final String colorFieldName = Operazionale.nomeCampoInChiaveEspressione(param.optString("LMAP"));
        if (StringUtils.isNotBlank(colorFieldName)) {
          if (tableInfo.containsKey(colorFieldName)) {
            final ContentValues colorFieldDBInfo = Syncone.getFirst(syncone.modelForTable(
                "so_fields",
                null,
                null,
                "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE",
                new String[] { tableName, colorFieldName }));
            if (colorFieldDBInfo != null) {
              requiredFields.add(colorFieldName);
              colorField = new SynconeCampo(colorFieldDBInfo, null, null, null);
            }
          }
        }

        // Throws a NullPointerException if the layout holds no map fragment with this id.
        SupportMapFragment mapFragment =
            (SupportMapFragment) Objects.requireNonNull(getChildFragmentManager().findFragmentById(R.id.map));
        // The callback may run after the fragment is detached, so isAdded() guards the setup and
        // the data load.
        mapFragment.getMapAsync(googleMap -> {
          if (isAdded()) {
            setupMap(googleMap);
            loadData();
          }
        });
      } catch (JSONException e) {
        // niente..
      }
    }
    // Closes the database only if this call opened it.
    if (aperto) syncone.closeDatabase();
  }

  private void loadData() {
    final Context context = getContext();
    final Syncone syncone = DatabaseManager.getCurrentSyncone(context);
    // Nothing is drawn until the map is ready and a current database exists.
    if (map == null || syncone == null) return;

    List<SynconeElencoProvider.Item> colorItems = new ArrayList<>();
    // The list named by the color field's glist param supplies the colors; with no color field or
    // no list, colorItems stays empty.
    if (colorField != null) {
      String glist = colorField.getJsonParametriOrEmpty().optString("glist");
      glist = StringUtils.defaultIfBlank(glist, "");
      final List<SynconeElencoProvider.Item> itemsForElenco =
          SynconeElencoProvider.get().listForElenco(context, glist);
      if (itemsForElenco != null) colorItems.addAll(itemsForElenco);
    }

    // Only the columns collected in load() are fetched.
    final List<ContentValues> data = getData(syncone, requiredFields.toArray(new String[0]));
    for (final ContentValues row : data) {
      LatLng position = getRecordPosition(row);
      // Rows without a usable position get no marker.
      if (position == null) continue;

      String description = Operazionale.stringByReplacingVariableDescription(context,
          labelExpression,
          row,
          null,
          labelFormatInfo,
          false,
          true);

      // Hue 0 is the default marker hue, used when a row has no list item or no usable color.
      float hue = 0;
      if (colorField != null) {
        final SynconeElencoProvider.Item item = SynconeElencoProvider.itemForElencoByValore(colorItems,
            row.getAsString(colorField.getNomeCampo()));
        if (item != null) {
          float[] hsv = new float[3];
          final int color = item.getColor();
          // A zero color counts as no color.
          if (color != 0) {
            Color.colorToHSV(color, hsv);
            // Near-gray colors, with saturation at or below 0.05, keep the default hue; the rest
            // use their hue clamped to 0–359.9, e.g. pure blue gives hsv hue 240 and a 240 marker.
            if (hsv[1] > 0.05f) {
              hue = Math.max(0, Math.min(359.9f, hsv[0]));
            }
          }
        }
      }

      Marker marker =
          map.addMarker(new MarkerOptions().title(description).position(position).icon(BitmapDescriptorFactory.defaultMarker(hue)));
      // The row is stored on the marker so onInfoWindowClick can read its gguid.
      marker.setTag(row);
      markers.add(marker);
    }

    // Only the first load after creation fits the camera to the markers.
    if (mapFitInitial) {
      mapFitInitial = false;
      zoomToFit();
    }
  }

  /**
   * Builds the WHERE clause shared by the map and the CSV export, e.g. eli false, archives
   * present, arc 0, filter "x=1" gives "eli = 0 AND arc = 0 AND arc < 9000 AND (x=1)". The
   * parentheses keep an OR inside the module filter from escaping the AND chain.
   */
  private List<ContentValues> getData(Syncone syncone, String[] fields) {
    String s = "eli = " + (eli ? "1" : "0");
    s += syncone.hasArchivi() ? " AND arc = " + arc : "";
    s += " AND arc < 9000";
    final String moduloFiltroSQL = ModuloUtils.getModuloFiltroSQL(moduloInfo);
    s += " AND (" + moduloFiltroSQL + ")";
    return syncone.modelForTable(tableName, fields, null, s, null);
  }

  /**
   * Uses the two-field form only when both lat and lng field names are non-blank; otherwise it
   * reads the single position field.
   */
  @Nullable private LatLng getRecordPosition(ContentValues row) {
    LatLng position = null;
    if (StringUtils.isNotBlank(positionLatFieldName) && StringUtils.isNotBlank(positionLngFieldName)) {
      // GET di due campi
      position = SynconeUtils.getLatLng(row, positionLatFieldName, positionLngFieldName);
    } else {
      // GET di un solo campo (normale o fantasma lat_/lng_)
      position = SynconeUtils.getLatLng(row, positionFieldName);
    }
    return position;
  }

  @Override public void onInfoWindowClick(Marker marker) {
    final Object o = marker.getTag();
    // Only markers tagged with a row are handled; the record is opened for editing by its gguid.
    if (o instanceof ContentValues) {
      ContentValues values = (ContentValues) o;
      String gguid = values.getAsString("gguid");
      Timber.i("Clicked item %s in map", gguid);
      DettaglioActivity.startActivityForEditing(requireActivity(), tableName, gguid);
    }
  }

  @OnClick(R.id.zoom_to_fit) void zoomToFit() {
    // Skipped when detached, before the map is ready, or with no markers, since building
    // LatLngBounds with no points throws.
    if (!isAdded() || map == null || markers.size() <= 0) return;
    // adatta i marker in visuale
    LatLngBounds.Builder builder = new LatLngBounds.Builder();
    for (Marker marker : markers) {
      builder.include(marker.getPosition());
    }
    map.animateCamera(CameraUpdateFactory.newLatLngBounds(builder.build(),
        getResources().getDimensionPixelSize(R.dimen.map_fit_padding)));
  }

  @OnClick(R.id.as_list) void asList() {
    reloadAsList(true);
  }

  /**
   * Reflects the permission computed at the last load().
   */
  @Override public boolean newInsertionAllowed() {
    return newInsertionAllowed;
  }

  @OnClick(R.id.new_insertion) @Override public void newInsertion() {
    super.newInsertion();
  }

  /**
   * Popup with CSV export, script actions and empty trash.
   */
  @OnClick(R.id.actions) void showActions(View view) {
    final NiosMenu menu = NiosMenu.create();
    final Activity activity = requireActivity();
    buildExportCsvMenuItem(menu, (which, menuItem) -> {
      final Syncone syncone = DatabaseManager.getCurrentSyncone(activity);
      if (syncone == null) return;
      // Exports only the so_fields whose displayable bitmask shares a bit with the user's
      // permission.
      final List<ContentValues> fields = syncone.modelForTable("so_fields",
          null,
          null,
          "tablename = ? COLLATE NOCASE AND displayable & ? != 0",
          new String[] { tableName, String.valueOf(syncone.getUserPermission()) });

      // Uses the map's filter but passes null as the column list.
      List<ContentValues> data = getData(syncone, null);
      ModuloCSVExport.export(requireActivity(),
          data,
          fields,
          StringUtils.defaultIfBlank(getTitle(), tableName),
          true,
          null,
          true);
    });
    buildScriptsAzioneProgrammaMenuItem(menu);
    buildSvuotaCestinoMenuItem(menu);
    menu.showAsPopup(requireContext(), view, 250, true);
  }

  @Override public void refreshScriptsAzioneProgrammaUI() {
  }

  @OnClick(R.id.archives) void showArchives(View view) {
    showArchivesMenu(view);
  }

  /**
   * Markers are removed from the map only if it exists; the list is cleared either way.
   * mapFitInitial and newInsertionAllowed are not reset.
   */
  @Override public void clear() {
    if (map != null) {
      for (Marker marker : markers) {
        marker.remove();
      }
    }
    requiredFields.clear();
    labelExpression = "";
    labelFormatInfo.clear();
    positionFieldName = null;
    positionLatFieldName = null;
    positionLngFieldName = null;
    colorField = null;
    markers.clear();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

  @Override public void onDestroyView() {
    super.onDestroyView();
    // Releases the bound views; a second unbind throws IllegalStateException.
    unbinder.unbind();
  }
}
