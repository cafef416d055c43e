/*
 * Collects six show flags, all false until set, and applies them together in build(), so every
 * part not asked for with a with… call is hidden. The setters only store the flag and return the
 * builder for chaining.
 */
package com.server.auditor.ssh.client.session;

import android.view.View;

import com.server.auditor.ssh.client.R;

/**
 * Shows, on one prompt screen of the connection dialog, the parts that a prompt uses and hides
 * the others, since the screens are reused from prompt to prompt.
 */
class PromptViewBuilder {
    private final View view;
    private boolean hostname, message, authField, identityList, keyLabel, saveCheckbox;

    PromptViewBuilder(View view) {
        this.view = view;
    }

    PromptViewBuilder withHostname(boolean show) {
        hostname = show;
        return this;
    }

    PromptViewBuilder withMessage(boolean show) {
        message = show;
        return this;
    }

    PromptViewBuilder withAuthField(boolean show) {
        authField = show;
        return this;
    }

    PromptViewBuilder withIdentityList(boolean show) {
        identityList = show;
        return this;
    }

    PromptViewBuilder withKeyLabel(boolean show) {
        keyLabel = show;
        return this;
    }

    PromptViewBuilder withSaveCheckbox(boolean show) {
        saveCheckbox = show;
        return this;
    }

    /**
     * Each id must exist in the wrapped view, else findViewById returns null and this throws.
     */
    View build() {
        show(R.id.hostname_text_view, hostname);
        show(R.id.keyboard_interactive_message, message);
        show(R.id.authPromptEditTextLayout, authField);
        show(R.id.identity_list_view, identityList);
        show(R.id.keyTextView, keyLabel);
        show(R.id.checkbox_layout, saveCheckbox);
        return view;
    }

    private void show(int id, boolean show) {
        // GONE, unlike INVISIBLE, also gives the hidden part's space back to the layout.
        view.findViewById(id).setVisibility(show ? View.VISIBLE : View.GONE);
    }
}
