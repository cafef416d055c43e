/*
 * Talks to the OATH applet through a Link that sends one APDU and returns the raw response with
 * its status word. The constructor selects the applet and keeps its name as the device id, plus a
 * challenge when the key is password-protected. When locked, unlock must succeed before
 * calculateCodes; unlock uses the access key that OathStore keeps under the device id. Every
 * command goes through send, which joins replies that come in parts and turns any other status
 * into an ApplicationErrorException. parse and tlv read and write the one-byte tag, one-byte
 * length fields.
 */
package com.server.auditor.ssh.client.yubikey.usb;

import com.server.auditor.ssh.client.yubikey.OathStore;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletMissingException;
import com.server.auditor.ssh.client.yubikey.exceptions.AppletSelectException;
import com.server.auditor.ssh.client.yubikey.exceptions.ApplicationErrorException;
import com.server.auditor.ssh.client.yubikey.exceptions.UnsupportedAppletException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * A YubiKey's OATH applet, here over USB: selected when made, unlocked with the access key kept
 * in the OathStore, asked for the codes of all its credentials. The NFC one (YubiKeyOathDevice)
 * speaks the same APDUs over its card.
 */
public class OathDevice {
    /**
     * Sent as the data of the SELECT command in the constructor.
     */
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    /**
     * Tags of the TLV fields. A field's length is one byte, so each value holds at most 255 bytes.
     */
    private static final int TAG_NAME = 0x71, TAG_CHALLENGE = 0x74, TAG_RESPONSE = 0x75,
            TAG_TRUNCATED = 0x76, TAG_VERSION = 0x79;

    /**
     * Takes a complete APDU and returns the response with its two trailing status bytes still
     * attached.
     */
    protected interface Link {
        byte[] transceive(byte[] apdu) throws IOException;
    }

    private final OathStore store;
    private final Link link;
    private final byte[] deviceId;
    /**
     * Non-null means the key is locked. unlock sets it to null.
     */
    private byte[] challenge;

    public OathDevice(OathStore store, UsbOathDriver driver) throws IOException, AppletMissingException, UnsupportedAppletException {
        this(store, driver::transceive);
    }

    protected OathDevice(OathStore store, Link link) throws IOException, AppletMissingException, UnsupportedAppletException {
        this.store = store;
        this.link = link;
        Map<Integer, byte[]> selected;
        try {
            // A failed SELECT arrives as an ApplicationErrorException holding only the two status
            // bytes, which is why status[0] and status[1] are the status word.
            selected = parse(send(0xA4, 0x04, 0x00, AID));
        } catch (ApplicationErrorException e) {
            byte[] status = e.getResponse();
            // Status 6A82 becomes AppletMissingException. Any other failure becomes
            // AppletSelectException, which is an IOException.
            if (status[0] == 0x6A && status[1] == (byte) 0x82) {
                throw new AppletMissingException();
            }
            throw new AppletSelectException(e.getMessage());
        }
        // Both the version and the name must be present for the applet to be used.
        if (!selected.containsKey(TAG_VERSION) || !selected.containsKey(TAG_NAME)) {
            throw new UnsupportedAppletException();
        }
        deviceId = selected.get(TAG_NAME);
        // Stays null when the SELECT reply has no challenge, which means the key is not locked.
        challenge = selected.get(TAG_CHALLENGE);
    }

    /**
     * A key with an OATH password answers nothing else until unlocked.
     */
    public boolean isLocked() {
        return challenge != null;
    }

    /**
     * Answers the key's challenge with the access key kept for it, and checks that the key knows it too.
     */
    public void unlock() throws IOException {
        // Looked up by deviceId, so each YubiKey has its own stored key.
        byte[] key = store.getKey(deviceId);
        if (key == null) {
            throw new IOException("No access key kept for this YubiKey");
        }
        byte[] ours = new byte[8];
        new SecureRandom().nextBytes(ours);
        // Sends HMAC-SHA1(key, device challenge) along with our own random 8-byte challenge. The
        // device must answer with HMAC-SHA1(key, ours). Call this only while isLocked is true,
        // since it needs the device challenge.
        byte[] answer = parse(send(0xA3, 0, 0, tlv(TAG_RESPONSE, hmac(key, challenge)), tlv(TAG_CHALLENGE, ours))).get(TAG_RESPONSE);
        // MessageDigest.isEqual compares the whole arrays. A missing answer fails in the same way
        // as a wrong one.
        if (answer == null || !MessageDigest.isEqual(answer, hmac(key, ours))) {
            throw new IOException("The YubiKey did not prove its access key");
        }
        challenge = null;
    }

