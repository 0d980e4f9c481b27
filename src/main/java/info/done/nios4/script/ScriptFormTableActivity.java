/*
 * Builds an editable grid from the sticky FormTable on the default EventBus, and accepts it only
 * when its UID equals the one in the intent. Columns not marked visible are left out of the header
 * and out of every row, and a row with no cell for a column adds no field for it. Each shown cell
 * gets an EditText kept in editors. OK writes every editor's text into its cell and closes, and
 * back closes without writing. Closing removes the sticky table and posts a DismissEvent that
 * records which way the screen was left.
 */
package info.done.nios4.script;

import android.os.Bundle;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;
import info.done.syncone.SynconeCampo;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Shows the table a script built (ScriptLibrary.FormTable, posted sticky): a header of the
 * visible columns and one line a row of text fields. Confirming writes the cells back into the
 * rows; either way the waiting script gets a DismissEvent.
 */
public class ScriptFormTableActivity extends AppCompatActivity {

    private ScriptLibrary.FormTable formTable;
    private final Map<SynconeCampo, EditText> editors = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_form_table);

        String uid = getIntent().getStringExtra("formTableUID");
        formTable = EventBus.getDefault().getStickyEvent(ScriptLibrary.FormTable.class);
        // A missing table, or one with a different UID, finishes at once without removing the
        // sticky table and without posting a DismissEvent.
        if (formTable == null || !formTable.getUid().equals(uid)) {
            finish();
            return;
        }

        ((TextView) findViewById(R.id.title)).setText(formTable.getTitle());
        TableLayout table = findViewById(R.id.table);
        TableRow header = new TableRow(this);
        for (SynconeCampo column : formTable.getFields()) {
            // Only columns marked visible get a header label.
            if (!column.getVisualizzaColonna()) continue;
            TextView label = new TextView(this);
            label.setText(column.getEtichetta());
            header.addView(label);
        }
        table.addView(header);
        for (Map<String, SynconeCampo> row : formTable.getRows()) {
            TableRow line = new TableRow(this);
            for (SynconeCampo column : formTable.getFields()) {
                // Cells are found by the column's field name, so each row map must key its cells
                // by getNomeCampo.
                SynconeCampo cell = row.get(column.getNomeCampo());
                if (!column.getVisualizzaColonna() || cell == null) continue;
                EditText editor = new EditText(this);
                editor.setText(cell.getObj() == null ? "" : cell.getObj().toString());
                line.addView(editor);
                // Keyed by the cell object, one entry for each cell on screen.
                editors.put(cell, editor);
            }
            table.addView(line);
        }
        findViewById(R.id.ok).setOnClickListener(v -> {
            for (Map.Entry<SynconeCampo, EditText> e : editors.entrySet()) {
                // The text is written back as a String, whatever the column type.
                e.getKey().setObj(e.getValue().getText().toString());
            }
            close(false);
        });
    }

    @Override
    public void onBackPressed() {
        // Back reports closeWithX as true and leaves the cells unchanged.
        close(true);
    }

    private void close(boolean closeWithX) {
        if (formTable != null) {
            // Removed before the event is posted, so a later table screen cannot pick up this
            // table again.
            EventBus.getDefault().removeStickyEvent(formTable);
            EventBus.getDefault().post(new DismissEvent(formTable.getUid(), closeWithX));
        }
        finish();
    }

    public static class DismissEvent {
        public final String formTableUID;
        public final boolean closeWithX;

        public DismissEvent(String formTableUID, boolean closeWithX) {
            this.formTableUID = formTableUID;
            this.closeWithX = closeWithX;
        }
    }
}
