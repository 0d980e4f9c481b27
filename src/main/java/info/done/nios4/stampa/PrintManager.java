/*
 * Fills an HTML template with record values and turns it into a printable page, a full HTML
 * document or a plain-text PDF. compileHTML substitutes variables, preferring temporary values
 * over the data source, and lets NiosHtmlUtils resolve the rest with requiredFiles.
 * compilePageHTML then wraps the joined pages in a document sized to the template, and embedImages
 * can inline the local image files. writePdf takes the pages from setMultiHtml, or compiles the
 * template once when none were set. It strips their markup, wraps the text to the page width and
 * writes it with a standard font.
 */
package info.done.nios4.stampa;

import android.content.Context;
import android.net.Uri;

import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;
import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;
import com.tom_roush.pdfbox.pdmodel.font.PDFont;
import com.tom_roush.pdfbox.pdmodel.font.PDType1Font;

import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.moduli.html.NiosHtmlUtils;
import info.done.nios4.utils.io.Base64Utils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A document printed from a template of so_prints (column printmobile):
 * {"html": "...", "width": 595, "height": 842, "landscape": false}, sizes in points of the
 * portrait page. In the html, [field], {parent field} and $constant are filled from the data
 * source, and field links and images as in HTML modules.
 */
public class PrintManager {

    /**
     * Page geometry of a template; the stored width and height always describe the portrait page.
     */
    public static class TemplateFormat {
        public final boolean landscape;
        // Page width and height in points, as the page is printed
        public final int boxW, boxH;

        /**
         * Landscape swaps the sides: a 595 by 842 template becomes boxW 842 and boxH 595.
         */
        TemplateFormat(boolean landscape, int width, int height) {
            this.landscape = landscape;
            this.boxW = landscape ? height : width;
            this.boxH = landscape ? width : height;
        }
    }

    private final Context context;
    private final Syncone syncone;
    private final String templateHtml;
    private final Operazionale.DataSource dataSource;
    private final TemplateFormat templateFormat;
    private final PrintRequiredFiles requiredFiles;
    /**
     * Pages written by writePdf in place of the compiled template; empty means "compile the
     * template".
     */
    private final List<String> multiHtml = new ArrayList<>();
    private String documentTitle = "";
    /**
     * Null until a temporary value is first set; while null only the data source is asked.
     */
    private Map<String, Object> temporaryValues = null;

    private PrintManager(Context context, Syncone syncone, SynconeFileManager fileManager, JSONObject template, Operazionale.DataSource dataSource) throws JSONException {
        this.context = context;
        this.syncone = syncone;
        this.templateHtml = template.getString("html");
        this.dataSource = dataSource;
        // A missing width or height falls back to 595 by 842 points; landscape defaults to false.
        this.templateFormat = new TemplateFormat(template.optBoolean("landscape"), template.optInt("width", 595), template.optInt("height", 842));
        this.requiredFiles = new PrintRequiredFiles(fileManager);
    }

    /**
     * The images of the document are taken from the given file manager.
     */
    public static PrintManager createWithTemplate(Context context, Syncone syncone, SynconeFileManager fileManager, JSONObject template, Operazionale.DataSource dataSource) throws JSONException {
        return new PrintManager(context, syncone, fileManager, template, dataSource);
    }

