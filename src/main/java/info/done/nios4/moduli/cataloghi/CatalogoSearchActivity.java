/*
 * Searches the catalogs in scope by page content or by the records their page actions point to,
 * and shows matching pages grouped under catalog headers in a flexbox grid. onCreate restores the
 * saved query and type, then loads the module and its table. When no displayable table is found,
 * it hides the type tabs and forces page search. refresh is the single path that reads the query,
 * restyles the tabs, rebuilds the inherited items list and shows the list; it runs on submit, on a
 * click of the refresh view and on a tab change. Editing the text away from the last searched
 * query hides the list and shows the refresh view until the next search.
 */
package info.done.nios4.moduli.cataloghi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.flexbox.FlexboxLayoutManager;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cataloghi.utils.CatalogoPagesGridActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.utils.ui.SearchView;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeTable;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class CatalogoSearchActivity extends CatalogoPagesGridActivity implements SearchView.OnSearchListener {
  @BindView(R.id.list)
  RecyclerView list;
  @BindView(R.id.list_refresh)
  View listRefresh;
  @BindView(R.id.search)
  SearchView search;
  @BindView(R.id.search_pages)
  TextView searchPages;
  @BindView(R.id.search_actions)
  TextView searchActions;
  @BindView(R.id.search_type_wrapper)
  View searchTypeWrapper;
  private Adapter adapter;
  /**
   * tableInfo stays null when the module GUID is blank, the module row is missing, or its table is
   * not displayable for the user, and any of these disables action search.
   */
  private ContentValues moduloInfo = null;
  private ContentValues tableInfo = null;
  private int searchTypeSelectedColor;
  private int searchTypeSelectableColor;
  private Drawable searchTypeSelectedBackground = null;
  private Drawable searchTypeSelectableBackground = null;

  @State
  String searchQuery = "";
  @State
  SearchType searchType = SearchType.PAGES;

  public static Intent buildIntentAll(Context context, @Nullable String highlightCatalogo) {
    return buildIntentAll(new Intent(context, CatalogoSearchActivity.class), highlightCatalogo);
  }

  public static Intent buildIntentFilterModulo(Context context, @Nullable String highlightCatalogo) {
    return buildIntentFilterModulo(new Intent(context, CatalogoSearchActivity.class), highlightCatalogo);
  }

  public static Intent buildIntentFilterCatalogo(Context context, @Nullable String highlightCatalogo) {
    return buildIntentFilterCatalogo(new Intent(context, CatalogoSearchActivity.class), highlightCatalogo);
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_catalogo_search);
    ButterKnife.bind(this);

    // Restoring must happen before the query is copied into the search view and before the
    // tableInfo check below, which may override searchType.
    Icepick.restoreInstanceState(this, savedInstanceState);

    // Imposto la ricerca
    search.setQuery(searchQuery);
    // With searching only on submit, refresh runs from search() and not on every keystroke.
    search.setSearchWhileTyping(false);
    search.setOnSearchListener(this);
    search.getTextView().addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }

      @Override
      public void afterTextChanged(Editable s) {
        // The comparison is trimmed, so trailing spaces do not hide the results: typing "pump "
        // after searching "pump" keeps the list visible.
        if (!StringUtils.equals(s.toString().trim(), searchQuery.trim())) {
          ViewUtils.setVisibility(list, false);
          ViewUtils.setVisibility(listRefresh, true);
        }
      }
    });

    // Imposto l'aspetto delle tabs
    searchTypeSelectedColor = ResourcesCompat.getColor(getResources(), R.color.theme_foreground_color, null);
    searchTypeSelectableColor = ResourcesCompat.getColor(getResources(), R.color.theme_secondary_foreground_color, null);
    searchTypeSelectedBackground = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.theme_background_color, null));
    searchTypeSelectableBackground = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.theme_secondary_background_color, null));

    // Imposto la lista
    adapter = new Adapter();
    list.setLayoutManager(new FlexboxLayoutManager(this));
    list.setAdapter(adapter);

    // Recupero le informazioni del modulo
    Syncone syncone = DatabaseManager.getCurrentSyncone(this);
    if (syncone != null && StringUtils.isNotBlank(getModuloGGUID())) {
      boolean doClose = syncone.openDatabase();

      moduloInfo = syncone.modelForTable("so_forms", getModuloGGUID());
      // The table is matched by name ignoring case and kept only if its displayable bitmask shares
      // a bit with the user's categories. For example, categories 6 and displayable 4 give 4 != 0,
      // so the table qualifies, while displayable 1 gives 0 and it does not. Only the first
      // matching row is used.
      tableInfo = moduloInfo != null ? Syncone.getFirst(syncone.modelForTable("so_tables", null, null, String.format(Locale.US, "tablename = ? COLLATE NOCASE AND displayable & %d != 0", syncone.getUserInfo().getAsLong("categories")), new String[]{moduloInfo.getAsString("tablename")})) : null;
      if (tableInfo != null) {
        searchActions.setText(new SynconeTable(tableInfo).getEtichetta());
      }
      if (doClose) syncone.closeDatabase();
    }
    // Without a table, ACTIONS is reset to PAGES, even when it was restored from saved state, and
    // the tabs are hidden so it cannot be chosen.
    if (tableInfo == null) {
      searchType = SearchType.PAGES;
      ViewUtils.setVisibility(searchTypeWrapper, false);
    }

    // Aggiorno lo stato della vista
    refresh();
  }

  @Override
  public void search(String query) {
    refresh();
  }

  @OnClick(R.id.list_refresh)
  void refresh() {
    // The query is read from the view on each run, so it is also the value that Icepick saves.
    searchQuery = search.getQuery();

    // Aggiorna le tabs del tipo di ricerca
    updateSearchTypeTabs();

    // Ricerco i risultati
    items.clear();
    Syncone syncone = DatabaseManager.getCurrentSyncone(this);
    // A blank query skips every lookup, leaving items empty.
    if (syncone != null && StringUtils.isNotBlank(searchQuery)) {
      boolean doClose = syncone.openDatabase();
      String tablename = tableInfo != null ? tableInfo.getAsString("tablename") : null;

      // Recupero tutti i GGUID che soddisfano la ricerca
      Set<String> gguidDataLookup = new HashSet<>();
      // Collects the gguids of records matching the query, using the table's own data search. The
      // set makes the per-action lookup below cheap.
      if (searchType == SearchType.ACTIONS && StringUtils.isNotBlank(tablename) && moduloInfo != null && tableInfo != null) {
        DataListAdapter dataListAdapter = new DataListAdapter(LayoutInflater.from(this), moduloInfo).loadTable(syncone, tableInfo, false).loadData(syncone, searchQuery);
        for (ContentValues dataInfo : dataListAdapter.getData()) {
          gguidDataLookup.add(dataInfo.getAsString("gguid"));
        }
      }

      // Ricerco i cataloghi interessati
      if (searchType == SearchType.PAGES || searchType == SearchType.ACTIONS && !gguidDataLookup.isEmpty()) {
        for (ContentValues catalogoInfo : getCataloghiInteressati()) {
          // Matches for this catalog are gathered first so that its header is added only when at
          // least one page matched.
          List pagineTmp = new ArrayList<>();
          List<ContentValues> pagine = CatalogoUtils.getPagineVisibili(syncone, catalogoInfo.getAsString("gguid"));
          for (ContentValues paginaInfo : pagine) {
            if (searchType == SearchType.PAGES) {
              // Ricerca nel contenuto delle pagine
              if (CatalogoUtils.matchPaginaWithSearchQuery(paginaInfo, searchQuery)) {
                pagineTmp.add(new ItemPagina(paginaInfo));
              }

            } else if (searchType == SearchType.ACTIONS && StringUtils.isNotBlank(tablename)) {
              // Per ogni pagina conto le azioni collegate ai record trovati
              List<ContentValues> azioni = CatalogoUtils.getAzioniVisibili(syncone, paginaInfo.getAsString("gguid"));
              int pageResultCount = 0;
              for (ContentValues azioneInfo : azioni) {
                // An action counts when it is tied to a record, its param names the same table
                // ignoring case, and its gguidrecord is among the matches. For example, a page
                // with three record actions, two of them pointing at matched records, gets a count
                // of 2.
                if (CatalogoUtils.isAzioneConRecord(azioneInfo)) {
                  JSONObject azioneParam = SynconeJSONUtils.parseJSONObject(azioneInfo.getAsString("param"));
                  if (StringUtils.equalsIgnoreCase(azioneParam.optString("tablename"), tablename) && gguidDataLookup.contains(azioneParam.optString("gguidrecord"))) {
                    pageResultCount++;
                  }
                }
              }
              if (pageResultCount > 0) {
                pagineTmp.add(new ItemPaginaRisultati(paginaInfo, pageResultCount));
              }
            }
          }

          if (!pagineTmp.isEmpty()) {
            items.add(new ItemCatalogo(catalogoInfo));
            items.addAll(pagineTmp);
          }
        }
      }
      if (doClose) syncone.closeDatabase();
    }

    adapter.notifyDataSetChanged();
    // The list is shown and the refresh view hidden even when there are no results, which undoes
    // what the text watcher did.
    ViewUtils.setVisibility(list, true);
    ViewUtils.setVisibility(listRefresh, false);
  }

  private void updateSearchTypeTabs() {
    // The hint names the kind of search and is null only for ACTIONS without a table.
    String searchTypeHint = searchType == SearchType.PAGES ? getString(R.string.SEARCH_PDF_s, getString(R.string.PAGES)) :
        searchType == SearchType.ACTIONS && tableInfo != null ? getString(R.string.SEARCH_PDF_s, new SynconeTable(tableInfo).getEtichetta()) : null;
    search.getTextView().setHint(searchTypeHint);
    // The selected tab gets the foreground color on the main background, and the other tab gets
    // the secondary colors.
    searchPages.setTextColor(searchType == SearchType.PAGES ? searchTypeSelectedColor : searchTypeSelectableColor);
    searchPages.setBackgroundDrawable(searchType == SearchType.PAGES ? searchTypeSelectedBackground : searchTypeSelectableBackground);
    searchActions.setTextColor(searchType == SearchType.ACTIONS ? searchTypeSelectedColor : searchTypeSelectableColor);
    searchActions.setBackgroundDrawable(searchType == SearchType.ACTIONS ? searchTypeSelectedBackground : searchTypeSelectableBackground);
  }

  @OnClick({R.id.search_pages, R.id.search_actions})
  void searchTypeClick(View view) {
    // Any other id leaves the type unchanged, but refresh still runs.
    switch (view.getId()) {
      case R.id.search_pages:
        searchType = SearchType.PAGES;
        break;

      case R.id.search_actions:
        searchType = SearchType.ACTIONS;
        break;
    }

    refresh();
  }

  /**
   * Icepick stores these values as Serializable, which restores an enum by its constant name, so
   * renaming a constant breaks restoring state saved under the old name.
   */
  public enum SearchType {
    PAGES, ACTIONS
  }
}
