/*
 * Provides a compound view for an SSH config's Mosh settings: a checkbox, and a server-command
 * field that is shown only while the box is checked. setConfig loads the view from an
 * SshProperties object, and saveToConfig writes back into that same object, so setConfig must be
 * called first. Checkbox changes update the command field and notify the MoshEnabledListener. A
 * link opens the Mosh website in a browser.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.design.widget.TextInputLayout;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.models.properties.SshProperties;

public class MoshEditorLayout extends LinearLayout {

    private MoshEnabledListener moshEnabledListener;

    /**
     * Kept so the link handler can start the browser activity.
     */
    private Context context;
    /**
     * Set by setConfig. saveToConfig writes into this same object.
     */
    private SshProperties config;

    private TextView learnMoreLink;
    private CheckBox useMoshCheckBox;
    private MaterialEditText commandEditText;
    private TextInputLayout commandLayout;


    public MoshEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public MoshEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public MoshEditorLayout(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * All three constructors end here. The layout is inflated into this view.
     */
    private void initViews(Context context) {
        this.context = context;
        LinearLayout root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.mosh_editor_item_layout, this);
        learnMoreLink = root.findViewById(R.id.mosh_learn_more_link);
        useMoshCheckBox = root.findViewById(R.id.checkbox_use_mosh);
        commandEditText = root.findViewById(R.id.mosh_command_edit_text);
        commandLayout = root.findViewById(R.id.mosh_editor_animated_layout);
        setupListeners();
    }

    private void setupListeners() {
        useMoshCheckBox.setOnCheckedChangeListener(this::onMoshCheckedChanged);
        learnMoreLink.setOnClickListener(this::openMoshSite);
    }

    /**
     * ACTION_VIEW with an https Uri hands the page to whichever app handles web links.
     */
    private void openMoshSite(View v) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW);
        browserIntent.setData(Uri.parse("https://mosh.org/"));
        context.startActivity(browserIntent);
    }

    /**
     * setChecked runs onMoshCheckedChanged only when the checked state actually changes, which
     * also notifies the listener. The command text is loaded only when Mosh is on.
     */
    public void setConfig(SshProperties sshConfig) {
        config = sshConfig;
        useMoshCheckBox.setChecked(config.isUseMosh());
        if (config.isUseMosh()) {
            showCommandLayout();
            commandEditText.setText(config.getMoshServerCommand());
        } else {
            hideCommandLayout();
        }
    }

    /**
     * Besides showing or hiding the command field, this enables or disables it to match the
     * checkbox.
     */
    private void onMoshCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        commandEditText.setEnabled(isChecked);
        if (isChecked) {
            showCommandLayout();
        } else {
            hideCommandLayout();
        }

        if (moshEnabledListener != null) {
            moshEnabledListener.onMoshEnabled(isChecked);
        }
    }

    private void showCommandLayout() {
        commandLayout.setVisibility(View.VISIBLE);
    }

    private void hideCommandLayout() {
        commandLayout.setVisibility(View.GONE);
    }

    public boolean isMoshChecked() {
        return useMoshCheckBox.isChecked();
    }

    public void setOnMoshEnabledListener(MoshEnabledListener listener) {
        this.moshEnabledListener = listener;
    }

    /**
     * The command is kept only while the box is checked. For example, unchecking and saving stores
     * null even if text remains in the field.
     */
    public void saveToConfig() {
        config.setUseMosh(useMoshCheckBox.isChecked());
        config.setMoshServerCommand(useMoshCheckBox.isChecked() ?
                commandEditText.getEditableText().toString() : null);
    }

    public interface MoshEnabledListener {
        void onMoshEnabled(boolean moshEnabled);
    }
}
