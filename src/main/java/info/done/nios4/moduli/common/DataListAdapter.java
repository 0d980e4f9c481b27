/*
 * Feeds a RecyclerView with the rows of one table. loadTable reads the table's list layout,
 * ordering, search and label settings and builds a base SQL predicate. loadData then fetches only
 * the needed columns under that predicate, adding the user, tree, custom and text-search filters.
 * Binding turns each stored row into a DataListItem with the hidden fields removed, then fills the
 * row views, including the cart badge, coloured label and image. When rows are ordered, the first
 * ordering field's initial letter drives the sticky headers and the A–Z fast-scroll index.
 * loadTable must run before loadData, and getSections before getPositionForSection.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.content.Context;
import android.database.DatabaseUtils;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.timehop.stickyheadersrecyclerview.StickyRecyclerHeadersAdapter;

import info.done.nios4.R;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cart.Cart;
import info.done.nios4.moduli.cart.CartManager;
import info.done.nios4.moduli.cart.CartPopupActivity;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeAlberoProvider;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeElencoProvider;
import info.done.syncone.SynconeFileManager;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTranslations;
import info.done.syncone.SynconeUsersProvider;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.collections4.map.ListOrderedMap;
import org.apache.commons.lang3.CharUtils;
import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each loadTable call resets the per-table state, and the data list alone backs item count,
 * binding and sections. Replace the data only through loadData or clearData, which both notify the
 * view.
 */
public class DataListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements StickyRecyclerHeadersAdapter, SectionIndexer {
    /**
     * getItemViewType returns one of these two codes for every row, chosen only by the compact
     * flag.
     */
    private static final int VIEW_TYPE_DATA = 0;
    private static final int VIEW_TYPE_DATA_COMPACT = 2;

    /**
     * showSections gates both the sticky headers and the fast-scroll index, together with the
     * ordering and data checks in hasSections.
     */
    private boolean showSections = true;
    private boolean compact = false;

    /**
     * Set only when a current database exists; while it is null, binding skips loading row images.
     */
    protected SynconeFileManager fileManager = null;
    protected Syncone syncone = null;
    protected Cart cart = null;

    protected LayoutInflater inflater;

    protected Database database;
    protected ContentValues modulo;

    /**
     * Dictionary row of the loaded table; its tablename and param entries feed both loading and
     * every query.
     */
    protected ContentValues tableDictionary = null;
    /**
     * Columns requested by loadData. Each loadTable rebuilds the set from the ordering, search,
     * label, image and layout fields, plus gguid, ind and uta.
     */
    protected Set<String> requiredFields = new HashSet<>();
    private JSONObject listLayout = new JSONObject();
    /**
     * Layout fields the current user may not display; they are removed from each row copy before
     * it becomes an item.
     */
    private Set<String> hiddenFields = new HashSet<>();
    /**
     * Format info keyed by field name, built only from the so_fields records of visible layout
     * fields.
     */
    private Map<String, Map<String, Object>> listLayoutTypes = new HashMap<>();

    /**
     * Maps each ordering field to its ascending flag, in insertion order; the first key also
     * supplies the section letters.
     */
    protected ListOrderedMap<String, Boolean> tableOrderingInfos = new ListOrderedMap<>();
    private List<String> searchFields = new ArrayList<>();

    /**
     * Base predicate set by loadTable; buildPredicate appends the user, tree, custom and search
     * filters to it on each query.
     */
    private String predicate = null;
    private String predicateAlbero = null;
    private String predicateDataCondition = null;
    /**
     * Passed as arguments with every query that loadData, getDataWithAllColumns or
     * getTotaleRiepilogativo runs.
     */
    private String[] predicateDataConditionArgs = null;
    private List<Integer> predicateUsersFilter = null;
    private UserValueSwapper userValueSwapper = null;

    private String immagineField = null;
    private String etichettaField = null;
    /**
     * Label value to colour. It stays empty when no label field applies, and then every label is
     * drawn transparent.
     */
    protected Map<String, Integer> etichettaColorByValue = new HashMap<>();
    protected String forcedEtichettaField;
    protected boolean cartVisibility;

