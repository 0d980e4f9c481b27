/*
 * Model of a Smart Poster: its inner records in order, and the language and type taken from them.
 */
package info.done.nios4.utils.nfc.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Well-known Smart Poster record: the records it holds, the language of its title and the
 * MIME type given by its "t" record.
 */
public class RDTSpRecord extends BaseRecord {
    public String language;
    public String type;
    /**
     * Empty records are left out.
     */
    public final List<BaseRecord> records = new ArrayList<>();
}
