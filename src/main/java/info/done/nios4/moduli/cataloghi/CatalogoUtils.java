/*
 * Static helpers for catalogues stored in Syncone tables. Queries return visible catalogues, pages
 * and actions, filtered by a deletion flag and by a bitmask matched against the user's permission.
 * Per-user page bookmarks are read and synchronised. Readers turn page and action records into
 * orientation, size, rectangle, tooltip text and icon resource. Bookmark operations open the
 * database themselves and close it only if they opened it. Action kinds are the AZIONE_TIPO_
 * integer codes read from the "type" column.
 */
package info.done.nios4.moduli.cataloghi;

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

    /**
     * Fallback page dimensions, used separately for width and height whenever that value is not
     * positive.
     */
    private static final float PAGINA_DEFAULT_W = 842;
    private static final float PAGINA_DEFAULT_H = 595;

    /**
     * Codes read from an action's "type" column; 0 means no action and maps to no icon.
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

    public static final String TABLENAME_CATALOGHI = "editorcat_catalogs";
    public static final String TABLENAME_PAGINE = "editorcat_pages";
    public static final String TABLENAME_AZIONI = "editorcat_actions";
    public static final String TABLENAME_BOOKMARKS = "editorcat_bookmarks";

    public enum Orientation {
        UNKNOWN, PORTRAIT, LANDSCAPE
    }

    /**
     * argMostraAnche_ELI true selects only rows with eli = 1, false only eli = 0. The archive
     * filter applies only when archives exist, while arc < 9000 always applies. The section GGUID
     * is matched with LIKE, so wildcards in it widen the match. A catalogue shows when displayable
     * shares a bit with the permission: permission 6 shows displayable 2 but hides displayable 1.
     * Only gguid, coverpage and name are read.
     */
    public static List<ContentValues> getCataloghiVisibili(final Syncone nios4, final String argGGUIDSection, final boolean argMostraAnche_ELI, final int IDArchivio) {

        String selection = "eli = " + (argMostraAnche_ELI ? "1" : "0");

        selection += nios4.hasArchivi() ? " AND arc = " + IDArchivio : "";
        selection += " AND arc < 9000";
        selection += " AND gguidsection LIKE ? AND (displayable & ? != 0)";

        String[] selectionArgs = {argGGUIDSection, String.valueOf(nios4.getUserPermission())};
        return nios4.modelForTable(CatalogoUtils.TABLENAME_CATALOGHI, new String[]{"gguid", "coverpage", "name"}, null, selection, selectionArgs);
    }

    /**
     * Same deletion and permission filter, applied to the pages whose parent gguidp matches the
     * catalogue; all columns are returned.
     */
    public static List<ContentValues> getPagineVisibili(final Syncone nios4, final String argGGUIDCatalogo) {

        String argSelection = "eli = 0 AND gguidp LIKE ? AND (displayable & ? != 0)";
        String[] argSelectionArgs = new String[]{argGGUIDCatalogo, String.valueOf(nios4.getUserPermission())};
        return nios4.modelForTable(CatalogoUtils.TABLENAME_PAGINE, null, null, argSelection, argSelectionArgs);
    }

    /**
     * Same filter again, for the actions whose parent is the given page.
     */
    public static List<ContentValues> getAzioniVisibili(final Syncone nios4, final String argGGUIDPagina) {

        String argSelection = "eli = 0 AND gguidp LIKE ? AND (displayable & ? != 0)";
        String[] argSelectionArgs = new String[]{argGGUIDPagina, String.valueOf(nios4.getUserPermission())};
        return nios4.modelForTable(CatalogoUtils.TABLENAME_AZIONI, null, null, argSelection, argSelectionArgs);
    }

    public static boolean isBookmarksAvailable(final Syncone nios4) {
        return nios4.tableExists(TABLENAME_BOOKMARKS);
    }

    /**
     * Returns the current user's non-deleted bookmarks that point to the pages table (compared
     * ignoring case) and to one of the given pages. It does not check that the bookmark table
     * exists.
     */
    public static List<ContentValues> getBookmarks(final Syncone nios4, List<ContentValues> pagine) {

        List<ContentValues> bookmarks = new ArrayList<>();

        // openDatabase reports whether this call opened the connection; closing only in that case
        // leaves a caller's open connection untouched.
        boolean shouldCloseDatabase = nios4.openDatabase();

        Set<String> gguidPagine = new HashSet<>();
        for (ContentValues pagina : pagine) {
            gguidPagine.add(pagina.getAsString("gguid"));
        }

        // uta holds pipe-separated user ids. Wrapping it in pipes makes only whole ids match:
        // "3|15" becomes "|3|15|", which matches "%|15|%" for user 15 but not "%|1|%" for user 1.
        final String selection = "('|' || uta || '|') LIKE '%|" + nios4.getUserInfo().getAsInteger("id") + "|%'";
        for (ContentValues bookmark : nios4.modelForTable(TABLENAME_BOOKMARKS, null, null, "eli = 0 AND " + selection, null)) {
            if (!StringUtils.equalsIgnoreCase(bookmark.getAsString("tap"), TABLENAME_PAGINE)) {
                continue;
            }
            if (gguidPagine.contains(bookmark.getAsString("gguidp"))) {
                bookmarks.add(bookmark);
            }
        }

        if (shouldCloseDatabase) {
            nios4.closeDatabase();
        }

        return bookmarks;
    }

    public static Set<String> getBookmarksGGUIDs(Syncone nios4, List<ContentValues> pagine) {

        Set<String> gguids = new HashSet<>();
        for (ContentValues bookmark : getBookmarks(nios4, pagine)) {
            gguids.add(bookmark.getAsString("gguidp"));
        }
        return gguids;
    }

    /**
     * Brings the stored bookmarks in line with the wanted set, but only for the given pages;
     * GGUIDs in the set that are not among them are ignored. Example: A bookmarked, B not, wanted
     * set {B} kills A's bookmark and creates one for B.
     */
    public static void saveBookmarks(final Syncone nios4, List<ContentValues> pagine, Set<String> pagineGGUIDsBookmarks) {

        boolean shouldCloseDatabase = nios4.openDatabase();

        if (isBookmarksAvailable(nios4)) {

            final Integer utaId = nios4.getUserInfo().getAsInteger("id");
            List<ContentValues> toUpdate = new ArrayList<ContentValues>();
            List<ContentValues> toKill = new ArrayList<ContentValues>();

            Map<String, ContentValues> bookmarks = new HashMap<String, ContentValues>();
            for (ContentValues bookmark : getBookmarks(nios4, pagine)) {
                bookmarks.put(bookmark.getAsString("gguidp"), bookmark);
            }

            for (ContentValues pagina : pagine) {
                String gguid = pagina.getAsString("gguid");
                if (bookmarks.containsKey(gguid) && !pagineGGUIDsBookmarks.contains(gguid)) {
                    toKill.add(bookmarks.get(gguid));
                } else if (!bookmarks.containsKey(gguid) && pagineGGUIDsBookmarks.contains(gguid)) {
                    final List<ContentValues> extraTables = new ArrayList<>();
                    // Builds a new record keyed by a random gguid, then sets the bookmark fields
                    // on it: target table, page and user id.
                    final ContentValues record = SynconeUtils.recordToContentValues(SynconeUtils.buildRecord(SynconeUtils.randomGguid(), extraTables, new ContentValues(), null).values());
                    record.put("tap", TABLENAME_PAGINE);
                    record.put("gguidp", gguid);
                    record.put("uta", utaId);
                    toUpdate.add(record);
                }
            }

            // New bookmarks are written before stale ones are killed; each call runs only when its
            // list is non-empty.
            if (!toUpdate.isEmpty()) {
                nios4.updateRecords(TABLENAME_BOOKMARKS, toUpdate);
            }

            if (!toKill.isEmpty()) {
                nios4.killRecords(TABLENAME_BOOKMARKS, toKill);
            }
        }

        if (shouldCloseDatabase) {
            nios4.closeDatabase();
        }
    }

    /**
     * Needs a positive width and height. Square pages and missing values give UNKNOWN; for example
     * 842 x 595 gives LANDSCAPE.
     */
    public static Orientation getPaginaOrientation(final ContentValues pagina) {
        if (pagina != null) {
            Integer w = pagina.getAsInteger("widthpage");
            Integer h = pagina.getAsInteger("heightpage");
            if (w != null && h != null && w > 0 && h > 0) {
                if (w > h) {
                    return Orientation.LANDSCAPE;
                } else if (w < h) {
                    return Orientation.PORTRAIT;
                }
            }
        }
        return Orientation.UNKNOWN;
    }

    /**
     * Each dimension falls back on its own: width 600 with height 0 gives 600 x 595. A null record
     * gets the full default size.
     */
    public static SizeF getPaginaSize(final ContentValues pagina) {

        if (pagina != null) {
            float w = (float) SynconeCampo.objToDouble(pagina.getAsDouble("widthpage"));
            float h = (float) SynconeCampo.objToDouble(pagina.getAsDouble("heightpage"));
            w = w <= 0 ? PAGINA_DEFAULT_W : w;
            h = h <= 0 ? PAGINA_DEFAULT_H : h;
            return new SizeF(w, h);
        }

        return new SizeF(PAGINA_DEFAULT_W, PAGINA_DEFAULT_H);
    }

    /**
     * A null record yields NESSUNO (0); otherwise the stored type is returned even if it matches
     * no known code.
     */
    public static int getAzioneTipo(final ContentValues azione) {

        if (azione != null) {
            return (int) SynconeCampo.objToLong(azione.getAsInteger("type"));
        }

        return AZIONE_TIPO_NESSUNO;
    }

    public static String getAzioneNome(final ContentValues azione) {
        return getAzioneNome(getAzioneTipo(azione));
    }

    /**
     * Only builds a label from the number, such as "AZIONE_TIPO_4" for 4; it does not look up a
     * description.
     */
    public static String getAzioneNome(final int tipo) {
        return "AZIONE_TIPO_" + String.valueOf(tipo);
    }

    public static String getAzioneTip(final ContentValues azione) {
        return getAzioneTip(getAzioneTipo(azione), SynconeJSONUtils.parseJSONObject(azione != null ? azione.getAsString("param") : null));
    }

    /**
     * A null parameter counts as an empty object, so optString returns "" for a known type. Types
     * other than page link, web link and article sheet return null.
     */
    public static String getAzioneTip(final int tipo, final JSONObject param) {

        final JSONObject json = (param != null) ? param : new JSONObject();

        switch (tipo) {
            case AZIONE_TIPO_LINK_PAGINA:
                return json.optString("npag");
            case AZIONE_TIPO_LINK_WEB:
                return json.optString("linkweb");
            case AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
                return json.optString("descrecord");
        }

        return null;
    }

    public static int getAzioneIcona(final ContentValues azione) {
        return getAzioneIcona(azione, false);
    }

    public static int getAzioneIcona(final ContentValues azione, boolean highlighted) {
        return getAzioneIcona(getAzioneTipo(azione), highlighted);
    }

    public static int getAzioneIcona(final int tipo) {
        return getAzioneIcona(tipo, false);
    }

    /**
     * Highlighted always yields 0, whatever the type. NESSUNO and unknown types also yield 0,
     * meaning no drawable.
     */
    public static int getAzioneIcona(final int tipo, boolean highlighted) {

        if (highlighted) {
            return 0;
        }

        switch (tipo) {
            case AZIONE_TIPO_LINK_PAGINA:
                return R.drawable.icon_catalogo_action_arrowupdocumentfill;
            case AZIONE_TIPO_NOTA:
                return R.drawable.icon_catalogo_action_squareandpencil;
            case AZIONE_TIPO_MENU:
                return R.drawable.icon_catalogo_action_filemenuandselection;
            case AZIONE_TIPO_LINK_WEB:
                return R.drawable.icon_catalogo_action_network;
            case AZIONE_TIPO_SCRIPT:
                return R.drawable.icon_catalogo_action_wandandsparkles;
            case AZIONE_TIPO_APRI_SCHEDA_ARTICOLO:
                return R.drawable.icon_catalogo_action_textdocument;
            case AZIONE_TIPO_ARTICOLO_IN_CARRELLO:
                return R.drawable.icon_catalogo_action_plus;
            case AZIONE_TIPO_APRI_GALLERIA_ARTICOLO_CARRELLO:
                return R.drawable.icon_catalogo_action_cart;
            case AZIONE_TIPO_NESSUNO:
                return 0;
        }

        return 0;
    }

    /**
     * The rectangle runs from the origin to origin plus size: origin (10, 20) with size 100 x 50
     * gives (10, 20, 110, 70). A null record gives an empty rectangle.
     */
    public static RectF getAzioneRect(final ContentValues azione) {

        if (azione != null) {
            int originx = (int) SynconeCampo.objToLong(azione.getAsInteger("originx"));
            int originy = (int) SynconeCampo.objToLong(azione.getAsInteger("originy"));
            int width = (int) SynconeCampo.objToLong(azione.getAsInteger("width"));
            int height = (int) SynconeCampo.objToLong(azione.getAsInteger("height"));
            return new RectF(originx, originy, originx + width, originy + height);
        }

        return new RectF();
    }

    public static boolean isAzioneCarrello(final ContentValues azione) {
        return isAzioneCarrello(getAzioneTipo(azione));
    }

    /**
     * Only type 7 counts; the cart gallery type 8 does not.
     */
    public static boolean isAzioneCarrello(final int tipo) {
        return tipo == AZIONE_TIPO_ARTICOLO_IN_CARRELLO;
    }
}
