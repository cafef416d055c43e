/*
 * Binds one file entry to a list row and forwards the row's taps to the callback with the row's
 * current adapter position. bind sets the name, the optional mode-and-size line and the highlight.
 * bindSelection records whether the entry is drawn as a folder and draws the icon for the
 * selection state. onCheck reads that directory flag when the row is not checked, so bindSelection
 * must run before a later onCheck can choose the right icon.
 */
package com.server.auditor.ssh.client.models.holders;

import android.support.v7.widget.RecyclerView;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.hosts.HostPickerCallback;
import com.server.auditor.ssh.client.fragments.hosts.ItemClickListener;
import com.valmenex.terminal.transport.sftp.entries.TerminalTransport;

/**
 * A row of the file list: icon (folder, file, or checked when selected), name and, with more
 * info on, type and permissions ("drwxr-xr-x") and size. A tap opens, a long tap or a tap on the
 * icon selects.
 */
public class SftpItemViewHolder extends RecyclerView.ViewHolder implements ItemClickListener {
    private final ImageView icon;
    private final TextView name;
    private final TextView info;
    /**
     * Set only by bindSelection. It keeps whatever the last bound entry gave until the next
     * bindSelection.
     */
    private boolean directory;

    public SftpItemViewHolder(RelativeLayout view, HostPickerCallback callback) {
        super(view);
        icon = view.findViewById(R.id.sftp_item_icon);
        name = view.findViewById(R.id.sftp_item_name);
        info = view.findViewById(R.id.sftp_item_info);
        view.setOnClickListener(v -> callback.onClick(getAdapterPosition(), this));
        view.setOnLongClickListener(v -> callback.onItemLongClick(getAdapterPosition(), this));
        icon.setOnClickListener(v -> callback.onCheckClick(getAdapterPosition(), this));
    }

    public void bindSelection(TerminalTransport entry, boolean selected) {
        // Symlinks count as folders here, so they get the folder icon when not checked.
        directory = entry.isDirectory() || entry.isSymlink();
        onCheck(selected, false);
    }

    public void bind(TerminalTransport entry, boolean moreInfo, boolean highlight) {
        name.setText(entry.getName());
        // The parent entry ".." never shows the info line, even with more info on.
        boolean showInfo = moreInfo && !entry.getName().equals("..");
        info.setVisibility(showInfo ? View.VISIBLE : View.GONE);
        if (showInfo) {
            StringBuilder mode = new StringBuilder(entry.isSymlink() ? "l" : entry.isDirectory() ? "d" : "-");
            for (int bit = 8; bit >= 0; bit--) {
                // Bits 8 down to 0 give r, w, x in turn, since bit % 3 is 2 for r, 1 for w and 0
                // for x. For permissions 0755 (binary 111101101) this appends rwxr-xr-x.
                mode.append((entry.getPermissions() & 1 << bit) == 0 ? '-' : "xwr".charAt(bit % 3));
            }
            // Only non-directories get a size after two spaces.
            if (!entry.isDirectory()) {
                mode.append("  ").append(Formatter.formatShortFileSize(itemView.getContext(), entry.getSize()));
            }
            info.setText(mode);
        }
        // 0 is a fully transparent colour, so a recycled row loses a highlight left from its
        // previous entry.
        itemView.setBackgroundColor(highlight ? itemView.getResources().getColor(R.color.sftp_highlight) : 0);
    }

    @Override
    public void onCheck(boolean checked, boolean selectionMode) {
        icon.setImageResource(checked ? R.drawable.ic_sftp_checked
                : directory ? R.drawable.ic_sftp_folder : R.drawable.ic_sftp_file);
        itemView.setActivated(checked);
    }

    @Override
    public void onCheck(boolean checked, int animationDelay) {
        // The delay is not used; this overload only redraws the checked state.
        onCheck(checked, true);
    }
}
