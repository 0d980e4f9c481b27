/*
 * Expands placeholders in an HTML template with data from the database. Anchor tags whose href
 * holds JSON naming a table (NT), a field (NC) and a record gguid are replaced by that field's
 * formatted value. Img tags with a field attribute get a class and a src returned by the
 * PrintRequiredFiles listener for the linked file. Both passes share two caches made in
 * compileHTML: field definitions per table and records per guid, so each table's so_fields query
 * and each record lookup runs once per call. The remaining helpers read action JSON objects: type,
 * name key, tooltip, icon and whether the current user may see them.
 */
package info.done.nios4.moduli.html;

import android.content.ContentValues;

import info.done.nios4.R;
import info.done.nios4.stampa.PrintHTMLUtils;
import info.done.nios4.stampa.PrintRequiredFiles;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeCampoView;
import info.done.syncone.SynconeFileManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.MatchResult;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public final class NiosHtmlUtils {

    /**
     * Action type codes, read from an action's "type" key; of these, only AZIONE_TIPO_LINK_WEB
     * yields a tip in getAzioneTip.
     */
    public final static int AZIONE_TIPO_NESSUNO = 0;
    public final static int AZIONE_TIPO_NOTA = 1;
    public final static int AZIONE_TIPO_MENU = 2;
    public final static int AZIONE_TIPO_LINK_WEB = 3;
    public final static int AZIONE_TIPO_APRI_SCHEDA_ARTICOLO = 4;
    public final static int AZIONE_TIPO_SCRIPT = 5;
    public final static int AZIONE_TIPO_OPENSECTION = 6;

    /**
     * Keys read from a placeholder's JSON: QV hides near-zero numbers, MS overrides the field
     * parameters, NT is the table, NC the field, TC the field type code.
     */
    private final static String HREF_HIDE_ZERO = "QV";
    private final static String HREF_PARAMETRI_CAMPO = "MS";
    private final static String HREF_NOME_TABELLA = "NT";
    private final static String HREF_NOME_CAMPO = "NC";
    private final static String HREF_TIPO_CAMPO = "TC";

    /**
     * Matches a whole anchor with no nested tags; group 1 is the href value and group 2 the link
     * text. The lazy quantifiers stop each match at the first closing tag.
     */
    private final static Pattern A_HREF_PATTERN_FIX = Pattern.compile(
            "<[ ]*?a\\b[^<>]*?\\bhref[ ]*?=[ ]*?\"([^<>]*?)\"[ ]*?>([^<>]*?)<[ ]*?/[ ]*?a[ ]*?>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Matches an img tag that carries a field attribute; group 1 is the whole attribute, which is
     * later replaced, and group 2 is its quoted value.
     */
    private final static Pattern IMG_FIELD_PATTERN_FIX = Pattern.compile(
            "<[ ]*?img\\b[^<>]*?\\b(field[ ]*?=[ ]*?\"([^\"]*?)\")[^<>]*?[ ]*?>",
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

    /**
     * Null or blank input gives "". The caches are local, so each call reads definitions and
     * records afresh, and the image pass scans the output of the field pass.
     */
    public static String compileHTML(Syncone syncone, String html, PrintRequiredFiles filesListener) {
        final HashMap<String, Map<String, ContentValues>> tableInfoCache = new HashMap<>();
        final HashMap<String, ContentValues> recordsCache = new HashMap<>();
        html = PrintHTMLUtils.fixHrefQuotes(StringUtils.defaultIfBlank(html, ""));
        html = compileHTMLFields(syncone, html, tableInfoCache, recordsCache);
        html = compileHTMLImages(syncone, html, filesListener, tableInfoCache, recordsCache);
        return html;
    }

    /**
     * Callers may pass their own caches; they are filled as placeholders are resolved.
     */
    public static String compileHTMLFields(Syncone syncone, String html, Map<String, Map<String, ContentValues>> tableInfoCache, Map<String, ContentValues> recordsCache) {
        if (html == null) return "";

        html = PrintHTMLUtils.fixHrefQuotes(html);

        // All matches are collected before any edit, because splicing the string would leave the
        // matcher on stale text.
        final Matcher hrefMatcher = A_HREF_PATTERN_FIX.matcher(html);
        final List<MatchResult> matchResultList = new ArrayList<>();
        while (hrefMatcher.find()) {
            matchResultList.add(hrefMatcher.toMatchResult());
        }
        // Replacing from the last match backwards keeps earlier offsets valid: if the first anchor
        // were replaced by longer text first, every later start and end would point to the wrong
        // place.
        Collections.reverse(matchResultList);

        for (MatchResult matchResult : matchResultList) {
            // An href that does not parse as JSON is left untouched, so ordinary links survive.
            final JSONObject linkJObj = PrintHTMLUtils.jsonInEscapedHTML(matchResult.group(1));
            if (linkJObj == null) continue;

            String toLink;
            boolean isNotEscapedReplace = false;

            final String nomeCampo = linkJObj.optString(HREF_NOME_CAMPO);

            if (StringUtils.isNotBlank(nomeCampo)) {
                final String tableName = linkJObj.optString(HREF_NOME_TABELLA);
                final ContentValues infoCampo = infoCampo(syncone, tableInfoCache, nomeCampo, tableName);

                // A field named "ind" goes ahead without a definition; its param and style then
                // fall back to "".
                if (infoCampo != null || nomeCampo.equals("ind")) {
                    final String guid = linkJObj.optString("gguid");
                    // With a blank gguid, or no record for it, obj stays null and the anchor
                    // becomes &nbsp;.
                    final ContentValues record = StringUtils.isNotBlank(guid) ? getRecord(syncone, recordsCache, tableName, guid) : null;
                    final Object obj = record != null ? record.get(nomeCampo) : null;

                    if (obj != null) {
                        final SynconeCampo tmpCampo = new SynconeCampo(
                                nomeCampo,
                                linkJObj.optInt(HREF_TIPO_CAMPO, 0),
                                obj,
                                null,
                                null
                        );

                        // A value is hidden only when all of these hold: the type is numeric, the
                        // type isn't 4, |value| <= 0.000001 and QV is true. With QV true,
                        // 0.0000005 renders as &nbsp;, while 0.01 still shows.
                        if (!SynconeCampo.isNumber(tmpCampo.getTipoCampo()) ||
                                tmpCampo.getTipoCampo() == 4 ||
                                Math.abs(SynconeCampo.objToDouble(tmpCampo.getObj())) > 0.000001 ||
                                !linkJObj.optBoolean(HREF_HIDE_ZERO)
                        ) {
                            // A non-blank MS value takes priority over the definition's "param".
                            final String jsonParametri = linkJObj.optString(HREF_PARAMETRI_CAMPO, "");

                            tmpCampo.setJsonParametri(StringUtils.defaultIfBlank(jsonParametri, infoCampo != null ? infoCampo.getAsString("param") : ""));
                            tmpCampo.setJsonStile(infoCampo != null ? infoCampo.getAsString("style") : "");

                            // For TID types, an alphanumeric MS value is also copied into the
                            // style JSON under "dtype"; a JSON error is ignored and the style
                            // stays as set.
                            if (SynconeCampo.isTID(tmpCampo.getTipoCampo()) && StringUtils.isAlphanumeric(jsonParametri)) {
                                try {
                                    JSONObject jsonParametriObj = tmpCampo.getJsonStile();
                                    if (jsonParametriObj == null) jsonParametriObj = new JSONObject();
                                    jsonParametriObj.put("dtype", jsonParametri);
                                    tmpCampo.setJsonStile(jsonParametriObj);
                                } catch (JSONException ignored) {
                                }
                            }

                            // For type 5 with no CU2 in the parameters, CU2 is taken from the
                            // definition's param; if that param can't be parsed, the failure is
                            // ignored and CU2 stays blank.
                            if ((tmpCampo.getTipoCampo() == 5) &&
                                    StringUtils.isBlank(tmpCampo.getJsonParametriOrEmpty().optString("CU2"))) {
                                try {
                                    final JSONObject jsonParametriInfoCampo = new JSONObject(infoCampo != null ? infoCampo.getAsString("param") : "");
                                    tmpCampo.getJsonParametriOrEmpty().put("CU2", jsonParametriInfoCampo.optString("CU2"));
                                } catch (Exception ignored) {
                                }
                            }

                            // Type 4 becomes a 15px inline PNG data URI: one image when the value
                            // as a long is non-zero, the other when it is 0. It is raw markup, so
                            // it skips escaping.
                            if (tmpCampo.getTipoCampo() == 4) {
                                final long imgId = SynconeCampo.objToLong(tmpCampo.getObj());
                                final String imgBase64 = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAACXBIWXMAAAsTAAALEwEAmpwYAAABcUlEQVRo3u2ZzUoDMRRGj6Irh7YKvoFuKoJ9C5+ooF2YZ/Fv67bgzh9qi0+iXSjUdd1EKEMiM5mbTAbuB4HCpDPnDJmbmQQ0Go0m55wBd8ASWCdun8AtcBoKfwKsWgAvt2/gKETgIQP4v3bjg9z6R2AF7GUylJfAYV2BdWbPo5N1u+tVRgUE8wxcSp4wZZV52igYY0+fbAVegKJ07UlVgbaH0Ctwbkv2Zna7MIRcdx7AdGEIzWrCZyUwA3o14bMRCIUXFbiwZa8u/FsDeDGBsT1W2IewKvwc6DeAFxGYlI4XtgymgBcRMI4+PTuufRddCMGLDSGfxNzR9x0YCMGLPsQuib6927HgxcuoS2JgwWPAR5kHXBIHwH4E+GgTmalwHiM0CUabiU0C+OivEiYyfJJ3IRMR3iuwI/hxcuX5nX6tRdeFdF1IBcAua+eSrxCBx4wEpiF/GgI/5LHBcRxqPgLuaWeL6QO4psEWk0aj0cTPLw7gsKWkB05nAAAAAElFTkSuQmCC";
                                final String imgBase64Dele = "iVBORw0KGgoAAAANSUhEUgAAADAAAAAwCAYAAABXAvmHAAAACXBIWXMAAAsTAAALEwEAmpwYAAAAs0lEQVRo3u3ZQQqCQBhA4Ve07w5BBEVBJ25RtOkCQScqCRRpPS0iiCCpH2omeA9mISr+n4ILBTOzklsAG6AC0o9XBayBWXT4CdBmGPx51cAoAtgVMPx9rSKAtiDA8dWQvQ5A+uDYb/TW9fv//pYRIECAAAECBAgQIECAAAECBAgQIEBAjgYd+xpg+LCdMs5ZR57AoaAbvY+cNAUu5P+03gDjqHwJbIFzhsFP3H4xzTEzK7YrGH/QX4L51roAAAAASUVORK5CYII=";

                                toLink = "<img height=\"15\" style=\"vertical-align: middle; position: relative; top: -1px;\" src=\"data:image/png;base64," + (imgId != 0 ? imgBase64 : imgBase64Dele) + "\">";
                                isNotEscapedReplace = true;
                            } else {
                                // Every other type is turned into display text by SynconeCampoView
                                // and HTML-escaped below.
                                toLink = SynconeCampoView.valueDescriptionForTipoCampo(
                                        syncone.getContext(),
                                        tmpCampo.getTipoCampo(),
                                        tmpCampo.getObj(),
                                        tmpCampo.getJsonParametri(),
                                        tmpCampo.getJsonStile(), true);
                            }
                        } else {
                            //noinspection ConstantConditions
                            toLink = "";
                        }
                    } else {
                        //noinspection ConstantConditions
                        toLink = "";
                    }
                } else {
                    //noinspection ConstantConditions
                    toLink = "";
                }
            } else {
                //noinspection ConstantConditions
                toLink = "";
            }

            // An empty result is written as an unescaped &nbsp;. Every other text value is
            // HTML-escaped.
            if (StringUtils.isEmpty(toLink)) {
                toLink = "&nbsp;";
                isNotEscapedReplace = true;
            }

            if (!isNotEscapedReplace) {
                toLink = PrintHTMLUtils.escape(toLink, true);
            }

            // The replacement covers the whole anchor, tag and link text, not just the href.
            html = html.substring(0, matchResult.start()) + toLink + html.substring(matchResult.end());
        }

        return html;
    }

    /**
     * Only the field attribute is replaced, so the tag's other attributes stay. Only definitions
     * with fieldtype 2 or 30 produce an image, and 30 asks the listener for a fit image; every
     * other case gives class image-empty with an empty src.
     */
    public static String compileHTMLImages(Syncone syncone, String html, PrintRequiredFiles filesListener, Map<String, Map<String, ContentValues>> tableInfoCache, Map<String, ContentValues> recordsCache) {
        if (html == null) return "";

        final Matcher attrMatcher = IMG_FIELD_PATTERN_FIX.matcher(html);
        final List<MatchResult> matchResultList = new ArrayList<>();
        while (attrMatcher.find()) {
            matchResultList.add(attrMatcher.toMatchResult());
        }
        Collections.reverse(matchResultList);

        for (MatchResult matchResult : matchResultList) {
            // Group 2 is the attribute value, parsed as JSON like an href.
            final JSONObject linkJObj = PrintHTMLUtils.jsonInEscapedHTML(matchResult.group(2));
            if (linkJObj == null) continue;

            String imgClass, imgLink;

            final String nomeCampo = linkJObj.optString(HREF_NOME_CAMPO);

            if (StringUtils.isNotBlank(nomeCampo)) {
                final String tableName = linkJObj.optString(HREF_NOME_TABELLA);
                final ContentValues infoCampo = infoCampo(syncone, tableInfoCache, nomeCampo, tableName);

                if (infoCampo != null) {
                    // The type comes from the field definition here, not from a TC key.
                    final Integer tipoCampo = infoCampo.getAsInteger("fieldtype");
                    if (tipoCampo != null && (tipoCampo == 2 || tipoCampo == 30)) {
                        final String guid = linkJObj.optString("gguid");
                        final ContentValues record = StringUtils.isNotBlank(guid) ? getRecord(syncone, recordsCache, tableName, guid) : null;
                        final Object obj = record != null ? record.get(nomeCampo) : null;

                        if (obj != null) {
                            final SynconeCampo tmpCampo = new SynconeCampo(infoCampo, obj, null, guid);
                            if (!tmpCampo.isEmpty()) {
                                final String imgGgguid = SynconeFileManager.getFileGGUIDForCampo(tmpCampo);
                                if (imgGgguid != null) {
                                    final boolean isFit = tipoCampo == 30;

                                    // The width and height are read from the full matched tag,
                                    // with 800 passed to getImgSize.
                                    final int[] size = PrintHTMLUtils.getImgSize(matchResult.group(), 800);

                                    // The listener records the file and returns the link used as
                                    // src, so filesListener must be non-null once an image is
                                    // found.
                                    imgLink = filesListener.add(
                                            imgGgguid,
                                            size[0],
                                            size[1],
                                            isFit);

                                    // The class is image-fit whether or not isFit is set; isFit
                                    // only reaches the listener.
                                    imgClass = "image-fit";
                                } else {
                                    imgLink = "";
                                    imgClass = "image-empty";
                                }
                            } else {
                                imgLink = "";
                                imgClass = "image-empty";
                            }
                        } else {
                            imgLink = "";
                            imgClass = "image-empty";
                        }
                    } else {
                        imgLink = "";
                        imgClass = "image-empty";
                    }
                } else {
                    imgLink = "";
                    imgClass = "image-empty";
                }
            } else {
                imgLink = "";
                imgClass = "image-empty";
            }

            final String replacement = "class=\"" + imgClass + "\" src=\"" + PrintHTMLUtils.escape(imgLink) + "\"";
            // Only the field attribute's span is replaced, with the class and the escaped src.
            html = html.substring(0, matchResult.start(1)) + replacement + html.substring(matchResult.end(1));
        }

        return html;
    }

    /**
     * A null action, or one with no "type", counts as AZIONE_TIPO_NESSUNO (0).
     */
    public static int getAzioneTipo(JSONObject azione) {
        return azione != null ? azione.optInt("type", AZIONE_TIPO_NESSUNO) : AZIONE_TIPO_NESSUNO;
    }

    public static String getAzioneNome(JSONObject azione) {
        return getAzioneNome(getAzioneTipo(azione));
    }

    /**
     * Builds a key from the number, e.g. type 3 gives "AZIONE_HTML_TIPO_3".
     */
    public static String getAzioneNome(int type) {
        return "AZIONE_HTML_TIPO_" + type;
    }

    public static String getAzioneTip(JSONObject azione) {
        return getAzioneTip(getAzioneTipo(azione), azione);
    }

    /**
     * A null action is treated as an empty object, so a web link without "linkweb" gives "" while
     * every other type gives null.
     */
    public static String getAzioneTip(int tipo, JSONObject azione) {
        if (azione == null) azione = new JSONObject();

        switch (tipo) {
            case AZIONE_TIPO_LINK_WEB:
                return azione.optString("linkweb");
        }

        return null;
    }

    public static int getAzioneIcona(JSONObject azione) {
        return getAzioneIcona(getAzioneTipo(azione));
    }

    /**
     * Every type maps to the same drawable.
     */
    public static int getAzioneIcona(int tipo) {
        switch (tipo) {
            default:
                return R.drawable.ic_check_box_black_24dp;
        }
    }

    public static boolean isAzioneVisualizzabile(Syncone syncone, JSONObject azione) {
        // Visible when the action is null or has no "displayable" key; otherwise its value goes to
        // isUserAllowed, e.g. {"displayable": 4} calls isUserAllowed(4).
        return !(azione != null && azione.has("displayable")) || syncone.isUserAllowed(azione.optLong("displayable", 0));
    }

    /**
     * Records are cached by guid only, and a null result is cached too, so a missing record is not
     * queried again within one compile.
     */
    private static ContentValues getRecord(Syncone databaseIn, Map<String, ContentValues> recordsCache, String tableName, String guid) {
        if (StringUtils.isNotBlank(guid) &&
                !recordsCache.containsKey(guid)) {
            recordsCache.put(guid, databaseIn.modelForTable(
                    tableName,
                    guid));
        }
        return recordsCache.get(guid);
    }

    /**
     * On the first request for a table, loads every so_fields row for it with eli 0, a displayable
     * mask sharing a bit with the user's permission, and a case-insensitive table name, keyed by
     * fieldname. A table with no rows caches an empty map, so each of its fields resolves to null.
     */
    private static ContentValues infoCampo(Syncone databaseIn, Map<String, Map<String, ContentValues>> tableInfoCache, String nomeCampo, String tableName) {
        if (!tableInfoCache.containsKey(tableName)) {
            final List<ContentValues> fieldInfo = databaseIn.modelForTable(
                    "so_fields",
                    null,
                    null,
                    "eli == 0 AND (displayable & " + databaseIn.getUserPermission() + " != 0) AND tablename = ? COLLATE NOCASE",
                    new String[]{tableName});

            final HashMap<String, ContentValues> fieldsInfo = new HashMap<>();
            for (ContentValues field : fieldInfo) {
                fieldsInfo.put(field.getAsString("fieldname"), field);
            }
            tableInfoCache.put(tableName, fieldsInfo);
        }

        final Map<String, ContentValues> fields = tableInfoCache.get(tableName);

        return fields != null ? fields.get(nomeCampo) : null;
    }
}
