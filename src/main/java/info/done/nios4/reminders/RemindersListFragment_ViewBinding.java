/*
 * Connects the fragment's view fields and click methods to views in its inflated layout, and
 * undoes that in unbind. The constructor looks up each required view by id, assigns it to the
 * matching fragment field, and attaches a debouncing click listener that forwards to the fragment
 * method. The three filter tabs all forward to filterClick with the clicked view, so that method
 * can switch on the view id. The views kept here are held so unbind can remove their listeners.
 */
package info.done.nios4.reminders;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import info.done.nios4.R;

public class RemindersListFragment_ViewBinding implements Unbinder {
  /**
   * Becomes null in unbind, which is how a second unbind is detected.
   */
  private RemindersListFragment target;

  private View newInsertionClickView;

  private View notificationSettingsClickView;

  private View filterAllClickView;

  private View filterFutureClickView;

  private View filterPastClickView;

  /**
   * The unavailable link has no fragment field, so this is the only reference to it.
   */
  private View unavailableLinkClickView;

  public RemindersListFragment_ViewBinding(final RemindersListFragment target, View source) {
    this.target = target;

    View view;
    // A layout missing this id fails here with the given description naming the field and the
    // method.
    view = Utils.findRequiredView(source, R.id.new_insertion, "field 'newInsertionButton' and method 'newInsertion'");
    target.newInsertionButton = view;
    newInsertionClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.newInsertion();
      }
    });
    view = Utils.findRequiredView(source, R.id.notification_settings, "field 'notificationSettingsButton' and method 'notificationSettings'");
    target.notificationSettingsButton = view;
    notificationSettingsClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.notificationSettings();
      }
    });
    target.unavailableWrapper = Utils.findRequiredView(source, R.id.unavailable_wrapper, "field 'unavailableWrapper'");
    target.remindersWrapper = Utils.findRequiredView(source, R.id.reminders_wrapper, "field 'remindersWrapper'");
    target.list = Utils.findRequiredViewAsType(source, R.id.list, "field 'list'", ListView.class);
    view = Utils.findRequiredView(source, R.id.filter_all, "field 'filterAll' and method 'filterClick'");
    // The found view must be a TextView; otherwise the cast fails, reporting the field name.
    target.filterAll = Utils.castView(view, R.id.filter_all, "field 'filterAll'", TextView.class);
    filterAllClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_future, "field 'filterFuture' and method 'filterClick'");
    target.filterFuture = Utils.castView(view, R.id.filter_future, "field 'filterFuture'", TextView.class);
    filterFutureClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.filter_past, "field 'filterPast' and method 'filterClick'");
    target.filterPast = Utils.castView(view, R.id.filter_past, "field 'filterPast'", TextView.class);
    filterPastClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.filterClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.unavailable_link, "method 'unavailableLink'");
    unavailableLinkClickView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.unavailableLink();
      }
    });
  }

  @Override
  public void unbind() {
    RemindersListFragment target = this.target;
    // Clearing target first makes a second call fail with IllegalStateException instead of running
    // the cleanup again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.newInsertionButton = null;
    target.notificationSettingsButton = null;
    target.unavailableWrapper = null;
    target.remindersWrapper = null;
    target.list = null;
    target.filterAll = null;
    target.filterFuture = null;
    target.filterPast = null;

    // Removing each listener stops the views from keeping a reference to the fragment after
    // unbinding.
    newInsertionClickView.setOnClickListener(null);
    newInsertionClickView = null;
    notificationSettingsClickView.setOnClickListener(null);
    notificationSettingsClickView = null;
    filterAllClickView.setOnClickListener(null);
    filterAllClickView = null;
    filterFutureClickView.setOnClickListener(null);
    filterFutureClickView = null;
    filterPastClickView.setOnClickListener(null);
    filterPastClickView = null;
    unavailableLinkClickView.setOnClickListener(null);
    unavailableLinkClickView = null;
  }
}
