/*
 * Model of an external-type record, its payload as text.
 */
package info.done.nios4.utils.nfc.model;

/**
 * External type record: extContent is the payload as text.
 */
public class NDEFExternalType extends BaseRecord {
    public String extContent;
}
