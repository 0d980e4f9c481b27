/*
 * Shows the current database's reminders in a list with three filter tabs, and lets the user open
 * an editable reminder, create a new one, or open the system notification settings. onCreateView
 * binds the views, restores the saved filter and builds the adapter. onStart then registers for
 * events and refreshes the panels, tab styling and list, and onStop unregisters, so the event
 * handlers run only between those two calls. A local database hides the list and shows an upgrade
 * panel instead. A change of current database, or a sync touching notifications or users, reloads
 * the list through the shared filter field.
 */
package info.done.nios4.reminders;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import icepick.Icepick;
import icepick.State;

import info.done.nios4.App;
import info.done.nios4.R;
import info.done.nios4.home.HomeActivity;
import info.done.nios4.master.Database;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.purchase.PurchaseCloudActivity;
import info.done.nios4.reminders.RemindersAdapter.Filter;
import info.done.nios4.utils.ui.ViewUtils;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeEvents;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import timber.log.Timber;

public class RemindersListFragment extends Fragment
{
    // Settings
    @State
    Filter filter = Filter.ALL;

    // UI
    @BindView(R.id.reminders_wrapper)
    View remindersWrapper;
    @BindView(R.id.unavailable_wrapper)
    View unavailableWrapper;
    @BindView(R.id.list)
    ListView list;
    @BindView(R.id.filter_all)
    TextView filterAll;
    @BindView(R.id.filter_future)
    TextView filterFuture;
    @BindView(R.id.filter_past)
    TextView filterPast;
    @BindView(R.id.new_insertion)
    View newInsertionButton;
    @BindView(R.id.notification_settings)
    View notificationSettingsButton;

    /**
     * Text colours for the active tab and the other tabs, read from theme resources in
     * onCreateView before onStart styles any tab.
     */
    private int filterViewSelectedColor;
    private int filterViewSelectableColor;

    /**
     * Stay null until onCreateView fills them; updateFiltersTabs relies on them being set, which
     * holds because onStart runs after the view exists.
     */
    private Drawable filterViewSelectedBackground      = null;
    private Drawable filterViewSelectableBackground    = null;

    /**
     * A new adapter is built for each view; the item click listener and loadReminders both use it.
     */
    private RemindersAdapter adapter;

    private Unbinder unbinder;

    public static RemindersListFragment newInstance()
    {
        final RemindersListFragment fragment = new RemindersListFragment();
        final Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Timber.i("onCreate()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        final View rootView = inflater.inflate(R.layout.fragment_reminders_list, container, false);
        unbinder = ButterKnife.bind(this, rootView);
        // Restoring after binding but before onStart means the restored filter drives both the
        // first tab styling and the first load.
        Icepick.restoreInstanceState(this, savedInstanceState);

        filterViewSelectedColor  = ResourcesCompat.getColor(getResources(), R.color.theme_foreground_color, null);
        filterViewSelectableColor   = ResourcesCompat.getColor(getResources(), R.color.theme_secondary_foreground_color, null);

        filterViewSelectedBackground = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.theme_background_color, null));
        filterViewSelectableBackground = new ColorDrawable(ResourcesCompat.getColor(getResources(), R.color.theme_secondary_background_color, null));