    public TemplateFormat getTemplateFormat() {
        return templateFormat;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = StringUtils.defaultString(documentTitle);
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    /**
     * Values of a record not saved yet: they are printed in place of the data source's ones.
     */
    public void initTemporaryDatabase() {
        // Replaces any map already there, so earlier temporary values are dropped.
        temporaryValues = new HashMap<>();
    }

    public void setTemporaryValue(String variable, Object value) {
        // Creates the map lazily, so callers need not call initTemporaryDatabase first.
        if (temporaryValues == null) initTemporaryDatabase();
        temporaryValues.put(variable, value);
    }

    /**
     * The compiled pages printed one after the other.
     */
    public void setMultiHtml(List<String> pages) {
        // Copies the list, so later changes to the caller's list don't reach this manager.
        multiHtml.clear();
        multiHtml.addAll(pages);
    }

    public void addRequireFilesFromPrintManager(PrintManager other) {
        // Merges by GGUID, so joined pages from other managers get their images embedded too; on a
        // clash the other manager's file wins.
        requiredFiles.addAll(other.requiredFiles);
    }

    public String compileHTML() throws Exception {
        // A wrapped page without embedded images, which is what writePdf compiles when no pages
        // were set.
        return compileHTML(false, false);
    }

    /**
     * One page from the template. Unless singlePage, it is wrapped to start a new sheet when pages
     * are joined; with embedImages, its images are put inside it.
     */
    public String compileHTML(boolean embedImages, boolean singlePage) throws Exception {
        String html = Operazionale.stringByReplacingVariableDescription(context, templateHtml, null, variable -> {
            // A key present in the temporary map wins even when its value is null, which then
            // prints as an unset variable; without the map or a data source the value is null.
            Object value = temporaryValues != null && temporaryValues.containsKey(variable) ? temporaryValues.get(variable) : dataSource == null ? null : dataSource.valueForVariable(variable);
            return value == null ? null : PrintHTMLUtils.escape(String.valueOf(value), true);
        }, null);
        // requiredFiles goes along so that embedImages can later find the file addresses given out
        // for this page.
        html = NiosHtmlUtils.compileHTML(syncone, html, requiredFiles);
        if (embedImages) html = embedImages(html);
        // The "page" class is the one the stylesheet in compilePageHTML breaks after, so each
        // wrapped page starts a new sheet.
        return singlePage ? html : "<div class=\"page\">" + html + "</div>";
    }

    /**
     * A whole HTML document around the pages, sized to the template's sheet.
     */
    public String compilePageHTML(String body, boolean embedImages) {
        // The title is escaped, and the @page size uses the oriented box, so landscape prints
        // wide.
        String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + PrintHTMLUtils.escape(documentTitle) + "</title>"
                + "<style>@page { size: " + templateFormat.boxW + "pt " + templateFormat.boxH + "pt; } .page { page-break-after: always; }</style>"
                + "</head><body>" + StringUtils.defaultString(body) + "</body></html>";
        // Embedding here covers every page of the body at once, using this manager's files.
        return embedImages ? embedImages(html) : html;
    }

    private String embedImages(String html) {
        for (File file : requiredFiles.getFiles()) {
            // Files not on the device yet keep their file URI; a file that fails to read gives an
            // empty base64 part.
            if (file.exists()) {
                html = html.replace(Uri.fromFile(file).toString(), "data:" + StringUtils.defaultIfBlank(SynconeFileManager.guessFileMimeType(file, null), "image/*") + ";base64," + Base64Utils.getBase64(file));
            }
        }
        return html;
    }

    /**
     * Writes the document as a PDF of the template's page size: the text of each page, line by
     * line (laying out HTML takes a browser, which this plain writer leaves out).
     */
    public void writePdf(File file) throws Exception {
        // PDFBox on Android has to load its resources before fonts are used.
        PDFBoxResourceLoader.init(context);
        List<String> pages = multiHtml.isEmpty() ? Collections.singletonList(compileHTML()) : multiHtml;
        PDFont font = PDType1Font.HELVETICA;
        // Sizes in points: 36 of margin on each side, and a line every 13 points.
        float fontSize = 10, leading = 13, margin = 36;
        PDRectangle size = new PDRectangle(templateFormat.boxW, templateFormat.boxH);
        try (PDDocument document = new PDDocument()) {
            for (String page : pages) {
                // Available width is the page width minus both margins, 595 - 72 = 523 points for
                // a portrait page of that size.
                List<String> lines = wrap(htmlToText(page), font, fontSize, size.getWidth() - 2 * margin);
                // Lines fitting one sheet: (842 - 72) / 13 = 59.2, so 59; at least 1 on tiny
                // pages.
                int perSheet = Math.max(1, (int) ((size.getHeight() - 2 * margin) / leading));
                // The start == 0 test makes an empty page still produce one blank sheet; a page
                // longer than perSheet lines continues on further sheets.
                for (int start = 0; start == 0 || start < lines.size(); start += perSheet) {
                    PDPage sheet = new PDPage(size);
                    document.addPage(sheet);
                    try (PDPageContentStream content = new PDPageContentStream(document, sheet)) {
                        content.beginText();
                        content.setFont(font, fontSize);
                        content.setLeading(leading);
                        // Text starts at the top-left corner inside the margin, since PDF
                        // coordinates grow upward from the bottom.
                        content.newLineAtOffset(margin, size.getHeight() - margin);
                        for (String line : lines.subList(start, Math.min(lines.size(), start + perSheet))) {
                            content.showText(line);
                            content.newLine();
                        }
                        content.endText();
                    }
                }
            }
            // Saving inside the try-with-resources ensures the document is closed even when
            // writing fails.
            document.save(file);
        }
    }

    private static String htmlToText(String html) {
        // Drops script, style and head blocks with their content, ends a line at br and closing
        // block tags, separates table cells with a space and strips every other tag; for example
        // "<p>A&amp;B</p>" becomes "A&B" followed by a newline.
        String text = html.replaceAll("(?is)<(script|style|head)\\b.*?</\\1>", "")
                .replaceAll("(?i)<br\\s*/?>|</(p|div|tr|li|h[1-6])>", "\n")
                .replaceAll("(?i)</t[dh]>", " ")
                .replaceAll("<[^>]*>", "");
        // Entities are decoded last so that an escaped "&lt;" isn't taken for a tag.
        return StringEscapeUtils.unescapeHtml4(text);
    }

    private static List<String> wrap(String text, PDFont font, float fontSize, float width) throws IOException {
        List<String> lines = new ArrayList<>();
        // Each line break starts a new paragraph; a blank paragraph yields no line, so empty lines
        // are dropped.
        for (String paragraph : text.split("\n")) {
            StringBuilder line = new StringBuilder();
            // Runs of whitespace collapse to one space between words.
            for (String word : paragraph.trim().split("\\s+")) {
                word = printable(font, word);
                String candidate = line.length() == 0 ? word : line + " " + word;
                // getStringWidth is in thousandths of the font size, hence /1000 * fontSize; a
                // single word wider than the line is still kept whole on its own line.
                if (line.length() > 0 && font.getStringWidth(candidate) / 1000 * fontSize > width) {
                    lines.add(line.toString());
                    line = new StringBuilder(word);
                } else {
                    line = new StringBuilder(candidate);
                }
            }
            // Flushes the last, partly filled line of the paragraph.
            if (line.length() > 0) lines.add(line.toString());
        }
        return lines;
    }

    // Characters the standard font can't show become "?"
    private static String printable(PDFont font, String word) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < word.length(); i++) {
            String c = word.substring(i, i + 1);
            try {
                // encode throws for a character the font has no code for; only the exception
                // matters, not the bytes.
                font.encode(c);
                result.append(c);
            } catch (Exception e) {
                result.append('?');
            }
        }
        return result.toString();
    }
}
