/*
 * Parses an Android NDEF record into the app's record models by its TNF and type. Text, URI and
 * Smart Poster records are decoded field by field; a Smart Poster's inner message is parsed by
 * calling the same method again. Absolute URI and external records become text, and any other kind
 * falls back to a plain BaseRecord holding the payload read as UTF-8.
 */
package info.done.nios4.utils.nfc.factory;

import android.nfc.NdefMessage;
import android.nfc.NdefRecord;

import info.done.nios4.utils.nfc.model.BaseRecord;
import info.done.nios4.utils.nfc.model.NDEFExternalType;
import info.done.nios4.utils.nfc.model.RDTSpRecord;
import info.done.nios4.utils.nfc.model.RDTTextRecord;
import info.done.nios4.utils.nfc.model.RDTUrlRecord;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Turns an NDEF record into its model; null for an empty record.
 */
public final class NDEFRecordFactory {

    // URI identifier codes of the NFC Forum URI record type
    private static final String[] URI_PREFIXES = {"", "http://www.", "https://www.", "http://", "https://", "tel:",
            "mailto:", "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
            "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:", "btspp://",
            "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:", "urn:epc:tag:",
            "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};

    public static BaseRecord createRecord(NdefRecord record) throws Exception {
        byte[] payload = record.getPayload();
        switch (record.getTnf()) {
            case NdefRecord.TNF_EMPTY:
                return null;
            case NdefRecord.TNF_WELL_KNOWN:
                if (Arrays.equals(record.getType(), NdefRecord.RTD_TEXT)) {
                    RDTTextRecord text = new RDTTextRecord();
                    // Status byte: the low six bits give the language code's length, the top bit
                    // selects UTF-16 over UTF-8.
                    int status = payload[0];
                    int languageLength = status & 0x3F;
                    text.language = new String(payload, 1, languageLength, StandardCharsets.US_ASCII);
                    // Example: status 0x02 with "en" after it, so the text starts at byte 3 and is
                    // read as UTF-8.
                    text.payload = new String(payload, 1 + languageLength, payload.length - 1 - languageLength,
                            (status & 0x80) != 0 ? StandardCharsets.UTF_16 : StandardCharsets.UTF_8);
                    return text;
                } else if (Arrays.equals(record.getType(), NdefRecord.RTD_URI)) {
                    RDTUrlRecord url = new RDTUrlRecord();
                    // Masked to read the code as unsigned; a code past the table adds no prefix.
                    int code = payload[0] & 0xFF;
                    url.prefix = code < URI_PREFIXES.length ? URI_PREFIXES[code] : "";
                    url.url = url.prefix + new String(payload, 1, payload.length - 1, StandardCharsets.UTF_8);
                    url.payload = url.url;
                    return url;
                } else if (Arrays.equals(record.getType(), NdefRecord.RTD_SMART_POSTER)) {
                    RDTSpRecord sp = new RDTSpRecord();
                    for (NdefRecord inner : new NdefMessage(payload).getRecords()) {
                        // The "t" record holds the poster's type and is stored, not added to the
                        // records.
                        if (inner.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(inner.getType(), new byte[]{'t'})) {
                            sp.type = new String(inner.getPayload(), StandardCharsets.UTF_8);
                            continue;
                        }
                        BaseRecord r = createRecord(inner);
                        // The first text record found gives the poster's language.
                        if (r instanceof RDTTextRecord && sp.language == null) {
                            sp.language = ((RDTTextRecord) r).language;
                        }
                        if (r != null) sp.records.add(r);
                    }
                    return sp;
                }
                // Other well-known types fall through to the plain BaseRecord.
                break;
            case NdefRecord.TNF_ABSOLUTE_URI:
                RDTUrlRecord url = new RDTUrlRecord();
                // For an absolute URI record the URI is carried in the type field, not the
                // payload.
                url.url = url.payload = new String(record.getType(), StandardCharsets.UTF_8);
                return url;
            case NdefRecord.TNF_EXTERNAL_TYPE:
                NDEFExternalType ext = new NDEFExternalType();
                ext.extContent = ext.payload = new String(payload, StandardCharsets.UTF_8);
                return ext;
        }
        BaseRecord base = new BaseRecord();
        base.payload = new String(payload, StandardCharsets.UTF_8);
        return base;
    }
}
