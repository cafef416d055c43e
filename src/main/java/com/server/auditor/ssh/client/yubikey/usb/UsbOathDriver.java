/*
 * Speaks the USB CCID smart-card protocol to a YubiKey. open finds the smart-card class interface
 * and its bulk endpoints, claims the interface and powers the card on. transceive wraps each APDU
 * in an XfrBlock message and returns the data of the DataBlock answer. It is the Link behind the
 * USB OathDevice constructor. Messages are numbered by a shared sequence byte, and close releases
 * the connection.
 */
package com.server.auditor.ssh.client.yubikey.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A YubiKey's smart-card (CCID) interface over USB: the card is powered on when opened, and each
 * APDU goes in a CCID XfrBlock message on the bulk-out endpoint, its answer coming back in a
 * DataBlock message on the bulk-in one.
 */
public class UsbOathDriver {
    /**
     * Applies to every bulk write and to each bulk read separately.
     */
    private static final int TIMEOUT_MS = 5000;

    private final UsbDeviceConnection connection;
    private final UsbEndpoint in;
    private final UsbEndpoint out;
    /**
     * CCID sequence number, increased before each message. Because it is a byte, it wraps after
     * 256 messages.
     */
    private byte sequence;

    private UsbOathDriver(UsbDeviceConnection connection, UsbEndpoint in, UsbEndpoint out) {
        this.connection = connection;
        this.in = in;
        this.out = out;
    }

    /**
     * Uses the first interface of smart-card class. The device connection is opened only after
     * that interface's bulk endpoints have been looked at.
     */
    public static UsbOathDriver open(UsbManager manager, UsbDevice device) throws IOException {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface smartCard = device.getInterface(i);
            if (smartCard.getInterfaceClass() != UsbConstants.USB_CLASS_CSCID) {
                continue;
            }
            UsbEndpoint in = null, out = null;
            for (int e = 0; e < smartCard.getEndpointCount(); e++) {
                UsbEndpoint endpoint = smartCard.getEndpoint(e);
                // Interrupt endpoints are ignored. If there are several bulk endpoints in one
                // direction, the last one found is used.
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        in = endpoint;
                    } else {
                        out = endpoint;
                    }
                }
            }
            UsbDeviceConnection connection = manager.openDevice(device);
            // The true argument to claimInterface forces the claim, detaching any kernel driver.
            if (in == null || out == null || connection == null || !connection.claimInterface(smartCard, true)) {
                throw new IOException("Cannot open the YubiKey's smart-card interface");
            }
            UsbOathDriver driver = new UsbOathDriver(connection, in, out);
            // Powers the card on before the driver is returned, so the first transceive finds a
            // card that is ready.
            driver.exchange(0x62, new byte[0]);
            return driver;
        }
        throw new IOException("The USB device has no smart-card interface");
    }

    public void close() {
        connection.close();
    }

    public byte[] transceive(byte[] apdu) throws IOException {
        // Wraps the APDU in a CCID XfrBlock message and returns only the data of the reply.
        return exchange(0x6F, apdu);
    }

    private byte[] exchange(int type, byte[] data) throws IOException {
        // A 10-byte header comes first: message type at 0, little-endian data length at 1 to 4,
        // slot at 5 (left 0), sequence at 6, and the rest zero.
        byte[] message = new byte[10 + data.length];
        message[0] = (byte) type;
        putLength(message, data.length);
        message[6] = ++sequence;
        System.arraycopy(data, 0, message, 10, data.length);
        // A partial write counts as a failure.
        if (connection.bulkTransfer(out, message, message.length, TIMEOUT_MS) != message.length) {
            throw new IOException("USB write failed");
        }
        // Reads one packet at a time, no larger than the endpoint's maximum, and collects them
        // until the header and all its data have arrived.
        byte[] packet = new byte[in.getMaxPacketSize()];
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        while (true) {
            int read = connection.bulkTransfer(in, packet, packet.length, TIMEOUT_MS);
            if (read < 0) {
                throw new IOException("USB read failed");
            }
            answer.write(packet, 0, read);
            byte[] reply = answer.toByteArray();
            // Keeps reading until the 10-byte header is complete and the whole data length it
            // announces has arrived.
            if (reply.length < 10 || reply.length < 10 + getLength(reply)) {
                continue;
            }
            // Byte 7 is the CCID status, and byte 8 holds the error code when the status marks a
            // failure.
            if ((reply[7] & 0xC0) == 0x80) {
                // The card asks for more time: its answer follows in another message.
                answer.reset();
            } else if ((reply[7] & 0x40) != 0) {
                throw new IOException("Smart-card error " + (reply[8] & 0xff));
            } else {
                return Arrays.copyOfRange(reply, 10, 10 + getLength(reply));
            }
        }
    }

    /**
     * Little-endian; for example 300 is written as 2C 01 00 00.
     */
    private static void putLength(byte[] message, int length) {
        for (int i = 0; i < 4; i++) {
            message[1 + i] = (byte) (length >> (8 * i));
        }
    }

    private static int getLength(byte[] message) {
        int length = 0;
        // Reads bytes 4 down to 1, reversing putLength, so 2C 01 00 00 gives 300.
        for (int i = 3; i >= 0; i--) {
            length = (length << 8) | (message[1 + i] & 0xff);
        }
        return length;
    }
}
