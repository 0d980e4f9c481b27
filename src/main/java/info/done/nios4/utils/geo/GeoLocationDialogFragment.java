/*
 * Shows a waiting dialog while it gets one device location fix, then reports the outcome on the
 * default EventBus and closes. The flow starts in onCreate. startGeoLocationRequest asks for the
 * location permissions and checks the location settings, possibly through a system resolution
 * screen whose answer arrives in onActivityResult. startGeoLocation then subscribes to fused
 * location updates. The first non-null fix goes through confirm; the cancel button, a back or
 * outside cancel, or the unavailable dialog's cancel post a LocationCancelEvent instead, and both
 * events carry the fragment tag. confirm, cancel, onCancel and onDestroy all call stopGeoLocation,
 * which clears the shared client and callback fields.
 */
package info.done.nios4.utils.geo;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.listener.multi.BaseMultiplePermissionsListener;

import info.done.nios4.R;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

public class GeoLocationDialogFragment extends DialogFragment {

  /**
   * Request code that ties the settings-resolution screen launched in startGeoLocationRequest to
   * the matching branch in onActivityResult.
   */
  private static final int REQUEST_GEOTRACKING_RESOLUTION = 9023;

  public static class LocationConfirmEvent {

    private Location location;
    /** The tag the dialog was shown with: a script program's uid, so only that program resumes. */
    public final String programUID;

    public LocationConfirmEvent(Location location, String programUID) {
      this.location = location;
      this.programUID = programUID;
    }

    public Location getLocation() {
      return location;
    }

    /**
     * Formats the location as "@ latitude, longitude", for example "@ 45.1, 9.2".
     */
    public String getLocationText() {
      return GeoLocationDialogFragment.getLocationText(location);
    }
  }

  public static class LocationCancelEvent {
    /** The tag the dialog was shown with, as in LocationConfirmEvent. */
    public final String programUID;

    public LocationCancelEvent(String programUID) {
      this.programUID = programUID;
    }
  }

  /**
   * Both fields are set in startGeoLocation and cleared together by stopGeoLocation; null means no
   * updates are running.
   */
  private FusedLocationProviderClient locationClient = null;
  private LocationCallback locationCallback = null;

  private LocationRequest locationRequest;

