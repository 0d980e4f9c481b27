/*
 * Shows a date picker seeded from the field's stored value and turns the chosen day back into a
 * stored value. One calendar is seeded when the view is built and reused when the value is read,
 * so the view must exist before getCampoEditorValue runs.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.util.Calendar;

/**
 * Editor di una data (tipo 18): il giorno scelto, con l'ora che il campo aveva
 */
public class CampoEditorDataFragment extends CampoEditorFragment {

  private DatePicker picker;
  /**
   * Starts at the current moment and keeps whatever time of day it was seeded with.
   */
  private final Calendar calendar = Calendar.getInstance();

  @Override
  protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    long tid = SynconeCampo.objToLong(campo.getObj());
    // Zero means no date is stored, so the calendar keeps the current moment.
    if (tid != 0) calendar.setTime(SynconeUtils.getDateFromTid(tid));
    picker = new DatePicker(inflater.getContext());
    picker.setId(R.id.campo_editor_date);
    picker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), null);
    return picker;
  }

  @Override
  protected Object getCampoEditorValue() {
    // Only year, month and day are overwritten, so hours, minutes and seconds stay as loaded (or
    // as of the view's creation when the field was empty).
    calendar.set(picker.getYear(), picker.getMonth(), picker.getDayOfMonth());
    return SynconeUtils.getTidFromDate(calendar.getTime());
  }

}
