/*
 * Fills the shared list dialog with saved identities that are not deleted and are visible, keeping
 * the item list and the labels in the same order.
 */
package com.server.auditor.ssh.client.fragments.pickers;

import android.text.TextUtils;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.BaseListFragment;
import com.server.auditor.ssh.client.models.Identity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a saved identity (a visible one); the choice is an Identity with its local id.
 */
public class IdentityPickerFragment extends BaseListFragment<Object> {

    @Override
    public int getTitleRes() {
        return R.string.select_identity;
    }

    @Override
    protected BaseAdapter createAdapter() {
        // items comes from BaseListFragment; it is cleared so that rebuilding the adapter does not
        // stack up old entries.
        items.clear();
        List<String> labels = new ArrayList<>();
        for (IdentityDBModel row : AppServices.getInstance().getIdentityDBAdapter().getItemListWhichNotDeleted()) {
            if (row.isVisible()) {
                items.add(new Identity(row.getTitle(), row.getUsername(), null, null, row.getIdInDatabase(), true));
                // TextUtils.isEmpty covers both null and "", so a row with an empty title and the
                // username "root" shows as "root". The item and its label are added in the same
                // branch, which keeps positions matched.
                labels.add(TextUtils.isEmpty(row.getTitle()) ? row.getUsername() : row.getTitle());
            }
        }
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels);
    }
}
