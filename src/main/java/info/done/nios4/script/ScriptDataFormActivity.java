/*
 * Builds a simple form from the sticky DataForm on the default EventBus, and accepts it only when
 * its UID equals the one in the intent. Each field gets a label and then either a read-only date
 * text or an EditText filled with its value; the EditTexts are kept per field. OK copies every
 * editor's text into its field before closing, and back closes without copying. Closing removes
 * the sticky form and posts a DismissEvent whose closeWithX tells the two ways apart.
 */
package info.done.nios4.script;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;
import info.done.syncone.SynconeUtils;

import java.text.DateFormat;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the form a script built (ScriptLibrary.DataForm, posted sticky) and lets the user fill
 * it in. Confirming writes the values into the form's fields; either way the waiting script gets
 * a DismissEvent.
 */
public class ScriptDataFormActivity extends AppCompatActivity {

    private ScriptLibrary.DataForm dataForm;
    /**
     * Only non-date fields get an editor, so only those are written when the form is confirmed.
     */
    private final Map<SynconeCampo, EditText> editors = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_data_form);

        String uid = getIntent().getStringExtra("dataFormUID");
        dataForm = EventBus.getDefault().getStickyEvent(ScriptLibrary.DataForm.class);
        // A missing form, or one with a different UID, finishes at once without removing the
        // sticky form and without posting a DismissEvent.
        if (dataForm == null || !dataForm.getUid().equals(uid)) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(dataForm.getTitle());
        LinearLayout fieldsView = findViewById(R.id.fields);
        for (SynconeCampo field : dataForm.getFields().valueList()) {
            TextView label = new TextView(this);
            label.setText(field.getEtichetta());
            fieldsView.addView(label);
            // Date fields become fixed text and are never added to editors.
            if (SynconeCampo.isTID(field.getTipoCampo())) {
                // Dates are shown, not edited, in this plain form
                TextView date = new TextView(this);
                // objToLong turns the stored value into a TID, formatted in the default locale's
                // date style with no time.
                date.setText(DateFormat.getDateInstance().format(SynconeUtils.getDateFromTid(SynconeCampo.objToLong(field.getObj()))));
                fieldsView.addView(date);
            } else {
                EditText editor = new EditText(this);
                // A null value starts as an empty field; any other value uses its toString.
                editor.setText(field.getObj() == null ? "" : field.getObj().toString());
                fieldsView.addView(editor);
                editors.put(field, editor);
            }
        }
        findViewById(R.id.ok).setOnClickListener(v -> {
            for (Map.Entry<SynconeCampo, EditText> e : editors.entrySet()) {
                // Every value is written back as a String, whatever the field type.
                e.getKey().setObj(e.getValue().getText().toString());
            }
            close(false);
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports closeWithX as true and leaves the fields as they were.
        close(true);
    }

    private void close(boolean closeWithX) {
        // dataForm is null only when no sticky form existed; then there is nothing to remove or
        // report.
        if (dataForm != null) {
            // Removed before the event is posted, so a later form screen cannot pick up this form
            // again.
            EventBus.getDefault().removeStickyEvent(dataForm);
            EventBus.getDefault().post(new DismissEvent(dataForm.getUid(), closeWithX));
        }
        finish();
    }

    public static class DismissEvent {
        public final String dataFormUID;
        public final boolean closeWithX;

        public DismissEvent(String dataFormUID, boolean closeWithX) {
            this.dataFormUID = dataFormUID;
            this.closeWithX = closeWithX;
        }
    }
}
