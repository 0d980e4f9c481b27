/*
 * Checks with Google Play services whether the device's location settings allow a given location
 * request. The answer goes to one of three callback methods: success, a problem the user can fix
 * by a dialog, or one that can't be fixed.
 */
package info.done.nios4.utils.geo;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

public final class GeoUtils {

  /**
   * Exactly one method runs per check.
   */
  public interface CheckLocationSettingsCallback {
    void onSuccess();

    /**
     * The caller can start the resolution dialog from the exception.
     */
    void onResolutionRequired(ResolvableApiException e);

    void onResolutionUnavailable();
  }

  /**
   * Verifica che le impostazioni di sistema permettano la richiesta di localizzazione; se non lo
   * permettono ma l'utente può rimediare, passa l'eccezione da "risolvere".
   */
  public static void checkLocationSettings(FragmentActivity activity, LocationRequest locationRequest, CheckLocationSettingsCallback callback) {
    LocationSettingsRequest request = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build();
    // Listeners bound to the activity are dropped when it stops, so no callback reaches a stopped
    // activity.
    LocationServices.getSettingsClient(activity).checkLocationSettings(request)
      .addOnSuccessListener(activity, response -> callback.onSuccess())
      .addOnFailureListener(activity, e -> {
        if (e instanceof ResolvableApiException) {
          callback.onResolutionRequired((ResolvableApiException) e);
        } else {
          // Any other failure means settings can't be fixed from here.
          callback.onResolutionUnavailable();
        }
      });
  }

}
