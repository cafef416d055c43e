/*
 * Provides a compound view that edits a connection's credentials: username and password fields, an
 * optional SSH key row, and optional buttons to attach or detach a saved identity. The `identity`
 * field holds the state. getIdentity copies field text into it through syncIdentityFromFields, a
 * picked key is written into it by setSshKey, and attaching a saved identity replaces it. Values
 * inherited from a group come in through setMergeIdentity and the hint mode of setIdentity, and
 * are shown only as hints, never stored. Text edits, key choices and non-hint setIdentity calls
 * report the current identity to the IdentityChangedListener. setHost must be called before either
 * picker is opened, because the pickers use its fragment manager.
 */
package com.server.auditor.ssh.client.widget.editors;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.GroupDBModel;
import com.server.auditor.ssh.client.database.models.IdentityDBModel;
import com.server.auditor.ssh.client.database.models.SshConfigDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.fragments.dialogs.BaseListFragment;
import com.server.auditor.ssh.client.fragments.pickers.IdentityPickerFragment;
import com.server.auditor.ssh.client.fragments.pickers.KeyPickerFragment;
import com.server.auditor.ssh.client.keymanager.SshKeyInfo;
import com.server.auditor.ssh.client.models.Identity;
import com.server.auditor.ssh.client.models.properties.ConnectionRemoteProperties;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.utils.ValidationUtils;
import com.server.auditor.ssh.client.utils.animations.FlipAnimation;
import com.server.auditor.ssh.client.widget.validation.FieldValidator;
import com.server.auditor.ssh.client.widget.validation.InputValidator;

public class IdentityEditorLayout extends LinearLayout {

    /**
     * Kept because initViews runs from the constructors and inflates the layout with it.
     */
    private final Context context;

    /**
     * When true, the key row is shown, setIdentity updates the key view, and hasIdentityData
     * counts a key as entered data.
     */
    private boolean keyEnabled;
    /**
     * When true, the flip layout that holds the attach and detach identity buttons is shown.
     */
    private boolean identityFlipEnabled;

    private LinearLayout root;

    private ConstraintLayout usernameLayout;
    private MaterialEditText usernameEditText;
    private View identityLabel;
    private View identityDivider;
    private TextView identityTextView;
    private RelativeLayout flipAnimationIdentityLayout;
    private ImageButton attachIdentityButton;
    private ImageButton detachIdentityButton;

    private LinearLayout passwordAndKeyLayout;
    private MaterialEditText passwordEditText;

    private ConstraintLayout keyLayout;
    private TextView keyTextView;
    private RelativeLayout flipAnimationKeyLayout;
    private ImageView attachKeyButton;
    private ImageView detachKeyButton;

    private TextWatcher textWatcher;
    private IdentityChangedListener identityChangedListener;
    /**
     * Stays null until fields are synced with text in them, a key is set, or setIdentity stores
     * one. Identities built by the identity picker are marked visible (linked). Identities built
     * from the fields are marked not visible, and only those get field text copied into them.
     */
    private Identity identity;
    private ConnectionRemoteProperties connectionProperties = new SshProperties(null, null, null, null, new Identity(), null, null);
    /**
     * Both stay null until setHost is called. The pickers need fragmentManager, and
     * applyGroupSshKey treats a null group as having no group key.
     */
    private FragmentManager fragmentManager;
    private GroupDBModel group;
    /**
     * Bound to usernameEditText in initViews, so every validate method here checks only the
     * username.
     */
    private FieldValidator validator;

