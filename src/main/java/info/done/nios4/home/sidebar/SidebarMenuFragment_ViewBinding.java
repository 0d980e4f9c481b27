/*
 * Connects SidebarMenuFragment to its inflated sidebar layout. The constructor looks up each
 * required view by id, stores most of them in the fragment's fields, and gives the clickable ones
 * debounced listeners that call the matching fragment method. Every clicked view is also kept in
 * this class so its listener can be removed later. unbind reverses both steps, nulling the
 * fragment's view fields and detaching each listener, and it may run only once per instance.
 */
package info.done.nios4.home.sidebar;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

/**
 * The fragment is held only between construction and unbind; a null target marks a binding that
 * has already been released.
 */
public class SidebarMenuFragment_ViewBinding implements Unbinder {
  private SidebarMenuFragment target;

  /**
   * Each view field of this kind keeps one view that received a click listener, so unbind can
   * remove exactly those listeners.
   */
  private View view7f0b0130;

  private View view7f0b0133;

  private View view7f0b0123;

  private View view7f0b037f;

  private View view7f0b03fe;

  private View view7f0b005f;

  private View view7f0b0254;

  private View view7f0b015a;

  private View view7f0b006e;

  private View view7f0b0243;

  /**
   * findRequiredView throws an exception whose message includes the quoted field or method
   * description when the layout lacks the id. A layout that drops any of these ids therefore fails
   * at binding time, not later at a click.
   */
  public SidebarMenuFragment_ViewBinding(final SidebarMenuFragment target, View source) {
    this.target = target;

    // view is reused for each clickable lookup: it is written to the fragment field if there is
    // one, remembered in a view field, then given its listener.
    View view;
    view = Utils.findRequiredView(source, R.id.databases_cloud, "field 'databasesCloud' and method 'databasesCloud'");
    target.databasesCloud = view;
    view7f0b0130 = view;
    // DebouncingOnClickListener drops a repeated click that arrives before the previous one has
    // been handled, so a fast double tap runs databasesCloud once. The anonymous listener captures
    // target, which is why unbind must detach it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.databasesCloud();
      }
    });
    view = Utils.findRequiredView(source, R.id.databases_local, "field 'databasesLocal' and method 'databasesLocal'");
    target.databasesLocal = view;
    view7f0b0133 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.databasesLocal();
      }
    });
    // Dividers and wrappers are only looked up and stored; they get no listener, so unbind only
    // nulls their fragment fields.
    target.databasesDivider = Utils.findRequiredView(source, R.id.databases_divider, "field 'databasesDivider'");
    target.aggiungiUtentiWrapper = Utils.findRequiredView(source, R.id.aggiungi_utenti_wrapper, "field 'aggiungiUtentiWrapper'");
    target.supportoWrapper = Utils.findRequiredView(source, R.id.supporto_wrapper, "field 'supportoWrapper'");
    target.supportoContact = Utils.findRequiredView(source, R.id.contact_us, "field 'supportoContact'");
    target.supportoCustomizeDivider = Utils.findRequiredView(source, R.id.customize_divider, "field 'supportoCustomizeDivider'");
    view = Utils.findRequiredView(source, R.id.customize, "field 'supportoCustomize' and method 'customize'");
    target.supportoCustomize = view;
    view7f0b0123 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.customize();
      }
    });
    target.supportoChangesDivider = Utils.findRequiredView(source, R.id.support_divider, "field 'supportoChangesDivider'");
    view = Utils.findRequiredView(source, R.id.support, "field 'supportoChanges' and method 'support'");
    target.supportoChanges = view;
    view7f0b037f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.support();
      }
    });
    target.supportoVideoDivider = Utils.findRequiredView(source, R.id.video_divider, "field 'supportoVideoDivider'");
    view = Utils.findRequiredView(source, R.id.video, "field 'supportoVideo' and method 'video'");
    target.supportoVideo = view;
    view7f0b03fe = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.video();
      }
    });
    target.marketplaceWrapper = Utils.findRequiredView(source, R.id.marketplace_wrapper, "field 'marketplaceWrapper'");
    target.downloadPlatformsWrapper = Utils.findRequiredView(source, R.id.download_platforms_wrapper, "field 'downloadPlatformsWrapper'");
    target.appRateLinkWrapper = Utils.findRequiredView(source, R.id.app_rate_link_wrapper, "field 'appRateLinkWrapper'");
    // findRequiredViewAsType also checks that the view is a TextView and fails if the layout
    // declares another widget type for this id.
    target.appVersionLabel = Utils.findRequiredViewAsType(source, R.id.app_version_label, "field 'appVersionLabel'", TextView.class);
    target.appVersion = Utils.findRequiredViewAsType(source, R.id.app_version, "field 'appVersion'", TextView.class);
    target.username = Utils.findRequiredViewAsType(source, R.id.username, "field 'username'", TextView.class);
    target.currentDbInfoWrapper = Utils.findRequiredView(source, R.id.current_db_info_wrapper, "field 'currentDbInfoWrapper'");
    target.currentDbInfoName = Utils.findRequiredViewAsType(source, R.id.current_db_info_name, "field 'currentDbInfoName'", TextView.class);
    target.currentDbInfoSeed = Utils.findRequiredViewAsType(source, R.id.current_db_info_seed, "field 'currentDbInfoSeed'", TextView.class);
    target.buttonLoginLogoutText = Utils.findRequiredViewAsType(source, R.id.login_logout_text, "field 'buttonLoginLogoutText'", TextView.class);
    // From here on the clicked views have no fragment field: only the listener refers to the
    // fragment, and the view is kept in this class for unbind.
    view = Utils.findRequiredView(source, R.id.aggiungi_utenti, "method 'aggiungiUtenti'");
    view7f0b005f = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.aggiungiUtenti();
      }
    });
    view = Utils.findRequiredView(source, R.id.marketplace, "method 'marketplace'");
    view7f0b0254 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.marketplace();
      }
    });
    view = Utils.findRequiredView(source, R.id.download_platforms, "method 'download'");
    view7f0b015a = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.download();
      }
    });
    view = Utils.findRequiredView(source, R.id.app_rate_link, "method 'appRateLink'");
    view7f0b006e = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.appRateLink();
      }
    });
    view = Utils.findRequiredView(source, R.id.login_logout, "method 'loginLogout'");
    view7f0b0243 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.loginLogout();
      }
    });
  }

  @Override
  public void unbind() {
    // Reading and clearing target first makes a second unbind throw IllegalStateException instead
    // of running twice.
    SidebarMenuFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling each fragment view field lets the old view hierarchy be released after the
    // fragment's view is destroyed, while the fragment instance itself stays alive.
    target.databasesCloud = null;
    target.databasesLocal = null;
    target.databasesDivider = null;
    target.aggiungiUtentiWrapper = null;
    target.supportoWrapper = null;
    target.supportoContact = null;
    target.supportoCustomizeDivider = null;
    target.supportoCustomize = null;
    target.supportoChangesDivider = null;
    target.supportoChanges = null;
    target.supportoVideoDivider = null;
    target.supportoVideo = null;
    target.marketplaceWrapper = null;
    target.downloadPlatformsWrapper = null;
    target.appRateLinkWrapper = null;
    target.appVersionLabel = null;
    target.appVersion = null;
    target.username = null;
    target.currentDbInfoWrapper = null;
    target.currentDbInfoName = null;
    target.currentDbInfoSeed = null;
    target.buttonLoginLogoutText = null;

    // Removing each listener breaks the view's reference to the fragment held by the anonymous
    // listener; the field is then cleared so this binding keeps no view either.
    view7f0b0130.setOnClickListener(null);
    view7f0b0130 = null;
    view7f0b0133.setOnClickListener(null);
    view7f0b0133 = null;
    view7f0b0123.setOnClickListener(null);
    view7f0b0123 = null;
    view7f0b037f.setOnClickListener(null);
    view7f0b037f = null;
    view7f0b03fe.setOnClickListener(null);
    view7f0b03fe = null;
    view7f0b005f.setOnClickListener(null);
    view7f0b005f = null;
    view7f0b0254.setOnClickListener(null);
    view7f0b0254 = null;
    view7f0b015a.setOnClickListener(null);
    view7f0b015a = null;
    view7f0b006e.setOnClickListener(null);
    view7f0b006e = null;
    view7f0b0243.setOnClickListener(null);
    view7f0b0243 = null;
  }
}
