/*
 * Binds the sidebar layout's views into a SidebarFragment's fields, connects six buttons to
 * fragment methods through debouncing click listeners, and reads an accent colour and an animation
 * duration from resources. The constructor does every lookup against the given root view.
 * Afterwards unbind() may run once: it clears each bound field on the fragment, then detaches the
 * listeners so neither side keeps the view tree reachable. A second unbind() throws
 * IllegalStateException because the target has already been nulled.
 */
package info.done.nios4.home.sidebar;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class SidebarFragment_ViewBinding implements Unbinder {
  /**
   * Fragment that receives the bindings; unbind sets it to null, and that null is how a repeated
   * unbind is detected.
   */
  private SidebarFragment target;

  /**
   * The six clickable views are also kept here, so unbind can still reach them to remove their
   * listeners after the fragment's own fields have been nulled.
   */
  private View renewButtonView;
  private View upgradeCloudButtonView;
  private View purchaseUnlockButtonView;
  private View settingsButtonView;
  private View addonsButtonView;
  private View reportsButtonView;

  public SidebarFragment_ViewBinding(SidebarFragment target, View source) {
    this.target = target;

    View view;
    // findRequiredView fails with a message built from the description string when the id is
    // absent from source, so a missing view is reported by field name at bind time.
    target.databaseButtonWrapper = Utils.findRequiredView(source, R.id.database_button_wrapper, "field 'databaseButtonWrapper'");
    target.databaseButton = Utils.findRequiredView(source, R.id.database_button, "field 'databaseButton'");
    // findRequiredViewAsType also casts the found view, so a view of another class at this id
    // fails here rather than later in the fragment.
    target.databaseIcon = Utils.findRequiredViewAsType(source, R.id.database_icon, "field 'databaseIcon'", ImageView.class);
    target.databaseName = Utils.findRequiredViewAsType(source, R.id.database_name, "field 'databaseName'", TextView.class);
    target.databaseDescription = Utils.findRequiredViewAsType(source, R.id.database_description, "field 'databaseDescription'", TextView.class);
    target.menuExpandIcon = Utils.findRequiredViewAsType(source, R.id.menu_expand_icon, "field 'menuExpandIcon'", ImageView.class);
    target.wrapper = Utils.findRequiredView(source, R.id.wrapper, "field 'wrapper'");
    target.menuWrapper = Utils.findRequiredView(source, R.id.menu_wrapper, "field 'menuWrapper'");
    target.moduliWrapper = Utils.findRequiredView(source, R.id.moduli_wrapper, "field 'moduliWrapper'");
    target.moduliList = Utils.findRequiredViewAsType(source, R.id.moduli_list, "field 'moduliList'", ListView.class);
    target.topButtonsWrapper = Utils.findRequiredView(source, R.id.top_buttons_wrapper, "field 'topButtonsWrapper'");
    target.databaseLogoWrapper = Utils.findRequiredView(source, R.id.database_logo_wrapper, "field 'databaseLogoWrapper'");
    target.databaseLogo = Utils.findRequiredViewAsType(source, R.id.database_logo, "field 'databaseLogo'", ImageView.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
    target.bottomButtonsWrapper = Utils.findRequiredView(source, R.id.bottom_buttons_wrapper, "field 'bottomButtonsWrapper'");
    // The local view is reused for each clickable button and stored twice: in the fragment field
    // and in this binding's field used by unbind.
    view = Utils.findRequiredView(source, R.id.sidebar_renew_button, "field 'renewButton' and method 'startRenew'");
    target.renewButton = view;
    renewButtonView = view;
    // DebouncingOnClickListener turns quick repeated taps into a single doClick call, so
    // startRenew is not triggered several times by one burst of taps.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        // The listener captures the constructor's target parameter, not the field, which is why
        // unbind must remove the listener rather than rely on nulling this.target.
        target.startRenew();
      }
    });
    target.renewButtonText = Utils.findRequiredViewAsType(source, R.id.sidebar_renew_button_text, "field 'renewButtonText'", TextView.class);
    view = Utils.findRequiredView(source, R.id.sidebar_upgrade_cloud_button, "field 'upgradeCloudButton' and method 'startUpgradeCloud'");
    target.upgradeCloudButton = view;
    upgradeCloudButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startUpgradeCloud();
      }
    });
    view = Utils.findRequiredView(source, R.id.sidebar_purchase_unlock_button, "field 'purchaseUnlockButton' and method 'startPurchaseUnlock'");
    target.purchaseUnlockButton = view;
    purchaseUnlockButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startPurchaseUnlock();
      }
    });
    view = Utils.findRequiredView(source, R.id.settings_button, "field 'settingsButton' and method 'openSettings'");
    target.settingsButton = view;
    settingsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openSettings();
      }
    });
    view = Utils.findRequiredView(source, R.id.addons_button, "field 'addonsButton' and method 'openAddons'");
    target.addonsButton = view;
    addonsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openAddons();
      }
    });
    target.addonsButtonDivider = Utils.findRequiredView(source, R.id.addons_button_divider, "field 'addonsButtonDivider'");
    view = Utils.findRequiredView(source, R.id.reports_button, "field 'reportsButton' and method 'openReports'");
    target.reportsButton = view;
    reportsButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.openReports();
      }
    });
    target.reportsButtonDivider = Utils.findRequiredView(source, R.id.reports_button_divider, "field 'reportsButtonDivider'");

    // Resource values are read once at bind time. ContextCompat.getColor resolves the colour
    // against the view's context on every API level.
    Context context = source.getContext();
    Resources res = context.getResources();
    target.accentColor = ContextCompat.getColor(context, R.color.accent);
    target.animationDuration = res.getInteger(R.integer.overlay_fade_duration);
  }

  @Override
  public void unbind() {
    // Local copy lets the field be cleared first, so the fragment fields below are still
    // reachable.
    SidebarFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.databaseButtonWrapper = null;
    target.databaseButton = null;
    target.databaseIcon = null;
    target.databaseName = null;
    target.databaseDescription = null;
    target.menuExpandIcon = null;
    target.wrapper = null;
    target.menuWrapper = null;
    target.moduliWrapper = null;
    target.moduliList = null;
    target.topButtonsWrapper = null;
    target.databaseLogoWrapper = null;
    target.databaseLogo = null;
    target.appVersion = null;
    target.bottomButtonsWrapper = null;
    target.renewButton = null;
    target.renewButtonText = null;
    target.upgradeCloudButton = null;
    target.purchaseUnlockButton = null;
    target.settingsButton = null;
    target.addonsButton = null;
    target.addonsButtonDivider = null;
    target.reportsButton = null;
    target.reportsButtonDivider = null;

    // Listeners are cleared after the fragment fields, using this class's own references to the
    // same views.
    renewButtonView.setOnClickListener(null);
    renewButtonView = null;
    upgradeCloudButtonView.setOnClickListener(null);
    upgradeCloudButtonView = null;
    purchaseUnlockButtonView.setOnClickListener(null);
    purchaseUnlockButtonView = null;
    settingsButtonView.setOnClickListener(null);
    settingsButtonView = null;
    addonsButtonView.setOnClickListener(null);
    addonsButtonView = null;
    reportsButtonView.setOnClickListener(null);
    reportsButtonView = null;
  }
}
