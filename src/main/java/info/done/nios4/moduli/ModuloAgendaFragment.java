/*
 * Shows the module's records through DataListAgendaMultiAdapter instead of the parent's adapter.
 * It hides the calendar mode button and shows the list one.
 */
package info.done.nios4.moduli;

import android.view.LayoutInflater;

import androidx.annotation.NonNull;

import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.DataListAdapter;
import info.done.nios4.moduli.common.DataListAgendaMultiAdapter;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;

/**
 * Agenda screen of a formtype 3 module: one card per event (DOB title, DDES description, time,
 * assigned users) under a header per day.
 */
public class ModuloAgendaFragment extends ModuloAnagraficaFragment {

    @NonNull
    @Override
    public DataListAdapter setupAdapter(LayoutInflater inflater) {
        return new DataListAgendaMultiAdapter(inflater, moduloInfo);
    }

    @Override
    public void load() {
        Syncone syncone = getContext() != null ? DatabaseManager.getCurrentSyncone(getContext()) : null;
        // Runs before super.load so the adapter is set to show user labels before records are
        // bound. It is skipped when there is no context or no current database.
        if (syncone != null) ((DataListAgendaMultiAdapter) adapter).setShowUserLabelsForUTA(syncone, true);
        super.load();
    }

    @Override
    public void setModeButtonsVisibility() {
        super.setModeButtonsVisibility();
        // Set after the parent's own settings, so these two choices override them.
        ViewUtils.setVisibility(asListButton, true);
        ViewUtils.setVisibility(asCalendarButton, false);
    }
}
