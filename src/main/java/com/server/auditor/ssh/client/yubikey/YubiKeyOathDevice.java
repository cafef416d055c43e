/*
 * Adapts an NFC card to OathDevice: it connects the card and passes each APDU through
 * card.transceive.
 */
package com.server.auditor.ssh.client.yubikey;

import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;
import com.server.auditor.ssh.client.yubikey.usb.OathDevice;

import java.io.IOException;

import nordpol.android.AndroidCard;

/**
 * A YubiKey's OATH applet over NFC, through the card of the tag; closed when done.
 */
public class YubiKeyOathDevice extends OathDevice {
    private final AndroidCard card;

    public YubiKeyOathDevice(OathStore store, AndroidCard card) throws IOException, AppletMissingException, UnsupportedAppletException {
        super(store, connect(card));
        this.card = card;
    }

    /**
     * Static because it runs inside the super(...) call, before the object exists. The card is
     * connected before OathDevice sends its SELECT.
     */
    private static Link connect(AndroidCard card) throws IOException {
        card.connect();
        return card::transceive;
    }

    /**
     * The caller closes the card once it has finished with the device.
     */
    public void close() throws IOException {
        card.close();
    }
}
