/*
 * A screen with one text field. Both the OK button and back post a BarcodeEvent on the default
 * EventBus and then finish.
 */
package info.done.nios4.script;

import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import info.done.nios4.R;

import org.greenrobot.eventbus.EventBus;

/**
 * Stand-in barcode scanner: a camera can't be had here, so the code is typed in. The read code,
 * or "" when the screen is closed with back, goes to the waiting script as a BarcodeEvent.
 */
public class ScriptBarcodeScannerActivity extends AppCompatActivity {

    private EditText barcodeField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_script_barcode_scanner);
        barcodeField = findViewById(R.id.barcode);
        // The text is read when the button is clicked, without trimming.
        findViewById(R.id.ok).setOnClickListener(v -> close(barcodeField.getText().toString()));
    }

    @Override
    public void onBackPressed() {
        // super is never called here; close finishes the activity after posting the empty code.
        close("");
    }

    private void close(String barcode) {
        // A plain, non-sticky post made before finish, so only subscribers registered at this
        // moment receive it.
        EventBus.getDefault().post(new BarcodeEvent(barcode));
        finish();
    }

    public static class BarcodeEvent {
        public final String barcode;

        public BarcodeEvent(String barcode) {
            this.barcode = barcode;
        }
    }
}