    protected List<ContentValues> data = new ArrayList<>();

    /**
     * Shorthand for an adapter with the cart hidden.
     */
    public DataListAdapter(LayoutInflater inflater, ContentValues modulo) {
        this(inflater, modulo, false);
    }

    public DataListAdapter(LayoutInflater inflater, ContentValues modulo, boolean cartVisibility) {
        this.inflater = inflater;
        this.modulo = modulo;
        this.cartVisibility = cartVisibility;

        // With no current database, fileManager stays null, so rows show no image.
        this.database = DatabaseManager.getCurrentDatabase(inflater.getContext());
        if (this.database != null)
            this.fileManager = SynconeFileManager.get(inflater.getContext(), this.database);

        // The cart is resolved only here, when the cart is visible at construction and a modulo
        // exists; binding skips the badge while cart is null.
        if (this.cartVisibility && modulo != null) {
            this.syncone = DatabaseManager.getCurrentSynconeNN(inflater.getContext());
            this.cart = CartManager.get().getCart(this.syncone, modulo);
        }
    }

    public void setShowSections(boolean showSections) {
        this.showSections = showSections;
        // Refreshes the list, because both the headers and the index spacer depend on this flag.
        notifyDataSetChanged();
    }

    public void setCompact(boolean compact) {
        this.compact = compact;
    }

    public void setModulo(ContentValues modulo) {
        this.modulo = modulo;
    }

    public void forceEtichettaField(String campo) {
        this.forcedEtichettaField = campo;
    }

    /**
     * Loads with no row condition beyond the deleted flag, the arc limit and the module filter.
     */
    public DataListAdapter loadTable(Syncone syncone, ContentValues tableDictionary, boolean archive) {
        return this.loadTable(syncone, tableDictionary, archive, null);
    }

    public DataListAdapter loadTable(Syncone syncone, ContentValues tableDictionary, boolean archive, int archivioMinimo) {
        // When archive is false on a database with archives, this keeps only rows with that arc
        // value; archivioMinimo 2 gives "arc = 2". In every other case no extra condition is
        // added.
        return this.loadTable(syncone, tableDictionary, archive, (!archive && syncone.hasArchivi()) ? "arc = " + archivioMinimo : null);
    }

    public DataListAdapter loadTable(Syncone syncone, ContentValues tableDictionary, boolean archive, String predicateData) {
        // eli picks archived (1) or active (0) rows. For example, archive false with "arc = 2"
        // gives "eli = 0 AND (arc = 2) AND arc < 9000 AND (module filter)". The parentheses keep
        // any OR inside a part bound to that part.
        this.predicate = "eli = " + (archive ? "1" : "0") + (predicateData != null ? " AND (" + predicateData + ")" : "");
        this.predicate += " AND arc < 9000";
        this.predicate += " AND (" + ModuloUtils.getModuloFiltroSQL(this.modulo) + ")";

        return this.loadTable(syncone, tableDictionary);
    }

