/*
 * Shows the sidebar's main menu: the signed-in user and a login/logout button, entries for cloud
 * and local database lists, the current database's name and seed, and support, marketplace,
 * download and rating links whose visibility depends on resource flags. onCreateView binds the
 * views and applies the fixed configuration once. onStart registers with EventBus and refreshes;
 * login, database-list and current-database events re-run refreshLogin or refreshDatabases until
 * onStop unregisters. Navigation entries ask a parent SidebarFragment to swap in another menu
 * fragment and do nothing under any other parent. Login runs LoginActivity for a result, which may
 * lead to database selection.
 */
package info.done.nios4.home.sidebar;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import hotchemi.android.rate.AppRate;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.DatabaseSelectionActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.User;
import info.done.nios4.master.UserLoginManager;
import info.done.nios4.menu.NiosMenu;
import info.done.nios4.menu.NiosMenuItem;
import info.done.nios4.support.SupportMailTo;
import info.done.nios4.support.SupportRequest;
import info.done.nios4.utils.locale.LocaleUtils;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.nios4.welcome.LoginActivity;
import info.done.nios4.welcome.database.CreateDatabaseSettaggiUtentiActivity;
import info.done.nios4.welcome.database.CreateDatabaseSettaggiUtentiFragment;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SidebarMenuFragment extends Fragment {

  /**
   * Bindings made in onCreateView; released in onDestroyView, after which the bound fields are
   * null.
   */
  private Unbinder unbinder;

  @BindView(R.id.username)
  TextView username;

  @BindView(R.id.login_logout_text)
  TextView buttonLoginLogoutText;

  @BindView(R.id.current_db_info_wrapper)
  View currentDbInfoWrapper;
  @BindView(R.id.current_db_info_name)
  TextView currentDbInfoName;
  @BindView(R.id.current_db_info_seed)
  TextView currentDbInfoSeed;

  @BindView(R.id.databases_cloud)
  View databasesCloud;
  @BindView(R.id.databases_local)
  View databasesLocal;
  @BindView(R.id.databases_divider)
  View databasesDivider;

  @BindView(R.id.aggiungi_utenti_wrapper)
  View aggiungiUtentiWrapper;

  @BindView(R.id.customize)
  View supportoCustomize;
  @BindView(R.id.customize_divider)
  View supportoCustomizeDivider;

  @BindView(R.id.video)
  View supportoVideo;
  @BindView(R.id.video_divider)
  View supportoVideoDivider;

  @BindView(R.id.support)
  View supportoChanges;
  @BindView(R.id.support_divider)
  View supportoChangesDivider;

  @BindView(R.id.contact_us)
  View supportoContact;

  @BindView(R.id.supporto_wrapper)
  View supportoWrapper;

  @BindView(R.id.marketplace_wrapper)
  View marketplaceWrapper;

  @BindView(R.id.download_platforms_wrapper)
  View downloadPlatformsWrapper;

  @BindView(R.id.app_rate_link_wrapper)
  View appRateLinkWrapper;

  @BindView(R.id.app_version)
  TextView appVersion;

  @BindView(R.id.app_version_label)
  TextView appVersionLabel;

  /**
   * Request code that onActivityResult matches for LoginActivity results; any other code is passed
   * to super.
   */
  private static final int REQUEST_LOGIN_SIDEBAR_MENU = 38470;

  public static SidebarMenuFragment newInstance() {
    return new SidebarMenuFragment();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // Inflate the layout for this fragment
    final View view = inflater.inflate(R.layout.fragment_sidebar_menu, container, false);
    // Binding has to happen before any @BindView field below is touched.
    unbinder = ButterKnife.bind(this, view);

    final Context context = inflater.getContext();

    // Only SERVICE_MISSING counts as unavailable; other non-success results, such as an outdated
    // or disabled Play services, still leave the rating link visible unless the build is
    // white-label.
    final boolean googlePlayServicesAvailable = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(requireContext()) != ConnectionResult.SERVICE_MISSING;
    ViewUtils.setVisibility(appRateLinkWrapper, googlePlayServicesAvailable && !getResources().getBoolean(R.bool.config_white_label));

    // Hiding happens once here. The refresh methods never touch these views, so they stay hidden
    // for the view's lifetime.
    if (getResources().getBoolean(R.bool.config_white_label) || getResources().getBoolean(R.bool.config_easy_version)) {
      supportoCustomizeDivider.setVisibility(View.GONE);
      supportoCustomize.setVisibility(View.GONE);
      supportoChangesDivider.setVisibility(View.GONE);
      supportoChanges.setVisibility(View.GONE);
      supportoVideoDivider.setVisibility(View.GONE);
      supportoVideo.setVisibility(View.GONE);
      downloadPlatformsWrapper.setVisibility(View.GONE);
    }

    final boolean hasSupportRequest = getResources().getBoolean(R.bool.config_use_support_request);
    final String configSupportEmail = getString(R.string.config_support_email);
    // The support-request flow takes precedence over e-mail. With neither a support request nor a
    // non-blank address, supportoWrapper is hidden instead of leaving a contact entry with no
    // action.
    if (hasSupportRequest) {
      supportoContact.setOnClickListener(v -> SupportRequest.register(context));
    } else if (StringUtils.isNotBlank(configSupportEmail)) {
      supportoContact.setOnClickListener(v -> SupportMailTo.open(context, configSupportEmail));
    } else {
      supportoWrapper.setVisibility(View.GONE);
    }

    // show version
    appVersionLabel.setText(getString(R.string.SIDEBAR_VERSION_s, ""));
    // The label's format argument is an empty string; the version text itself goes into its own
    // TextView.
    appVersion.setText(App.getAppVersionString(context));

    return view;
  }

  @Override
  public void onStart() {
    super.onStart();

    // Events arrive only between onStart and onStop. The immediate refreshLogin picks up any
    // change that happened while the fragment was stopped.
    EventBus.getDefault().register(this);

    refreshLogin();
  }

  @OnClick(R.id.databases_cloud)
  void databasesCloud() {
    // The parent check makes the click a no-op when this fragment is not hosted inside a
    // SidebarFragment.
    final Fragment fragment = this.getParentFragment();
    if (fragment instanceof SidebarFragment) {
      ((SidebarFragment) fragment).loadMenuFragment(SidebarDatabasesFragment.newInstanceForCloud());
    }
  }

  @OnClick(R.id.databases_local)
  void databasesLocal() {
    final Fragment fragment = this.getParentFragment();
    if (fragment instanceof SidebarFragment) {
      ((SidebarFragment) fragment).loadMenuFragment(SidebarDatabasesFragment.newInstanceForLocal());
    }
  }

  @OnClick(R.id.aggiungi_utenti)
  void aggiungiUtenti() {
    startActivity(new Intent(getContext(), CreateDatabaseSettaggiUtentiActivity.class).putExtra("pulsante", true));
  }

  @OnClick(R.id.customize)
  void customize() {
    final Fragment fragment = this.getParentFragment();
    if (fragment instanceof SidebarFragment) {
      ((SidebarFragment) fragment).loadMenuFragment(SidebarCustomizeFragment.newInstance());
    }
  }

  @OnClick(R.id.support)
  void support() {
    final Fragment fragment = this.getParentFragment();
    if (fragment instanceof SidebarFragment) {
      ((SidebarFragment) fragment).loadMenuFragment(SidebarSupportFragment.newInstance());
    }
  }

  @OnClick(R.id.video)
  void video() {
    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.config_video_url)));
    startActivity(i);
  }

  @OnClick(R.id.marketplace)
  void marketplace() {
    // refreshDatabases shows this entry only while a non-blank seed exists, so the seed formatted
    // into the URL comes from the same getCurrentDatabaseSeed check. appendQueryParameter adds an
    // encoded currency pair, for example currency=EUR, joined with ? or & depending on whether the
    // URL already has a query.
    final Uri.Builder url = Uri.parse(getString(R.string.config_marketplace_url, getCurrentDatabaseSeed(requireContext()))).buildUpon();
    url.appendQueryParameter("currency", LocaleUtils.getFirstLocaleCurrencyCode());

    final Intent i = new Intent(Intent.ACTION_VIEW, url.build());
    startActivity(i);
  }

  @OnClick(R.id.download_platforms)
  void download() {
    // The download URL is built by formatting config_download_url with the config_system string.
    final String url = getString(R.string.config_download_url, getString(R.string.config_system));
    final Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    startActivity(i);
  }

  @OnClick(R.id.app_rate_link)
  void appRateLink() {
    // The app-store intent is tried first. Any exception while building or starting it falls back
    // to the rating dialog from the same AppRate library.
    try {
      final Intent intent = AppRate.with(requireContext()).getAppstoreIntent();
      startActivity(intent);
    } catch (Exception e) {
      AppRate.with(requireContext()).showRateDialog(getActivity());
    }
  }

  private void refreshLogin() {
    // Guard keeps requireContext from throwing if an event or call arrives while the fragment is
    // not attached.
    if (!isAdded()) {
      return;
    }

    final Context context = requireContext();

    final User user = UserLoginManager.getUser(context);
    final boolean logged = user != null;

    // An anonymous session shows the GUEST label. Otherwise the user's e-mail is shown, or an
    // empty string when nobody is logged in, in which case the view is hidden anyway.
    if (UserLoginManager.isAnonymous(context)) {
      username.setText(getString(R.string.GUEST));
    } else {
      username.setText(logged ? user.email : "");
    }
    username.setVisibility(logged ? View.VISIBLE : View.GONE);

    // An anonymous user sees LOGIN, not LOGOUT, which matches the condition loginLogout uses to
    // choose between the two actions.
    buttonLoginLogoutText.setText(logged && !UserLoginManager.isAnonymous(context) ? R.string.LOGOUT : R.string.LOGIN);

    // Database entries depend on the login state too, so they are refreshed on every login change.
    refreshDatabases();
  }

  private void refreshDatabases() {
    if (!isAdded()) {
      return;
    }

    final Context context = requireContext();

    final User user = UserLoginManager.getUser(context);
    final boolean logged = user != null;

    ViewUtils.setVisibility(databasesCloud, logged);
    // Only when local databases are disabled by configuration is the local entry tied to whether
    // any local database exists. Otherwise its visibility is left as it already is.
    if (!getResources().getBoolean(R.bool.config_enable_local_dbs)) {
      final boolean hasLocalDatabases = !DatabaseManager.getDatabasesLocal(context).isEmpty();
      ViewUtils.setVisibility(databasesLocal, hasLocalDatabases);
    }
    // Must run after both entries above are updated, because it reads their current visibility.
    ViewUtils.setVisibility(databasesDivider, databasesCloud.getVisibility() == View.VISIBLE && databasesLocal.getVisibility() == View.VISIBLE);

    final boolean viewAddUtenti = CreateDatabaseSettaggiUtentiFragment.canAddUser(context);
    ViewUtils.setVisibility(aggiungiUtentiWrapper, viewAddUtenti);
    // The marketplace needs a seed for its URL, from the current database, which may change; the
    // white-label and easy versions hide it.
    ViewUtils.setVisibility(marketplaceWrapper, getCurrentDatabaseSeed(context) != null && !getResources().getBoolean(R.bool.config_white_label) && !getResources().getBoolean(R.bool.config_easy_version));

    final Database currentDatabase = DatabaseManager.getCurrentDatabase(context);
    if (currentDatabase != null) {
      // Local databases never show a name, only their seed.
      final String name = currentDatabase.local ? null : currentDatabase.name;
      final String seed = currentDatabase.getSeed(context);
      // Example: name "Shop" and seed "AB12" give "Shop" and " - AB12". A local database with seed
      // "AB12" gets no name and plain "AB12".
      final boolean separator = StringUtils.isNotBlank(name) && StringUtils.isNotBlank(seed);

      currentDbInfoName.setText(name);
      currentDbInfoSeed.setText(String.format("%s%s", separator ? " - " : "", seed));

      final boolean showWrapper = StringUtils.isNotBlank(name) || StringUtils.isNotBlank(seed);
      ViewUtils.setVisibility(currentDbInfoWrapper, showWrapper);

      // Easy versions hide the seed text even when the wrapper was shown only because a seed
      // exists.
      ViewUtils.setVisibility(currentDbInfoSeed, !getResources().getBoolean(R.bool.config_easy_version));
    } else {
      ViewUtils.setVisibility(currentDbInfoWrapper, false);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == REQUEST_LOGIN_SIDEBAR_MENU) {
      if (resultCode == Activity.RESULT_OK) {
        final FragmentActivity activity = getActivity();

        // After a successful login, DatabaseSelectionActivity opens only when no current database
        // is set and at least one filtered cloud database exists. Otherwise nothing more happens.
        if (activity != null && UserLoginManager.isLogged(activity)) {
          // select database
          final Database currentDatabase = DatabaseManager.getCurrentDatabase(activity);

          if (currentDatabase == null) {
            // check for cloud-database availability
            if (!DatabaseManager.getDatabasesCloudWithFilter(activity).isEmpty()) {
              // show database choice activity
              activity.startActivity(new Intent(activity, DatabaseSelectionActivity.class));
            }
          }
        }
      }
    } else {
      super.onActivityResult(requestCode, resultCode, data);
    }
  }

  protected void login() {
    startActivityForResult(new Intent(getActivity(), LoginActivity.class), REQUEST_LOGIN_SIDEBAR_MENU);
  }

  protected void logout() {
    // While SidebarFragment.silentLoginNotLogged is set, a menu offers password re-entry and
    // logout. Re-entry is added only when a FragmentManager is available. Otherwise logout goes
    // straight to confirmation.
    if (SidebarFragment.silentLoginNotLogged) {
      NiosMenu menu = NiosMenu.create();

      final FragmentManager fm = getFragmentManager();
      if (fm != null) {
        menu.addItem(new NiosMenuItem().icon(R.drawable.refresh).label(getString(R.string.PASSWORD_RE_ENTER)).click((v, i) -> PasswordEnterDialogFragment.newInstance().show(fm, null)));
      }

      menu.addItem(new NiosMenuItem().icon(R.drawable.power_button).label(getString(R.string.LOGOUT)).click((v, i) -> logoutConfirm()));

      menu.showAsDialog(getChildFragmentManager());
    } else {
      logoutConfirm();
    }
  }


  @OnClick(R.id.login_logout)
  void loginLogout() {
    Context c = requireContext();
    // Same logged-and-not-anonymous test as the button label, so the action always matches the
    // text shown.
    if (UserLoginManager.isLogged(c) && !UserLoginManager.isAnonymous(c)) {
      logout();
    } else {
      login();
    }
  }

  protected void logoutConfirm() {
    final FragmentActivity activity = requireActivity();

    AlertDialog.Builder builder = new AlertDialog.Builder(activity);

    builder.setTitle(R.string.LOGOUT_TTL);
    builder.setMessage(R.string.LOGOUT_MSG);

    // Nothing changes until YES is pressed. The current database is then reset to the last used
    // one, or any available, presumably so the app is not left pointing at a database tied to the
    // signed-out user.
    builder.setPositiveButton(R.string.YES, (dialog, which) -> {
      // Logout
      UserLoginManager.logout(activity);

      // Set last used database or, if not available, first one
      DatabaseManager.setCurrentDatabaseLastUsedOrAny(activity);
    });

    builder.setNegativeButton(R.string.NO, null);
    builder.show();
  }

  @Override
  public void onStop() {
    // Unregistering before super.onStop stops events from reaching refresh methods once the
    // fragment is no longer started.
    EventBus.getDefault().unregister(this);

    super.onStop();
  }

  /**
   * MAIN thread mode delivers the event on the UI thread, so the refresh can update views
   * directly.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnUserLoginChanged(UserLoginManager.UserLoginChanged event) {
    refreshLogin();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnDatabasesUpdated(DatabaseManager.DatabasesUpdated event) {
    refreshDatabases();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
    refreshDatabases();
  }

  @Override
  public void onDestroyView() {
    // unbind nulls every bound field. The refresh methods run only while started, which lies
    // inside the view's lifetime, so they do not see those nulls.
    unbinder.unbind();
    super.onDestroyView();
  }

  /**
   * Returns the seed only when a current database exists and its seed is not blank. Otherwise it
   * returns null, which hides the marketplace entry in refreshDatabases.
   */
  private static String getCurrentDatabaseSeed(Context context) {
    final Database currentDatabase = DatabaseManager.getCurrentDatabase(context);
    if (currentDatabase != null) {
      final String seed = currentDatabase.getSeed(context);
      if (StringUtils.isNotBlank(seed)) {
        return seed;
      }
    }

    return null;
  }
}
