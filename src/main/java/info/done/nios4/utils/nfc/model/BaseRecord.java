/*
 * Base model of a parsed NDEF record, also used for unrecognised kinds.
 */
package info.done.nios4.utils.nfc.model;

/**
 * An NDEF record read from a tag: the tag id and the payload as text.
 */
public class BaseRecord {
    public byte[] id;
    public String payload;
}