    /**
     * Rebuilds every derived setting for the table. On a JSONException it returns with whatever
     * was set before the failure.
     */
    private DataListAdapter loadTable(Syncone syncone, ContentValues tableDictionary) {
        this.tableDictionary = tableDictionary;

        // Clearing first stops a reload from carrying over the previous table's columns, layout,
        // ordering and label colours.
        this.requiredFields.clear();

        this.listLayout = new JSONObject();
        this.hiddenFields.clear();
        this.listLayoutTypes.clear();
        this.tableOrderingInfos.clear();
        this.searchFields.clear();
        this.immagineField = null;
        this.etichettaField = null;
        this.etichettaColorByValue.clear();

        try {
            Context context = this.inflater.getContext();
            String tablename = this.tableDictionary.getAsString("tablename");

            Map<String, ContentValues> tableFields = syncone.tableInfo(tablename);

            // A blank param falls back to an empty object, so the optional lookups below just find
            // nothing.
            JSONObject extraData = new JSONObject(StringUtils.defaultIfBlank(this.tableDictionary.getAsString("param"), "{}"));

            this.listLayout = extraData.optJSONObject("list_layout");
            if (this.listLayout == null)
                this.listLayout = new JSONObject();

            // Must run before the search and ordering fields are added to requiredFields further
            // down.
            this.loadTableOrderingAndSearchFields(syncone, tableFields, extraData);

            // Unisce il layout inserito nel modulo a quello della tabella
            if (this.modulo != null && this.modulo.getAsInteger("formtype") == 6) {
                // Form type 6 merges the module's list layout over the table's and loads the user
                // value swapper. CPIM names the image field, which is fetched only if it is a real
                // column.
                this.listLayout = ModuloUtils.mergeListLayoutWithModulo(this.listLayout, this.modulo, false);
                this.userValueSwapper = ModuloUtils.loadUserValueSwapper(syncone, this.modulo, false);

                // A missing CPIM key or an unparsable param is ignored; the image field then stays
                // unset, since it was reset above.
                try {
                    JSONObject moduloExtraData = new JSONObject(this.modulo.getAsString("param"));
                    this.immagineField = Operazionale.nomeCampoInChiaveEspressione(moduloExtraData.getString("CPIM"));
                    if (!StringUtils.isBlank(this.immagineField) && tableFields.containsKey(this.immagineField))
                        this.requiredFields.add(this.immagineField);
                }
                catch (JSONException ignored) {
                }
            }

            // Falls back to the layout's own image expression when the module gives no image
            // field.
            if (StringUtils.isBlank(this.immagineField) && this.listLayout.has("image"))
                this.immagineField = Operazionale.nomeCampoInChiaveEspressione(this.listLayout.optString("image"));

            // Determina il field di riferimento per l'etichetta colorata
            if (this.forcedEtichettaField != null)
                this.etichettaField = this.forcedEtichettaField;
            else if (this.modulo != null) {
                try {
                    JSONObject moduloExtraData = new JSONObject(this.modulo.getAsString("param"));
                    this.etichettaField = Operazionale.nomeCampoInChiaveEspressione(moduloExtraData.getString("LDATE"));
                }
                catch (JSONException ignored) {
                }
            }

            // The colour map is built only when the label field is an actual column of the table.
            if (!StringUtils.isBlank(this.etichettaField) && tableFields.containsKey(this.etichettaField)) {
                this.requiredFields.add(this.etichettaField);
                this.etichettaColorByValue = getColorEtichettaByValue(context, syncone, tablename, this.etichettaField);
            }

            // These three columns are always requested once parsing gets this far, whatever the
            // layout shows.
            this.requiredFields.add("gguid");
            this.requiredFields.add("ind");
            this.requiredFields.add("uta");

            this.requiredFields.addAll(this.searchFields);
            // The first ordering column must be fetched, because getLetterForSection reads it from
            // the stored rows.
            this.requiredFields.addAll(this.tableOrderingInfos.keySet());

            if (this.listLayout != null) {
                Map<String, ContentValues> fieldsInfo = new HashMap<>();
                // Each layout value is an expression; its local field references decide which
                // columns are fetched or hidden.
                for (Iterator<String> it = this.listLayout.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String expressionString = this.listLayout.optString(key);
                    if (!StringUtils.isBlank(expressionString)) {
                        // Names are taken from both the raw and the translated expression, so a
                        // field named in either form is covered. The set drops duplicates.
                        Set<String> fields = new HashSet<>();
                        //noinspection ConstantConditions
                        fields.addAll(Operazionale.expressionFieldsNames(expressionString).get("local"));
                        //noinspection ConstantConditions
                        fields.addAll(Operazionale.expressionFieldsNames(SynconeTranslations.get().map(context, expressionString)).get("local"));

                        for (String fieldName : fields) {
                            if (!StringUtils.isBlank(fieldName) && tableFields.containsKey(fieldName)) {
                                // The so_fields record is matched case-insensitively on table and
                                // field name. A field with no record is neither fetched nor
                                // hidden.
                                ContentValues fieldInfo = Syncone.getFirst(syncone.modelForTable("so_fields", new String[]{"fieldname", "fieldtype", "style", "param", "displayable"}, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[]{tablename, fieldName}));
                                if (fieldInfo != null) {
                                    // The displayable level decides whether the field is fetched
                                    // and formatted or added to hiddenFields.
                                    if (syncone.isUserAllowed(fieldInfo.getAsLong("displayable"))) {
                                        this.requiredFields.add(fieldName);
                                        if (!fieldsInfo.containsKey(fieldName))
                                            fieldsInfo.put(fieldName, fieldInfo);
                                    }
                                    else
                                        this.hiddenFields.add(fieldName);
                                }
                            }
                        }
                    }
                }

                // Builds format info only for the fields that passed the displayable check.
                this.listLayoutTypes.putAll(SynconeUtils.buildFormatInfo(fieldsInfo.values()));
            }
        }
        catch (JSONException ignored) {
        }

        return this;
    }

