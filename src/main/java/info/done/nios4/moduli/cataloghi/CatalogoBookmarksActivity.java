/*
 * Lists bookmarked catalog pages in a flexbox grid, grouped under a header item for each catalog
 * that has at least one bookmark. The items list, the item types and the Adapter are inherited
 * from the parent grid activity. refresh rebuilds that list on every onStart, so bookmark changes
 * made elsewhere appear when the screen comes back. When nothing is found, the empty view is
 * shown.
 */
package info.done.nios4.moduli.cataloghi;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.flexbox.FlexboxLayoutManager;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cataloghi.utils.CatalogoPagesGridActivity;
import info.done.nios4.moduli.cataloghi.utils.CatalogoUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;

import java.util.List;

public class CatalogoBookmarksActivity extends CatalogoPagesGridActivity {
  @BindView(R.id.list)
  RecyclerView list;
  @BindView(R.id.list_empty)
  View listEmpty;
  private Adapter adapter;

  /**
   * Each builder passes an intent that targets this activity to the inherited builder of the same
   * name.
   */
  public static Intent buildIntentAll(Context context, @Nullable String highlightCatalogo) {
    return buildIntentAll(new Intent(context, CatalogoBookmarksActivity.class), highlightCatalogo);
  }

  public static Intent buildIntentFilterModulo(Context context, @Nullable String highlightCatalogo) {
    return buildIntentFilterModulo(new Intent(context, CatalogoBookmarksActivity.class), highlightCatalogo);
  }

  public static Intent buildIntentFilterCatalogo(Context context, @Nullable String highlightCatalogo) {
    return buildIntentFilterCatalogo(new Intent(context, CatalogoBookmarksActivity.class), highlightCatalogo);
  }

  @Override
  protected void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_catalogo_bookmarks);
    ButterKnife.bind(this);

    adapter = new Adapter();

    list.setLayoutManager(new FlexboxLayoutManager(this));
    list.setAdapter(adapter);
  }

  @Override
  protected void onStart() {
    super.onStart();

    refresh();
  }

  private void refresh() {
    // Recupero le pagine preferite
    items.clear();
    // With no current database, the list stays empty and the empty view is shown.
    Syncone syncone = DatabaseManager.getCurrentSyncone(this);
    if (syncone != null) {
      // closeDatabase runs at the end only when openDatabase returned true here.
      boolean doClose = syncone.openDatabase();
      for (ContentValues catalogoInfo : getCataloghiInteressati()) {
        // Pages are first limited to the catalog's visible ones, then to the bookmarked ones among
        // those.
        List<ContentValues> pagine = CatalogoUtils.getBookmarksPagine(syncone, CatalogoUtils.getPagineVisibili(syncone, catalogoInfo.getAsString("gguid")));
        // A catalog header is added only when the catalog has bookmarked pages, so catalogs
        // without bookmarks never appear.
        if (!pagine.isEmpty()) {
          items.add(new ItemCatalogo(catalogoInfo));
          for (ContentValues paginaInfo : pagine) {
            items.add(new ItemPagina(paginaInfo));
          }
        }
      }
      if (doClose) syncone.closeDatabase();
    }

    // Mostro all'utente le pagine
    adapter.notifyDataSetChanged();
    ViewUtils.setVisibility(listEmpty, items.isEmpty());
  }
}
