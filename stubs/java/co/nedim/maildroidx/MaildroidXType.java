// Stand-in for MaildroidX (co.nedim.maildroidx), which no registry serves: the body types.
package co.nedim.maildroidx;

public enum MaildroidXType {
    PLAIN,
    HTML
}
