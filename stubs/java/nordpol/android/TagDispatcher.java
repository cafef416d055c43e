package nordpol.android;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;

/**
 * Stand-in for NordPol's TagDispatcher (NordPol is not served): NFC foreground dispatch of
 * ISO-DEP cards (tech discovered) to one activity while it is in front, and the tag of an NFC
 * intent handed to the listener.
 */
public class TagDispatcher {
    public enum NfcStatus {AVAILABLE_ENABLED, AVAILABLE_DISABLED, NOT_AVAILABLE}

    private final Activity activity;
    private final OnDiscoveredTagListener listener;

    private TagDispatcher(Activity activity, OnDiscoveredTagListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The flags are taken as the callers here give them: tags come by foreground dispatch, and
     * the listener is called on the thread that hands the intent in.
     */
    public static TagDispatcher get(Activity activity, OnDiscoveredTagListener listener, boolean handleUnavailableNfc,
                                    boolean disableSounds, boolean dispatchOnUiThread, boolean broadcomWorkaround,
                                    boolean noReaderMode) {
        return new TagDispatcher(activity, listener);
    }

    public NfcStatus enableExclusiveNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter == null) {
            return NfcStatus.NOT_AVAILABLE;
        }
        if (!adapter.isEnabled()) {
            return NfcStatus.AVAILABLE_DISABLED;
        }
        Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        adapter.enableForegroundDispatch(activity,
                PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE),
                new IntentFilter[]{new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)},
                new String[][]{{IsoDep.class.getName()}});
        return NfcStatus.AVAILABLE_ENABLED;
    }

    public void disableExclusiveNfc() {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null && adapter.isEnabled()) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    public boolean interceptIntent(Intent intent) {
        Tag tag = intent != null ? (Tag) intent.getParcelableExtra(NfcAdapter.EXTRA_TAG) : null;
        if (tag == null) {
            return false;
        }
        listener.tagDiscovered(tag);
        return true;
    }
}