  public static GeoLocationDialogFragment newInstance() {
    return new GeoLocationDialogFragment();
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Asks for an update every second, no faster than every 500 ms, at high accuracy. The settings
    // check and the updates use this same request, so it must exist before startGeoLocationRequest
    // runs.
    locationRequest = new LocationRequest().setInterval(1000L).setFastestInterval(500L).setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    // The permission and settings flow starts as soon as the fragment is created, not when its
    // view appears.
    startGeoLocationRequest();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.dialog_geo_location, container);
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        cancel();
      }
    });
  }

  /**
   * Entry point of the flow; the unavailable dialog's retry button and a successful settings
   * resolution both run it again.
   */
  private void startGeoLocationRequest() {
    final FragmentActivity activity = getActivity();
    Dexter.withActivity(activity)
      .withPermissions(
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION
      )
      .withListener(new BaseMultiplePermissionsListener() {
        @Override
        public void onPermissionsChecked(MultiplePermissionsReport report) {
          // Only one of the two permissions is needed to continue, so coarse-only access still
          // goes on to the settings check.
          if (report.getGrantedPermissionResponses().isEmpty()) {
            showGeoTrackingUnavailable();
          } else {
            GeoUtils.checkLocationSettings(activity, locationRequest, new GeoUtils.CheckLocationSettingsCallback() {
              @Override
              public void onSuccess() {
                startGeoLocation();
              }

              @Override
              public void onResolutionRequired(ResolvableApiException e) {
                try {
                  // Launched through the fragment so the result comes back to this fragment's
                  // onActivityResult with the request code above.
                  startIntentSenderForResult(e.getResolution().getIntentSender(), REQUEST_GEOTRACKING_RESOLUTION, null, 0, 0, 0, null);
                } catch (IntentSender.SendIntentException sendException) {
                  showGeoTrackingUnavailable();
                }
              }

              @Override
              public void onResolutionUnavailable() {
                showGeoTrackingUnavailable();
              }
            });
          }
        }
      }).check();
  }

  /**
   * Subscribes to fused updates, and does nothing if the fragment is no longer attached to a
   * context.
   */
  private void startGeoLocation() {
    Context context = getContext();

    if (context != null) {
      try {
        Timber.i("Requesting location updates...");
        locationCallback = new LocationCallback() {
          @Override
          public void onLocationResult(LocationResult locationResult) {

            if (locationResult != null) {
              Location location = locationResult.getLastLocation();

              // The first usable fix ends the session through confirm.
              if (location != null) {
                Timber.d("Location result: " + getLocationText(location));
                Timber.d("Location accuracy: " + location.getAccuracy());
                Timber.d("Location date/time: " + new Date(location.getTime()));
                confirm(location);
              }
            }
          }

          @Override
          public void onLocationAvailability(LocationAvailability locationAvailability) {
            Timber.w("Location availability: " + (locationAvailability.isLocationAvailable() ? "Yes" : "No"));
          }
        };
        locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        // A null looper delivers callbacks on the looper of the calling thread.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, null)
          .addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
              Timber.w(e);
              showGeoTrackingUnavailable();
            }
          });

      } catch (SecurityException e) {
        // Thrown if a location permission is missing at the moment the updates are requested.
        showGeoTrackingUnavailable();
      }
    }
  }

  /**
   * Updates are stopped before posting, so a later fix cannot lead to a second confirm event.
   */
  private void confirm(Location location) {
    stopGeoLocation();
    EventBus.getDefault().post(new LocationConfirmEvent(location, getTag()));
    dismiss();
  }

  private void showGeoTrackingUnavailable() {
    FragmentActivity activity = getActivity();

    // Permission, settings and location callbacks can arrive after the fragment is detached; no
    // dialog is shown then.
    if (!isAdded() || activity == null) {
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
    builder.setCancelable(true);
    builder.setTitle(R.string.GEOLOCATION_UNAVAILABLE);
    builder.setMessage(R.string.GEOLOCATION_UNAVAILABLE_MESSAGE);
    builder.setNeutralButton(R.string.RETRY, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        startGeoLocationRequest();
      }
    });
    builder.setPositiveButton(R.string.CANCEL, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        cancel();
      }
    });
    builder.show();
  }

  /**
   * After the first call both fields are null, so when confirm or cancel is followed by onDestroy,
   * updates are removed only once.
   */
  private void stopGeoLocation() {
    if (locationClient != null && locationCallback != null) {
      locationClient.removeLocationUpdates(locationCallback);
      locationClient = null;
      locationCallback = null;
    }
  }

  /**
   * Runs when the dialog is cancelled by a back press or an outside touch. The cancel button goes
   * through cancel() instead, because dismiss() does not call onCancel.
   */
  @Override
  public void onCancel(DialogInterface dialog) {
    stopGeoLocation();
    EventBus.getDefault().post(new LocationCancelEvent(getTag()));
    super.onCancel(dialog);
  }

  private void cancel() {
    stopGeoLocation();
    EventBus.getDefault().post(new LocationCancelEvent(getTag()));
    dismiss();
  }

  @Override
  public void onDestroy() {
    stopGeoLocation();
    super.onDestroy();
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_GEOTRACKING_RESOLUTION) {
      // On approval the whole flow runs again, rechecking permissions and settings before
      // requesting updates; other request codes go to the superclass.
      if (resultCode == Activity.RESULT_OK) {
        startGeoLocationRequest();
      } else {
        showGeoTrackingUnavailable();
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  private static String getLocationText(Location location) {
    StringBuilder builder = new StringBuilder();
    builder.append("@ ").append(location.getLatitude()).append(", ").append(location.getLongitude());

    return builder.toString();
  }
}
