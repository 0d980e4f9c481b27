/*
 * Validates the signup fields locally before any request is made. The email must match Android's
 * address pattern, and the password must have at least six characters and match its confirmation.
 * A failure shows one generic alert; a pass hands email and password to the hosting Owner.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import info.done.nios4.R;

/**
 * In-app signup form: email and password (twice). A valid form is handed to the host (Owner),
 * which goes on to the privacy terms.
 */
public class WelcomeSignupFragment extends TransparentFragment {
	private EditText email, password, passwordConfirm;

	public static WelcomeSignupFragment newInstance() {
		return new WelcomeSignupFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_signup, container, false);
		((TextView) rootView.findViewById(R.id.signup_text)).setText(getString(R.string.SIGNUP_WHAT_IS, getString(R.string.config_account_name)));
		email = rootView.findViewById(R.id.email);
		password = rootView.findViewById(R.id.password);
		passwordConfirm = rootView.findViewById(R.id.password_confirm);
		rootView.findViewById(R.id.signup_next).setOnClickListener(v -> next());
		return rootView;
	}

	void next() {
		// Only the email is trimmed; spaces in a password count as characters.
		String e = email.getText().toString().trim(), p = password.getText().toString();
		// For example, "secret" confirmed as "secret " fails, and so does "12345" however it is
		// confirmed.
		if (!Patterns.EMAIL_ADDRESS.matcher(e).matches() || p.length() < 6 || !p.equals(passwordConfirm.getText().toString())) {
			new AlertDialog.Builder(requireContext()).setMessage(R.string.WELCOME_SIGNUP_INVALID).setPositiveButton(android.R.string.ok, null).show();
		} else if (getActivity() instanceof Owner) {
			((Owner) getActivity()).loadSignupPrivacyFragment(e, p);
		}
	}

	/**
	 * Implemented by the hosting activity; under any other host a valid form does nothing.
	 */
	public interface Owner {
		void loadSignupPrivacyFragment(String email, String password);
	}
}
