/*
 * Converts between the SSH config row and the SshProperties the app edits. The properties
 * constructor reduces linked objects to local ids, and convertToSshConfig rebuilds them by reading
 * identity, snippet and proxy through the app's adapters. The cursor constructor and
 * toContentValues share the column names, several of which differ from the field names.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.properties.SshProperties;

/**
 * A row of ssh_config. Identity, startup snippet and proxy are local ids.
 */
public class SshConfigDBModel extends BaseDBModel {
    private final Long mPort, mIdentityId, mStartupSnippetId, mProxyId;
    private final String mColorScheme, mCharset, mMoshServerCommand, mEnvVariables;
    private final boolean mUseMosh, mUseAgentForwarding, mForwardPort;

    /**
     * The row of an edited config: the identity by its local id, the rest from the properties.
     */
    public SshConfigDBModel(SshProperties properties, Long identityId) {
        // The Integer port is widened to Long to match the column; no port stays null.
        mPort = properties.getPort() != null ? properties.getPort().longValue() : null;
        mIdentityId = identityId;
        SnippetItem snippet = properties.getStartupSnippet();
        // Only a snippet with a positive id counts as stored; a snippet with id 0, for example,
        // gives null, so no link to a missing row is written.
        mStartupSnippetId = snippet != null && snippet.getId() > 0 ? snippet.getId() : null;
        // The proxy is kept by its local id.
        mProxyId = properties.getProxy() != null ? properties.getProxy().getIdInDatabase() : null;
        mColorScheme = properties.getColorScheme();
        mCharset = properties.getCharset();
        mMoshServerCommand = properties.getMoshServerCommand();
        mEnvVariables = properties.getEnvironmentVariables();
        mUseMosh = properties.isUseMosh();
        mUseAgentForwarding = properties.isUseAgentForwarding();
        // Boolean.TRUE.equals turns a null flag into false instead of throwing on unboxing.
        mForwardPort = Boolean.TRUE.equals(properties.isIsPortForwarding());
    }

    public SshConfigDBModel(Cursor cursor) {
        super(cursor);
        // Nullable links and the port go through the null-aware helper, so a missing link reads as
        // null, not 0.
        mPort = getLong(cursor, "port");
        mIdentityId = getLong(cursor, "identity_id");
        mStartupSnippetId = getLong(cursor, "start_up_snippet_id");
        mProxyId = getLong(cursor, "proxy_id");
        mColorScheme = getString(cursor, "color_schema");
        mCharset = getString(cursor, "charset");
        mMoshServerCommand = getString(cursor, "mosh_server_command");
        mEnvVariables = getString(cursor, "env_variables");
        mUseMosh = getBoolean(cursor, "is_use_mosh");
        mUseAgentForwarding = getBoolean(cursor, "is_use_agent_forwarding");
        mForwardPort = getBoolean(cursor, "is_forward_port");
    }

    /**
     * The config with its identity (and the identity's key), startup snippet and proxy read in.
     */
    public SshProperties convertToSshConfig() {
        AppServices services = AppServices.getInstance();
        // Each lookup is a separate read; an identity also reads its key in toIdentity, so a full
        // config can take up to four reads.
        IdentityDBModel identityModel = mIdentityId != null ? services.getIdentityDBAdapter().getItemByLocalId(mIdentityId) : null;
        Identity identity = identityModel != null ? identityModel.toIdentity() : null;
        SnippetDBModel snippet = mStartupSnippetId != null ? services.getSnippetDBAdapter().getItemByLocalId(mStartupSnippetId) : null;
        // The port is narrowed back to int; a stored 2222 returns as 2222, NULL as null.
        SshProperties properties = new SshProperties(getIdInDatabase(), mPort != null ? mPort.intValue() : null,
                mColorScheme, mCharset, identity, snippet != null ? snippet.toSnippetItem() : null, mEnvVariables);
        properties.setUseMosh(mUseMosh);
        properties.setMoshServerCommand(mMoshServerCommand);
        properties.setUseAgentForwarding(mUseAgentForwarding);
        properties.setIsPortForwarding(mForwardPort);
        // The proxy is loaded last, and only when an id is set.
        properties.setProxy(mProxyId != null ? services.getProxyDBAdapter().getItemByLocalId(mProxyId) : null);
        return properties;
    }

    @Override
    public ContentValues toContentValues() {
        // Column names here must match the cursor constructor, including color_schema and
        // start_up_snippet_id.
        ContentValues values = super.toContentValues();
        values.put("port", mPort);
        values.put("identity_id", mIdentityId);
        values.put("start_up_snippet_id", mStartupSnippetId);
        values.put("proxy_id", mProxyId);
        values.put("color_schema", mColorScheme);
        values.put("charset", mCharset);
        values.put("mosh_server_command", mMoshServerCommand);
        values.put("env_variables", mEnvVariables);
        values.put("is_use_mosh", mUseMosh);
        values.put("is_use_agent_forwarding", mUseAgentForwarding);
        values.put("is_forward_port", mForwardPort);
        return values;
    }
}
