/*
 * Shows the account-type options and hands a tap on any of them to WelcomeActivity.welcomeChoice.
 * Each label is filled with the configured account name. The signup texts change when a signup URL
 * is configured, and the guest and anonymous options depend on configuration. Views are bound in
 * onCreateView and released in onDestroyView.
 */
package info.done.nios4.welcome;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.utils.ui.ViewUtils;

import org.apache.commons.lang3.StringUtils;

public class WelcomeChoiceFragment extends Fragment {
	@BindView(R.id.choice_guest) View choiceGuest;
	@BindView(R.id.choice_anonymous) View choiceAnonymous;
	@BindView(R.id.guest_title) TextView guestTitle;
	@BindView(R.id.guest_text) TextView guestText;
	@BindView(R.id.login_title) TextView loginTitle;
	@BindView(R.id.login_text) TextView loginText;
	@BindView(R.id.signup_title) TextView signupTitle;
	@BindView(R.id.signup_text) TextView signupText;

	private Unbinder unbinder;

	public static WelcomeChoiceFragment newInstance() {
		return new WelcomeChoiceFragment();
	}

	public WelcomeChoiceFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_welcome_choice, container, false);
		// Binding has to come before the setText calls below; the Unbinder is kept for
		// onDestroyView.
		unbinder = ButterKnife.bind(this, rootView);

		// Each of these string resources takes the configured account name as its format argument.
		guestTitle.setText(getString(R.string.ENTRY_GUEST_BTN, getString(R.string.config_account_name)));
		guestText.setText(getString(R.string.GUEST_WHAT_IS, getString(R.string.config_account_name)));
		loginTitle.setText(getString(R.string.ENTRY_LOGIN_BTN, getString(R.string.config_account_name)));
		loginText.setText(getString(R.string.LOGIN_WHAT_IS, getString(R.string.config_account_name)));
		// This is the same blank-URL test WelcomeActivity.welcomeChoice applies, so the labels
		// describe the screen that a tap will actually open.
		if (StringUtils.isBlank(getString(R.string.config_signup_url))) {
			signupTitle.setText(getString(R.string.ENTRY_SIGNUP_BTN, getString(R.string.config_account_name)));
			signupText.setText(getString(R.string.SIGNUP_WHAT_IS, getString(R.string.config_account_name)));
		} else {
			signupTitle.setText(getString(R.string.WIZARD_SIGNUP_WEBFORM_TTL, getString(R.string.config_account_name)));
			signupText.setText(getString(R.string.WIZARD_SIGNUP_WEBFORM_MSG, getString(R.string.config_account_name)));
		}

		// The anonymous option depends on a non-blank anonymous token, and the guest option on the
		// local-databases flag.
		ViewUtils.setVisibility(choiceAnonymous, StringUtils.isNotBlank(getString(R.string.config_anonymous_token)));
		ViewUtils.setVisibility(choiceGuest, getResources().getBoolean(R.bool.config_enable_local_dbs));

		return rootView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// getActivity() is null while the fragment is detached, and then no screen event is sent.
		if (getActivity()!=null) {
			((App) getActivity().getApplication()).analyticsSendScreen("Welcome: scelta tipo account");
		}
	}

	@OnClick(R.id.choice_guest) void choiceGuest() {
		// The click handler repeats the condition that governs this option's visibility before
		// forwarding. The cast assumes the host is WelcomeActivity.
		if (getActivity()!=null && getResources().getBoolean(R.bool.config_enable_local_dbs)) {
			((WelcomeActivity) getActivity()).welcomeChoice(WelcomeActivity.Choice.GUEST);
		}
	}

	@OnClick(R.id.choice_anonymous) void choiceAnonymous() {
		if (getActivity()!=null && StringUtils.isNotBlank(getString(R.string.config_anonymous_token))) {
			((WelcomeActivity) getActivity()).welcomeChoice(WelcomeActivity.Choice.ANONYMOUS);
		}
	}

	@OnClick(R.id.choice_login) void choiceLogin() {
		if (getActivity()!=null) {
			((WelcomeActivity) getActivity()).welcomeChoice(WelcomeActivity.Choice.LOGIN);
		}
	}

	@OnClick(R.id.choice_signup) void choiceSignup() {
		if (getActivity()!=null) {
			((WelcomeActivity) getActivity()).welcomeChoice(WelcomeActivity.Choice.SIGNUP);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Clears the bound fields and click listeners once the view hierarchy is gone.
		unbinder.unbind();
	}
}
