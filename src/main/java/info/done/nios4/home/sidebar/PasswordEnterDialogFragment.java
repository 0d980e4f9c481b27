/*
 * Shows a dialog with a password field under the logged user's email. OK posts user_login to the
 * master web service with that email and the typed password. On success it clears
 * SidebarFragment.silentLoginNotLogged and passes the parsed login response to
 * UserLoginManager.update. Cancel, or having no logged user, sends nothing.
 */
package info.done.nios4.home.sidebar;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Asks the logged user for the password again after the silent re-login at start failed, and logs
 * in with it.
 */
public class PasswordEnterDialogFragment extends DialogFragment {

  public static PasswordEnterDialogFragment newInstance() {
    return new PasswordEnterDialogFragment();
  }

  @Override
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final Context context = requireActivity();
    final EditText password = new EditText(context);
    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
    final User user = UserLoginManager.getUser(context);

    // The password field is read only when OK is tapped, so the text typed up to that moment is
    // sent.
    return new AlertDialog.Builder(context)
        .setTitle(R.string.PASSWORD_RE_ENTER)
        .setMessage(user != null ? user.email : null)
        .setView(password)
        .setPositiveButton(R.string.OK, (d, w) -> login(context, user, password.getText().toString()))
        .setNegativeButton(R.string.CANCEL, null)
        .create();
  }

  private static void login(Context context, User user, String password) {
    if (user == null) {
      return;
    }
    // Progress and error messages are shown, and the progress is not cancelable; failures reach
    // the user only through MasterWS's own alert.
    final MasterWS ws = new MasterWS(context, true, true, false);
    ws.addEventListener(new Request.EventListener<JSONObject>() {
      @Override
      public void onSuccess(String method, JSONObject response) {
        // The flag is static and shared with the sidebar, so clearing it here affects the sidebar.
        SidebarFragment.silentLoginNotLogged = false;
        // getRawResponse holds the text of this same reply, because it is set on the main thread
        // just before onSuccess runs.
        UserLoginManager.update(context, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class), true);
      }
    }).request("user_login", new HashMap<String, String>() {{
      // A null value is dropped by MasterWS.request, so the form body carries only email and
      // password.
      put("token", null);
      put("email", user.email);
      put("password", password);
    }});
  }
}
