package com.mnm.seekbarpreference;

/**
 * Stand-in for com.mnm.seekbarpreference (not served): told each value the seek bar moves to.
 */
public interface SeekBarListener {
    void onSeekBarListener(int value);
}
