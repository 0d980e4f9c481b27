/*
 * Shows the email and password login form. login sends a user_login request and hands the parsed
 * LoginResponse to UserLoginManager. If the error is an unconfirmed account, then after the
 * message is dismissed it either opens signup with the typed credentials or goes back. Whether the
 * signup link is visible, which depends on whether the host is WelcomeActivity, decides which of
 * the two happens. Keyboard Done, Send or Go on the password field acts like the login button.
 */
package info.done.nios4.welcome;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;

import org.json.JSONObject;

public class WelcomeLoginFragment extends TransparentFragment {
	@BindView(R.id.login_text) TextView loginText;
	@BindView(R.id.email) EditText email;
	@BindView(R.id.password) EditText password;
	@BindView(R.id.signup_link) View signupLink;

	private Unbinder unbinder;

	public static WelcomeLoginFragment newInstance() {
		return new WelcomeLoginFragment();
	}

	public WelcomeLoginFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_login, container, false);
		unbinder = ButterKnife.bind(this, rootView);

		loginText.setText(getString(R.string.LOGIN_WHAT_IS, getString(R.string.config_account_name)));
		password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// The three actions hide the keyboard and log in, and returning true consumes the
				// action. Any other action returns false and gets its default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId==EditorInfo.IME_ACTION_SEND || actionId==EditorInfo.IME_ACTION_GO) {
					InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null) {
						imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
					}
					login();
					return true;
				}
				return false;
			}
		});

		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
		// Inside WelcomeActivity the signup link is hidden. That makes the unconfirmed-account
		// handler below go back instead of opening signup.
		if (requireActivity() instanceof WelcomeActivity) {
        	signupLink.setVisibility(View.GONE);
		}
    }

	@Override
	public void onStart() {
		super.onStart();
		if (getActivity()!=null) {
			((App) getActivity().getApplication()).analyticsSendScreen("Login");
		}
	}

	@OnClick(R.id.login) void login() {
		final FragmentActivity activity = requireActivity();
		// An anonymous session is kept during the request; any other session is logged out first.
		if (!UserLoginManager.isAnonymous(activity)) {
			UserLoginManager.logout(activity);
		}

		final MasterWS ws = new MasterWS(activity, true, true, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				UserLoginManager.update(activity, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).addErrorMessageDismissListener((code, message) -> {
			// Se l'account non è confermato, fa riprovare con la registrazione
			if (code.equals("not_logged_unconfirmed") && isAdded()) {
				// With the link visible, signup reuses the typed email and password. Otherwise
				// Back pops this screen, which in WelcomeActivity returns to the account-type
				// choice.
				if (signupLink.getVisibility()==View.VISIBLE) {
					signup();
				} else {
					requireActivity().onBackPressed();
				}
			}
		}).request("user_login", new HashMap<String, String>() {{
			// The token is sent as null next to the credentials, whereas the anonymous login sends
			// only a token.
			put("token", null);
			put("email", email.getText().toString());
			put("password", password.getText().toString());
		}});
	}

	@OnClick(R.id.password_reset_link) void passwordResetLink() {
		// Opens the configured reset URL in whatever app handles ACTION_VIEW.
		startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_password_reset_url))));
	}

	@OnClick(R.id.signup_link) void signup() {
		// Does nothing unless the host implements Owner.
		if (requireActivity() instanceof WelcomeLoginFragment.Owner) {
			((WelcomeLoginFragment.Owner) requireActivity()).loadSignupFragment(email.getText().toString(),password.getText().toString());
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		unbinder.unbind();
	}

	public interface Owner {
		/**
		 * A host implements this to open its signup form pre-filled with what the user typed.
		 */
		void loadSignupFragment(String email, String password);
	}
}
