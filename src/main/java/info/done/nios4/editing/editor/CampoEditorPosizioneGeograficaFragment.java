package info.done.nios4.editing.editor;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.lorenzostanco.utils.Request;
import com.lorenzostanco.utils.ToastQueue;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.R;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.purchase.PurchaseUtils;
import info.done.nios4.utils.geo.GeoLocationDialogFragment;
import info.done.syncone.SynconeCampo;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Editor per il tipo di campo Posizione geografica
 */
public class CampoEditorPosizioneGeograficaFragment extends CampoEditorTestoFragment implements TextWatcher {


  /**
   * Buttons that are enabled and dimmed by refreshViews according to the current address and
   * coordinates.
   */
  private View buttonMap;
  private View buttonDirections;
  private View buttonSearch;

  /**
   * Together with valueLng, 0.0 means "no position". hasLocation treats exactly (0,0) as absent.
   */
  @State double valueLat = 0.0;
  @State double valueLng = 0.0;



  @Override
  protected View onCreateCampoEditorView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View v = inflater.inflate(R.layout.fragment_campo_editor_posizione_geografica, container, false);
    Icepick.restoreInstanceState(this, savedInstanceState);

    value = v.findViewById(R.id.value);
    buttonMap = v.findViewById(R.id.map);
    buttonDirections = v.findViewById(R.id.directions);
    buttonSearch = v.findViewById(R.id.search);

    // Valore
    if (savedInstanceState == null)
      value.setText(campo.isEmpty() ? "" : campo.getObj().toString());

    // ...aggiunge all'INPUT TYPE attuale la variante "indirizzo postale"
    value.setInputType(value.getInputType() | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);

