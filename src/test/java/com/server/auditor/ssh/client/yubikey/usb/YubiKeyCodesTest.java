/*
 * Drives a keyboard-interactive prompt in SshUserInfoActivity and expects it to be answered with a
 * time-based code from an OathKey, reached once as an NFC tag and once over USB through
 * ShadowKeyConnection. OathDevice is also checked directly, with answers fed per APDU. Results
 * reaching the prompt's ResultReceiver collect in results, and assertCodeSent compares them with
 * codes worked out locally by totp. Access keys are written to the NEO_STORE preferences by keep
 * before an OathDevice is built over the same preferences by store.
 */
package com.server.auditor.ssh.client.yubikey.usb;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.nfc.NfcAdapter;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.session.ConnectionPromptsTest;
import com.server.auditor.ssh.client.session.SshUserInfoActivity;
import com.server.auditor.ssh.client.yubikey.OathStore;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.ApplicationErrorException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import oathkey.OathKey;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * A keyboard-interactive prompt answered with the OATH code of a YubiKey (the stand-in key) over
 * NFC and over USB, and the rules of the OATH applet's answers.
 */
@RunWith(RobolectricTestRunner.class)
public class YubiKeyCodesTest {
    /**
     * ID and SECRET are shared by every key built here, and ACCESS_KEY is the access key the
     * locked keys are built with.
     */
    private static final byte[] ID = {1, 2, 3, 4, 5, 6, 7, 8}, SECRET = "12345678901234567890".getBytes();
    private static final byte[] ACCESS_KEY = "0123456789abcdef".getBytes();
    /**
     * Holds one entry per result received by the prompt: the code, then a space and the password
     * when data comes with it (for example "8 123456"), or a bare "1" when data is null.
     */
    private final List<String> results = new ArrayList<>();

    /** The USB connection to the stand-in key: CCID messages out, its answers in. */
    @Implements(UsbDeviceConnection.class)
    public static class ShadowKeyConnection {
        /**
         * These fields are static because Robolectric creates the shadow instances itself; the
         * test sets key and resets the counters before attaching the device, and the values carry
         * over between tests.
         */
        static OathKey key;
        static int powerOns, closes;
        /**
         * Holds the key's reply to the last outgoing message that has not yet been read back.
         */
        private byte[] pending = new byte[0];

        @Implementation
        protected void close() {
            closes++;
        }

        @Implementation
        protected boolean claimInterface(UsbInterface smartCard, boolean force) {
            return true;
        }

