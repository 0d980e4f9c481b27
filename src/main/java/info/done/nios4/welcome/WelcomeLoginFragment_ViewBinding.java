/*
 * Links WelcomeLoginFragment's text fields, its signup link and its three click handlers to the
 * views of an inflated layout. The clickable views are kept so unbind can remove their debounced
 * listeners. unbind then nulls the fragment's fields, and calling it a second time throws.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeLoginFragment_ViewBinding implements Unbinder {
	/**
	 * Becomes null after unbind, which is how a repeated unbind is detected.
	 */
	private WelcomeLoginFragment target;

	private View view2131427906;
	private View view2131428175;
	private View view2131428048;

	@UiThread
	public WelcomeLoginFragment_ViewBinding(final WelcomeLoginFragment target, View source) {
		this.target = target;

		View view;
		target.loginText = Utils.findRequiredViewAsType(source, R.id.login_text, "field 'loginText'", TextView.class);
		target.email = Utils.findRequiredViewAsType(source, R.id.email, "field 'email'", EditText.class);
		target.password = Utils.findRequiredViewAsType(source, R.id.password, "field 'password'", EditText.class);
		// signup_link is bound both as a field, whose visibility the fragment reads, and as a
		// click target.
		view = Utils.findRequiredView(source, R.id.signup_link, "field 'signupLink' and method 'signup'");
		target.signupLink = view;
		view2131428175 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.signup();
			}
		});
		// login and password_reset_link are bound only for clicks.
		view = Utils.findRequiredView(source, R.id.login, "method 'login'");
		view2131427906 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.login();
			}
		});
		view = Utils.findRequiredView(source, R.id.password_reset_link, "method 'passwordResetLink'");
		view2131428048 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.passwordResetLink();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		WelcomeLoginFragment target = this.target;
		// Bindings can be cleared only once.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.loginText = null;
		target.email = null;
		target.password = null;
		target.signupLink = null;

		// Removing the listeners stops these views from calling into the fragment after its view
		// is destroyed.
		view2131428175.setOnClickListener(null);
		view2131428175 = null;
		view2131427906.setOnClickListener(null);
		view2131427906 = null;
		view2131428048.setOnClickListener(null);
		view2131428048 = null;
	}
}
