/*
 * Receives the email and password from the signup step as arguments and keeps the signup button
 * disabled until the privacy box is ticked. It then sends user_signup to the master service. The
 * success response body is parsed with Gson as a login response and passed to
 * UserLoginManager.update.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.Gson;
import com.lorenzostanco.utils.Request;

import info.done.nios4.R;
import info.done.nios4.master.MasterWS;
import info.done.nios4.master.UserLoginManager;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Privacy terms of the signup. Once accepted, the account is created through the master web
 * service (user_signup), which answers as user_login does: the new user is logged in.
 */
public class WelcomeSignupPrivacyFragment extends TransparentFragment {
	private CheckBox accept;

	public static WelcomeSignupPrivacyFragment newInstance(String email, String password) {
		WelcomeSignupPrivacyFragment fragment = new WelcomeSignupPrivacyFragment();
		Bundle args = new Bundle();
		// Kept in the arguments so both values survive the fragment being recreated.
		args.putString("email", email);
		args.putString("password", password);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_signup_privacy, container, false);
		accept = rootView.findViewById(R.id.privacy_accept);
		final View signup = rootView.findViewById(R.id.signup);
		// Disabled from the start and then following the checkbox, so the request only goes out
		// with the box ticked.
		signup.setEnabled(false);
		accept.setOnCheckedChangeListener((b, checked) -> signup.setEnabled(checked));
		signup.setOnClickListener(v -> signup());
		return rootView;
	}

	void signup() {
		// Taken before the request so the callback uses this activity rather than requireActivity,
		// which throws once the fragment is detached.
		final FragmentActivity activity = requireActivity();
		final MasterWS ws = new MasterWS(activity, true, true, false);
		ws.addEventListener(new Request.EventListener<JSONObject>() {
			@Override
			public void onSuccess(String method, JSONObject response) {
				// Parsed from the raw response text, not from the JSONObject the listener
				// receives; only the success event is handled in this listener.
				UserLoginManager.update(activity, new Gson().fromJson(ws.getRawResponse(), UserLoginManager.LoginResponse.class));
			}
		}).request("user_signup", new HashMap<String, String>() {{
			put("email", requireArguments().getString("email"));
			put("password", requireArguments().getString("password"));
			put("privacy", accept.isChecked() ? "1" : "0");
		}});
	}
}
