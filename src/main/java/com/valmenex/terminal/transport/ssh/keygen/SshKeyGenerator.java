/*
 * Generates an SSH key pair with JSch and writes both keys as text into caller-supplied buffers,
 * encrypting the private key when a passphrase is set.
 */
package com.valmenex.terminal.transport.ssh.keygen;

import android.text.TextUtils;

import com.valmenex.terminal.utils.errors.ErrorReporter;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;

import java.io.ByteArrayOutputStream;

public class SshKeyGenerator {
  private final KeyType type;

  private int keySize;

  private String passphrase;

  public SshKeyGenerator(int keySize, KeyType type, String passphrase) throws Exception {
    this.type = type;
    setKeySize(keySize);
    this.passphrase = passphrase;
  }

  /**
   * For RSA, sizes outside 768 to 4096 inclusive throw, so 512 fails in the constructor while 2048
   * is kept. Other key types store any size unchecked.
   */
  private void setKeySize(int keySize) throws Exception {
    if (type == KeyType.RSA) {
      if (keySize < 768 || keySize > 4096) {
        throw new IllegalArgumentException("Invalid size of the key");
      } else {
        this.keySize = keySize;
      }
    } else {
      this.keySize = keySize;
    }
  }

  private int getKeySize() {
    return keySize;
  }

  private KeyType getType() {
    return type;
  }

  public String getPassphrase() {
    return this.passphrase;
  }

  public boolean generate(StringBuffer publicKey, StringBuffer privateKey) {
    ByteArrayOutputStream privateBuf = new ByteArrayOutputStream();
    ByteArrayOutputStream publicBuf = new ByteArrayOutputStream();
    try {
      JSch jsch = new JSch();
      KeyPair keyPair;
      keyPair = KeyPair.genKeyPair(jsch,
          KeyType.toJschType(this.getType()),
          this.getKeySize());
      // TextUtils.isEmpty treats null and empty alike, so both produce an unencrypted private key.
      // The passphrase bytes use the platform default charset.
      if (!TextUtils.isEmpty(getPassphrase())) {
        keyPair.writePrivateKey(privateBuf, getPassphrase().getBytes());
      } else {
        keyPair.writePrivateKey(privateBuf);
      }
      // The public key is written with an empty comment.
      keyPair.writePublicKey(publicBuf, "");
      // Appending happens only after every write succeeds, so on JSchException the caller's
      // buffers stay unchanged. On success, text is appended after any existing content.
      publicKey.append(publicBuf);
      privateKey.append(privateBuf);
      return true;
    } catch (JSchException e) {
      ErrorReporter.getInstance().getLogger().logException(e);
      return false;
    }
  }
}
