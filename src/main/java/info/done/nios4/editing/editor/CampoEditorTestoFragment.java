/*
 * Edits a field as plain text, or as a signed decimal number when its type is numeric and not a
 * TID. It shows the stored value on first creation, and on reading back it parses numbers and
 * rounds them unless the type is real.
 */
package info.done.nios4.editing.editor;

import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

/**
 * Editor di testo (e, con la tastiera numerica, dei numeri)
 */
public class CampoEditorTestoFragment extends CampoEditorFragment {

  protected EditText value;

  @Override
  protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_campo_editor_testo, container, false);
    value = v.findViewById(R.id.value);
    if (isNumero()) {
      value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
    }
    // Filled only on first creation, because after recreation the EditText restores the text the
    // user had typed.
    if (savedInstanceState == null)
      value.setText(campo.isEmpty() ? "" : campo.getObj().toString());
    return v;
  }

  @Override
  protected Object getCampoEditorValue() {
    String testo = value.getText().toString();
    if (isNumero()) {
      // A comma is read as the decimal separator, so " 3,5 " becomes 3.5. Integer types then get
      // Math.round, which gives a long 4.
      double numero = SynconeCampo.objToDouble(testo.trim().replace(',', '.'));
      return SynconeCampo.isRealNumber(campo.getTipoCampo()) ? (Object) numero : (Object) Math.round(numero);
    }
    return testo;
  }

  private boolean isNumero() {
    return SynconeCampo.isNumber(campo.getTipoCampo()) && !SynconeCampo.isTID(campo.getTipoCampo());
  }

}
