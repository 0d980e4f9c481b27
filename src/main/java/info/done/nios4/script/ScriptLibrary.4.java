package info.done.nios4.script;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.fragment.app.FragmentActivity;

import com.lorenzostanco.utils.Request;
import info.done.syncone.SynconeCampo;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaBoolean;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public final class ScriptLibrary {

    /**
     * Exposes a DOM Element to Lua as a table whose fields are functions acting on that element.
     */
    public static class XMLElement extends LuaTable {

        private final Element element;

        public XMLElement(Element element) {
            this.element = element;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    XMLElement.this.element.setTextContent(argument.tojstring());
                    return NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(XMLElement.this.element.getTextContent());
                }
            });
            set("getattributes", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    NamedNodeMap attributes = XMLElement.this.element.getAttributes();
                    // A missing attribute map yields an empty list rather than nil.
                    LuaValue[] l = new LuaValue[attributes != null ? attributes.getLength() : 0];
                    if (attributes != null) {
                        for (int i = 0; i < attributes.getLength(); i++) {
                            Attr item = (Attr) attributes.item(i);
                            l[i] = new XMLAttribute(item);
                        }
                    }
                    return listOf(l);
                }
            });
            set("appendattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // The argument must be an XMLAttribute made by this library, otherwise the
                    // cast throws. DOM also rejects nodes created by a different document.
                    XMLElement.this.element.setAttributeNode(((XMLAttribute) argument).getAttribute());
                    return NIL;
                }
            });
            set("removeattribute", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    XMLElement.this.element.removeAttributeNode(((XMLAttribute) argument).getAttribute());
                    return NIL;
                }
            });
            set("appendchild", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // Only XMLElement values are accepted here, and they must come from the same
                    // document's createelement.
                    XMLElement.this.element.appendChild(((XMLElement) argument).getElement());
                    return NIL;
                }
            });
        }

        public Element getElement() {
            return element;
        }
    }

    public static class XMLAttribute extends LuaTable {

        private final Attr attribute;

        public XMLAttribute(Attr attribute) {
            this.attribute = attribute;
            set("setvalue", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    XMLAttribute.this.attribute.setValue(argument.tojstring());
                    return NIL;
                }
            });
            set("getvalue", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(XMLAttribute.this.attribute.getValue());
                }
            });
        }

        public Attr getAttribute() {
            return attribute;
        }
    }

    /**
     * Each instance owns one empty DOM document; elements and attributes created through it belong
     * to that document.
     */
    public static class XMLDocument extends LuaTable {

        private final Document document;

        public XMLDocument(WeakReference<FragmentActivity> activityRef, Script script) {
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = factory.newDocumentBuilder();
                document = docBuilder.newDocument();
            } catch (ParserConfigurationException e) {
                throw new LuaError(e);
            }
            set("createattribute", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Attr attribute;
                    // One argument creates a plain attribute. Otherwise the arguments are prefix,
                    // name and value, e.g. ("p", "id", "7") gives an attribute named "p:id" with
                    // value "7".
                    if (args.narg() == 1) {
                        // Unqualified name
                        attribute = XMLDocument.this.document.createAttribute(args.arg(1).tojstring());
                    } else {
                        // Qualified name. It needs to be of the form prefix:name
                        attribute = XMLDocument.this.document.createAttribute(args.arg(1).tojstring() + ':' + args.arg(2).tojstring());
                        // Only the qualified form sets a value here; a one-argument attribute
                        // starts empty until setvalue is called.
                        attribute.setValue(args.arg(3).tojstring());
                    }
                    return new XMLAttribute(attribute);
                }
            });
            set("createelement", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    Element element;
                    // One argument creates a plain element. Otherwise the arguments are prefix,
                    // local name and namespace URI, e.g. ("p", "item", uri) gives "p:item" in that
                    // namespace.
                    if (args.narg() == 1) {
                        // Unqualified name
                        element = XMLDocument.this.document.createElement(args.arg(1).tojstring());
                    } else {
                        // Qualified name. It needs to be of the form prefix:localName
                        element = XMLDocument.this.document.createElementNS(args.arg(3).tojstring(),
                                args.arg(1).tojstring() + ':' + args.arg(2).tojstring());
                    }
                    return new XMLElement(element);
                }
            });
            set("appendchild", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // One argument must be an XMLElement; two arguments are a processing
                    // instruction's target and data. Nodes appear in append order, so instructions
                    // meant to precede the root must be appended before it. DOM allows only one
                    // root element.
                    if (args.narg() == 1) {
                        // Normal child
                        XMLDocument.this.document.appendChild(((XMLElement) args.arg(1)).getElement());
                    } else {
                        // Processing instructions
                        XMLDocument.this.document.appendChild(XMLDocument.this.document.createProcessingInstruction(args.arg(1).tojstring(),
                                args.arg(2).tojstring()));
                    }
                    return NIL;
                }
            });
            set("save", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue arg) {
                    // Only the last path segment is kept, e.g. "../out/list.xml" becomes
                    // "list.xml".
                    String filename = FilenameUtils.getName(arg.tojstring());
                    ScriptLibraryFileUtils.writeFileToDocumentsFolder(activityRef, script, filename, documentToXML());
                    return NIL;
                }
            });
        }

        public Document getDocument() {
            return document;
        }

        private String documentToXML() {
            try {
                StringWriter stringWriter = new StringWriter();
                Transformer transformer = TransformerFactory.newInstance().newTransformer();
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                // Sets a two-space indent width on transformers that honour this Apache output
                // property; INDENT alone does not fix the width.
                transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
                transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
                transformer.setOutputProperty(OutputKeys.METHOD, "xml");
                transformer.setOutputProperty(OutputKeys.INDENT, "yes");
                transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
                transformer.transform(new DOMSource(document), new StreamResult(stringWriter));
                return stringWriter.toString();
            } catch (Exception ex) {
                // Any serialisation failure reaches the script as a LuaError.
                throw new LuaError(ex);
            }
        }

        @Override
        public String tojstring() {
            return documentToXML();
        }
    }

    public static class HttpRequest extends LuaTable {

        private Map<String, String> headers = new HashMap<>();
        private String errorMessage = null;

        public HttpRequest(WeakReference<FragmentActivity> c, Script script) {
            setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {
                {
                    set("accept", new ScriptLibraryUtils.PropertiesMetatable.Property() {
                        @Override
                        LuaValue get() {
                            // Returns the current value of the Accept header.
                            return headers.containsKey("Accept") ? valueOf(headers.get("Accept")) : NIL;
                        }
                        @Override
                        void set(LuaValue value) {
                            // Sets the Accept header to the provided value.
                            headers.put("Accept", value.tojstring());
                        }
                    });
                    set("messageerror", () -> {
                        // If an error message is returned, returns it. Otherwise, returns nil.
                        return errorMessage != null ? valueOf(errorMessage) : NIL;
                    });
                }
            });
            set("addheader", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue key, LuaValue value) {
                    headers.put(key.tojstring(), value.tojstring());
                    return NIL;
                }
            });
            set("clearheader", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Removes all the headers but the Accept one, if defined.
                    String acceptHeaderIfDefined = headers.get("Accept");
                    // A new map rather than clear(). The accept property and the send calls read
                    // the headers field on every use, so they all see this map.
                    headers = new HashMap<>();
                    if (acceptHeaderIfDefined != null) {
                        headers.put("Accept", acceptHeaderIfDefined);
                    }
                    return NIL;
                }
            });
            set("sendget", new TwoArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue jsonResult) {
                    // Reset first, so messageerror reports only the failure of the most recent
                    // send call.
                    errorMessage = null;
                    try {
                        String result = Request.requestStringSync(url.tojstring(), headers, "GET", null);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        // Only IOException becomes nil; any other exception leaves this call.
                        return NIL;
                    }
                }
            });
            set("sendpost", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue body, LuaValue jsonResult) {
                    errorMessage = null;
                    try {
                        Object bodyJSON = ScriptLibraryUtils.getJsonFromLuaValue(body);
                        String result = Request.requestStringSync(url.tojstring(), headers, "POST", bodyJSON);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        return NIL;
                    }
                }
            });
            set("sendform", new ThreeArgFunction() {
                @Override
                public LuaValue call(LuaValue url, LuaValue fields, LuaValue jsonResult) {
                    errorMessage = null;
                    try {
                        String formData = "";
                        // A null map means fields could not be read as a string map; its string
                        // form is then sent unchanged as an already encoded body.
                        Map<String,String> fieldsMap = ScriptLibraryUtils.getStringsMapFromLuaValue(fields);
                        if (fieldsMap != null) {
                            // Fields are provided as a map
                            for (String key : fieldsMap.keySet()) {
                                if (!StringUtils.isEmpty(formData))
                                    formData += "&";
                                // URLEncoder turns spaces into '+' and escapes '&' and '=', e.g.
                                // {a="x y", b="1&2"} gives "a=x+y&b=1%262". Pair order follows
                                // HashMap iteration and is not the order written in the script.
                                formData += URLEncoder.encode(key, "UTF-8") + '=' + URLEncoder.encode(fieldsMap.get(key), "UTF-8");
                            }
                        } else {
                            // The fields are already encoded
                            formData = fields.tojstring();
                        }
                        String result = Request.requestStringSync(url.tojstring(), headers, "POST", formData);
                        return getResponse(result, ScriptLibraryUtils.isTruthy(jsonResult));
                    } catch (IOException ex) {
                        // An exception occurred. Returns nil and stores the error message.
                        errorMessage = ex.getMessage();
                        return NIL;
                    }
                }
            });
        }

        /**
         * The object parse is tried first and the array parse only after it fails; if neither
         * parses, the raw text is handed on as a plain value.
         */
        private static LuaValue getResponse(String response, boolean jsonResult) {
            if (jsonResult) {
                try {
                    // First, attempts to parse as JSONObject (e.g. { "abc": 123 })
                    JSONObject json = new JSONObject(response);
                    return ScriptLibraryUtils.getLuaValueFromJson(json);
                } catch (JSONException e) {
                    // Not a JSONObject
                    try {
                        // If not, attempts to parse as JSONArray (e.g. [ { "abc": 123 }, "def" ])
                        JSONArray json = new JSONArray(response);
                        return ScriptLibraryUtils.getLuaValueFromJson(json);
                    } catch (JSONException e2) {
                        // Still not success. Returns a LuaValue that is a simple string holding the response as-is
                        return ScriptLibraryUtils.getLuaValueFromJson(response);
                    }
                }
            } else {
                // Returns a Lua string holding the response as-is
                return valueOf(response);
            }
        }
    }

    public static class FileInfo extends LuaTable {
        public FileInfo(final String path) {
            set("name", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(FilenameUtils.getName(path));
                }
            });
            set("dimension", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always 0
                    return valueOf(0);
                }
            });
            set("convertfiletobase64", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always an empty string
                    return valueOf("");
                }
            });
            set("convertfiletobase64zip", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Always an empty string
                    return valueOf("");
                }
            });
        }
    }

    public static class DataSync extends LuaTable {
        public DataSync(List<Pair<String,String>> datalist) {
            // Each pair becomes a table with tablename taken from the first value and gguid from
            // the second, in list order.
            LuaValue[] elements = new LuaValue[datalist.size()];
            for (int i = 0; i < datalist.size(); i++) {
                elements[i] = new LuaTable();
                elements[i].set("tablename", datalist.get(i).first);
                elements[i].set("gguid", datalist.get(i).second);
            }
            set("datalist", listOf(elements));
        }
    }

    public static class FormTable extends LuaTable {
        public final List<SynconeCampo> fields = new ArrayList<>();
        public final List<Map<String,SynconeCampo>> rows = new ArrayList<>();
        private String title = "formtable";
        private final String uid;
        private final Script script;

        public FormTable(WeakReference<Context> c, Script script) {
            // A random uid ties this table to the activity started for it and to its dismissal
            // event.
            uid = UUID.randomUUID().toString();
            this.script = script;
            set("addtextcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    addField(0, args);
                    return NIL;
                }
            });
            set("addnumbercolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(10, args);
                    // ND receives the fifth argument; toint gives 0 when that argument is absent
                    // or not a number, and the same holds for currency columns.
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("addcheckcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    addField(4, args);
                    return NIL;
                }
            });
            set("addcurrencycolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(5, args);
                    try {
                        field.setJsonParametri(field.getJsonParametriOrEmpty().put("ND", args.arg(5).toint()));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatecolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    // The three date-related columns share one type and are told apart only by the
                    // dtype style value.
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "data"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatehourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "dataora"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("addhourcolumn", new VarArgFunction() {
                @Override
                public Varargs invoke(Varargs args) {
                    SynconeCampo field = addField(18, args);
                    try {
                        field.setJsonStile(field.getJsonStileOrEmpty().put("dtype", "ora"));
                    } catch (JSONException ex) { /* ignore */ }
                    return NIL;
                }
            });
            set("adddatarow", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    Map<String, SynconeCampo> row = new HashMap<>();
                    for (SynconeCampo field : fields) {
                        // Rows are keyed by column name, so two columns with the same name share
                        // one cell. Columns added later do not appear in rows that already exist.
                        row.put(field.getNomeCampo(), new SynconeCampo(field, null, null, null));
                    }
                    rows.add(row);
                    // The DataRow wraps the same map stored in rows, so values set through it are
                    // kept in the table.
                    return new DataRow(null, "_", row, FormTable.this.script);
                }
            });
            set("getrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // New DataRow wrappers are built on every call, but they all wrap the stored
                    // row maps.
                    LuaValue[] rows = new LuaValue[FormTable.this.rows.size()];
                    for (int i = 0; i < rows.length; i++) {
                        rows[i] = new DataRow(null, "_", FormTable.this.rows.get(i), FormTable.this.script);
                    }
                    return listOf(rows);
                }
            });
            set("countrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    return valueOf(rows.size());
                }
            });
            set("clearrows", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    rows.clear();
                    return NIL;
                }
            });
            set("clearcolumns", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    // Existing rows keep their cells; only later rows and the form see the reduced
                    // column list.
                    fields.clear();
                    return NIL;
                }
            });
            set("closewithx", LuaBoolean.valueOf(true));
            set("show", new ZeroArgFunction() {
                @Override
                public LuaValue call() {
                    final Context context = c.get();
                    if (context != null) {
                        // The FormTable is posted sticky because the activity is started
                        // afterwards and must still be able to pick it up, matching it by the
                        // formTableUID extra.
                        script.runOnUiThread(() -> {
                            EventBus.getDefault().register(FormTable.this);
                            EventBus.getDefault().postSticky(FormTable.this);
                            context.startActivity(new Intent(context, ScriptFormTableActivity.class)
                                    .putExtra("formTableUID", uid));
                        });
                        // Suspends the script until onDismiss resumes it. When the context has
                        // already been collected, show returns at once without opening anything or
                        // yielding.
                        script.yield();
                    }
                    return NIL;
                }
            });
            set("setwidth", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // NOT IMPLEMENTED
                    return NIL;
                }
            });
            set("setheight", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    // NOT IMPLEMENTED
                    return NIL;
                }
            });
            set("settitle", new OneArgFunction() {
                @Override
                public LuaValue call(LuaValue argument) {
                    FormTable.this.title = argument.tojstring();
                    return NIL;
                }
            });
        }

        public String getUid() {
            return uid;
        }

        public String getTitle() {
            return title;
        }

        public List<SynconeCampo> getFields() {
            return fields;
        }

        public List<Map<String, SynconeCampo>> getRows() {
            return rows;
        }

        @Subscribe(threadMode = ThreadMode.MAIN)
        public void onDismiss(ScriptFormTableActivity.DismissEvent ev) {
            if (ev.formTableUID.equals(uid)) {
                // Unregistering here lets a later show register again, since EventBus rejects
                // registering a subscriber that is already registered.
                EventBus.getDefault().unregister(this);
                set("closewithx", LuaBoolean.valueOf(ev.closeWithX));
                script.resume();
            }
        }

        /**
         * Arguments are name, label, width, visible, then any type-specific values, with the edit
         * flag always last.
         */
        private SynconeCampo addField(int type, Varargs args) {
            SynconeCampo field = new SynconeCampo(args.arg(1).tojstring(), type, null, null, null);
            field.setEtichetta(args.arg(2).tojstring());
            field.setEtichettaColonna(field.getEtichetta());
            // A missing or non-numeric width falls back to 150.
            field.setLarghezzaColonna(args.arg(3).optint(150));
            field.setVisualizzaColonna(ScriptLibraryUtils.isTruthy(args.arg(4)));
            // Visible columns get every view permission bit; hidden ones get none.
            field.setPermessiVisualizzazione(field.getVisualizzaColonna() ? Integer.MAX_VALUE /* all permissions */ : 0);
            // Editability is read from the last argument actually passed, not a fixed position.
            // For number and currency columns that is normally the sixth argument; if it is left
            // out, the fifth (the ND value) decides instead.
            field.setPermessiEditazione(ScriptLibraryUtils.isTruthy(args.arg(args.narg())) ? Integer.MAX_VALUE : 0);
            // Positions are 1-based and follow insertion order. After clearcolumns, numbering
            // restarts at 1.
            field.setIndice(fields.size() + 1);
            field.setIndiceColonna(field.getIndice());
            fields.add(field);
            return field;
        }
    }

}
