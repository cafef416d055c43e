/*
 * Fills the shared list dialog with every stored SSH key that is not deleted, each one labelled by
 * its label.
 */
package com.server.auditor.ssh.client.fragments.pickers;

import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.BaseListFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks a stored SSH key; the choice is its SshKeyInfo.
 */
public class KeyPickerFragment extends BaseListFragment<Object> {

    @Override
    public int getTitleRes() {
        return R.string.select_key;
    }

    @Override
    protected BaseAdapter createAdapter() {
        items.clear();
        List<String> labels = new ArrayList<>();
        for (SshKeyDBModel key : AppServices.getInstance().getSshKeyDBAdapter().getItemListWhichNotDeleted()) {
            // Each item is added together with its label, so position n in the adapter maps to
            // items.get(n).
            items.add(new SshKeyInfo(key));
            labels.add(key.getLabel());
        }
        return new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, labels);
    }
}
