/*
 * Waits for an NFC tag while this activity is in the foreground, turns the tag's NDEF records into
 * BaseRecord objects, and hands them back in a ResultEvent on the default EventBus. The lifecycle
 * drives the flow: onStart checks for an enabled adapter, onResume and onPause turn foreground
 * dispatch on and off, and a scanned tag arrives through onNewIntent into nfcRead. Closing goes
 * through onBackPressed, whether it follows a read, a missing adapter, NFC left disabled or a tap
 * on the overlay; onBackPressed posts the shared result list with the caller's programUID.
 */
package info.done.nios4.utils.nfc;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.Settings;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import icepick.Icepick;

import info.done.nios4.R;
import info.done.nios4.utils.nfc.factory.NDEFRecordFactory;
import info.done.nios4.utils.nfc.model.BaseRecord;
import info.done.nios4.utils.nfc.model.RDTSpRecord;
import info.done.nios4.utils.ui.ActivityUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The NFC Reading Activity. Responsible for finding the right NFC adapter, for reading
 * the data and for parsing the data according to the expected type. If hardware's not present,
 * then just do nothing and return.
 */
public class NfcReaderActivity extends AppCompatActivity {

    /**
     * Set the first time onStart finds NFC disabled and sends the user to settings; it is
     * package-private so the Icepick injector can save and restore it.
     */
    boolean nfcAdapterEnableRequested = false;

    private PendingIntent nfcPendingIntent;
    private NfcAdapter nfcAdapter;
    private IntentFilter[] nfcIntentFiltersArray;

    /**
     * Filled by nfcRead and posted from onBackPressed; it stays empty if the activity closes
     * before a tag is read.
     */
    private List<BaseRecord> result = new ArrayList<>();

    /**
     * Taken from the launching intent's "programUID" extra and echoed in ResultEvent, so the
     * waiting program can pick out its own result.
     */
    private String programUID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nfc);
        // Must run before the animator below, which targets the bound nfcIcon.
        ButterKnife.bind(this);

        Icepick.restoreInstanceState(this, savedInstanceState);

        programUID = getIntent().getStringExtra("programUID");

        // The opening fade is applied only on first creation, not on recreation.
        if (savedInstanceState == null) {
            ActivityUtils.overrideTransitionOpenWithFade(this);
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            ActivityUtils.lockCurrentOrientation(this);
        }

        // Single-top sends a scanned tag back to this instance through onNewIntent instead of
        // starting a new activity. On newer API levels the PendingIntent must state its
        // mutability, and it has to be mutable so the system can add the tag extras.
        nfcPendingIntent = PendingIntent.getActivity(this, 0,
                new Intent(this, NfcReaderActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? PendingIntent.FLAG_MUTABLE : 0);

        // ACTION_TAG_DISCOVERED with the default category matches any tag, whatever its technology
        // or content.
        IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
        ndef.addCategory(Intent.CATEGORY_DEFAULT);
        nfcIntentFiltersArray = new IntentFilter[] { ndef, };

        int from = getResources().getColor(R.color.grey_light);
        int to = Color.BLACK;
        // Pulses the icon from light grey to black over 800 ms and back, repeating without end.
        ObjectAnimator colorFade = ObjectAnimator.ofObject(nfcIcon, "colorFilter", new ArgbEvaluator(), from, to);
        colorFade.setDuration(800);
        colorFade.setRepeatMode(ObjectAnimator.REVERSE);
        colorFade.setRepeatCount(ObjectAnimator.INFINITE);
        colorFade.start();
    }

    @Override
    protected void onStart() {
        super.onStart();

        nfcAdapter = NfcAdapter.getDefaultAdapter(this);

        // Without NFC hardware the activity closes at once and posts an empty result.
        if (nfcAdapter == null) {
            close();
        } else if (!nfcAdapter.isEnabled()) {
            // onStart runs again when the user returns from settings; if NFC is still off on that
            // second pass, the activity closes.
            if (nfcAdapterEnableRequested) {
                close();
            } else {
                nfcAdapterEnableRequested = true;
                startActivity(new Intent(Settings.ACTION_NFC_SETTINGS));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (nfcAdapter != null && nfcAdapter.isEnabled()) {
            // Foreground dispatch gives this activity priority for tags while it is resumed;
            // onPause turns it off again.
            nfcAdapter.enableForegroundDispatch(this, nfcPendingIntent, nfcIntentFiltersArray, null);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

        nfcRead(intent);
    }

    private void nfcRead(Intent intent) {
        String action = intent.getAction();

        try {
            if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)
                    || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
                // Each read replaces the records of any earlier one.
                result.clear();

                byte[] tagId = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID);

                // An array of NDEF messages or null.
                Parcelable[] rawMessages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);

                if (rawMessages != null) {
                    for (Parcelable rawMessage : rawMessages) {
                        NdefRecord[] records = ((NdefMessage) rawMessage).getRecords();

                        for (NdefRecord record : records) {
                            BaseRecord baseRecord = NDEFRecordFactory.createRecord(record);

                            // An RDTSpRecord holds nested records; each one is added on its own
                            // and stamped with the tag id.
                            if (baseRecord instanceof RDTSpRecord) {
                                // add each extracted record from a RDT service provider message
                                for (BaseRecord rec : ((RDTSpRecord) baseRecord).records) {
                                    rec.id = tagId;
                                    result.add(rec);
                                }
                            } else if (baseRecord != null) {
                                baseRecord.id = tagId;
                                result.add(baseRecord);
                            }
                        }
                    }
                }

                // Even if we don't read any NDEF messages, we still might have a tag id.
                if (result.isEmpty() && tagId != null) {
                    BaseRecord emptyRecord = new BaseRecord();
                    emptyRecord.id = tagId;
                    result.add(emptyRecord);
                }

                // A matching read closes the activity, which posts the result.
                close();
            }
        } catch (Exception e) {
            // Any failure while parsing shows a toast and leaves the activity open for another
            // scan; result may still hold the records collected before the failure.
            Timber.e(e);
            Toast.makeText(this, R.string.INVALID_DATA, Toast.LENGTH_SHORT).show();
        }
    }

    @BindView(R.id.nfc_icon)
    ImageView nfcIcon;

    /**
     * Tapping the overlay ends the scan through the same path as the back button.
     */
    @OnClick(R.id.overlay)
    void close() {
        onBackPressed();
    }

    @Override
    protected void onPause() {
        // Foreground dispatch must be disabled before the activity is paused.
        if (nfcAdapter != null) {
            nfcAdapter.disableForegroundDispatch(this);
        }
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The result is posted on every close, even when no tag was read.
        EventBus.getDefault().post(new ResultEvent(result, programUID));
        ActivityUtils.overrideTransitionCloseWithFade(this);
    }

    @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    Icepick.saveInstanceState(this, outState);
  }

    /**
     * Carries the records of the last read, possibly none, and the caller's programUID.
     */
    public static class ResultEvent {
        public final List<BaseRecord> results;
        public final String programUID;

        public ResultEvent(List<BaseRecord> results, String programUID) {
            this.results = results;
            this.programUID = programUID;
        }
    }

}