    /**
     * Reads the fields_data entries, counting only non-blank names that are table columns. A
     * truthy src adds a search field. An asc that is present and not null sets the direction, and
     * the first such entry for a field wins. Entry order sets priority:
     * [{field:name,asc:1},{field:date,asc:0}] stores name→true, then date→false.
     */
    protected void loadTableOrderingAndSearchFields(Syncone syncone, Map<String, ContentValues> tableFields, JSONObject extraData) {
        JSONArray fieldsData = extraData.optJSONArray("fields_data");
        if (fieldsData != null) {
            for (int k = 0; k < fieldsData.length(); k++) {
                JSONObject fieldData = fieldsData.optJSONObject(k);
                if (fieldData != null) {
                    String field = fieldData.optString("field");
                    if (!StringUtils.isBlank(field) && tableFields.containsKey(field)) {
                        if (SynconeJSONUtils.optTruthy(fieldData, "src"))
                            this.searchFields.add(field);

                        if (!fieldData.isNull("asc") && !this.tableOrderingInfos.containsKey(field))
                            this.tableOrderingInfos.put(field, SynconeJSONUtils.optTruthy(fieldData, "asc"));
                    }
                }
            }
        }
    }

    /**
     * Imposta un filtro aggiuntivo da applicare alle righe attive. Ad esempio, può essere usato per
     * mostrare solo i documenti collegati a un determinato anagrafico.
     *
     * @param predicate stringa SQLite contenente il predicato desiderato
     * @param args      lista di argomenti per il predicato, come avviene con i metodi di DatabaseUtils
     */
    public void setCustomDataFilter(String predicate, String[] args) {
        // Applies at the next query; buildPredicate appends the predicate in parentheses, and the
        // args go with every query.
        this.predicateDataCondition = predicate;
        this.predicateDataConditionArgs = args;
    }

    /**
     * Imposta un filtro per utente. Ad esempio, può essere usato per mostrare le attività sui clienti
     * solo di un determinato agente.
     *
     * @param utenti lista di ID di utenti da usare come filtro
     */
    public void setUsersFilter(List<Integer> utenti) {
        // Copies the list, so later changes to the caller's list leave the filter alone; null
        // stores no list.
        this.predicateUsersFilter = utenti == null ? null : new ArrayList<>(utenti);
    }