    /**
     * The codes ("label", "code") of the credentials that give one at the time step; those that
     * need a touch or a counter (HOTP) give none here and are left out.
     */
    public List<Map<String, String>> calculateCodes(long timeStep) throws IOException {
        // The time step goes in as 8 bytes, big-endian; for example step 1 is 00 00 00 00 00 00 00
        // 01.
        byte[] response = send(0xA4, 0x00, 0x01, tlv(TAG_CHALLENGE, ByteBuffer.allocate(8).putLong(timeStep).array()));
        List<Map<String, String>> codes = new ArrayList<>();
        String label = null;
        // Walks the response as TLV fields, each step moving 2 plus the length byte. label keeps
        // the most recent name, so each code is paired with the name just before it.
        for (int i = 0; i + 1 < response.length; i += 2 + (response[i + 1] & 0xff)) {
            int tag = response[i] & 0xff;
            byte[] value = Arrays.copyOfRange(response, i + 2, i + 2 + (response[i + 1] & 0xff));
            if (tag == TAG_NAME) {
                label = new String(value, StandardCharsets.UTF_8);
            } else if (tag == TAG_TRUNCATED && value.length == 5) {
                int digits = value[0];
                // The top bit is masked off and the value reduced to the digit count. For example,
                // 6 digits and 0x12345678 (305419896) give 419896.
                long code = (ByteBuffer.wrap(value, 1, 4).getInt() & 0x7fffffffL) % (long) Math.pow(10, digits);
                Map<String, String> entry = new HashMap<>();
                entry.put("label", label);
                // Pads with leading zeros to the digit count, so 5 with 6 digits becomes "000005".
                entry.put("code", String.format("%0" + digits + "d", code));
                codes.add(entry);
            }
        }
        return codes;
    }

    /**
     * One command; answers longer than one response come in parts (status 61xx), fetched with
     * SEND REMAINING. Any status but 9000 is thrown with the response.
     */
    private byte[] send(int ins, int p1, int p2, byte[]... fields) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        for (byte[] field : fields) {
            data.write(field);
        }
        ByteArrayOutputStream apdu = new ByteArrayOutputStream();
        // The header ends with a one-byte Lc, so all fields together must stay under 256 bytes.
        apdu.write(new byte[]{0x00, (byte) ins, (byte) p1, (byte) p2, (byte) data.size()});
        data.writeTo(apdu);
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        byte[] response = link.transceive(apdu.toByteArray());
        while (true) {
            if (response.length < 2) {
                throw new IOException("No status in the YubiKey's response");
            }
            int sw1 = response[response.length - 2] & 0xff;
            // The data of each part is appended without its status word.
            answer.write(response, 0, response.length - 2);
            // A status of 61xx means more data is waiting. The loop fetches it and appends it
            // until 9000 arrives.
            if (sw1 == 0x61) {
                response = link.transceive(new byte[]{0x00, (byte) 0xA5, 0x00, 0x00});
            } else if (sw1 == 0x90 && response[response.length - 1] == 0) {
                return answer.toByteArray();
            } else {
                // Only the two status bytes are passed on, and write is always false.
                throw new ApplicationErrorException(Arrays.copyOfRange(response, response.length - 2, response.length), false);
            }
        }
    }

    private static Map<Integer, byte[]> parse(byte[] data) {
        Map<Integer, byte[]> fields = new HashMap<>();
        // A repeated tag keeps its last value.
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff)) {
            fields.put(data[i] & 0xff, Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff)));
        }
        return fields;
    }

    /**
     * Precondition: value.length is at most 255, because the length goes into one byte.
     */
    private static byte[] tlv(int tag, byte[] value) {
        byte[] field = new byte[value.length + 2];
        field[0] = (byte) tag;
        field[1] = (byte) value.length;
        System.arraycopy(value, 0, field, 2, value.length);
        return field;
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            // Turned into an unchecked exception so callers need not declare
            // GeneralSecurityException.
            throw new IllegalStateException(e);
        }
    }
}
