package com.server.auditor.ssh.client.fragments.containers;

import android.support.v4.app.Fragment;

/**
 * The base of the file browser's fragments: the two-panel screen, its panels and their overlays.
 */
public class BaseContainerFragment extends Fragment {
}
