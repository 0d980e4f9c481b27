/*
 * Drives the home's drawer. The header shows the current database's name, description, logo and
 * purchase buttons. Below it is the list of modules the current user may see. A child back stack
 * of menu panels can be shown in place of that list. All data comes from DatabaseManager and the
 * database's Syncone through refreshDatabase, which runs on start, on a change of current database
 * and when a sync touches so_forms or so_users. Choosing a module puts a ModuloFragment into the
 * activity's modulo_container and closes the drawer.
 */
package info.done.nios4.home.sidebar;

import android.content.ContentValues;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.ButterKnife;
import butterknife.Unbinder;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.home.HomeUtils;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.moduli.common.ModuloFragment;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.purchase.PurchaseUnlock;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;
import info.done.syncone.SynconeFileManager;

import org.apache.commons.lang3.StringUtils;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * The home's drawer: the current database's header, its modules and, behind the header button,
 * the menu panels (SidebarMenuFragment and the panels it opens).
 */
public class SidebarFragment extends Fragment {

  /** Set by the home when the silent re-login at start fails: the sidebar then offers to re-enter the password. */
  public static boolean silentLoginNotLogged = false;

  /**
   * View references used while the view exists; refreshDatabase treats a null databaseName as
   * having no view.
   */
  View databaseButtonWrapper;
  View databaseButton;
  ImageView databaseIcon;
  TextView databaseName;
  TextView databaseDescription;
  ImageView menuExpandIcon;
  View wrapper;
  View menuWrapper;
  View moduliWrapper;
  ListView moduliList;
  View topButtonsWrapper;
  View databaseLogoWrapper;
  ImageView databaseLogo;
  TextView appVersion;
  View bottomButtonsWrapper;
  View renewButton;
  TextView renewButtonText;
  View upgradeCloudButton;
  View purchaseUnlockButton;
  View settingsButton;
  View addonsButton;
  View addonsButtonDivider;
  View reportsButton;
  View reportsButtonDivider;
  int accentColor;
  int animationDuration;

  private Unbinder unbinder;
  /**
   * Rows of so_forms behind moduliList, in the adapter's order, so a clicked position indexes this
   * list.
   */
  private final List<ContentValues> moduli = new ArrayList<>();
  /**
   * The file expected for the current database's logo; the callback compares with it so a download
   * that finishes for a former database is ignored.
   */
  private File logoFile;
  /** Shows the logo once it is on the device, if it is still the current database's. */
  private final SynconeFileManager.FileCallback logoCallback = new SynconeFileManager.SimpleFileCallback() {
    @Override
    public void onFileManagerFile(File file) {
      // databaseLogo is null once the view is unbound, and a different file belongs to a database
      // that is no longer current.
      if (databaseLogo != null && file.equals(logoFile)) {
        databaseLogo.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
        // decodeFile gives null for an unreadable file, which leaves no drawable, so the wrapper
        // stays hidden.
        ViewUtils.setVisibility(databaseLogoWrapper, databaseLogo.getDrawable() != null);
      }
    }
  };

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    final View view = inflater.inflate(R.layout.fragment_sidebar, container, false);
    unbinder = ButterKnife.bind(this, view);

    // The header button toggles between the menu panels and the module list.
    databaseButton.setOnClickListener(v -> showMenu(menuWrapper.getVisibility() != View.VISIBLE));
    // eli false and arc 0 open the module itself, not its trash or an archive.
    moduliList.setOnItemClickListener((parent, v, position, id) -> selectModulo(moduli.get(position).getAsString("gguid"), false, 0));
    appVersion.setText(App.getAppVersionString(inflater.getContext()));
    // No screen in the tree for these yet: hidden (see README).
    ViewUtils.setVisibility(settingsButton, false);
    ViewUtils.setVisibility(addonsButton, false);
    ViewUtils.setVisibility(addonsButtonDivider, false);
    ViewUtils.setVisibility(reportsButton, false);
    ViewUtils.setVisibility(reportsButtonDivider, false);

