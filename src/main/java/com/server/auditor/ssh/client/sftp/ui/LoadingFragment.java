/*
 * Shows a loading overlay inside the SFTP file-system frame, with an optional "connecting to" text
 * whose wording depends on whether the overlay can be cancelled. show() adds the fragment and
 * hide() removes it, and both run their transactions at once. Once its view exists, the fragment
 * listens on the event bus until the view is destroyed. A terminal-session connect event hides the
 * overlay. A matching file-system disconnect event, or a click when the overlay is cancelable,
 * calls the cancel listener.
 */
package com.server.auditor.ssh.client.sftp.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.containers.BaseContainerFragment;
import com.server.auditor.ssh.client.session.events.SessionConnectEvent;
import com.server.auditor.ssh.client.session.events.SessionDisconnectEvent;
import com.server.auditor.ssh.client.utils.EventBus;
import com.valmenex.terminal.sessions.base.types.SessionType;

import org.greenrobot.eventbus.Subscribe;

public class LoadingFragment extends BaseContainerFragment {

    public interface CancelListener {
        public void onCancel();
    }

    private CancelListener cancelListener;
    private Animation loadingAnimation;
    private boolean isShowing;
    private boolean cancelable;
    /**
     * Read from the "ConnectionId" argument. Disconnect events are matched against it, so it stays
     * 0 when there are no arguments.
     */
    private long connectionId;

    private void onCancelClicked(View view) {
        if (cancelable) {
            if (cancelListener != null) {
                cancelListener.onCancel();
            }
            hide(getFragmentManager());
        }
    }

    public void show(FragmentManager fragmentManager) {
        // isShowing is set before the commit, so a repeated call made while the add is still
        // pending returns here. isAdded() covers a fragment that is already attached.
        if (isShowing || isAdded()) {
            return;
        }

        try {
            isShowing = true;
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.add(R.id.sftp_file_system_frame_layout, this);
            ft.commit();
            // Running the transaction now makes isAdded() true on return. If any step throws,
            // isShowing is reset below so a later show() can try again.
            fragmentManager.executePendingTransactions();
        } catch (Exception e) {
            isShowing = false;
            e.printStackTrace();
        }
    }

    public void setCancelListener(CancelListener listener) {
        cancelListener = listener;
    }

    public void hide(FragmentManager fragmentManager) {
        // Cleared even when nothing is removed, so a later show() is not blocked.
        isShowing = false;
        if (isAdded()) {
            // Null while the overlay is added but has no view yet.
            if (loadingAnimation != null) {
                loadingAnimation.cancel();
            }
            FragmentTransaction ft = fragmentManager.beginTransaction();
            ft.remove(this);
            ft.commit();
            fragmentManager.executePendingTransactions();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        String connectTo = null;

        View view = inflater.inflate(R.layout.sftp_loading_layout, null);
        loadingAnimation = AnimationUtils.loadAnimation(getActivity(), R.anim.alpha_in);

        TextView cancelTextView = (TextView) view.findViewById(R.id.textViewCancel);

        if (getArguments() != null) {
            // Missing keys give false, null and 0. If connectTo is null, both strings are
            // formatted with a null URI.
            cancelable = getArguments().getBoolean("Cancelable");
            connectTo = getArguments().getString("Uri");
            connectionId = getArguments().getLong("ConnectionId");

            if (cancelable) {
                cancelTextView.setText(
                        getString(R.string.sftp_connect_to_cancelable, connectTo));
            } else {
                cancelTextView.setText(getString(R.string.sftp_connect_to, connectTo));
            }
        }

        if (connectTo != null) {
            cancelTextView.setVisibility(View.VISIBLE);
        } else {
            // With no URI, the view is shown without connect text and fades in after a 500 ms
            // delay.
            loadingAnimation.setStartOffset(500);
        }

        view.setAnimation(loadingAnimation);

        // The click target is the whole overlay, but onCancelClicked ignores clicks unless the
        // "Cancelable" argument was true.
        view.setOnClickListener(this::onCancelClicked);

        EventBus.getInstance().register(this);

        return view;
    }

    @Override
    public void onDestroyView() {
        EventBus.getInstance().unregister(this);
        super.onDestroyView();
    }

    @Subscribe
    public void onSessionConnected(SessionConnectEvent event) {
        // Only terminal sessions end the overlay; other session types leave it showing.
        if (event.sessionType == SessionType.Terminal) {
            hide(getFragmentManager());
        }
    }

    @Subscribe
    public void onSessionDisconnected(SessionDisconnectEvent event) {
        // The event id is boxed and compared by value with connectionId. A match calls the cancel
        // listener but does not hide the overlay.
        if (event.sessionType == SessionType.FileSystem && Long.valueOf(event.connectionId).equals(connectionId)
                && cancelListener != null)
        {
            cancelListener.onCancel();
        }
    }

    @Override
    public void onStart() {
        // Removes a fragment that is attached without having been shown.
        if (!isShowing) {
            hide(getFragmentManager());
        }
        super.onStart();
    }
}
