/*
 * Popup screen that shows HTML for a script program and forwards its actions. The HTML arrives in
 * a sticky OpenEvent matched on the programUID intent extra; the event's identifier then ties this
 * screen to later RefreshEvent and CloseEvent posts, and leaving posts a ClosedEvent with both
 * keys. Subscriptions last from onStart to onStop, so a sticky OpenEvent posted before the screen
 * starts is delivered on registration, and identifier and html are saved with the instance state.
 * As the program implementation it offers itself as activity and fragment manager and passes web
 * view actions to NiosHtmlActionsPerformer.
 */
package info.done.nios4.moduli.html;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import info.done.nios4.R;
import info.done.nios4.reminders.ReminderNotificationReceiverActivity;
import info.done.nios4.script.ScriptLibrary;
import info.done.nios4.utils.ui.ActivityUtils;
import info.done.nios4.utils.ui.PopupActivity;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.nios4.utils.ui.ViewUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONObject;

public class NiosHtmlPopupActivity extends PopupActivity implements ScriptLibrary.Program.Implementation, NiosHtmlWebView.Listener {
  @BindView(R.id.web_view)
  NiosHtmlWebView webView;
  @BindView(R.id.progress)
  View progress;

  private @Nullable
  String html;
  private @Nullable
  String identifier;
  private @Nullable
  String programUID;

  @Override
  protected void onCreate(@Nullable final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_nios_html_popup);
    ButterKnife.bind(this);

    // This is the only key for accepting an OpenEvent; if the extra is missing it stays null and
    // no OpenEvent matches.
    this.programUID = this.getIntent().getStringExtra("programUID");

    if (savedInstanceState == null) {
      ActivityUtils.overrideTransitionOpenWithFade(this);
    } else {
      // The OpenEvent was removed when first received, so a recreated popup takes its content back.
      this.identifier = savedInstanceState.getString("identifier");
      this.html = savedInstanceState.getString("html");
    }

    // The listener is set before any load so that progress and action callbacks reach this screen.
    this.webView.setListener(this);
    // On first creation html is still null, so loading waits for onOpenEvent.
    if (this.html != null) this.refresh();

    // Mantengo l'orientamento corrente
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
      ActivityUtils.lockCurrentOrientation(this);
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    EventBus.getDefault().register(this);
  }

  @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
  public void onOpenEvent(final OpenEvent event) {
    // The sticky event is removed once taken so it is not delivered again, and the refresh button
    // then reloads the stored html.
    if (event.programUID.equals(this.programUID)) {
      EventBus.getDefault().removeStickyEvent(event);
      this.identifier = event.identifier;
      this.html = event.html;
      this.refresh();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onRefreshEvent(final RefreshEvent event) {
    // Until an OpenEvent arrives, identifier is null and refresh or close posts are ignored.
    if (event.identifier.equals(this.identifier)) this.refresh();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onCloseEvent(final CloseEvent event) {
    if (event.identifier.equals(this.identifier)) this.close();
  }

  @OnClick(R.id.refresh)
  void refresh() {
    this.webView.compileAndLoadHTML(this.html);
  }

  @OnClick(R.id.close)
  void close() {
    // Routed through onBackPressed so the close button posts ClosedEvent just as the back key
    // does.
    this.onBackPressed();
  }

  @Override
  public void onWebViewProgressVisibility(final boolean visible) {
    ViewUtils.setVisibility(this.progress, visible);
  }

  @Override
  public @Nullable
  ProgressOverlayUtil getProgressOverlay() {
    return null; // Nel caso di una popup la procedura gestisce questa cosa in loco, mostrando/nascondendo una View
  }

  @Override
  public void onPerformAction(@Nullable final JSONObject json) {
    NiosHtmlActionsPerformer.performAction(this, json);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // identifier is still null here if the popup closes before any content arrived.
    EventBus.getDefault().post(new ClosedEvent(this.identifier, this.programUID));
    ActivityUtils.overrideTransitionCloseWithFade(this);
  }

  @Override
  protected void onSaveInstanceState(@NonNull final Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putString("identifier", this.identifier);
    outState.putString("html", this.html);
  }

  @Override
  protected void onStop() {
    EventBus.getDefault().unregister(this);
    super.onStop();
  }

  @NonNull
  @Override
  public FragmentManager getOwnFragmentManager() {
    return this.getSupportFragmentManager();
  }

  @Override
  protected void notificationGoRequest(@NonNull ReminderNotificationReceiverActivity.Callback callback) {
    // The popup finishes before the callback runs.
    this.finish();
    callback.go(this);
  }

  @NonNull
  @Override
  public FragmentActivity getActivity() {
    return this;
  }

  /**
   * Consumed as a sticky event; its constructor takes html first, then identifier and programUID,
   * unlike the field order.
   */
  public static class OpenEvent {
    public final String identifier;
    public final String programUID;
    public final String html;

    public OpenEvent(final String html, final String identifier, final String programUID) {
      this.html = html;
      this.identifier = identifier;
      this.programUID = programUID;
    }
  }

  public static class RefreshEvent {
    public final String identifier;

    public RefreshEvent(final String identifier) {
      this.identifier = identifier;
    }
  }

  public static class CloseEvent {
    public final String identifier;

    public CloseEvent(final String identifier) {
      this.identifier = identifier;
    }
  }

  /**
   * Carries both keys so a listener can tell which popup, for which program, has closed.
   */
  public static class ClosedEvent {
    public final String identifier;
    public final String programUID;

    public ClosedEvent(final String identifier, final String programUID) {
      this.identifier = identifier;
      this.programUID = programUID;
    }
  }
}
