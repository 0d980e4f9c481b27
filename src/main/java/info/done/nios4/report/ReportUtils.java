/*
 * Builds the SynconeCampo fields of a report's parameter form, both the read-only category headers
 * and the parameters the user fills in.
 */
package info.done.nios4.report;

import info.done.syncone.SynconeCampo;

public final class ReportUtils {

    // Field type of a category header among a report's parameters
    public static final int TIPO_INTESTAZIONE = 11;

    /**
     * A category header: a field of type 11 with no name, showing the label.
     */
    public static SynconeCampo buildParameterFieldHeader(String label, SynconeCampo.Owner owner) {
        // Empty name and null default: the header carries nothing but its label.
        SynconeCampo campo = new SynconeCampo("", TIPO_INTESTAZIONE, null, owner, null);
        campo.setEtichetta(label);
        // The header gets the same visibility mask as a parameter but an edit mask of 0, so it
        // stays read-only.
        campo.setPermessiVisualizzazione(0x7fffffffL);
        campo.setPermessiEditazione(0L);
        return campo;
    }

    /**
     * A report parameter the user fills in: visible and editable by everyone.
     */
    public static SynconeCampo buildParameterField(String name, String label, int type, int indice, Long defaultValue, SynconeCampo.Owner owner) {
        SynconeCampo campo = new SynconeCampo(name, type, defaultValue, owner, null);
        campo.setEtichetta(label);
        // Only parameters get an indice; headers keep whatever the constructor sets.
        campo.setIndice(indice);
        campo.setPermessiVisualizzazione(0x7fffffffL);
        campo.setPermessiEditazione(0x7fffffffL);
        return campo;
    }
}