        adapter = new RemindersAdapter(inflater);
        list.setAdapter(adapter);
        // Only ContentValues rows react, and only when a current syncone exists and
        // ReminderUtils.isEditable accepts the row; the editor is then opened by the row's "gguid"
        // value.
        list.setOnItemClickListener((parent, view, position, id) -> {
            final Object object = adapter.getItem(position);
            if (object instanceof ContentValues)
            {
                final Syncone syncone = DatabaseManager.getCurrentSyncone(requireContext());
                if (syncone != null)
                {
                    final ContentValues cvReminder = (ContentValues)object;
                    if (ReminderUtils.isEditable(syncone, cvReminder))
                    {
                        final String gguid = cvReminder.getAsString("gguid");
                        ReminderEditorActivity.startActivityForEdit(requireContext(), gguid);
                    }
                }

            }
        });
        // The button shows only on API 26 (O) and above, the same condition notificationSettings
        // checks before acting.
        ViewUtils.setVisibility(notificationSettingsButton, Build.VERSION.SDK_INT >= Build.VERSION_CODES.O);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        final Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
        // The permission prompt is asked only for a non-local database, the same condition under
        // which the reminders list is shown.
        if (currentDatabase != null && !currentDatabase.local)
        {
            App.pnAskNotificationPermission(getActivity());
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Paired with the unregister in onStop; the refresh calls below bring the screen up to
        // date for anything that changed while unregistered.
        EventBus.getDefault().register(this);
        updateUnavailableVisibility();
        updateNewInsertionVisibility();
        updateFiltersTabs();
        loadReminders();
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void OnCurrentDatabaseChanged(DatabaseManager.CurrentDatabaseChanged event)
    {
        updateUnavailableVisibility();
        updateNewInsertionVisibility();
        loadReminders();
    }

    /** The first sync of a database that has just become current brings its reminders (and the users the filters read). */
    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSynconeDidUpdate(SynconeEvents.DidUpdate event)
    {
        // Other sync updates leave the list as it is; only these two tables trigger a reload.
        if (event.didUpdateTable("so_notifications") || event.didUpdateTable("so_users")) loadReminders();
    }

    private void updateUnavailableVisibility()
    {
        final Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
        // With no current database both panels are hidden; a local one shows only the unavailable
        // panel, any other only the list.
        ViewUtils.setVisibility(remindersWrapper, currentDatabase != null && !currentDatabase.local);
        ViewUtils.setVisibility(unavailableWrapper, currentDatabase != null && currentDatabase.local);
    }

    private void updateNewInsertionVisibility()
    {
        final Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
        final boolean isEasyVersion = getResources().getBoolean(R.bool.config_easy_version);
        // The add button needs a non-local database and a build whose config_easy_version is
        // false.
        ViewUtils.setVisibility(newInsertionButton, currentDatabase != null && !currentDatabase.local && !isEasyVersion);
    }

    private void updateFiltersTabs()
    {
        // The tab matching filter gets the selected colour and background, every other tab the
        // selectable pair.
        filterAll.setTextColor(filter == Filter.ALL ? filterViewSelectedColor : filterViewSelectableColor);
        filterAll.setBackgroundDrawable(filter == Filter.ALL ? filterViewSelectedBackground : filterViewSelectableBackground);
        filterFuture.setTextColor(filter == Filter.FUTURE ? filterViewSelectedColor : filterViewSelectableColor);
        filterFuture.setBackgroundDrawable(filter == Filter.FUTURE ? filterViewSelectedBackground : filterViewSelectableBackground);
        filterPast.setTextColor(filter == Filter.PAST ? filterViewSelectedColor : filterViewSelectableColor);
        filterPast.setBackgroundDrawable(filter == Filter.PAST ? filterViewSelectedBackground : filterViewSelectableBackground);
    }

    private void loadReminders()
    {
        final Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
        // With no current database the list is cleared rather than left showing old rows.
        if (currentDatabase != null)
        {
            adapter.loadReminders(requireContext(), currentDatabase, filter);
        }
        else
        {
            adapter.clearReminders();
        }
    }

    //
    // UI
    //

    @OnClick(R.id.new_insertion)
    void newInsertion()
    {
        // Repeats the easy-version check even though the button is already hidden in that config,
        // so the click never opens the editor there.
        final boolean isEasyVersion = getResources().getBoolean(R.bool.config_easy_version);
        if (!isEasyVersion)
        {
            ReminderEditorActivity.startActivityForNew(requireContext());
        }
    }

    @OnClick(R.id.notification_settings)
    void notificationSettings()
    {
        // ACTION_APP_NOTIFICATION_SETTINGS and EXTRA_APP_PACKAGE exist only from API 26, so older
        // devices do nothing here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            final Intent intent = new Intent(android.provider.Settings.ACTION_APP_NOTIFICATION_SETTINGS);
            intent.putExtra(android.provider.Settings.EXTRA_APP_PACKAGE, requireContext().getPackageName());
            startActivity(intent);
        }
    }

    @OnClick({R.id.filter_all, R.id.filter_future, R.id.filter_past})
    void filterClick(View view)
    {
        // An id outside the three tabs leaves filter unchanged, yet the tabs are still restyled
        // and the list reloaded.
        switch (view.getId())
        {
            case R.id.filter_all:
                filter = Filter.ALL;
                break;
            case R.id.filter_future:
                filter = Filter.FUTURE;
                break;
            case R.id.filter_past:
                filter = Filter.PAST;
                break;
        }
        updateFiltersTabs();
        loadReminders();
    }

    @OnClick(R.id.unavailable_link)
    void unavailableLink()
    {
        final Database currentDatabase = DatabaseManager.getCurrentDatabase(requireContext());
        // The upgrade is offered only for a local database inside HomeActivity; otherwise the
        // click does nothing. The database name is passed to the purchase intent.
        if (currentDatabase != null && currentDatabase.local && requireActivity() instanceof HomeActivity)
        {
            final HomeActivity activity = (HomeActivity)requireActivity();
            activity.startPurchase(PurchaseCloudActivity.getIntentForUpgrade(requireContext(), currentDatabase.name));
        }
    }

    //
    // Lifecycle
    //

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
        // Stores the @State filter so onCreateView can restore it.
        Icepick.saveInstanceState(this, savedInstanceState);
    }

    @Override
    public void onStop()
    {
        // Unregistering before super pairs with the registration in onStart, so no event reaches a
        // stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // After this every bound view field is null, so nothing may touch the views until
        // onCreateView binds again.
        unbinder.unbind();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Timber.i("onDestroy()");
    }
}
