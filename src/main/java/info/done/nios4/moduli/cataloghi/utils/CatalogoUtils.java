/*
 * Static helpers for catalogs, their pages, the actions placed on pages, and users' page
 * bookmarks, all read through a Syncone instance or from ContentValues rows. The catalog, page and
 * action queries keep only rows whose displayable bitmask shares a bit with the user's permission;
 * all but the showDeleted variant also require eli = 0. Bookmark helpers build on
 * getBookmarks(Syncone), which picks the logged-in user's bookmarks; the page variants narrow
 * these to given page records, and saveBookmarks diffs them against a wanted set. Action helpers
 * start from the integer type column and map it to a name, tip, icon or category.
 */
package info.done.nios4.moduli.cataloghi.utils;

import android.content.ContentValues;
import android.graphics.RectF;
import android.util.SizeF;

import info.done.nios4.R;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public final class CatalogoUtils {
    public static final String TABLENAME_CATALOGHI = "editorcat_catalogs";
    public static final String TABLENAME_PAGINE = "editorcat_pages";
    public static final String TABLENAME_AZIONI = "editorcat_actions";
    public static final String TABLENAME_BOOKMARKS = "editorcat_bookmarks";

    /**
     * Values of an action row's type column, as read by getAzioneTipo and switched on by the tip,
     * icon and category helpers.
     */
    public static final int AZIONE_TIPO_NESSUNO = 0;
    public static final int AZIONE_TIPO_LINK_PAGINA = 1;
    public static final int AZIONE_TIPO_NOTA = 2;
    public static final int AZIONE_TIPO_MENU = 3;
    public static final int AZIONE_TIPO_LINK_WEB = 4;
    public static final int AZIONE_TIPO_SCRIPT = 5;
    public static final int AZIONE_TIPO_APRI_SCHEDA_ARTICOLO = 6;
    public static final int AZIONE_TIPO_ARTICOLO_IN_CARRELLO = 7;
    public static final int AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO = 8;

    /**
     * Fallbacks used by getPaginaSize when a page dimension is not positive; each is replaced
     * independently.
     */
    private static final float PAGINA_DEFAULT_W = 842; // 297 mm → 842 pt (72 pt / pollice)
    private static final float PAGINA_DEFAULT_H = 595; // 210 mm → 595 pt (72 pt / pollice)

    public enum Orientation {
        UNKNOWN,
        PORTRAIT,
        LANDSCAPE
    }

    public static List<ContentValues> getCataloghiVisibili(Syncone syncone) {
        // The condition arc < 9000 drops rows with arc of 9000 or more, and the user's permission
        // is bound as a string parameter for the bitwise test.
        return syncone.modelForTable(CatalogoUtils.TABLENAME_CATALOGHI, null, null, "eli = 0 AND arc < 9000 AND (displayable & ? != 0)", new String[]{String.valueOf(syncone.getUserPermission())});
    }

    /**
     * Returns an empty list without querying when moduleGguid is blank. The archive filter applies
     * only when the database has archives, and wrapping the GGUID in % lets it match anywhere
     * inside gguidsection.
     */
    public static List<ContentValues> getCataloghiVisibili(Syncone syncone, String moduleGguid, boolean showDeleted, int archivio) {
        List<ContentValues> riga_catalogo = new ArrayList<>();
        if (StringUtils.isNotBlank(moduleGguid)) {
            String where = "eli = " + (showDeleted ? "1" : "0") + (syncone.hasArchivi() ? " AND arc = " + archivio : "") + " AND arc < 9000";
            riga_catalogo = syncone.modelForTable(CatalogoUtils.TABLENAME_CATALOGHI, null, null, where + " AND gguidsection LIKE ? AND (displayable & ? != 0)", new String[]{"%" + moduleGguid + "%", String.valueOf(syncone.getUserPermission())});
        }
        return riga_catalogo;
    }

    public static List<ContentValues> getPagineVisibili(Syncone syncone, String catalogoGguid) {
        // No wildcards are added to the bound GGUID, so LIKE behaves as a match on the parent
        // catalog unless the value itself contains % or _.
        return syncone.modelForTable(CatalogoUtils.TABLENAME_PAGINE, null, null, "eli = 0 AND gguidp LIKE ? AND (displayable & ? != 0)", new String[]{catalogoGguid, String.valueOf(syncone.getUserPermission())});
    }

    public static List<ContentValues> getAzioniVisibili(Syncone syncone, String paginaGguid) {
        return syncone.modelForTable(CatalogoUtils.TABLENAME_AZIONI, null, null, "eli = 0 AND gguidp LIKE ? AND (displayable & ? != 0)", new String[]{paginaGguid, String.valueOf(syncone.getUserPermission())});
    }

    /**
     * Gives false for a null record or a blank field or argument. Otherwise it runs a
     * case-insensitive substring test, the in-memory counterpart of the LIKE filter above.
     */
    public static boolean isCatalogoInModulo(ContentValues catalogoRecord, String moduleGguid) {
        boolean belongs = false;

        if (catalogoRecord != null) {
            if (StringUtils.isNotBlank(catalogoRecord.getAsString("gguidsection")) && StringUtils.isNotBlank(moduleGguid)) belongs = StringUtils.containsIgnoreCase(catalogoRecord.getAsString("gguidsection"), moduleGguid);
        }

        return belongs;
    }

    public static boolean isBookmarksAvailable(Syncone syncone) {
        return syncone.tableExists(TABLENAME_BOOKMARKS);
    }

    public static List<ContentValues> getBookmarks(Syncone syncone) {
        // Richiedo i bookmarks dellʼutente collegato
        String selection = "(\'|\' || uta || \'|\') LIKE \'%|" + syncone.getUserInfo().getAsInteger("id") + "|%\'";
        List<ContentValues> bookmarks = syncone.modelForTable(TABLENAME_BOOKMARKS, null, null, "eli = 0 AND " + selection, null);
        return bookmarks;
    }

    /**
     * Keeps only bookmarks whose tap names the pages table and whose gguidp is one of the
     * references' gguid values. An empty reference list returns an empty list without touching the
     * database.
     */
    public static List<ContentValues> getBookmarks(Syncone syncone, List<ContentValues> referencesRecords) {
        List<ContentValues> bookmarks = new ArrayList<>();
        if (!referencesRecords.isEmpty()) {
            // Estraggo i GGUID dei record
            Set<String> referencesGGUIDs = new HashSet<>();
            for (ContentValues cvReference : referencesRecords) referencesGGUIDs.add(cvReference.getAsString("gguid"));
            // Selezioniamo solo i bookmarks delle pagine riferiti ai GGUID richiesti
            for (ContentValues record : getBookmarks(syncone)) {
                if (StringUtils.equalsIgnoreCase(record.getAsString("tap"), TABLENAME_PAGINE)) {
                    if (referencesGGUIDs.contains(record.getAsString("gguidp"))) bookmarks.add(record);
                }
            }
        }
        return bookmarks;
    }

    /**
     * Returns the bookmarked subset of paginaRecords, in input order.
     */
    public static List<ContentValues> getBookmarksPagine(Syncone syncone, List<ContentValues> paginaRecords) {
        List<ContentValues> pagineBookmarks = new ArrayList<>();
        Set<String> referencesGGUIDs = getBookmarksPagineGGUIDs(syncone, paginaRecords);
        for (ContentValues riga_pagina : paginaRecords) {
            if (referencesGGUIDs.contains(riga_pagina.getAsString("gguid"))) pagineBookmarks.add(riga_pagina);
        }
        return pagineBookmarks;
    }

    public static Set<String> getBookmarksPagineGGUIDs(Syncone syncone, List<ContentValues> paginaRecords) {
        Set<String> referencesGGUIDs = new HashSet<>();
        for (ContentValues record : getBookmarks(syncone, paginaRecords)) referencesGGUIDs.add(record.getAsString("gguidp"));
        return referencesGGUIDs;
    }

    /**
     * Makes the user's stored bookmarks on paginaRecords match bookmarksPagineGGUIDs. Pages
     * bookmarked but not wanted are killed, and pages wanted but not bookmarked get a new record.
     * Pages outside paginaRecords, and wanted GGUIDs that are not among them, are left alone.
     */
    public static void saveBookmarks(Syncone syncone, List<ContentValues> paginaRecords, Set<String> bookmarksPagineGGUIDs) {
        // The database is closed at the end only if this call was the one that opened it.
        boolean dbOpened = syncone.openDatabase();
        if (isBookmarksAvailable(syncone)) {
            // Ottieni l’ID dell’utente collegato
            Integer userId = syncone.getUserInfo().getAsInteger("id");

            // Lista di inserimenti
            List<ContentValues> toBeInsertedBookmarks = new ArrayList<>();
            // Lista di eliminazioni
            List<ContentValues> toBeKilledBookmarks = new ArrayList<>();

            // Bookmarks dell’utente corrente sulle pagine passate. La chiave è il GGUID della pagina.
            Map<String, ContentValues> userBookmarksPagine = new HashMap<>();

            // If several bookmarks point to the same page, the last one takes the map slot, and
            // only that one can be killed below.
            for (ContentValues userBookmark : getBookmarks(syncone, paginaRecords)) userBookmarksPagine.put(userBookmark.getAsString("gguidp"), userBookmark);

            // Confronto i bookmarks esistenti con i GGUID richiesti e seleziono i record da inserire e da eliminare.
            for (ContentValues riga_pagina : paginaRecords) {
                String gguid = riga_pagina.getAsString("gguid");
                if (userBookmarksPagine.containsKey(gguid) && !bookmarksPagineGGUIDs.contains(gguid)) {
                    // Il record non è più richiesto ma esiste nel database: lo elimino.
                    toBeKilledBookmarks.add(userBookmarksPagine.get(gguid));
                } else if (!userBookmarksPagine.containsKey(gguid) && bookmarksPagineGGUIDs.contains(gguid)) {
                    // Il record è richiesto ma non esiste nel database: lo aggiungo.
                    ContentValues cvBookmark = SynconeUtils.recordToContentValues(SynconeUtils.buildRecord(SynconeUtils.randomGguid(), new ArrayList<>(), new ContentValues(), null).values());
                    cvBookmark.put("tap", TABLENAME_PAGINE);
                    cvBookmark.put("gguidp", gguid);
                    cvBookmark.put("uta", userId);
                    toBeInsertedBookmarks.add(cvBookmark);
                }
            }

            // Se esiste un inserimento allora procedo
            if (!toBeInsertedBookmarks.isEmpty()) syncone.updateRecords(TABLENAME_BOOKMARKS, toBeInsertedBookmarks);
            // Elimino i records
            if (!toBeKilledBookmarks.isEmpty()) syncone.killRecords(TABLENAME_BOOKMARKS, toBeKilledBookmarks);
        }
        if (dbOpened) syncone.closeDatabase();
    }

    /**
     * Width greater than height gives LANDSCAPE and width less than height gives PORTRAIT, so
     * 842×595 is LANDSCAPE. A missing, non-positive or square size stays UNKNOWN.
     */
    public static Orientation getPaginaOrientation(ContentValues rigaPagina) {
        Orientation orientamento = Orientation.UNKNOWN;
        if (rigaPagina != null) {
            Integer w = rigaPagina.getAsInteger("widthpage");
            Integer h = rigaPagina.getAsInteger("heightpage");
            if ((w != null) && (h != null) && (w > 0) && (h > 0)) {
                if (w > h) {
                    orientamento = Orientation.LANDSCAPE;
                } else if (w < h) {
                    orientamento = Orientation.PORTRAIT;
                }
            }
        }
        return orientamento;
    }

    /**
     * Each dimension falls back on its own: a row with widthpage 500 and heightpage 0 gives
     * 500×595, and a null row gives 842×595.
     */
    public static SizeF getPaginaSize(ContentValues rigaPagina) {
        float w = PAGINA_DEFAULT_W;
        float h = PAGINA_DEFAULT_H;
        if (rigaPagina != null) {
            float pw = (float)SynconeCampo.objToDouble(rigaPagina.getAsDouble("widthpage"));
            float ph = (float)SynconeCampo.objToDouble(rigaPagina.getAsDouble("heightpage"));
            if (pw > 0) w = pw;
            if (ph > 0) h = ph;
        }
        return new SizeF(w, h);
    }

    /**
     * The trimmed query matches if it occurs, ignoring case, within tagpage, or if it equals the
     * trimmed numberpage. So ' 12 ' matches page number '12' but not '120', unless the tag
     * contains '12'.
     */
    public static boolean matchPaginaWithSearchQuery(ContentValues rigaPagina, String searchQuery) {
        boolean ret = false;
        if ((rigaPagina != null) && StringUtils.isNotBlank(searchQuery)) {
            String text = StringUtils.trim(searchQuery);
            // La query corrisponde al tag della pagina?
            boolean pageTagMatch = StringUtils.containsIgnoreCase(rigaPagina.getAsString("tagpage"), text);
            // La query corrisponde al numero della pagina?
            boolean pageNumberMatch = StringUtils.equalsIgnoreCase(text, StringUtils.trim(rigaPagina.getAsString("numberpage")));
            // Verifico se ho trovato la pagina
            ret = pageTagMatch || pageNumberMatch;
        }
        return ret;
    }

    public static int getAzioneTipo(ContentValues rigaAzione) {
        int tipo = AZIONE_TIPO_NESSUNO;
        // A null row gives AZIONE_TIPO_NESSUNO; otherwise the type column is read through
        // objToLong and narrowed to int.
        if (rigaAzione != null) tipo = (int)SynconeCampo.objToLong(rigaAzione.getAsInteger("type"));
        return tipo;
    }

    public static String getAzioneNome(ContentValues rigaAzione) {
        return getAzioneNome(getAzioneTipo(rigaAzione));
    }

    /**
     * The switch has only a default branch, so every type yields the prefix plus the number; for
     * example, 3 gives 'AZIONE_TIPO_3'.
     */
    public static String getAzioneNome(int tipoAzione) {
        String nome = "";
        switch (tipoAzione) {
            default: nome = "AZIONE_TIPO_" + tipoAzione; break;
        }
        return nome;
    }

    public static String getAzioneTip(ContentValues rigaAzione) {
        // A null row gives type NESSUNO, which has no case in the overload below, so the result is
        // null whatever the parser returns.
        return getAzioneTip(getAzioneTipo(rigaAzione), SynconeJSONUtils.parseJSONObject(rigaAzione != null ? rigaAzione.getAsString("param") : null));
    }

    public static String getAzioneTip(int tipoAzione, JSONObject jsonAzione) {
        String nome = null;
        // Only page links, web links and articles have a tip, and every other type returns null. optString
        // gives an empty string when the key is absent.
        if (jsonAzione == null) jsonAzione = new JSONObject();
        switch (tipoAzione) {
            case AZIONE_TIPO_LINK_PAGINA: nome = jsonAzione.optString("npag"); break;
            case AZIONE_TIPO_LINK_WEB: nome = jsonAzione.optString("linkweb"); break;
            case AZIONE_TIPO_APRI_SCHEDA_ARTICOLO: nome = jsonAzione.optString("descrecord"); break;
        }
        return nome;
    }

    public static int getAzioneIcona(ContentValues rigaAzione) {
        return getAzioneIcona(rigaAzione, false);
    }

    public static int getAzioneIcona(ContentValues rigaAzione, boolean isSelected) {
        return getAzioneIcona(getAzioneTipo(rigaAzione), isSelected);
    }

    public static int getAzioneIcona(int tipoAzione) {
        return getAzioneIcona(tipoAzione, false);
    }

    public static int getAzioneIcona(int tipoAzione, boolean isSelected) {
        int iconId = 0;
        // A selected action gets no icon. It returns 0 before the switch, just as NESSUNO and
        // unknown types end with 0.
        if (isSelected) return iconId;
        switch (tipoAzione) {
            case AZIONE_TIPO_MENU: iconId = R.drawable.icon_catalogo_action_filemenuandselection; break;
            case AZIONE_TIPO_LINK_PAGINA: iconId = R.drawable.icon_catalogo_action_arrowupdocumentfill; break;
            case AZIONE_TIPO_NOTA: iconId = R.drawable.icon_catalogo_action_squareandpencil; break;
            case AZIONE_TIPO_APRI_SCHEDA_ARTICOLO: iconId = R.drawable.icon_catalogo_action_textdocument; break;
            case AZIONE_TIPO_LINK_WEB: iconId = R.drawable.icon_catalogo_action_network; break;
            case AZIONE_TIPO_SCRIPT: iconId = R.drawable.icon_catalogo_action_wandandsparkles; break;
            case AZIONE_TIPO_ARTICOLO_IN_CARRELLO: iconId = R.drawable.icon_catalogo_action_plus; break;
            case AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO: iconId = R.drawable.icon_catalogo_action_cart; break;
        }
        return iconId;
    }

    /**
     * The rectangle is origin plus size. For example, originx 10, originy 20, width 100 and height
     * 50 give left 10, top 20, right 110, bottom 70. A null row gives an empty rectangle.
     */
    public static RectF getAzioneRect(ContentValues rigaAzione) {
        if (rigaAzione != null) {
            int x = (int)SynconeCampo.objToLong(rigaAzione.getAsInteger("originx"));
            int y = (int)SynconeCampo.objToLong(rigaAzione.getAsInteger("originy"));
            int w = (int)SynconeCampo.objToLong(rigaAzione.getAsInteger("width"));
            int h = (int)SynconeCampo.objToLong(rigaAzione.getAsInteger("height"));
            return new RectF(x, y, x + w, y + h);
        } else {
            return new RectF();
        }
    }

    public static boolean isAzioneConRecord(ContentValues rigaAzione) {
        return isAzioneConRecord(getAzioneTipo(rigaAzione));
    }

    public static boolean isAzioneCarrello(ContentValues rigaAzione) {
        return isAzioneCarrello(getAzioneTipo(rigaAzione));
    }

    /**
     * True only for types 6, 7 and 8; every other value, unknown ones included, gives false.
     */
    public static boolean isAzioneConRecord(int tipoAzione) {
        boolean conRecord = false;
        switch (tipoAzione) {
            case AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
            case AZIONE_TIPO_ARTICOLO_IN_CARRELLO:
            case AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO: conRecord = true; break;
        }
        return conRecord;
    }

    /**
     * Only AZIONE_TIPO_ARTICOLO_IN_CARRELLO counts. AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO is
     * a record action but not a cart one here.
     */
    public static boolean isAzioneCarrello(int tipoAzione) {
        boolean isCarrello = false;
        switch (tipoAzione) {
            case AZIONE_TIPO_ARTICOLO_IN_CARRELLO: isCarrello = true; break;
        }
        return isCarrello;
    }
}