    // After recreation the child manager restores its panels, so the root menu panel is added only
    // on first creation.
    if (savedInstanceState == null) {
      getChildFragmentManager().beginTransaction().replace(R.id.menu_wrapper, SidebarMenuFragment.newInstance()).commit();
    }
    // The drawer always opens on the module list.
    showMenu(false);
    return view;
  }

  @Override
  public void onStart() {
    super.onStart();
    // Events are received only between onStart and onStop, so refreshDatabase runs here to catch
    // what was missed while stopped.
    EventBus.getDefault().register(this);
    refreshDatabase();
  }

  @Override
  public void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @Override
  public void onDestroyView() {
    // Releases the bound views, which is what makes the null checks in refreshDatabase and
    // logoCallback work.
    unbinder.unbind();
    super.onDestroyView();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event) {
    // the open module belongs to the previous database
    final Fragment modulo = requireActivity().getSupportFragmentManager().findFragmentById(R.id.modulo_container);
    if (modulo != null) {
      // commitAllowingStateLoss lets the removal go through even when the activity state has
      // already been saved.
      requireActivity().getSupportFragmentManager().beginTransaction().remove(modulo).commitAllowingStateLoss();
      ViewUtils.setVisibility(requireActivity().findViewById(R.id.modulo_container), false);
    }
    refreshDatabase();
  }

  /** The first sync of a database that has just become current brings its modules (and the user's permissions). */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onSynconeDidUpdate(SynconeEvents.DidUpdate event) {
    // Syncs of other tables do not change the header or the module list, so they do not cause a
    // reload.
    if (event.didUpdateTable("so_forms") || event.didUpdateTable("so_users")) refreshDatabase();
  }

  private void refreshDatabase() {
    // Events and callbacks can arrive while detached or without a view; then there is nothing to
    // fill.
    if (!isAdded() || databaseName == null) {
      return;
    }
    final Database database = DatabaseManager.getCurrentDatabase(requireContext());
    databaseName.setText(database == null ? "" : StringUtils.defaultIfBlank(database.label, database.name));
    // A local database shows DATABASE_LOCAL, and a cloud one shows its expiry text in short date
    // format.
    databaseDescription.setText(database == null ? "" : database.local ? getString(R.string.DATABASE_LOCAL) : database.getCloudScadenzaText(requireContext(), java.text.DateFormat.SHORT));
    final boolean scaduto = database != null && database.isCloudScaduto();
    renewButtonText.setText(scaduto ? R.string.SIDEBAR_RENEW_EXPIRED : R.string.SIDEBAR_RENEW);
    // Only an admin of a cloud database sees renew, and only when it has expired or has a
    // subscription; an expired cloud database for a non-admin shows nothing.
    ViewUtils.setVisibility(renewButton, database != null && !database.local && database.admin && (scaduto || database.hasCloudSubscription()));
    ViewUtils.setVisibility(upgradeCloudButton, database != null && database.local);
    // Unlock is offered for a local database only while the purchase is enabled and not yet made.
    ViewUtils.setVisibility(purchaseUnlockButton, database != null && database.local && PurchaseUnlock.isEnabled(requireContext()) && !PurchaseUnlock.isPurchased(requireContext()));

    // the database's logo: its file "logo", downloaded for a cloud database
    ViewUtils.setVisibility(databaseLogoWrapper, false);
    if (database != null) {
      final SynconeFileManager fileManager = database.fileManager(requireContext());
      // logoFile is set before the request, so a callback that fires at once already matches.
      logoFile = fileManager.getFileForGGUID("logo");
      // The manager gets only a weak reference; the logoCallback field keeps the callback
      // reachable for as long as the fragment lives.
      fileManager.getFileForGGUID(requireContext(), "logo", new WeakReference<>(logoCallback));
    }

    // the modules the user may see, in their order
    moduli.clear();
    final Syncone syncone = database != null ? database.syncone(requireContext()) : null;
    if (syncone != null) {
      // Same open/close pairing as HomeUtils.findModulo: close only when this call opened the
      // database.
      final boolean opened = syncone.openDatabase();
      try {
        // Keeps rows with eli 0 whose displayable bitmask shares a bit with the user's permission,
        // ordered by ind. With permission 4, displayable 6 gives 6 & 4 = 4 and is shown, while
        // displayable 3 gives 0 and is hidden.
        moduli.addAll(syncone.modelForTable("so_forms", null, "ind", true, "eli = 0 AND (displayable & ?) != 0",
            new String[] { String.valueOf(syncone.getUserPermission()) }));
      } finally {
        if (opened) {
          syncone.closeDatabase();
        }
      }
    }
    // With no database or no Syncone the list becomes empty, and the adapter is still replaced so
    // the old modules disappear.
    final List<String> nomi = new ArrayList<>();
    for (ContentValues modulo : moduli) {
      nomi.add(modulo.getAsString("formname"));
    }
    moduliList.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, nomi));
  }

  /** Shows the menu panels instead of the module list, or back. */
  private void showMenu(boolean show) {
    ViewUtils.setVisibility(menuWrapper, show);
    ViewUtils.setVisibility(moduliWrapper, !show);
    // The expand arrow points the other way while the menu is open.
    menuExpandIcon.setRotation(show ? 180 : 0);
  }

  /** Opens a menu panel over the current one; back returns to it. */
  public void loadMenuFragment(Fragment fragment) {
    // Pushed on the child back stack, so onBackPressed pops it and the panel below it returns with
    // the pop animations.
    getChildFragmentManager().beginTransaction()
        .setCustomAnimations(R.anim.fragment_enter, R.anim.fragment_exit, R.anim.fragment_pop_enter, R.anim.fragment_pop_exit)
        .replace(R.id.menu_wrapper, fragment)
        .addToBackStack(null)
        .commit();
    showMenu(true);
  }

  /** Closes the top menu panel; false when there is none to close. */
  public boolean onBackPressed() {
    final FragmentManager fm = getChildFragmentManager();
    // The root panel is added without a back-stack entry, so a count of 0 means only the root is
    // left and nothing is popped.
    if (fm.getBackStackEntryCount() > 0) {
      fm.popBackStack();
      return true;
    }
    return false;
  }

  /** Opens a module of the current database in the home (eli: its trash, arc: an archive). */
  public void selectModulo(String moduloGguid, boolean eli, int arc) {
    // Null for a blank gguid, a missing row or no current database; then nothing opens and the
    // drawer stays open.
    final ContentValues modulo = HomeUtils.findModulo(requireContext(), moduloGguid);
    if (modulo == null) {
      return;
    }
    final FragmentActivity activity = requireActivity();
    activity.getSupportFragmentManager().beginTransaction()
        .replace(R.id.modulo_container, ModuloFragment.newInstance(modulo, false, eli, arc))
        .commit();
    ViewUtils.setVisibility(activity.findViewById(R.id.modulo_container), true);
    final DrawerLayout drawer = activity.findViewById(R.id.drawer);
    // The layout may have no drawer, in which case only the module is shown.
    if (drawer != null) {
      drawer.closeDrawers();
    }
  }

  /**
   * Purchases are started only when hosted by HomeActivity; otherwise the intent is dropped.
   */
  private void startPurchase(android.content.Intent intent) {
    final FragmentActivity activity = getActivity();
    if (activity instanceof HomeActivity) {
      ((HomeActivity) activity).startPurchase(intent);
    }
  }

  /**
   * Renew and upgrade do nothing while there is no current database.
   */
  void startRenew() {
    final Database database = DatabaseManager.getCurrentDatabase(requireContext());
    if (database != null) {
      startPurchase(PurchaseCloudActivity.getIntentForRenew(requireContext(), database.name));
    }
  }

  void startUpgradeCloud() {
    final Database database = DatabaseManager.getCurrentDatabase(requireContext());
    if (database != null) {
      startPurchase(PurchaseCloudActivity.getIntentForUpgrade(requireContext(), database.name));
    }
  }

  void startPurchaseUnlock() {
    startPurchase(PurchaseCloudActivity.getIntentForUnlock(requireContext()));
  }

  void openSettings() {
  }

  void openAddons() {
  }

  void openReports() {
  }
}