    // ...pulsante che richiede l'impostazione della localizzazione
    value.addTextChangedListener(this);
    v.findViewById(R.id.location).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestLocation();
      }
    });

    // ...i pulsanti funzionali (geocoding = cerca indirizzo)
    buttonMap.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMap();
      }
    });
    buttonDirections.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openDirections();
      }
    });
    buttonSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        requestGeocoding();
      }
    });


    //
    // Legge le informazioni relative a LAT e LNG da eventuali sottocampi, se non c'è uno stato salvato
    //
    if (savedInstanceState == null && campiPerNome != null) {
      // Sub-fields are looked up by name prefix, e.g. "lat_indirizzo" and "lng_indirizzo". Both
      // must exist, otherwise the coordinates stay 0,0.
      SynconeCampo campoLat = campiPerNome.get("lat_" + campo.getNomeCampo());
      SynconeCampo campoLng = campiPerNome.get("lng_" + campo.getNomeCampo());
      if (campoLat != null && campoLng != null) {
        valueLat = SynconeCampo.objToDouble(campoLat.getObj());
        valueLng = SynconeCampo.objToDouble(campoLng.getObj());
      }
    }

    // Runs after the sub-fields are read, so the map buttons reflect the loaded coordinates.
    refreshViews();
    return v;
  }



  @Override
  public void onStart() {
    super.onStart();

    // Forza una volta in più l'aggiornamento dell'interfaccia.
    refreshViews();
  }


  @Override
  public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

  @Override
  public void onTextChanged(CharSequence s, int start, int before, int count) { }

  @Override
  public void afterTextChanged(Editable s) {
    // Pulisce latitudine e longitudine quando il campo viene (quasi) svuotato.
    if (s.length() < 2) {
      // Removing the address (fewer than 2 characters) also drops the coordinates, so map and
      // directions are disabled again.
      valueLat = 0.0;
      valueLng = 0.0;
      refreshViews();
    }
  }



  /// AUTOLOCALIZZAZIONE


  /**
   * Richiede l'impostazione automatica della localizzazione tramite un dialog. Il risultato arriva come evento di tipo
   * {@link info.done.nios4.utils.geo.GeoLocationDialogFragment.LocationConfirmEvent}.
   */
  private void requestLocation() {
    GeoLocationDialogFragment.newInstance().show(getChildFragmentManager(), null);
  }


  /**
   * Riceve la localizzazione automatica sotto forma di evento, imposta le coordinate e richiede al server MASTER
   * l'indirizzo corrispondente.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnLocationConfirmEvent(GeoLocationDialogFragment.LocationConfirmEvent e) {
    // Clearing the text fires afterTextChanged, which resets the coordinates. It must therefore
    // come before the new latitude and longitude are assigned, or they would be wiped.
    value.setText("");          // Prima di tutto: azzera il campo
    valueLat = e.getLocation().getLatitude();
    valueLng = e.getLocation().getLongitude();
    refreshViews();

    // ...fa la chiamata al server MASTER per effettuare la ricerca inversa
    MasterWS ws = new MasterWS(requireContext(), true, true, false);
    ws.addEventListener(new Request.EventListener<JSONObject>() {

      @Override
      public void onSuccess(String tag, JSONObject response) {
        // Uses only the first result's "formatted" text. An empty array, a missing object or a
        // blank text falls back to the location text from the dialog.
        JSONArray geocoding = response.optJSONArray("geocoding");
        if (geocoding != null && geocoding.length() > 0) {
          JSONObject geocodingObject = geocoding.optJSONObject(0);
          if (geocodingObject != null) {
            String formatted = geocodingObject.optString("formatted", "");
            if (StringUtils.isNotBlank(formatted)) {
              value.setText(formatted);
            }
            else {
              // Text shorter than 2 characters would trigger afterTextChanged and reset the
              // coordinates.
              value.setText(e.getLocationText());
            }
          }
          else {
            value.setText(e.getLocationText());
          }
        }
        else {
          value.setText(e.getLocationText());
        }
        refreshViews();
      }

      @Override
      public void onError(String tag, String errorCode, String message) {
        // In caso di errore si usa il testo della localizzazione
        value.setText(e.getLocationText());
        refreshViews();
      }

    });
    // Reverse search: the body carries the coordinates, e.g. "latlng": "45.46,9.19".
    ws.request("geocoding", getGeocodingQueryForMasterWS(), getGeocodingBodyLocationForMasterWS());
  }




  /**
   * Apre una mappa sul punto attuale
   */
  private void openMap() {
    // The button is already disabled without a position. This guard also covers direct calls.
    if (hasLocation()) {
      // Schema: "https://www.google.com/maps/search/?api=1&query=LAT,LNG"
      Uri.Builder builder = Uri.parse("https://www.google.com/maps/search/?api=1").buildUpon();
      // For example 45.46 and 9.19 give query "45.46,9.19". appendQueryParameter encodes the
      // value.
      builder.appendQueryParameter("query", Double.toString(valueLat) + "," + Double.toString(valueLng));
      openURL(builder.build());
    }
  }

  /**
   * Apre una mappa per le indicazioni, utilizzando il punto attuale come destinazione. NB: l'origine non indicata lascia al
   * sistema la libertà di scegliere automaticamente il punto di origine
   */
  private void openDirections() {
    if (hasLocation()) {
      // Schema: "https://www.google.com/maps/dir/?api=1&destination=LAT,LNG"
      Uri.Builder builder = Uri.parse("https://www.google.com/maps/dir/?api=1").buildUpon();
      // No origin is passed, so only the destination is fixed.
      builder.appendQueryParameter("destination", Double.toString(valueLat) + "," + Double.toString(valueLng));
      openURL(builder.build());
    }
  }

  /**
   * Nasconde la tastiera e apre l'URI con un'app esterna
   *
   * @param uri Oggetto di tipo "Uri" da aprire
   */
  private void openURL(Uri uri) {
    hideKeyboard();
    Intent request = new Intent(Intent.ACTION_VIEW, uri);
    startActivity(request);
  }

  /**
   * Richiede il "geocoding" (indirizzo => coordinate) al server MASTER
   */
  private void requestGeocoding() {
    // A blank address sends no request at all.
    if (StringUtils.isNotBlank(getCampoEditorValue().toString())) {
      MasterWS ws = new MasterWS(requireContext(), true, true, false);
      ws.addEventListener(new Request.EventListener<JSONObject>() {

        @Override
        public void onSuccess(String tag, JSONObject response) {
          JSONArray geocoding = response.optJSONArray("geocoding");
          if (geocoding != null && geocoding.length() > 0) {
            // Un solo elemento: scelto subito; altrimenti va fatta una scelta
            if (geocoding.length() == 1) {
              pickGeocodingObject(geocoding.optJSONObject(0));
            }
            else {
              String[] items = new String[geocoding.length()];
              for (int i = 0; i < geocoding.length(); i++) {
                JSONObject geocodingItem = geocoding.optJSONObject(i);
                // "???" keeps one entry per array element, so the index chosen in the dialog
                // matches the index in the geocoding array.
                String formatted = "???";
                if (geocodingItem != null)
                  formatted = geocodingItem.optString("formatted", "???");
                items[i] = formatted;
              }
              AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
              builder.setTitle(R.string.EDITOR_SEARCH_PICK_ONE);
              builder.setCancelable(true);
              builder.setItems(items, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  // which is the position in items, and therefore the same position in the
                  // geocoding array.
                  pickGeocodingObject(geocoding.optJSONObject(which));
                }
              });
              builder.show();
            }
          }
          else {
            // Covers both a missing and an empty "geocoding" array. No error listener is
            // registered for this request.
            ToastQueue.enqueue(requireContext(), R.string.EDITOR_SEARCH_NOT_FOUND, Toast.LENGTH_SHORT);
          }
        }

      });
      ws.request("geocoding", getGeocodingQueryForMasterWS(), getGeocodingBodyAddressForMasterWS());
    }
  }

  /**
   * Restituisce i parametri standard di query per il server MASTER relativi
   * al progetto attuale
   * @return L'oggetto di query
   */
  private Map<String, String> getGeocodingQueryForMasterWS() {
    Database db = DatabaseManager.getCurrentDatabaseNN(requireContext());
    Map<String, String> query = new HashMap<>();
    query.put("idu", db.name);
    // "f" is "1" only when the database is free and the white-label no-buy check is false.
    // Otherwise it is "0".
    query.put("f", db.isGratis() && !PurchaseUtils.isWhiteLabelNoBuy(requireContext()) ? "1" : "0");
    return query;
  }

  /**
   * Restituisce il corpo della richiesta al server MASTER relativo all'indirizzo
   * @return L'oggetto di richiesta
   */
  private JSONObject getGeocodingBodyAddressForMasterWS() {
    JSONObject body = new JSONObject();
    try {
      // Sends the editor text exactly as typed, not trimmed.
      body.put("address", getCampoEditorValue().toString());
    }
    catch (JSONException e) {
      // Non dovrebbe succedere mai
    }
    return body;
  }

  /**
   * Restituisce il corpo della richiesta al server MASTER relativo alla "reverse geocoding",
   * data la latitudine e longitudine attuali
   * @return L'oggetto di richiesta
   */
  private JSONObject getGeocodingBodyLocationForMasterWS() {
    JSONObject body = new JSONObject();
    try {
      // Double.toString output, e.g. 45.46 and 9.19 give "45.46,9.19".
      body.put("latlng", Double.toString(valueLat) + "," + Double.toString(valueLng));
    }
    catch (JSONException e) {
      // Non dovrebbe succedere mai
    }
    return body;
  }

  /**
   * Sceglie (in automatico, oppure dopo la selezione impostata dall'utente) un oggetto proveniente dal servizio "geocoding"
   * e lo utilizza per riempire i vari campi.
   */
  private void pickGeocodingObject(JSONObject object) {
    // A missing object or "location" gives text "???" and coordinates 0,0, which hasLocation
    // reports as no position.
    JSONObject geometry = object != null ? object.optJSONObject("location") : null;

    // The text is set before the coordinates, so any reset from afterTextChanged cannot wipe the
    // newly picked coordinates.
    value.setText(object != null ? object.optString("formatted", "???") : "???");
    valueLat = geometry != null ? geometry.optDouble("lat", 0.0) : 0.0;
    valueLng = geometry != null ? geometry.optDouble("lng", 0.0) : 0.0;
    refreshViews();
  }


  /**
   * Indica se è presente un indirizzo
   * @return true se il testo dell'editor non è vuoto
   */
  private boolean hasAddress() {
    return StringUtils.isNotBlank(getCampoEditorValue().toString());
  }

  /**
   * Indica se è presente una posizione
   * @return true se latitudine o longitudine sono diverse da zero
   */
  private boolean hasLocation() {
    // A real point at exactly 0,0 cannot be told apart from "no position".
    return (valueLat != 0.0 || valueLng != 0.0);
  }




  //
  // Aggiornamento interfaccia (pulsanti)
  //



  /**
   * Segue lo stato attuale per l'abilitazione e disabilitazione dei vari pulsanti dell'interfaccia grafica
   */
  private void refreshViews() {
    boolean completeAddress = hasAddress();
    boolean completeLocation = hasLocation();
    // 0.2 alpha marks a disabled button. Enabled buttons are fully opaque.
    buttonMap.setAlpha(completeLocation ? 1.0f : 0.2f);
    buttonMap.setEnabled(completeLocation);
    buttonDirections.setAlpha(completeLocation ? 1.0f : 0.2f);
    buttonDirections.setEnabled(completeLocation);

    // Posso fare il geocoding solo se c'è un indirizzo
    buttonSearch.setAlpha(!completeAddress ? 0.2f : 1.0f);
    buttonSearch.setEnabled(completeAddress);
  }




  /**
   * Salva latitudine e longitudine nelle informazioni del campo e conferma il valore dell'editor
   */
  @Override
  protected void confirmCampoEditorValue() {
    // Clearing removes every other user-info entry of the field. The coordinates must be stored
    // before super confirms the value.
    campo.getUserInfo().clear();
    campo.getUserInfo().put("editor_lat", Double.valueOf(valueLat));
    campo.getUserInfo().put("editor_lng", Double.valueOf(valueLng));
    super.confirmCampoEditorValue();
  }



  @Override
  public void onStop() {
    super.onStop();

  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Only fields annotated for Icepick are saved here.
    Icepick.saveInstanceState(this, outState);
  }





}