        @Implementation
        protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
                // An outgoing transfer passes the first length bytes to the key and keeps its
                // whole reply; a message whose first byte is 0x62 adds one to powerOns.
                powerOns += buffer[0] == 0x62 ? 1 : 0;
                pending = key.ccid(Arrays.copyOf(buffer, length));
                return length;
            }
            // An incoming transfer drains at most length bytes of the reply and keeps the rest for
            // the next read: a 100-byte reply read with length 64 gives 64, then 36, then 0.
            int read = Math.min(length, pending.length);
            System.arraycopy(pending, 0, buffer, 0, read);
            pending = Arrays.copyOfRange(pending, read, pending.length);
            return read;
        }
    }

    private ActivityController<SshUserInfoActivity> verificationPrompt() {
        ResultReceiver receiver = new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                results.add(code + (data != null ? " " + data.getString("password") : ""));
            }
        };
        ActivityController<SshUserInfoActivity> controller = Robolectric.buildActivity(SshUserInfoActivity.class,
                ConnectionPromptsTest.prompt("action_prompt_keyboard_interactive", ConnectionPromptsTest.host(), "Verification code: ", receiver)).setup();
        // Idling runs the posted main-thread work, so the prompt is shown before the caller goes
        // on.
        shadowOf(getMainLooper()).idle();
        return controller;
    }

    private void assertCodeSent(long step) throws Exception {
        // Expects exactly two results: first code 8 carrying the code for step or step + 1, so a
        // code calculated just after a 30-second boundary still passes, then a bare 1.
        assertEquals(2, results.size());
        assertTrue(results.get(0), Arrays.asList("8 " + totp(step), "8 " + totp(step + 1)).contains(results.get(0)));
        assertEquals("1", results.get(1));
    }

    /** RFC 6238 with SHA-1 and six digits. */
    private static String totp(long step) throws Exception {
        // Signs the step as an 8-byte big-endian number with HMAC-SHA1 and takes 4 bytes at the
        // offset given by the low 4 bits of the last hash byte (0x3A gives 10). It then clears the
        // sign bit and keeps the last six decimal digits, zero-padded.
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        return String.format("%06d", (ByteBuffer.wrap(hash, hash[19] & 15, 4).getInt() & 0x7fffffff) % 1000000);
    }

    private static byte[] bytes(String hex) {
        hex = hex.replace(" ", "");
        // Reads two hex digits per byte after spaces are dropped, so "6A 82" gives {0x6A, 0x82}; a
        // trailing lone digit is ignored.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static OathStore store() {
        // Uses the same preferences that keep writes to, so an access key kept earlier is seen by
        // any OathDevice built afterwards.
        return new OathStore(RuntimeEnvironment.getApplication().getSharedPreferences("NEO_STORE", Context.MODE_PRIVATE));
    }

    /** The access key kept for the key of ID, in hex. */
    private static void keep(String accessKey) {
        RuntimeEnvironment.getApplication().getSharedPreferences("NEO_STORE", Context.MODE_PRIVATE).edit()
                .putString("0102030405060708", accessKey).apply();
    }

    @Test
    public void passwordProtectedKeyOverNfcAnswersThePrompt() throws Exception {
        // OathKey.onReader is given a key built with ACCESS_KEY, and an access key for ID is kept
        // before the prompt opens.
        OathKey.onReader = new OathKey(ID, ACCESS_KEY, "box.test:alice", SECRET, 6);
        keep("30313233343536373839616263646566");
        // Uses 30-second steps counted from 10 seconds ahead, so at 1000 s the step is (1000 + 10)
        // / 30 = 33.
        long step = (System.currentTimeMillis() / 1000 + 10) / 30;
        // a phone with NFC, turned on
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        ShadowNfcAdapter nfc = shadowOf(NfcAdapter.getDefaultAdapter(RuntimeEnvironment.getApplication()));
        nfc.setEnabled(true);
        ActivityController<SshUserInfoActivity> controller = verificationPrompt();
        // Android's dispatch to the screen in front: the key's ISO-DEP tag comes as tech discovered
        // where the screen's tech lists name IsoDep, else as tag discovered
        boolean isoDep = nfc.getTechLists() != null && Arrays.asList(nfc.getTechLists()[0]).contains(IsoDep.class.getName());
        controller.newIntent(new Intent(isoDep ? NfcAdapter.ACTION_TECH_DISCOVERED : NfcAdapter.ACTION_TAG_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcAdapter.createMockTag()));
        // Idling lets the activity handle the tag intent and deliver its results before they are
        // checked.
        shadowOf(getMainLooper()).idle();
        assertCodeSent(step);
    }

    @Test
    @Config(shadows = ShadowKeyConnection.class)
    public void keyPluggedIntoUsbAnswersThePrompt() throws Exception {
        // This key is built with a null access key; the static counters are reset because earlier
        // tests may have changed them.
        ShadowKeyConnection.key = new OathKey(ID, null, "box.test:alice", SECRET, 6);
        ShadowKeyConnection.powerOns = ShadowKeyConnection.closes = 0;
        // One CCID-class interface with two bulk endpoints: address 0x81 has the IN direction bit
        // set and 0x02 is OUT, which is how bulkTransfer tells reads from writes.
        UsbInterface smartCard = new UsbInterface(0, 0, "CCID", UsbConstants.USB_CLASS_CSCID, 0, 0);
        smartCard.setEndpoints(new Parcelable[]{new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "OTP+CCID", 0, 0);
        configuration.setInterfaces(new Parcelable[]{smartCard});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1050, 0x0407, 0, 0, 0, "Yubico", "YubiKey",
                "5.4", new UsbConfiguration[]{configuration}, "1", false, false, false, false, false).build(new IUsbSerialReader.Default());
        long step = (System.currentTimeMillis() / 1000 + 10) / 30;
        ActivityController<SshUserInfoActivity> controller = verificationPrompt();
        UsbManager usb = (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
        // Registers the device with permission already granted, then delivers the attach intent to
        // the open prompt.
        shadowOf(usb).addOrUpdateUsbDevice(device, true);
        controller.newIntent(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        assertCodeSent(step);
        // opened once, and closed once read
        assertEquals("1 1", ShadowKeyConnection.powerOns + " " + ShadowKeyConnection.closes);

        // A key already plugged in answers the next prompt once it is shown.
        results.clear();
        // This prompt gets no attach intent, so its code must come from the device already
        // registered with UsbManager.
        verificationPrompt();
        assertCodeSent(step);
        // The code sent must also be the text placed in the prompt's field in the latest dialog.
        TextView field = ShadowDialog.getLatestDialog().findViewById(R.id.password_layout).findViewById(R.id.authPromptEditText);
        assertEquals(results.get(0), "8 " + field.getText());
    }

    @Test
    public void codesAreReadAcrossResponsePartsLeavingOutThoseWithoutCode() throws Exception {
        // Each APDU the device sends is answered with the next string from the deque, whatever the
        // command. Once all three are used, poll returns null and bytes throws, so the read must
        // finish within three commands.
        Deque<String> answers = new ArrayDeque<>(Arrays.asList("7903050403 710401020304 9000",
                "7103746f74 76050680000042 6107", "7104686f7470 770106 9000"));
        List<Map<String, String>> codes = new OathDevice(store(), apdu -> bytes(answers.poll())).calculateCodes(1);
        assertEquals(1, codes.size());
        assertEquals("tot", codes.get(0).get("label"));
        assertEquals("000066", codes.get(0).get("code"));
    }

    @Test
    public void lockedKeyIsUnlockedOnlyWithItsAccessKey() throws Exception {
        OathKey key = new OathKey(ID, ACCESS_KEY, "box.test:alice", SECRET, 8);
        keep("00");
        try {
            // A wrong kept access key makes unlock throw ApplicationErrorException, whose first
            // two response bytes are checked as the status.
            new OathDevice(store(), key::apdu).unlock();
            fail("unlocked with a wrong access key");
        } catch (ApplicationErrorException expected) {
            assertEquals("6984", String.format("%02X%02X", expected.getResponse()[0], expected.getResponse()[1]));
        }
        keep("30313233343536373839616263646566");
        // A fresh device is built so that it reads the newly kept access key through a new store;
        // it must report locked until unlock runs.
        OathDevice device = new OathDevice(store(), key::apdu);
        assertTrue(device.isLocked());
        device.unlock();
        // This key was built with 8 digits, so its code has eight.
        assertEquals("94287082", device.calculateCodes(1).get(0).get("code"));
    }

    @Test(expected = AppletMissingException.class)
    public void cardWithoutTheOathAppletIsTold() throws Exception {
        // The constructor alone must throw, so it talks to the card before any other call; here
        // every APDU gets the same two-byte answer.
        new OathDevice(store(), apdu -> bytes("6A82"));
    }
}
