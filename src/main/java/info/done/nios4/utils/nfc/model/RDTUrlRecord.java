/*
 * Model of a URI record; prefix stays empty without a known code.
 */
package info.done.nios4.utils.nfc.model;

/**
 * Well-known URI record: url is the whole URI, prefix the part given by the identifier code.
 */
public class RDTUrlRecord extends BaseRecord {
    public String url;
    public String prefix = "";
}