    /**
     * Builds a value→colour map for a field. Type codes 12 and 27 read the named list linked to
     * the field, and code 21 reads the document-status items. Other types, or a field with no
     * so_fields record, give an empty map.
     */
    public static Map<String, Integer> getColorEtichettaByValue(Context context, Syncone syncone, String tablename, String fieldname) {
        Map<String, Integer> colorEtichettaByValue = new HashMap<>();

        // Null columns asks for the whole so_fields record, which SynconeCampo needs in order to
        // read the type.
        ContentValues fieldData = Syncone.getFirst(syncone.modelForTable("so_fields", null, null, "tablename = ? COLLATE NOCASE AND fieldname = ? COLLATE NOCASE", new String[]{tablename, fieldname}));
        if (fieldData != null) {
            SynconeCampo campo = new SynconeCampo(fieldData, null, null, null);

            if (campo.getTipoCampo() == 12 || campo.getTipoCampo() == 27) {
                String gguid = SynconeElencoProvider.get().elencoGguidForNomeCampo(context, campo.getNomeCampo(), campo.getNomeTabella());
                if (gguid != null) {
                    List<SynconeElencoProvider.Item> items = SynconeElencoProvider.get().listForElenco(context, gguid);
                    if (items != null) {
                        for (SynconeElencoProvider.Item item : items)
                            colorEtichettaByValue.put(item.getValue(), item.getColor());
                    }
                }
            }
            else if (campo.getTipoCampo() == 21) {
                List<SynconeElencoProvider.Item> items = SynconeElencoProvider.listForStatoDocumento(campo);
                for (SynconeElencoProvider.Item item : items)
                    colorEtichettaByValue.put(item.getValue(), item.getColor());
            }
        }
        return colorEtichettaByValue;
    }

    public boolean hasAlberoFilter() {
        return StringUtils.isNotBlank(this.predicateAlbero);
    }

    /**
     * A null node clears the tree filter. Otherwise it matches the node and all its descendants.
     * For field cat, node g1 with child g2 gives "`gguid_cat` LIKE 'g1' OR `gguid_cat` LIKE 'g2'",
     * which buildPredicate wraps in parentheses.
     */
    public void setAlberoFilter(String field, SynconeAlberoProvider.Node node) {
        if (node == null)
            this.predicateAlbero = null;
        else {
            // The gguids are quoted with sqlEscapeString, so any quotes in them cannot end the SQL
            // literal.
            this.predicateAlbero = "`gguid_" + field + "` LIKE " + DatabaseUtils.sqlEscapeString(node.getGguid());
            for (SynconeAlberoProvider.Node childNode : node.getDescendants())
                this.predicateAlbero += " OR `gguid_" + field + "` LIKE " + DatabaseUtils.sqlEscapeString(childNode.getGguid());
        }
    }

    public boolean getCartVisibility() {
        return this.cartVisibility;
    }

    public void setCartVisibility(boolean visible) {
        // Refreshes only on a real change, because every bound row shows or hides its cart button
        // by this flag.
        if (this.cartVisibility != visible) {
            this.cartVisibility = visible;
            notifyDataSetChanged();
        }
    }

    private void openCartPopup(DataListItem item) {
        // Without a module there is no module gguid to pass, so no popup opens.
        if (this.modulo != null) {
            String tablename = this.tableDictionary.getAsString("tablename");
            CartPopupActivity.startActivity(inflater.getContext(), tablename, modulo.getAsString("gguid"), item, true);
        }
    }

    /**
     * Replaces the rows with those of the loaded table, using only requiredFields, the stored
     * ordering and the full predicate.
     */
    public DataListAdapter loadData(Syncone syncone, String constraint) {
        this.data.clear();

        // If no table is loaded, the list just stays empty, but the view is still notified so old
        // rows disappear.
        if (this.tableDictionary != null && this.tableDictionary.size() > 0) {
            String[] fields = this.requiredFields.toArray(new String[0]);
            this.data.addAll(syncone.modelForTable(this.tableDictionary.getAsString("tablename"), fields, this.tableOrderingInfos, this.buildPredicate(constraint), this.predicateDataConditionArgs));
        }

        notifyDataSetChanged();
        return this;
    }

    public List<ContentValues> getData() {
        // Returns a new list, so callers can change it without touching the adapter's rows.
        return new ArrayList<>(this.data);
    }

    /**
     * Same filters and ordering as loadData, but with all columns and without storing the result.
     */
    public List<ContentValues> getDataWithAllColumns(Syncone syncone, String constraint) {
        return syncone.modelForTable(this.tableDictionary.getAsString("tablename"), null, this.tableOrderingInfos, this.buildPredicate(constraint), this.predicateDataConditionArgs);
    }

