/*
 * Builds agenda lists on top of the data list adapter. When the table fields are loaded, the
 * module's param is read to find the start, end and all-day fields, which are added to the fetched
 * fields, and the start field is moved to the front of the ordering. Rows then group under one
 * header per calendar day of their start, and getDatePosition finds where a given day begins.
 */
package info.done.nios4.moduli.common;

import android.content.ContentValues;
import android.view.LayoutInflater;

import androidx.recyclerview.widget.RecyclerView;

import info.done.nios4.espressioni.Operazionale;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeJSONUtils;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Agenda list (formtype 3): rows sorted by their start date, under one header per day. The
 * module's param names the fields: DINI start, DFIN end, DALLDAY the all-day flag (dates are tids).
 */
public class DataListAgendaAdapter extends DataListAdapter {

    protected String campoDataInizio = null;
    protected String campoDataFine = null;
    protected String campoAllDay = null;

    public DataListAgendaAdapter(LayoutInflater inflater, ContentValues modulo) {
        super(inflater, modulo);
    }

    @Override
    protected void loadTableOrderingAndSearchFields(Syncone syncone, Map<String, ContentValues> tableFields, JSONObject extraData) {
        super.loadTableOrderingAndSearchFields(syncone, tableFields, extraData);
        // Reset first, so a reload for a module without these keys keeps no field from an earlier
        // load.
        campoDataInizio = campoDataFine = campoAllDay = null;
        if (modulo == null) return;
        // optString gives an empty string for a missing key, which campo then turns into null.
        JSONObject param = SynconeJSONUtils.parseJSONObject(modulo.getAsString("param"));
        campoDataInizio = campo(tableFields, param.optString("DINI"));
        campoDataFine = campo(tableFields, param.optString("DFIN"));
        campoAllDay = campo(tableFields, param.optString("DALLDAY"));
        if (campoDataInizio != null) {
            // The start date sorts the agenda before any other ordering.
            tableOrderingInfos.remove(campoDataInizio);
            tableOrderingInfos.put(0, campoDataInizio, true);
        }
    }

    /** The field named by the expression key, when the table has it (it is then fetched). */
    private String campo(Map<String, ContentValues> tableFields, String key) {
        String field = Operazionale.nomeCampoInChiaveEspressione(key);
        if (StringUtils.isBlank(field) || !tableFields.containsKey(field)) return null;
        requiredFields.add(field);
        return field;
    }

    private Date getDataInizio(int position) {
        long tid = SynconeCampo.objToLong(data.get(position).get(campoDataInizio));
        // A tid of 0 means the row has no start date, and yields null.
        return tid == 0 ? null : SynconeUtils.getDateFromTid(tid);
    }

    /** First row starting on the day of date or later; -1 when there is none. */
    public int getDatePosition(Date date) {
        if (campoDataInizio == null) return -1;
        // date is truncated to midnight of its day in the default time zone, so a row starting
        // earlier that same day still matches. The first match is the earliest only because rows
        // are ordered by their start.
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        for (int k = 0; k < data.size(); k++) {
            Date inizio = getDataInizio(k);
            if (inizio != null && !inizio.before(day.getTime())) return k;
        }
        return -1;
    }

    @Override
    public Object[] getSections() {
        return new String[0];
    }

    /** Rows of one day share a header: the id is the day as yyyyMMdd, -1 without a date. */
    @Override
    public long getHeaderId(int position) {
        Date inizio = campoDataInizio == null ? null : getDataInizio(position);
        if (inizio == null) return -1;
        Calendar c = Calendar.getInstance();
        c.setTime(inizio);
        // Calendar.MONTH counts from 0, hence the +1: day 5 of month index 2 in year Y gives
        // Y*10000 + 305.
        return c.get(Calendar.YEAR) * 10000L + (c.get(Calendar.MONTH) + 1) * 100L + c.get(Calendar.DAY_OF_MONTH);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The header text comes from this position's own start date in the locale's full date
        // format, and is empty when the row has no date.
        Date inizio = getDataInizio(position);
        ((HeaderVH) holder).label.setText(inizio == null ? "" : DateFormat.getDateInstance(DateFormat.FULL).format(inizio));
    }
}
