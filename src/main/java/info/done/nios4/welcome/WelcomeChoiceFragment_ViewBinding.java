/*
 * Links WelcomeChoiceFragment's annotated fields and click methods to the views of an inflated
 * layout. The constructor looks up each required view, stores it in the fragment and attaches
 * debounced listeners that call the fragment's handlers. The clickable views are also kept here,
 * so unbind can detach their listeners. unbind can succeed only once.
 */
package info.done.nios4.welcome;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class WelcomeChoiceFragment_ViewBinding implements Unbinder {
	/**
	 * Set to null by unbind; a null here marks the bindings as already cleared.
	 */
	private WelcomeChoiceFragment target;

	/**
	 * These views carry click listeners and are kept only so unbind can remove them.
	 */
	private View view2131427544;
	private View view2131427547;
	private View view2131427545;
	private View view2131427550;

	@UiThread
	public WelcomeChoiceFragment_ViewBinding(final WelcomeChoiceFragment target, View source) {
		this.target = target;

		View view;
		// The description string names the field and method that are missing if the layout lacks
		// this id.
		view = Utils.findRequiredView(source, R.id.choice_guest, "field 'choiceGuest' and method 'choiceGuest'");
		target.choiceGuest = view;
		view2131427545 = view;
		// The debounced listener keeps a rapid double tap from calling the handler twice.
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.choiceGuest();
			}
		});
		view = Utils.findRequiredView(source, R.id.choice_anonymous, "field 'choiceAnonymous' and method 'choiceAnonymous'");
		target.choiceAnonymous = view;
		view2131427544 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.choiceAnonymous();
			}
		});
		target.guestTitle = Utils.findRequiredViewAsType(source, R.id.guest_title, "field 'guestTitle'", TextView.class);
		target.guestText = Utils.findRequiredViewAsType(source, R.id.guest_text, "field 'guestText'", TextView.class);
		target.loginTitle = Utils.findRequiredViewAsType(source, R.id.login_title, "field 'loginTitle'", TextView.class);
		target.loginText = Utils.findRequiredViewAsType(source, R.id.login_text, "field 'loginText'", TextView.class);
		target.signupTitle = Utils.findRequiredViewAsType(source, R.id.signup_title, "field 'signupTitle'", TextView.class);
		target.signupText = Utils.findRequiredViewAsType(source, R.id.signup_text, "field 'signupText'", TextView.class);
		// choice_login and choice_signup are bound only for clicks; the fragment keeps no field
		// for them.
		view = Utils.findRequiredView(source, R.id.choice_login, "method 'choiceLogin'");
		view2131427547 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.choiceLogin();
			}
		});
		view = Utils.findRequiredView(source, R.id.choice_signup, "method 'choiceSignup'");
		view2131427550 = view;
		view.setOnClickListener(new DebouncingOnClickListener() {
			@Override
			public void doClick(View v) {
				target.choiceSignup();
			}
		});
	}

	@Override
	@CallSuper
	public void unbind() {
		WelcomeChoiceFragment target = this.target;
		// A second unbind fails here instead of clearing things twice.
		if (target == null) throw new IllegalStateException("Bindings already cleared.");
		this.target = null;

		target.choiceGuest = null;
		target.choiceAnonymous = null;
		target.guestTitle = null;
		target.guestText = null;
		target.loginTitle = null;
		target.loginText = null;
		target.signupTitle = null;
		target.signupText = null;

		// Detaching the listeners stops the views from calling into an unbound fragment.
		view2131427545.setOnClickListener(null);
		view2131427545 = null;
		view2131427544.setOnClickListener(null);
		view2131427544 = null;
		view2131427547.setOnClickListener(null);
		view2131427547 = null;
		view2131427550.setOnClickListener(null);
		view2131427550 = null;
	}
}
