package nordpol.android;

import android.nfc.Tag;

import java.io.IOException;

import oathkey.OathKey;

/**
 * Stand-in for NordPol's AndroidCard (NordPol is not served). There is no NFC radio here: the
 * card of a tag is the stand-in YubiKey held to the reader (OathKey.onReader); null without one.
 */
public class AndroidCard {
    private final OathKey key;
    private boolean connected;

    private AndroidCard(OathKey key) {
        this.key = key;
    }

    public static AndroidCard get(Tag tag) {
        return OathKey.onReader != null ? new AndroidCard(OathKey.onReader) : null;
    }

    public void connect() {
        connected = true;
    }

    public byte[] transceive(byte[] command) throws IOException {
        if (!connected) {
            throw new IOException("Card not connected");
        }
        return key.apdu(command);
    }

    public void close() {
        connected = false;
    }
}
