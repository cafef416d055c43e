/*
 * Builds a display summary of a stored key: its database id, its label and a key type string
 * obtained by parsing the stored private and public key with JSch. If parsing throws
 * JSchException, the type stays an empty string and the other fields are still set.
 */
package com.server.auditor.ssh.client.keymanager;

import android.text.TextUtils;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.KeyPair;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyInfo {
    private int id;
    private String label;
    private String keyType = "";

    public SshKeyInfo(SshKeyDBModel entity) {
        // The database id is narrowed to int; values beyond the int range would be truncated.
        this.id = (int)entity.getIdInDatabase();
        this.label = entity.getLabel();
        try {
            KeyPair kpair = KeyPair.load(new JSch(), entity.getPrivateKey().getBytes(),
                    (TextUtils.isEmpty(entity.getPublicKey()))?new byte[0]:entity.getPublicKey().getBytes());
            this.keyType = new String(kpair.getKeyTypeString());
        } catch (JSchException e) {
            e.printStackTrace();
        }
    }

    public int getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getKeyType() {
        return keyType;
    }
}
