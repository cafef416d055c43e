package nordpol.android;

import android.nfc.Tag;

/**
 * Stand-in for NordPol's tag callback (NordPol is not served).
 */
public interface OnDiscoveredTagListener {
    void tagDiscovered(Tag tag);
}