    /**
     * Sums nomeCampo over the rows the list would show, narrowed further by filtroRaggruppamento
     * when it is given.
     */
    public double getTotaleRiepilogativo(Syncone syncone, String nomeCampo, String nomeCampoRaggruppamento, String constraint, String filtroRaggruppamento) {
        String predicate = this.buildPredicate(constraint);

        ListOrderedMap<String, Boolean> orderingInfos = new ListOrderedMap<>();
        if (StringUtils.isNotBlank(filtroRaggruppamento))
            predicate += " AND (" + filtroRaggruppamento + ")";
        if (StringUtils.isNotBlank(nomeCampoRaggruppamento))
            orderingInfos.put(nomeCampoRaggruppamento, true);

        ContentValues dati = Syncone.getFirst(syncone.modelForTable(this.tableDictionary.getAsString("tablename"), new String[]{"SUM(`" + nomeCampo + "`) AS v"}, orderingInfos, predicate, this.predicateDataConditionArgs));
        // With no row, or a null sum such as when nothing matches, the result is 0.0.
        return ObjectUtils.firstNonNull(dati == null ? null : dati.getAsDouble("v"), 0.);
    }

    /**
     * Appends the filters in a fixed order to the base predicate, each one in parentheses so its
     * OR terms stay local.
     */
    private String buildPredicate(String constraint) {
        String predicate = this.predicate;

        // The user filter is appended on every call, even when no user list is set.
        predicate += " AND (" + SynconeUsersProvider.getFilterExpressionSQL(this.predicateUsersFilter) + ")";

        if (StringUtils.isNotBlank(this.predicateAlbero))
            predicate += " AND (" + this.predicateAlbero + ")";

        if (StringUtils.isNotBlank(this.predicateDataCondition))
            predicate += " AND (" + this.predicateDataCondition + ")";

        // StringUtils.split breaks the constraint on whitespace. Every word must match, and each
        // word may match any search field.
        if (StringUtils.isNotBlank(constraint)) {
            String[] filterWords = StringUtils.split(constraint);

            // With nothing searchable, "AND (0)" makes the query return no rows instead of
            // ignoring the search.
            if (filterWords == null || filterWords.length == 0 || this.searchFields.isEmpty())
                predicate += " AND (0)";
            else {
                String[] wordFilters = new String[filterWords.length];
                String[] fieldFilters = new String[this.searchFields.size()];
                // fieldFilters is reused for each word, which works because it is joined before
                // the next word overwrites it. "ab cd" over name and city gives ((`name` LIKE
                // '%ab%' OR `city` LIKE '%ab%') AND (`name` LIKE '%cd%' OR `city` LIKE '%cd%')).
                for (int k1 = 0; k1 < filterWords.length; k1++) {
                    for (int k2 = 0; k2 < this.searchFields.size(); k2++)
                        fieldFilters[k2] = "`" + this.searchFields.get(k2) + "` LIKE " + DatabaseUtils.sqlEscapeString("%" + filterWords[k1] + "%");

                    wordFilters[k1] = "(" + StringUtils.join(fieldFilters, " OR ") + ")";
                }

                predicate += " AND (" + StringUtils.join(wordFilters, " AND ") + ")";
            }
        }

        return predicate;
    }

    //region RecyclerView.Adapter

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The compact code selects the smaller row layout; every other code uses the full one.
        if (viewType == VIEW_TYPE_DATA_COMPACT)
            return new VH(this.inflater.inflate(R.layout.item_data_list_compact, parent, false));

