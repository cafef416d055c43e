package com.server.auditor.ssh.client.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;

/**
 * Stand-in for the upgrade prompt that a pro-only item opens (the maker's purchase flow is not
 * part of the app): it only says that the item needs an upgrade, and never grants pro; it ends
 * with RESULT_CANCELED.
 */
public class OnboardingActivity extends AppCompatActivity {

    public static void launch(AppCompatActivity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, OnboardingActivity.class), requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setGravity(Gravity.CENTER);
        text.setText(R.string.settings_upgrade_to_pro);
        setContentView(text);
    }
}
