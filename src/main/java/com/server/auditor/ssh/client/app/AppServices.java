/*
 * Builds and holds one set of data objects per application context: a DatabaseHelper, a plain
 * table adapter per table, the specialised host, chain and SSH-key adapters, API adapters layered
 * on some of those, the settings storage over the default preferences, and the sync helper over
 * the same helper and storage. getInstance creates the set lazily and replaces it whenever the
 * application context changes, so everything it hands out shares one DatabaseHelper. Nothing is
 * created after construction; callers reach each object through its getter.
 */
package com.server.auditor.ssh.client.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.database.DatabaseHelper;
import com.server.auditor.ssh.client.database.adapters.ChainHostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.DBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.LastConnectionDbModel;
import com.server.auditor.ssh.client.database.models.ProxyDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SnippetDBModel;
import com.server.auditor.ssh.client.database.models.SnippetHostDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.TagDBModel;
import com.server.auditor.ssh.client.database.models.TagHostDBModel;
import com.server.auditor.ssh.client.database.models.config.LocalConfigDBModel;
import com.server.auditor.ssh.client.models.PortKnockingItem;
import com.server.auditor.ssh.client.synchronization.SettingsStorage;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;
import com.server.auditor.ssh.client.synchronization.api.adapters.ApiAdapter;
import com.server.auditor.ssh.client.synchronization.api.adapters.SshKeyApiAdapter;

import java.util.Properties;

/**
 * The app's data services: the database's adapters, the API adapters that also mark writes for
 * sync, and the sync itself. One per application (a test's application gets its own).
 */
public class AppServices {
    /**
     * The current set, replaced in getInstance when its context is no longer the application's.
     */
    private static AppServices sInstance;

    private final Context mContext;
    /**
     * One helper is shared by every adapter here, so all of them read and write the same database
     * file.
     */
    private final DatabaseHelper mHelper;
    private final HostsDBAdapter mHostsDBAdapter;
    private final ChainHostsDBAdapter mChainHostsDBAdapter;
    private final SshKeyDBAdapter mSshKeyDBAdapter;
    private final DBAdapter<GroupDBModel> mGroupDBAdapter;
    private final DBAdapter<SshConfigDBModel> mSshConfigDBAdapter;
    private final DBAdapter<IdentityDBModel> mIdentityDBAdapter;
    private final DBAdapter<ProxyDBModel> mProxyDBAdapter;
    private final DBAdapter<SnippetDBModel> mSnippetDBAdapter;
    private final DBAdapter<SnippetHostDBModel> mSnippetHostDBAdapter;
    private final DBAdapter<TagDBModel> mTagDBAdapter;
    private final DBAdapter<TagHostDBModel> mTagHostDBAdapter;
    private final DBAdapter<RuleDBModel> mRuleDBAdapter;
    private final DBAdapter<LocalConfigDBModel> mLocalConfigDBAdapter;
    private final DBAdapter<PortKnockingItem> mPortKnockingDBAdapter;
    private final SshKeyApiAdapter mSshKeyApiAdapter;
    private final ApiAdapter<HostDBModel> mHostApiAdapter;
    private final ApiAdapter<TagDBModel> mTagItemAdapter;
    private final ApiAdapter<TagHostDBModel> mTagHostItemAdapter;
    private final ApiAdapter<LastConnectionDbModel> mLastConnectionApiAdapter;
    private final SettingsStorage mSettingsStorage;
    private final SyncServiceHelper mSyncServiceHelper;
    private final Properties mSettings = new Properties();

    /**
     * Order matters where one object wraps another. The hosts adapter exists before the chain
     * adapter and the host API adapter that take it. The SSH-key adapter exists before its API
     * adapter, and the tag and tag-host adapters before theirs. The settings storage exists before
     * the sync helper that takes it.
     */
    private AppServices(Context context) {
        mContext = context;
        mHelper = new DatabaseHelper(context);
        mHostsDBAdapter = new HostsDBAdapter(mHelper);
        mChainHostsDBAdapter = new ChainHostsDBAdapter(mHelper, mHostsDBAdapter);
        mSshKeyDBAdapter = new SshKeyDBAdapter(mHelper);
        // Each plain adapter pairs a table name from the DatabaseHelper schema with a model
        // constructor that builds one model from a cursor row, as DBAdapter.query uses it.
        mGroupDBAdapter = new DBAdapter<>(mHelper, "groups", GroupDBModel::new);
        mSshConfigDBAdapter = new DBAdapter<>(mHelper, "ssh_config", SshConfigDBModel::new);
        mIdentityDBAdapter = new DBAdapter<>(mHelper, "identity", IdentityDBModel::new);
        mProxyDBAdapter = new DBAdapter<>(mHelper, "proxy", ProxyDBModel::new);
        mSnippetDBAdapter = new DBAdapter<>(mHelper, "snippet", SnippetDBModel::new);
        mSnippetHostDBAdapter = new DBAdapter<>(mHelper, "snippet_host", SnippetHostDBModel::new);
        mTagDBAdapter = new DBAdapter<>(mHelper, "tags", TagDBModel::new);
        mTagHostDBAdapter = new DBAdapter<>(mHelper, "tag_host", TagHostDBModel::new);
        mRuleDBAdapter = new DBAdapter<>(mHelper, "port_forwarding", RuleDBModel::new);
        mLocalConfigDBAdapter = new DBAdapter<>(mHelper, "local_config", LocalConfigDBModel::new);
        mPortKnockingDBAdapter = new DBAdapter<>(mHelper, "port_knockings", PortKnockingItem::new);
        mSshKeyApiAdapter = new SshKeyApiAdapter(mSshKeyDBAdapter);
        mHostApiAdapter = new ApiAdapter<>(mHostsDBAdapter);
        mTagItemAdapter = new ApiAdapter<>(mTagDBAdapter);
        mTagHostItemAdapter = new ApiAdapter<>(mTagHostDBAdapter);
        // The last_connections table has no plain adapter getter; its adapter lives only inside
        // this API adapter and is passed no item factory.
        mLastConnectionApiAdapter = new ApiAdapter<>(new DBAdapter<>(mHelper, "last_connections", null));
        // The settings storage wraps the same default preferences that getSharedPreferences
        // returns.
        mSettingsStorage = new SettingsStorage(getSharedPreferences());
        mSyncServiceHelper = new SyncServiceHelper(mHelper, mSettingsStorage);
    }

