/*
 * Shows the menu's items in an AlertDialog whose view is a ListView filled by NiosMenu.bind,
 * closing on a leaf tap. The items live only in this fragment instance. When the system rebuilds
 * the fragment, items is null, the list stays empty and onStart closes it.
 */
package info.done.nios4.menu;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A NiosMenu shown as a dialog. The items hold listeners and are not saved: a dialog re-created
 * without them closes.
 */
public class NiosMenuDialog extends DialogFragment {

    private List<NiosMenuItem> items = null;

    static NiosMenuDialog newInstance(List<NiosMenuItem> items) {
        NiosMenuDialog dialog = new NiosMenuDialog();
        dialog.items = new ArrayList<>(items);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ListView list = new ListView(requireContext());
        if (items != null) NiosMenu.bind(list, items, this::dismiss);
        return new AlertDialog.Builder(requireContext()).setView(list).create();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (items == null) dismiss();
    }

    @Override
    public void dismiss() {
        // Does nothing when the fragment is not attached, and allows state loss so a tap after
        // state is saved does not throw.
        if (getFragmentManager() != null) super.dismissAllowingStateLoss();
    }
}
