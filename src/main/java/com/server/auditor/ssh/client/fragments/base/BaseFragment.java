package com.server.auditor.ssh.client.fragments.base;

import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.server.auditor.ssh.client.interfaces.SnippetExecutionCallbacks;

/**
 * A screen fragment titled by a string resource: wrapView shows the title in the action bar.
 */
public class BaseFragment extends Fragment implements SnippetExecutionCallbacks {

    /** 0: the screen keeps the title it has. */
    @Override
    public int getTitleRes() {
        return 0;
    }

    protected View wrapView(View view) {
        if (getActivity() instanceof AppCompatActivity && getTitleRes() != 0) {
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(getTitleRes());
            }
        }
        return view;
    }
}