    /**
     * Synchronized, so two threads on first use cannot build two sets with two helpers over one
     * database. The context comes from TermiusApplication, which sets it in onCreate; before that
     * it is null.
     */
    public static synchronized AppServices getInstance() {
        Context context = TermiusApplication.getContext();
        if (sInstance == null || sInstance.mContext != context) {
            sInstance = new AppServices(context);
        }
        return sInstance;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * The default preferences, which the settings screens write.
     */
    public SharedPreferences getSharedPreferences() {
        // Looked up on each call rather than cached; the settings storage built in the constructor
        // keeps the reference from its own lookup.
        return PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    public HostsDBAdapter getHostsDBAdapter() {
        return mHostsDBAdapter;
    }

    public ChainHostsDBAdapter getChainHostsDBAdapter() {
        return mChainHostsDBAdapter;
    }

    public SshKeyDBAdapter getSshKeyDBAdapter() {
        return mSshKeyDBAdapter;
    }

    public DBAdapter<GroupDBModel> getGroupDBAdapter() {
        return mGroupDBAdapter;
    }

    public DBAdapter<SshConfigDBModel> getSshConfigDBAdapter() {
        return mSshConfigDBAdapter;
    }

    public DBAdapter<IdentityDBModel> getIdentityDBAdapter() {
        return mIdentityDBAdapter;
    }

    public DBAdapter<ProxyDBModel> getProxyDBAdapter() {
        return mProxyDBAdapter;
    }

    public DBAdapter<SnippetDBModel> getSnippetDBAdapter() {
        return mSnippetDBAdapter;
    }

    public DBAdapter<SnippetHostDBModel> getSnippetHostDBAdapter() {
        return mSnippetHostDBAdapter;
    }

    public DBAdapter<TagDBModel> getTagDBAdapter() {
        return mTagDBAdapter;
    }

    public DBAdapter<TagHostDBModel> getTagHostDBAdapter() {
        return mTagHostDBAdapter;
    }

    public DBAdapter<RuleDBModel> getRuleDBAdapter() {
        return mRuleDBAdapter;
    }

    public DBAdapter<LocalConfigDBModel> getLocalConfigDBAdapter() {
        return mLocalConfigDBAdapter;
    }

    public DBAdapter<PortKnockingItem> getPortKnockingDBAdapter() {
        return mPortKnockingDBAdapter;
    }

    /**
     * The key API adapter wraps the plain SSH-key adapter above, so both reach the same ssh_key
     * rows.
     */
    public SshKeyApiAdapter getSshKeyApiAdapter() {
        return mSshKeyApiAdapter;
    }

    /**
     * Host writes made through this adapter go to mHostsDBAdapter, the same instance the chain
     * adapter resolves hosts with.
     */
    public ApiAdapter<HostDBModel> getHostApiAdapter() {
        return mHostApiAdapter;
    }

    public ApiAdapter<TagDBModel> getTagItemAdapter() {
        return mTagItemAdapter;
    }

    public ApiAdapter<TagHostDBModel> getTagHostItemAdapter() {
        return mTagHostItemAdapter;
    }

    public ApiAdapter<LastConnectionDbModel> getLastConnectionApiAdapter() {
        return mLastConnectionApiAdapter;
    }

    public SettingsStorage getSettingsStorage() {
        return mSettingsStorage;
    }

    /**
     * JSch configuration entries that the SSH transports apply over their defaults (none are set
     * by the app itself).
     */
    public Properties getSettings() {
        // The live instance is returned, so entries a caller puts here are seen by every later
        // caller of this AppServices.
        return mSettings;
    }

    /**
     * Built over the shared helper and settings storage, so a sync sees the same rows and
     * preferences as the adapters.
     */
    public SyncServiceHelper getSyncServiceHelper() {
        return mSyncServiceHelper;
    }
}
