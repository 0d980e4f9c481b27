/*
 * Sends a POST to config_master_url with the method as the last path segment, on a new thread, and
 * hands the parsed JSON to the listeners on the main thread. A reply with error true, or any
 * failure to fetch or parse, goes to onError with a code and a localised message. When enabled, it
 * also shows an alert, and dismissing the alert notifies the dismiss listeners. Listeners are read
 * only when the reply is delivered, and rawResponse keeps the text of the last reply.
 */
package info.done.nios4.master;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import com.lorenzostanco.utils.ProgressOverlay;
import com.lorenzostanco.utils.Request;

import info.done.nios4.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

/**
 * Client del web service master (config_master_url + metodo). Le chiamate girano in un thread e
 * gli eventi arrivano sul thread principale. Una risposta {error:true, error_code} è un errore.
 */
public class MasterWS {
  private final Context context;
  private final boolean showProgress;
  private final boolean showErrorMessage;
  private final boolean cancelable;
  private final List<Request.EventListener<JSONObject>> listeners = new ArrayList<>();
  private final List<ErrorMessageDismissListener> dismissListeners = new ArrayList<>();
  /**
   * Written on the main thread just before the listeners run; null after a failed fetch.
   */
  private String rawResponse = null;

  public MasterWS(Context context, boolean showProgress, boolean showErrorMessage, boolean cancelable) {
    this.context = context;
    this.showProgress = showProgress;
    this.showErrorMessage = showErrorMessage;
    this.cancelable = cancelable;
  }

  public MasterWS addEventListener(Request.EventListener<JSONObject> listener) {
    listeners.add(listener);
    return this;
  }

  public MasterWS addErrorMessageDismissListener(ErrorMessageDismissListener listener) {
    dismissListeners.add(listener);
    return this;
  }

  public String getRawResponse() {
    return rawResponse;
  }

  public Uri.Builder getURL(String method, Map<String, String> params) {
    Uri.Builder builder = Uri.parse(context.getString(R.string.config_master_url)).buildUpon().appendPath(method);
    if (params != null) {
      for (Map.Entry<String, String> param : params.entrySet()) {
        // Null values are left out of the URL.
        if (param.getValue() != null) builder.appendQueryParameter(param.getKey(), param.getValue());
      }
    }
    return builder;
  }

  // I parametri vanno nel corpo (form), quelli nulli sono omessi
  public void request(String method, Map<String, String> params) {
    // Builds the form body with query-string encoding: {a: "1", b: "x y"} gives "a=1&b=x%20y".
    Uri.Builder form = new Uri.Builder();
    for (Map.Entry<String, String> param : params.entrySet()) {
      if (param.getValue() != null) form.appendQueryParameter(param.getKey(), param.getValue());
    }
    // With no non-null parameter getEncodedQuery is null, so the body is an empty string.
    send(method, getURL(method, null).toString(), StringUtils.defaultString(form.build().getEncodedQuery()));
  }

  /**
   * Here the parameters go in the URL and the JSON object is the body.
   */
  public void request(String method, Map<String, String> query, JSONObject body) {
    send(method, getURL(method, query).toString(), body);
  }

  private void send(String method, String url, Object body) {
    // The dialog is created before the thread starts and dismissed in the main-thread callback,
    // both when the call succeeds and when it fails.
    final ProgressDialog progress = showProgress ? ProgressOverlay.show(context, cancelable) : null;
    final Handler main = new Handler(Looper.getMainLooper());
    new Thread(() -> {
      String raw = null;
      JSONObject response = null;
      String code, message;
      try {
        raw = Request.requestStringSync(url, null, "POST", body);
        response = new JSONObject(raw);
        // code stays null unless error is true; a missing error_code gives "", which becomes the
        // lookup of MASTER_ERROR_ with no suffix.
        code = response.optBoolean("error", false) ? response.optString("error_code", "") : null;
        message = code == null ? null : context.getString(getMessageForErrorCode(code));
      } catch (Exception e) {
        code = "connection";
        message = context.getString(R.string.MASTER_ERROR_CONNECTION);
      }
      final String finalRaw = raw, finalCode = code, finalMessage = message;
      final JSONObject finalResponse = response;
      // Copies of the results are posted to the main looper, so listeners and dialogs always run
      // on the main thread.
      main.post(() -> {
        if (progress != null) progress.dismiss();
        rawResponse = finalRaw;
        if (finalCode == null) {
          for (Request.EventListener<JSONObject> listener : listeners) listener.onSuccess(method, finalResponse);
        } else {
          for (Request.EventListener<JSONObject> listener : listeners) listener.onError(method, finalCode, finalMessage);
          // Listeners hear about the error before the alert appears.
          if (showErrorMessage) showErrorMessage(finalCode, finalMessage);
        }
      });
    }).start();
  }

  private void showErrorMessage(String code, String message) {
    // No alert for an activity that is finishing, and then the dismiss listeners are never called.
    if (context instanceof Activity && ((Activity) context).isFinishing()) return;
    new AlertDialog.Builder(context)
        .setTitle(R.string.MASTER_ERROR_TTL)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, null)
        .setOnDismissListener(d -> {
          for (ErrorMessageDismissListener listener : dismissListeners) listener.onDismiss(code, message);
        })
        .show();
  }

  // Messaggio (risorsa stringa MASTER_ERROR_<codice>) per un codice d'errore del web service
  public int getMessageForErrorCode(String code) {
    // getIdentifier gives 0 when there is no such string: code "x" looks up MASTER_ERROR_x and
    // otherwise falls back to MASTER_ERROR_GENERIC.
    int id = context.getResources().getIdentifier("MASTER_ERROR_" + code, "string", context.getPackageName());
    return id != 0 ? id : R.string.MASTER_ERROR_GENERIC;
  }

  public interface ErrorMessageDismissListener {
    void onDismiss(String code, String message);
  }
}
