package com.server.auditor.ssh.client.fragments.picker.host;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.picker.HostPicker.HostPickerType;

/**
 * The host row of a panel (host_picker_root: icon and "alias:path" title), and whether a host
 * picker stands open in the screen's content frame (hide() removes it). The choice itself reaches
 * the listener through SftpHostPickerActivity.
 */
public class HostPickerHelper {
    private final FragmentManager fragmentManager;
    private final int containerId;
    private ImageView icon;
    private TextView title;
    private HostPickerOptions options;

    public HostPickerHelper(Activity activity, FragmentManager fragmentManager, int containerId,
                            HostPickerType type, HostChooserDialog.HostChosenListener listener) {
        this.fragmentManager = fragmentManager;
        this.containerId = containerId;
    }

    public void setRootView(ViewGroup root) {
        icon = root.findViewById(R.id.host_picker_icon);
        title = root.findViewById(R.id.host_picker_title);
    }

    public void setOptions(HostPickerOptions options) {
        this.options = options;
    }

    public boolean isOpen() {
        return fragmentManager.findFragmentById(containerId) instanceof HostPickerFragment;
    }

    public void hide() {
        fragmentManager.beginTransaction().remove(fragmentManager.findFragmentById(containerId)).commit();
    }

    public void setIcon(Drawable drawable) {
        icon.setImageDrawable(drawable);
    }

    public void setTitle(String text) {
        title.setText(text);
    }
}
