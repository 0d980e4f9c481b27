/*
 * Abstract popup activity that shows catalogs and their pages in a RecyclerView grid. Subclasses
 * fill items with the three item kinds, and the Adapter maps each kind to a view type, a layout
 * and a holder. Intent extras written by the buildIntent helpers select the module and an optional
 * module or catalog filter, which getCataloghiInteressati applies when choosing catalogs. Tapping
 * a page either returns its GGUID to a calling activity or opens the catalog viewer on that page.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.R;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.cataloghi.CatalogoActivity;
import info.done.nios4.moduli.common.DataListItem;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeFileManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public abstract class CatalogoPagesGridActivity extends PopupActivity {
    /**
     * Base of the grid rows; getItemViewType picks the view type by subclass, so any other
     * subclass makes the adapter throw.
     */
    public static abstract class Item {}

    public static final class ItemCatalogo extends Item {
        public ContentValues catalogo;
        public ItemCatalogo(ContentValues catalogo) { this.catalogo = catalogo; }
    }

    public static final class ItemPagina extends Item {
        public ContentValues pagina;
        public ItemPagina(ContentValues pagina) { this.pagina = pagina; }
    }

    /**
     * A page shown together with the number of search results found on it.
     */
    public static final class ItemPaginaRisultati extends Item {
        public ContentValues pagina;
        public int risultati;
        public ItemPaginaRisultati(ContentValues pagina, int risultati) { this.pagina = pagina; this.risultati = risultati; }
    }

    /**
     * Sets only the module, with no filter, so every visible catalog is listed.
     */
    public static Intent buildIntentAll(Intent intent, String moduloGGUID) {
        intent.putExtra("modulo_gguid", moduloGGUID);
        return intent;
    }

    /**
     * Sets the same GGUID as both the module and the module filter.
     */
    public static Intent buildIntentFilterModulo(Intent intent, String moduloGGUID) {
        intent.putExtra("modulo_gguid", moduloGGUID);
        intent.putExtra("filter_modulo_gguid", moduloGGUID);
        return intent;
    }

    /**
     * Sets only the catalog filter; without a module extra, openPagina cannot open the viewer and
     * only returning a result works.
     */
    public static Intent buildIntentFilterCatalogo(Intent intent, String catalogoGGUID) {
        intent.putExtra("filter_catalogo_gguid", catalogoGGUID);
        return intent;
    }

    /**
     * These values act as switch labels in onCreateViewHolder and are returned by getItemViewType,
     * so both must keep them in step.
     */
    public final int ITEM_TYPE_CATALOGO = 1;
    public final int ITEM_TYPE_PAGINA = 2;
    public final int ITEM_TYPE_PAGINA_RISULTATI = 3;
    protected SynconeFileManager fileManager;
    /**
     * Fixed height of a page thumbnail in pixels, read once in onCreate; thumbnail widths are
     * scaled from it.
     */
    protected int adapterThumbHeight;
    /**
     * Shared with the Adapter, which reads its rows and count from here; subclasses fill it.
     */
    protected final List<Item> items = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileManager = DatabaseManager.getCurrentFileManager(this);
        adapterThumbHeight = getResources().getDimensionPixelSize(R.dimen.cataloghi_pages_grid_thumb_height);
    }

    protected String getModuloGGUID() { return getIntent().getStringExtra("modulo_gguid"); }
    private String getFilterModuloGGUID() { return getIntent().getStringExtra("filter_modulo_gguid"); }
    private String getFilterCatalogoGGUID() { return getIntent().getStringExtra("filter_catalogo_gguid"); }

    /**
     * Returns an empty list when there is no current Syncone. With a module filter, only that
     * module's visible catalogs are taken, otherwise all visible ones. A catalog filter then keeps
     * only the catalog whose GGUID matches, ignoring case.
     */
    public List<ContentValues> getCataloghiInteressati() {
        List<ContentValues> lista = new ArrayList<>();

        Syncone s = DatabaseManager.getCurrentSyncone(this);
        if (s != null) {
            String fModuloGGUID = getFilterModuloGGUID();
            String fCatalogoGGUID = getFilterCatalogoGGUID();

            List<ContentValues> cataloghiVisibili = (fModuloGGUID != null ? CatalogoUtils.getCataloghiVisibili(s, fModuloGGUID, false, 0) : CatalogoUtils.getCataloghiVisibili(s));
            for (ContentValues catalogo : cataloghiVisibili) {
                String gguid = catalogo.getAsString("gguid");
                if (fCatalogoGGUID != null && !StringUtils.equalsIgnoreCase(fCatalogoGGUID, gguid)) continue;
                lista.add(catalogo);
            }
        }

        return lista;
    }

    public void openPagina(ContentValues pagina) {
        // When started for a result, the page GGUID goes back to the caller and the popup closes
        // without opening anything.
        if (getCallingActivity() != null) {
            setResult(Activity.RESULT_OK, new Intent().putExtra("pagina_gguid", pagina.getAsString("gguid")));
            close();
        }
        else {
            Syncone s = DatabaseManager.getCurrentSyncone(this);
            // Needs both a current Syncone and a module GGUID; without either, a tap does nothing.
            if (s != null && getModuloGGUID() != null) {
                List<ContentValues> cataloghiVisibili = CatalogoUtils.getCataloghiVisibili(s, getModuloGGUID(), false, 0);
                for (ContentValues catalogo : cataloghiVisibili) {
                    String gguid = catalogo.getAsString("gguid"), gguidP = pagina.getAsString("gguidp");
                    // A page belongs to the catalog whose GGUID equals the page's gguidp, compared
                    // ignoring case, and the viewer is started for each catalog that matches.
                    if (!StringUtils.equalsIgnoreCase(gguid, gguidP)) continue;
                    CatalogoActivity.startActivity(this, catalogo.getAsString("gguid"), pagina.getAsString("gguid"), getModuloGGUID());
                }
            }
        }
    }

    @OnClick(R.id.button_close)
    public void close() {
        onBackPressed();
    }

    @Override
    protected void notificationGoRequest(ReminderNotificationReceiverActivity.Callback callback) {
        // The popup is finished before the callback goes on, so it does not stay open on top of
        // the target screen.
        finish();
        callback.go(this);
    }

    public class Adapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            switch (viewType) {
                case ITEM_TYPE_CATALOGO:
                    return new CatalogoVH(getLayoutInflater().inflate(R.layout.item_cataloghi_pages_grid_catalog, parent, false));
                case ITEM_TYPE_PAGINA:
                    return new PaginaVH(getLayoutInflater().inflate(R.layout.item_cataloghi_pages_grid_page, parent, false));
                case ITEM_TYPE_PAGINA_RISULTATI:
                    return new PaginaRisultatiVH(getLayoutInflater().inflate(R.layout.item_cataloghi_pages_grid_page_results, parent, false));
                default:
                    // Only the three item type constants are expected.
                    throw new RuntimeException("Invalid item view type");
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Context context = holder.itemView.getContext();
            Item item = getItem(position);
            // Catalog rows show the name, or the untitled string when the name is blank, and have
            // no click handler.
            if (item instanceof ItemCatalogo) {
                CatalogoVH vh = (CatalogoVH)holder;

                // Nome/titolo del catalogo
                vh.name.setText(StringUtils.defaultIfBlank(((ItemCatalogo)item).catalogo.getAsString("name"), getString(R.string.UNTITLED)));
            }
            else if (item instanceof ItemPagina) {
                PaginaVH vh = (PaginaVH)holder;
                onBindViewHolderPagina(context, ((ItemPagina)item).pagina, vh.thumb, vh.pageNumber);

                // Click
                vh.thumb.setOnClickListener(v -> openPagina(((ItemPagina)item).pagina));
            }
            else if (item instanceof ItemPaginaRisultati) {
                PaginaRisultatiVH vh = (PaginaRisultatiVH)holder;
                onBindViewHolderPagina(context, ((ItemPaginaRisultati)item).pagina, vh.thumb, vh.pageNumber);

                // Numero risultati
                vh.results.setText(context.getResources().getQuantityString(R.plurals.TOT_ITEMS_FOUND_d, ((ItemPaginaRisultati)item).risultati, ((ItemPaginaRisultati)item).risultati));

                // Click
                vh.itemView.setOnClickListener(v -> openPagina(((ItemPaginaRisultati)item).pagina));
            }
        }

        /**
         * Sets the page number and sizes the thumbnail to the page's aspect ratio, then starts
         * loading the page image from the imagepage field.
         */
        public void onBindViewHolderPagina(Context context, ContentValues pagina, ImageView thumb, TextView pageNumber) {
            // Numero pagina
            pageNumber.setText(pagina.getAsString("numberpage"));

            // Larghezza miniatura pagina
            double w = SynconeCampo.objToDouble(pagina.getAsDouble("widthpage")), h = Math.max(1.0, SynconeCampo.objToDouble(pagina.getAsDouble("heightpage")));
            // Page height is at least 1.0, so the division always has a non-zero divisor. For
            // example, a 600 x 800 page with a thumbnail height of 200 gives 0.75 * 200 = 150 px
            // of width.
            double ratio = (w / h), wS = (ratio * adapterThumbHeight);

            // Carica la miniatura della pagina
            DataListItem dataItem = new DataListItem(context, "editorcat_pages", pagina, "imagepage");
            thumb.getLayoutParams().width = (int)Math.round(wS);
            // The new width only takes effect after a layout request.
            thumb.requestLayout();
            dataItem.loadImmagine(context, fileManager, thumb);
        }

        private Item getItem(int position) {
            return items.get(position);
        }

        @Override
        public int getItemViewType(int position) {
            Item item = getItem(position);
            if (item instanceof ItemCatalogo) return ITEM_TYPE_CATALOGO;
            else if (item instanceof ItemPagina) return ITEM_TYPE_PAGINA;
            else if (item instanceof ItemPaginaRisultati) return ITEM_TYPE_PAGINA_RISULTATI;
            else throw new RuntimeException("Invalid item view type");
        }

        @Override
        public int getItemCount() { return items.size(); }
    }

    /**
     * Catalog header row; ButterKnife fills its fields from the row view.
     */
    static class CatalogoVH extends RecyclerView.ViewHolder {
        @BindView(R.id.name) TextView name;

        public CatalogoVH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    static class PaginaVH extends RecyclerView.ViewHolder {
        @BindView(R.id.thumb) ImageView thumb;
        @BindView(R.id.page_number) TextView pageNumber;

        public PaginaVH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }

    /**
     * Page row with a thumbnail, a page number and a results count.
     */
    static class PaginaRisultatiVH extends RecyclerView.ViewHolder {
        @BindView(R.id.thumb) ImageView thumb;
        @BindView(R.id.page_number) TextView pageNumber;
        @BindView(R.id.results) TextView results;

        public PaginaRisultatiVH(View view) {
            super(view);
            ButterKnife.bind(this, view);
        }
    }
}
