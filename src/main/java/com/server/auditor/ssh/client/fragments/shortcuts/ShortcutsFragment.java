/*
 * Shows the shortcuts list in a white RecyclerView. Of the adapter's three callbacks, the first
 * two do nothing, and the third starts OnboardingActivity for a result.
 */
package com.server.auditor.ssh.client.fragments.shortcuts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.fragments.base.BaseFragment;
import com.server.auditor.ssh.client.onboarding.OnboardingActivity;

import kotlin.Unit;

/**
 * The keyboard shortcuts, opened from the terminal settings; a pro-only shortcut tapped on an
 * unpaid account opens the upgrade prompt.
 */
public class ShortcutsFragment extends BaseFragment {
    /**
     * The request code passed to OnboardingActivity.launch, so the activity's result can be
     * matched to this prompt.
     */
    private static final int REQUEST_UPGRADE = 112;

    @Override
    public int getTitleRes() {
        return R.string.shortcuts_title;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(getActivity());
        list.setBackgroundColor(getResources().getColor(android.R.color.white));
        list.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The callbacks return Unit.INSTANCE because the adapter expects Kotlin functions. The
        // third callback casts the host activity to AppCompatActivity, so this fragment has to
        // live in one.
        ShortcutsAdapter adapter = new ShortcutsAdapter(command -> Unit.INSTANCE, (view, command) -> Unit.INSTANCE,
                command -> {
                    OnboardingActivity.launch((AppCompatActivity) getActivity(), REQUEST_UPGRADE);
                    return Unit.INSTANCE;
                });
        // The items are loaded before the adapter is attached, so the first layout already has
        // rows.
        adapter.refreshItems();
        list.setAdapter(adapter);
        return wrapView(list);
    }
}
