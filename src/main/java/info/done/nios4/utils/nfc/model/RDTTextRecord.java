/*
 * Model of a text record and its language code.
 */
package info.done.nios4.utils.nfc.model;

/**
 * Well-known Text record: payload is the text, language its IANA code.
 */
public class RDTTextRecord extends BaseRecord {
    public String language;
}