    public IdentityEditorLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // keyRowEnabled enables the key row and linkIdentityEnabled the identity attach/detach
        // buttons; both default to false. They must be read before initViews, which uses them to
        // set visibility.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout, defStyleAttr, 0);
        keyEnabled = attributes.getBoolean(R.styleable.IdentityEditorLayout_keyRowEnabled, false);
        identityFlipEnabled = attributes.getBoolean(R.styleable.IdentityEditorLayout_linkIdentityEnabled, false);
        attributes.recycle();
        initViews();
    }

    /**
     * Reads the same two flags as the three-argument constructor, but without a default style.
     */
    public IdentityEditorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.IdentityEditorLayout);
        keyEnabled = attributes.getBoolean(R.styleable.IdentityEditorLayout_keyRowEnabled, false);
        identityFlipEnabled = attributes.getBoolean(R.styleable.IdentityEditorLayout_linkIdentityEnabled, false);
        attributes.recycle();
        initViews();
    }

    /**
     * Reads no attributes, so both flags stay false and the key row and identity buttons are
     * hidden.
     */
    public IdentityEditorLayout(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public void setHost(FragmentManager fragmentManager, GroupDBModel group) {
        this.fragmentManager = fragmentManager;
        this.group = group;
    }

    /**
     * Turns Android's saving and restoring of these fields' text with the instance state on or
     * off. The variant below also assigns ids, which keeps the saved states apart when more than
     * one of these layouts sits in one hierarchy.
     */
    public void setFieldsSaveEnabled(boolean saveEnabled) {
        usernameEditText.setSaveEnabled(saveEnabled);
        passwordEditText.setSaveEnabled(saveEnabled);
    }

    public void setFieldsSaveEnabledAndIds(boolean saveEnabled, int usernameId, int passwordId) {
        setFieldsSaveEnabled(saveEnabled);
        usernameEditText.setId(usernameId);
        passwordEditText.setId(passwordId);
    }

    /**
     * The checks short-circuit, so only the first failure sets an error. For example, "" sets the
     * required_field error and returns false without running the format check.
     */
    public boolean validateUsername() {
        boolean isValid = true;
        isValid = isValid && this.validator.validate(R.string.required_field, new InputValidator() {
            @Override
            public boolean validate(Object input) {
                return isNotEmpty((String) input);
            }

            public boolean isNotEmpty(String value) {
                return !TextUtils.isEmpty(value);
            }
        });
        isValid = isValid && validator.validate(R.string.error_incorrect_format, new InputValidator() {
            @Override
            public boolean validate(Object input) {
                return isValidFormat((String) input);
            }

            public boolean isValidFormat(String value) {
                return ValidationUtils.isValidUsernameFormat(value);
            }
        });

        return isValid;
    }

    /**
     * Runs the same two checks as validateUsername but through isValid instead of validate, so no
     * error message is set.
     */
    public boolean validateAll() {
        boolean isValid = true;
        isValid = isValid && validator.isValid(new InputValidator() {
            @Override
            public boolean validate(Object input) {
                return isNotEmpty((String) input);
            }

            public boolean isNotEmpty(String value) {
                return !TextUtils.isEmpty(value);
            }
        });
        isValid = isValid && validator.isValid(new InputValidator() {
            @Override
            public boolean validate(Object input) {
                return isValidFormat((String) input);
            }

            public boolean isValidFormat(String value) {
                return ValidationUtils.isValidUsernameFormat(value);
            }
        });

        return isValid;
    }

    /**
     * Runs only the format check and sets error_incorrect_format on the username when it fails.
     */
    public boolean validateUsernameFormat() {
        return validator.validate(R.string.error_incorrect_format, new InputValidator() {
            @Override
            public boolean validate(Object input) {
                return isValidFormat((String) input);
            }

            public boolean isValidFormat(String value) {
                return ValidationUtils.isValidUsernameFormat(value);
            }
        });
    }

    /**
     * A linked (visible) identity is left untouched because its fields are hidden. When there is
     * no identity and both fields are empty, the identity stays null. For example, username "root"
     * with an empty password and no identity gives new Identity("root", "", null, false).
     */
    public void syncIdentityFromFields() {
        if (hasIdentity()) {
            if (!identity.isVisible()) {
                identity.setUsername(getUsername());
                identity.setPassword(getPassword());
                identity.setSshKey(getSshKey());
            }
        } else if (hasIdentityData()) {
            identity = new Identity(getUsername(), getPassword(), getSshKey(), false);
        }
    }

    /**
     * Syncs first, so this call can create the identity. It returns null when nothing has been
     * entered.
     */
    public Identity getIdentity() {
        syncIdentityFromFields();
        return identity;
    }

    public String getPassword() {
        return passwordEditText.getText().toString();
    }

    public String getUsername() {
        return usernameEditText.getText().toString();
    }

    public MaterialEditText getUsernameEditText() {
        return usernameEditText;
    }

    /**
     * Detaches the watcher so the two setText calls don't each report a half-updated identity. The
     * identity is stored before the fields are set, so updateKeyView's store-and-notify step sees
     * it. The argument must not be null because its getters are called.
     */
    public void setIdentity(Identity identity) {
        usernameEditText.removeTextChangedListener(textWatcher);
        passwordEditText.removeTextChangedListener(textWatcher);
        this.identity = identity;
        setUsername(identity.getUsername());
        setPassword(identity.getPassword());
        updateKeyView(identity.getSshKey(), false, false);
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);
    }

    /**
     * In hint mode the identity's values appear only as hints and nothing is stored. Otherwise the
     * identity is stored and the listener is notified. The fields are cleared first and stay
     * editable only for a null or unlinked identity. These clears run with the text watcher
     * attached, so the listener can fire before the new identity is stored.
     */
    public void setIdentity(Identity identity, boolean hintMode, boolean isAnimated) {
        boolean enabled = identity == null || !identity.isVisible();

        setUsername("");
        setPassword("");
        passwordEditText.setEnabled(enabled);
        usernameEditText.setEnabled(enabled);

        // No identity: plain editable fields, with the linked-identity row hidden and its text
        // cleared.
        if (identity == null) {
            showPasswordAndKey();

            identityLabel.setVisibility(View.GONE);
            identityDivider.setVisibility(View.GONE);
            identityTextView.setVisibility(View.GONE);
            identityTextView.setText("");
            usernameEditText.setVisibility(View.VISIBLE);
        } else {
            // Unlinked identity: its values go into the editable fields, or become hints in hint
            // mode.
            if (!identity.isVisible()) {
                showPasswordAndKey();

                // Only non-empty values become hints. A password hint is one bullet per character,
                // so "abc" shows as three bullets.
                if (hintMode) {
                    if (!TextUtils.isEmpty(identity.getUsername())) {
                        usernameEditText.setHint(identity.getUsername());
                    }
                    if (!TextUtils.isEmpty(identity.getPassword())) {
                        passwordEditText.setHint(maskPassword(identity.getPassword()));
                    }
                } else {
                    setUsername(identity.getUsername());
                    setPassword(identity.getPassword());
                }
                if (keyEnabled) {
                    updateKeyView(identity.getSshKey(), hintMode, false);
                }
            } else {
                // Linked identity: the password and key rows are hidden, and the username field is
                // replaced by the identity's label.
                hidePasswordAndKey();

                identityLabel.setVisibility(View.VISIBLE);
                identityDivider.setVisibility(View.VISIBLE);
                identityTextView.setVisibility(View.VISIBLE);
                usernameEditText.setVisibility(View.GONE);

                final CharSequence identityLabel = getIdentityLabel(identity);
                if (hintMode) {
                    identityTextView.setHint(identityLabel);
                } else {
                    identityTextView.setText(identityLabel);
                }
            }
        }

        // Only a non-hint call replaces the stored identity. The listener gets getIdentity(),
        // which syncs the fields first, so detaching (identity null, fields cleared) reports null.
        if (!hintMode) {
            this.identity = identity;
            if (identityChangedListener != null) {
                identityChangedListener.onIdentityChanged(getIdentity());
            }
        } else if (keyEnabled && identity == null) {
            updateKeyView(null, true, false);
        }

        updateIdentityView(identity, isAnimated);
    }

    public void setIdentityChangedListener(IdentityChangedListener identityChangedListener) {
        this.identityChangedListener = identityChangedListener;
    }

    /**
     * Falls back to the username when the title is empty.
     */
    private CharSequence getIdentityLabel(Identity identity) {
        String label = identity.getTitle();
        return TextUtils.isEmpty(label) ? identity.getUsername() : label;
    }

    private CharSequence maskPassword(String password) {
        StringBuilder stars = new StringBuilder();
        for (int i = 0; i < password.length(); i++) {
            stars.append("\u2022");
        }
        return stars.toString();
    }

    /**
     * Merges an inherited identity as hints and never overwrites what the user entered. With no
     * identity and both fields empty, the identity becomes a full hint. With an unlinked identity
     * and both fields empty, the same happens, but only if no key is set when the key row is on.
     * Otherwise only the empty fields, and a missing key, get hints from an unlinked incoming
     * identity. A linked current identity is left alone.
     */
    public void setMergeIdentity(Identity identity) {

        if (this.identity == null) {
            if ((this.usernameEditText == null || TextUtils.isEmpty(this.usernameEditText.getText())) &&
                    (this.passwordEditText == null || TextUtils.isEmpty(this.passwordEditText.getText()))) {
                setIdentity(identity, true, false);
            }
        } else if (!this.identity.isVisible()) {
            if (this.usernameEditText != null && TextUtils.isEmpty(this.usernameEditText.getText())
                    && this.passwordEditText != null && TextUtils.isEmpty(this.passwordEditText.getText())) {
                if (keyEnabled && getSshKey() == null) {
                    setIdentity(identity, true, false);
                }
                if (!keyEnabled) {
                    setIdentity(identity, true, false);
                }
            } else if (identity != null && !identity.isVisible()) {
                if (this.usernameEditText != null && TextUtils.isEmpty(this.usernameEditText.getText()) && !TextUtils.isEmpty(identity.getUsername())) {
                    this.usernameEditText.setHint(identity.getUsername());
                }
                if (this.passwordEditText != null && TextUtils.isEmpty(this.passwordEditText.getText()) && !TextUtils.isEmpty(identity.getPassword())) {
                    this.passwordEditText.setHint(maskPassword(identity.getPassword()));
                }
                if (keyEnabled && getSshKey() == null && identity.getSshKey() != null) {
                    updateKeyView(identity.getSshKey(), true, false);
                }
            }
        }
    }

    /**
     * An inherited key (isFromGroup with a key) is shown only as a hint, and the stored key and
     * tag are cleared. This branch doesn't update the buttons, so the caller must. Any other call
     * clears the hint. When not from a group, it also stores the key (creating an identity if
     * needed) and notifies the listener. In both cases it shows the key's toString as text, tags
     * the view with the key, and refreshes the buttons.
     */
    private void updateKeyView(SshKeyDBModel sshKey, boolean isFromGroup, boolean isAnimated) {
        if (isFromGroup && sshKey != null) {
            // An inherited key is only shown as a hint, not stored in the identity
            keyTextView.setTag(null);
            setSshKey(null);
            keyTextView.setText("");
            keyTextView.setHint(sshKey.toString());
        } else {
            keyTextView.setHint("");
            if (!isFromGroup) {
                setSshKey(sshKey);

                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
            if (keyTextView != null) {
                if (sshKey == null) {
                    keyTextView.setText("");
                } else {
                    keyTextView.setText(sshKey.toString());
                }
                keyTextView.setTag(sshKey);
            }
            updateKeyButtons(isAnimated);
        }
    }

    /**
     * Animated mode flips between the attach and detach buttons. A null identity resets the
     * animation before it starts, and an unlinked identity returns without animating, leaving the
     * buttons as they are. Without animation, visibility is set directly: detach shows only for a
     * linked identity.
     */
    private void updateIdentityView(Identity identity, boolean isAnimated) {
        if (isAnimated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachIdentityButton, detachIdentityButton);
            if (identity == null) {
                flipAnimation.reset();
            } else if (!identity.isVisible()) {
                return;
            }
            flipAnimationIdentityLayout.startAnimation(flipAnimation);
        } else {
            if (identity == null || !identity.isVisible()) {
                attachIdentityButton.setVisibility(View.VISIBLE);
                detachIdentityButton.setVisibility(View.GONE);
            } else {
                attachIdentityButton.setVisibility(View.GONE);
                detachIdentityButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Works like updateIdentityView, but the choice depends on whether a key is stored in the
     * identity rather than on the identity itself.
     */
    private void updateKeyButtons(boolean isAnimated) {
        if (isAnimated) {
            FlipAnimation flipAnimation = new FlipAnimation(attachKeyButton, detachKeyButton);
            if (getSshKey() == null) {
                flipAnimation.reset();
            }
            flipAnimationKeyLayout.startAnimation(flipAnimation);
        } else {
            attachKeyButton.setVisibility(getSshKey() == null ? View.VISIBLE : View.GONE);
            detachKeyButton.setVisibility(getSshKey() == null ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * inflate with a non-null root attaches the layout to this view and returns this view, so root
     * is the layout itself.
     */
    private void initViews() {
        root = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.identity_editor_item_layout, this);

        usernameLayout = root.findViewById(R.id.username_layout);
        usernameEditText = root.findViewById(R.id.username_edit_text);
        identityLabel = root.findViewById(R.id.identity_label);
        identityDivider = root.findViewById(R.id.identity_divider);
        identityTextView = root.findViewById(R.id.identity_text_view);
        flipAnimationIdentityLayout = root.findViewById(R.id.flip_animation_identity_layout);
        attachIdentityButton = root.findViewById(R.id.attach_identity_button);
        detachIdentityButton = root.findViewById(R.id.detach_identity_button);

        passwordAndKeyLayout = root.findViewById(R.id.password_and_key_layout);
        passwordEditText = root.findViewById(R.id.password_edit_text);
        // Every edit to either field reports the synced identity. The first non-empty text
        // therefore creates an unlinked identity through syncIdentityFromFields.
        textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (identityChangedListener != null) {
                    identityChangedListener.onIdentityChanged(getIdentity());
                }
            }
        };
        usernameEditText.addTextChangedListener(textWatcher);
        passwordEditText.addTextChangedListener(textWatcher);

        keyLayout = root.findViewById(R.id.key_layout);
        keyTextView = root.findViewById(R.id.key_text_view);
        flipAnimationKeyLayout = root.findViewById(R.id.flip_animation_key_layout);
        attachKeyButton = root.findViewById(R.id.attach_key_button);
        detachKeyButton = root.findViewById(R.id.detach_key_button);

        // Applies the flags that the constructors read before calling this method.
        flipAnimationIdentityLayout.setVisibility(identityFlipEnabled ? View.VISIBLE : View.GONE);
        keyLayout.setVisibility(keyEnabled ? View.VISIBLE : View.GONE);

        ButtonClickListener buttonClickListener = new ButtonClickListener();
        attachIdentityButton.setOnClickListener(buttonClickListener);
        detachIdentityButton.setOnClickListener(buttonClickListener);
        // Tapping the key row goes to the same listener, which opens the picker only while no key
        // is stored.
        keyLayout.setOnClickListener(buttonClickListener);
        attachKeyButton.setOnClickListener(buttonClickListener);
        detachKeyButton.setOnClickListener(buttonClickListener);

        validator = new FieldValidator(usernameEditText);
    }

    private void hidePasswordAndKey() {
        passwordAndKeyLayout.setVisibility(View.GONE);
    }

    private void showPasswordAndKey() {
        passwordAndKeyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Reads the key from the identity, not from the key view, so a key shown only as a hint counts
     * as absent.
     */
    private SshKeyDBModel getSshKey() {
        return identity != null ? identity.getSshKey() : null;
    }

    private boolean hasIdentity() {
        return this.identity != null;
    }

    /**
     * Returns false when the username and password are both empty (and, with the key row on, no
     * key is stored). It is called only while the identity is null.
     */
    private boolean hasIdentityData() {
        return keyEnabled
                ? !(TextUtils.isEmpty(getUsername()) && TextUtils.isEmpty(getPassword()) && getSshKey() == null)
                : !(TextUtils.isEmpty(getUsername()) && TextUtils.isEmpty(getPassword()));
    }

    /**
     * Swaps the picker into content_frame on the back stack. The choice's id comes from an
     * SshKeyInfo or an Identity, and any other type gives -1. The saved identity and its key are
     * loaded from the database and attached as linked (visible true) with animation. The back
     * stack is popped whether or not anything was found.
     */
    private void showIdentityPicker() {
        IdentityPickerFragment pickerFragment = new IdentityPickerFragment();
        pickerFragment.setChoiceListener(new BaseListFragment.ChoiceListener<Object>() {
            @Override
            public void onChoice(Object object) {
                long id = -1;
                if (object instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) object).getId();
                } else if (object instanceof Identity) {
                    id = ((Identity) object).getId();
                }
                IdentityDBModel identityDBModel = AppServices.getInstance().getIdentityDBAdapter().getItemByLocalId(id);
                if (identityDBModel != null) {
                    SshKeyDBModel selectedKey = identityDBModel.getSshKeyId() != null ? AppServices.getInstance().getSshKeyDBAdapter().getItemByLocalId(identityDBModel.getSshKeyId()) : null;
                    setIdentity(new Identity(identityDBModel.getTitle(), identityDBModel.getUsername(),
                            identityDBModel.getPassword(), selectedKey, identityDBModel.getIdInDatabase(), true), false, true);
                }

                fragmentManager.popBackStack();
            }
        });
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, pickerFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Works like the identity picker, except the chosen key is stored through updateKeyView as the
     * identity's own key, with the button flip animated.
     */
    private void showKeyPicker() {
        KeyPickerFragment keyPickerFragment = new KeyPickerFragment();
        keyPickerFragment.setChoiceListener(new BaseListFragment.ChoiceListener<Object>() {
            @Override
            public void onChoice(Object object) {
                long id = -1;
                if (object instanceof SshKeyInfo) {
                    id = ((SshKeyInfo) object).getId();
                } else if (object instanceof Identity) {
                    id = ((Identity) object).getId();
                }

                SshKeyDBModel selectedKey = AppServices.getInstance().getSshKeyDBAdapter().getItemByLocalId(id);
                if (selectedKey != null) {
                    updateKeyView(selectedKey, false, true);
                }

                fragmentManager.popBackStack();
            }
        });
        fragmentManager.beginTransaction()
                .replace(R.id.content_frame, keyPickerFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Runs when the key is detached. If the host group's SSH config has a key, it becomes a hint.
     * Otherwise the stored key is cleared. If the config converts to null, nothing changes.
     */
    private void applyGroupSshKey() {
        SshConfigDBModel groupConfig = group != null && group.getSshConfigId() != null
                ? AppServices.getInstance().getSshConfigDBAdapter().getItemByLocalId(group.getSshConfigId()) : null;
        if (groupConfig != null) {
            SshProperties config = groupConfig.convertToSshConfig();
            if (config != null) {
                SshKeyDBModel sshKey = config.getSshKey();
                if (sshKey != null) {
                    updateKeyView(sshKey, true, true);
                    // Needed because the group branch of updateKeyView doesn't refresh the
                    // buttons.
                    updateKeyButtons(true);
                } else {
                    updateKeyView(null, false, true);
                }
            }
        } else {
            updateKeyView(null, false, true);
        }
    }

    private void setPassword(String password) {
        passwordEditText.setText(password);
    }

    /**
     * Creates an empty identity when there is none, so picking a key alone is enough to produce an
     * identity.
     */
    private void setSshKey(SshKeyDBModel sshKey) {
        if (identity == null) {
            identity = new Identity();
        }
        identity.setSshKey(sshKey);
    }

    private void setUsername(String username) {
        usernameEditText.setText(username);
    }

    public interface IdentityChangedListener {
        void onIdentityChanged(Identity identity);
    }

    /**
     * Routes clicks by view id. Attaching a key always opens the picker. Detaching a key falls
     * back to the group key. Detaching an identity clears the fields and stores null.
     */
    private class ButtonClickListener implements OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.key_layout:
                    if (getSshKey() == null) {
                        showKeyPicker();
                    }
                    break;
                case R.id.detach_key_button:
                    applyGroupSshKey();
                    break;
                case R.id.attach_key_button:
                    showKeyPicker();
                    break;
                case R.id.attach_identity_button:
                    showIdentityPicker();
                    break;
                case R.id.detach_identity_button:
                    setIdentity(null, false, true);
                    break;
            }
        }
    }
}
