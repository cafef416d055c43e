package oathkey;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for a YubiKey (a device). Its OATH applet holds one TOTP credential and answers
 * SELECT, VALIDATE (when it has an access key) and CALCULATE ALL with real codes from the secret.
 * It is reached over NFC through nordpol.android.AndroidCard (the key held to the reader) and over
 * USB through ccid(), the card side of its smart-card interface.
 */
public class OathKey {
    /**
     * The key held to the phone's NFC reader, if any.
     */
    public static OathKey onReader;

    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x00, 0x05, 0x27, 0x21, 0x01};
    private static final byte[] ATR = {0x3B, (byte) 0xF8, 0x13, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xFE, 0x15, 0x59};

    private final byte[] deviceId, accessKey, secret;
    private final String name;
    private final int digits;
    private byte[] challenge;
    private boolean selected, unlocked;

    /**
     * @param accessKey the key derived from the applet's password, or null for an applet without one
     */
    public OathKey(byte[] deviceId, byte[] accessKey, String name, byte[] secret, int digits) {
        this.deviceId = deviceId;
        this.accessKey = accessKey;
        this.name = name;
        this.secret = secret;
        this.digits = digits;
    }

    public byte[] apdu(byte[] command) {
        int ins = command[1] & 0xff, p1 = command[2] & 0xff;
        byte[] data = command.length > 5 ? Arrays.copyOfRange(command, 5, 5 + (command[4] & 0xff)) : new byte[0];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (ins == 0xA4 && p1 == 0x04) {
            if (!Arrays.equals(data, AID)) {
                return status(out, 0x6A82);
            }
            selected = true;
            unlocked = accessKey == null;
            tlv(out, 0x79, new byte[]{5, 4, 3});
            tlv(out, 0x71, deviceId);
            if (!unlocked) {
                challenge = new byte[8];
                new SecureRandom().nextBytes(challenge);
                tlv(out, 0x74, challenge);
                tlv(out, 0x7B, new byte[]{0x01});
            }
        } else if (!selected) {
            return status(out, 0x6985);
        } else if (ins == 0xA3) {
            if (accessKey == null || !Arrays.equals(hmac(accessKey, challenge), field(data, 0x75))) {
                return status(out, 0x6984);
            }
            unlocked = true;
            tlv(out, 0x75, hmac(accessKey, field(data, 0x74)));
        } else if (ins == 0xA4) {
            if (!unlocked) {
                return status(out, 0x6982);
            }
            byte[] hash = hmac(secret, field(data, 0x74));
            int offset = hash[19] & 0x0f;
            tlv(out, 0x71, name.getBytes(StandardCharsets.UTF_8));
            tlv(out, 0x76, new byte[]{(byte) digits, hash[offset], hash[offset + 1], hash[offset + 2], hash[offset + 3]});
        } else {
            return status(out, 0x6D00);
        }
        return status(out, 0x9000);
    }

    /**
     * One CCID message from the host, and the DataBlock that answers it: the ATR for power-on,
     * the applet's response for XfrBlock, a failure for anything else.
     */
    public byte[] ccid(byte[] message) {
        int type = message[0] & 0xff;
        byte[] data = type == 0x62 ? ATR : type == 0x6F ? apdu(Arrays.copyOfRange(message, 10, message.length)) : new byte[0];
        byte[] reply = new byte[10 + data.length];
        reply[0] = (byte) 0x80;
        for (int i = 0; i < 4; i++) {
            reply[1 + i] = (byte) (data.length >> (8 * i));
        }
        reply[6] = message[6];
        reply[7] = (byte) (type == 0x62 || type == 0x6F ? 0x00 : 0x40);
        System.arraycopy(data, 0, reply, 10, data.length);
        return reply;
    }

    private static byte[] field(byte[] data, int tag) {
        for (int i = 0; i + 1 < data.length; i += 2 + (data[i + 1] & 0xff)) {
            if ((data[i] & 0xff) == tag) {
                return Arrays.copyOfRange(data, i + 2, i + 2 + (data[i + 1] & 0xff));
            }
        }
        return new byte[0];
    }

    private static void tlv(ByteArrayOutputStream out, int tag, byte[] value) {
        out.write(tag);
        out.write(value.length);
        out.write(value, 0, value.length);
    }

    private static byte[] status(ByteArrayOutputStream out, int status) {
        out.write(status >> 8);
        out.write(status);
        return out.toByteArray();
    }

    private static byte[] hmac(byte[] key, byte[] message) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key, "HmacSHA1"));
            return mac.doFinal(message);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