        return new VH(this.inflater.inflate(R.layout.item_data_list, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Both data codes bind through the item-based overload below, which builds the item from
        // the row at this position.
        int viewType = this.getItemViewType(position);
        if (viewType == VIEW_TYPE_DATA || viewType == VIEW_TYPE_DATA_COMPACT)
            this.onBindViewHolder(holder, this.getItem(this.inflater.getContext(), position));
    }

    /**
     * Sets each optional view's visibility before filling it, so a recycled holder does not keep
     * the state of its previous row.
     */
    public void onBindViewHolder(RecyclerView.ViewHolder holder, DataListItem item) {
        VH viewHolder = (VH) holder;
        ViewUtils.setVisibility(viewHolder.subtitle, !StringUtils.isBlank(item.subtitle));
        ViewUtils.setVisibility(viewHolder.value, !StringUtils.isBlank(item.value));
        // The cart button shows only for a module-backed list, following the cart flag.
        if (viewHolder.cart != null && this.modulo != null)
            ViewUtils.setVisibility(viewHolder.cart, this.cartVisibility);
        if (viewHolder.indexBarSpacer != null)
            ViewUtils.setVisibility(viewHolder.indexBarSpacer, this.hasSections());
        if (viewHolder.colore != null)
            ViewUtils.setVisibility(viewHolder.colore, item.hasEtichetta());
        if (viewHolder.immagine != null)
            ViewUtils.setVisibility(viewHolder.immagine, item.hasImmagine());

        viewHolder.title.setText(item.title.getText());
        viewHolder.subtitle.setText(item.subtitle);
        viewHolder.value.setText(item.value);

        if (viewHolder.titleExp != null) {
            if (item.title.canShowTitleExpression()) {
                viewHolder.titleExp.setText(item.titleExpression);
                viewHolder.titleExp.setVisibility(View.VISIBLE);
            }
            else
                viewHolder.titleExp.setVisibility(View.GONE);
        }

        // The listener and badge are set only when the cart is shown. The badge shows the rounded
        // quantity, so 2.6 becomes "3", and turns invisible at zero.
        if (viewHolder.cart != null && modulo != null && cartVisibility) {
            viewHolder.cart.setOnClickListener(view -> DataListAdapter.this.openCartPopup(item));

            if (viewHolder.cartBadge != null && this.cart != null) {
                double quantita = this.cart.getItemQuantity(item.gguid);
                viewHolder.cartBadge.setVisibility(quantita > 0 ? View.VISIBLE : View.INVISIBLE);
                viewHolder.cartBadge.setText(String.valueOf(Math.round(quantita)));
            }
        }

        if (viewHolder.colore != null) {
            // A value that is missing or absent from the colour map gets a transparent label
            // rather than a stale colour.
            if (!item.hasEtichetta() || item.etichetta == null || !this.etichettaColorByValue.containsKey(item.etichetta))
                viewHolder.colore.setBackgroundColor(Color.TRANSPARENT);
            else
                viewHolder.colore.setBackgroundColor(this.etichettaColorByValue.get(item.etichetta));
        }

        if (viewHolder.immagine != null) {
            // Clears the recycled image first, so an old row's picture is not shown while the new
            // one loads or when there is none.
            viewHolder.immagine.setImageBitmap(null);
            if (item.hasImmagine() && this.fileManager != null)
                item.loadImmagine(this.inflater.getContext(), this.fileManager, viewHolder.immagine);
        }
    }

    /**
     * Works on a copy of the row, so removing hidden fields leaves the stored data unchanged for
     * later binds and queries.
     */
    public DataListItem getItem(Context context, int position) {
        ContentValues record = new ContentValues(this.data.get(position));
        for (String field : this.hiddenFields)
            record.remove(field);

        // With a swapper, the item is built from its user-facing record in place of the raw row.
        ContentValues userRecord = this.userValueSwapper == null ? record : this.userValueSwapper.getUserRecord(record);

        return new DataListItem(context, this.tableDictionary.getAsString("tablename"), userRecord, this.listLayout, this.listLayoutTypes, this.etichettaField, this.immagineField, this.hiddenFields);
    }

    public boolean isDataSearchable() {
        return !this.searchFields.isEmpty();
    }

    public void clearData() {
        this.data.clear();
        notifyDataSetChanged();
    }

    public ContentValues getDataItem(int position) {
        // Returns null for a position at or beyond the row count, not throwing.
        return position < this.data.size() ? this.data.get(position) : null;
    }

    @Override
    public int getItemCount() {
        return this.data.size();
    }

    @Override
    public int getItemViewType(int position) {
        return this.compact ? VIEW_TYPE_DATA_COMPACT : VIEW_TYPE_DATA;
    }

    //endregion

    //region StickyHeaders

    //Scorrimento rapido con piccoletterine, calcolo serie lettere
    private int[] sectionPositions;

    /**
     * Sections need the flag, at least one ordering field and at least one row.
     */
    public boolean hasSections() {
        return this.showSections && !this.tableOrderingInfos.isEmpty() && !this.data.isEmpty();
    }

    /**
     * Returns the first letter of the first ordering field, folded to A–Z. For example, " élan"
     * trims to "é", strips to "e" and becomes "E". Null, blank or non-letter starts such as "3d"
     * give "#", and with no sections it returns null.
     */
    private String getLetterForSection(int position) {
        if (this.hasSections()) {
            String rawValue = this.data.get(position).getAsString(this.tableOrderingInfos.firstKey());
            if (rawValue == null)
                return "#";

            String origLetter = rawValue.trim();
            if (origLetter.isEmpty())
                return "#";

            String letter = StringUtils.stripAccents(origLetter.substring(0, 1)).toUpperCase();
            return CharUtils.isAsciiAlpha(letter.charAt(0)) ? letter : "#";
        }
        else
            return null;
    }

    @Override
    public long getHeaderId(int position) {
        // Rows with the same letter share an id, which is its code point, so 'A' gives 65. With no
        // sections every row gets -1.
        String headerValue = this.getLetterForSection(position);
        return headerValue != null ? headerValue.codePointAt(0) : -1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderVH(this.inflater.inflate(R.layout.item_data_list_separator, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        HeaderVH viewHolder = (HeaderVH) holder;
        viewHolder.label.setText(getLetterForSection(position));
    }

    @Override
    public Object[] getSections() {
        if (this.hasSections()) {
            String[] localSections = new String[27];
            for (int k = 0; k < 26; k++)
                localSections[k] = Character.toString((char) ('A' + k));
            localSections[26] = "#";

            this.sectionPositions = new int[27];
            Arrays.fill(this.sectionPositions, -1);

            int itemCount = this.getItemCount();
            for (int k = 0; k < itemCount; k++) {
                String headerValue = this.getLetterForSection(k);

                // Maps 'A'..'Z' to 0..25 and "#" to 26. headerValue is never null here, because
                // hasSections was true on entry.
                int sectionPos = headerValue.equals("#") ? 26 : headerValue.charAt(0) - 'A';
                if (this.sectionPositions[sectionPos] == -1)
                    this.sectionPositions[sectionPos] = k;
            }

            return localSections;
        }
        else
            return new String[0];
    }

    @Override
    public int getPositionForSection(int section) {
        // Reads the positions filled by the latest getSections call; a letter with no rows yields
        // -1.
        return this.sectionPositions[section];
    }

    @Override
    public int getSectionForPosition(int position) {
        return 0;
    }

    /**
     * Holder for a sticky header; its label shows the section letter.
     */
    static class HeaderVH extends RecyclerView.ViewHolder {
        @BindView(R.id.label)
        TextView label;

        public HeaderVH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    //endregion

    static class VH extends RecyclerView.ViewHolder {
        @BindView(R.id.title)
        TextView title;

        @Nullable
        @BindView(R.id.title_exp)
        TextView titleExp;

        @BindView(R.id.subtitle)
        TextView subtitle;

        @BindView(R.id.value)
        TextView value;

        @BindView(R.id.index_bar_spacer)
        @Nullable
        View indexBarSpacer;

        @Nullable
        @BindView(R.id.cart)
        View cart;

        @Nullable
        @BindView(R.id.cart_badge)
        TextView cartBadge;

        @Nullable
        @BindView(R.id.colore)
        View colore;

        @Nullable
        @BindView(R.id.immagine)
        ImageView immagine;

        public VH(View view) {
            super(view);
            ButterKnife.bind(this, view);
            if (this.titleExp != null)
                this.titleExp.setVisibility(View.GONE);
            if (this.colore != null)
                this.colore.setVisibility(View.GONE);
            if (this.immagine != null)
                this.immagine.setVisibility(View.GONE);
        }
    }
}
