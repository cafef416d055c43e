/*
 * Lists stored rules and lets the user add one and start or stop it. onCreate builds the host list
 * only from hosts with SSH settings, and the host spinner's positions index into that same list,
 * so the two must stay in step. Rules are rebuilt in onResume and after each add or toggle, and
 * each row's running state is read from the session manager when the row is built. Starting a rule
 * loads its host, fills port 22 when none is set, and hands host and rule to the session manager.
 */
package com.server.auditor.ssh.client.portforwarding;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.AppServices;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.models.Host;
import com.server.auditor.ssh.client.models.properties.SshProperties;
import com.server.auditor.ssh.client.session.SessionManager;
import com.server.auditor.ssh.client.synchronization.api.models.pfrule.RuleWithoutForeign;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The stored port forwarding rules: each one is started over SSH on the host it belongs to, or
 * stopped; a new one is added with the fields a rule holds.
 */
public class PortForwardingRulesActivity extends AppCompatActivity {
    /**
     * Spinner positions index this array, so its order is the order shown in the type spinner.
     */
    private static final String[] TYPES = {RuleWithoutForeign.LOCAL, RuleWithoutForeign.REMOTE, RuleWithoutForeign.DYNAMIC};
    /**
     * Parallel to the host spinner's names: position i in the spinner is hosts.get(i).
     */
    private final List<Host> hosts = new ArrayList<>();
    private LinearLayout rulesList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_port_forwarding_rules);
        // binds the session service, so a rule's state shows as soon as it is started
        SessionManager.getInstance();
        rulesList = findViewById(R.id.pf_rules_list);
        List<String> names = new ArrayList<>();
        for (HostDBModel model : AppServices.getInstance().getHostsDBAdapter().getItemListWhichNotDeleted()) {
            Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(model);
            // Hosts without SSH settings are left out of both lists, which keeps the positions
            // aligned.
            if (host.getSshProperties() != null) {
                hosts.add(host);
                names.add(host.getHeaderText());
            }
        }
        ((Spinner) findViewById(R.id.pf_rule_type)).setAdapter(adapter(Arrays.asList(TYPES)));
        ((Spinner) findViewById(R.id.pf_rule_host)).setAdapter(adapter(names));
        findViewById(R.id.pf_rule_add).setOnClickListener(v -> addRule());
    }

    @Override
    protected void onResume() {
        super.onResume();
        showRules();
    }

    private ArrayAdapter<String> adapter(List<String> items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        return adapter;
    }

    /** The field's text, null when empty; a required one left empty is marked. */
    private String field(int id, boolean required) {
        EditText field = findViewById(id);
        // Trimmed, so a field of only spaces counts as empty.
        String text = field.getText().toString().trim();
        if (required && text.isEmpty()) {
            field.setError(getString(R.string.required_field));
        }
        return text.isEmpty() ? null : text;
    }

    private Integer port(int id, boolean required) {
        String text = field(id, required);
        try {
            // Text such as "80a" throws here; the catch marks the field and returns null, as an
            // empty field does. Out-of-range values such as 70000 still parse.
            return text != null ? Integer.valueOf(text) : null;
        } catch (NumberFormatException e) {
            ((EditText) findViewById(id)).setError(getString(R.string.required_field));
            return null;
        }
    }

    private void addRule() {
        String type = TYPES[((Spinner) findViewById(R.id.pf_rule_type)).getSelectedItemPosition()];
        // Returns -1 when the spinner is empty, that is, when no host has SSH settings; the check
        // below stops there.
        int host = ((Spinner) findViewById(R.id.pf_rule_host)).getSelectedItemPosition();
        // a dynamic rule is a SOCKS proxy: it has no destination
        boolean dynamic = RuleWithoutForeign.DYNAMIC.equals(type);
        // All fields are read before the check, so every empty required field gets its mark, not
        // just the first.
        Integer localPort = port(R.id.pf_rule_local_port, true);
        String destination = dynamic ? null : field(R.id.pf_rule_remote_host, true);
        Integer remotePort = dynamic ? null : port(R.id.pf_rule_remote_port, true);
        // && binds tighter than ||, so a non-dynamic rule also needs a destination and a remote
        // port.
        if (host < 0 || localPort == null || !dynamic && (destination == null || remotePort == null)) {
            return;
        }
        // Bound address and label are optional and stored as null when empty. The host id comes
        // from the list that matches the spinner position.
        AppServices.getInstance().getRuleDBAdapter().add(new RuleDBModel(type, field(R.id.pf_rule_bound_address, false),
                localPort, destination, remotePort, hosts.get(host).getHostId(), field(R.id.pf_rule_label, false)));
        showRules();
    }

    private void showRules() {
        rulesList.removeAllViews();
        for (RuleDBModel rule : AppServices.getInstance().getRuleDBAdapter().getItemListWhichNotDeleted()) {
            // A rule counts as running when the session manager holds a session under its database
            // id.
            boolean running = SessionManager.getInstance().getPortForwardingSession(rule.getIdInDatabase()) != null;
            LinearLayout row = new LinearLayout(this);
            TextView text = new TextView(this);
            text.setText((rule.getLabel() != null ? rule.getLabel() + ": " : "") + rule.getType() + " "
                    + rule.getLocalPort() + (rule.getHost() != null ? " → " + rule.getHost() + ":" + rule.getRemotePort() : ""));
            row.addView(text, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            Button button = new Button(this);
            button.setText(running ? R.string.pf_stop : R.string.pf_start);
            // running is captured when the row is built; showRules runs again after each toggle,
            // so a fresh button reflects the new state.
            button.setOnClickListener(v -> toggle(rule, running));
            row.addView(button);
            rulesList.addView(row);
        }
    }

    private void toggle(RuleDBModel rule, boolean running) {
        if (running) {
            SessionManager.getInstance().stopPortForwarding(rule.getIdInDatabase());
        } else {
            // The host is loaded fresh from the database. A missing host, or one without SSH
            // settings, makes the tap do nothing.
            Host host = AppServices.getInstance().getHostsDBAdapter().getApplicationModel(rule.getHostId());
            SshProperties ssh = host != null ? host.getSshProperties() : null;
            if (ssh == null) {
                return;
            }
            // Same fallback as getPortOrDefaultValue: a null or 0 port becomes 22 on this loaded
            // model before the session starts.
            if (ssh.getPort() == null || ssh.getPort() == 0) {
                ssh.setPort(22);
            }
            SessionManager.getInstance().startPortForwarding(host, rule, rule.getIdInDatabase());
        }
        showRules();
    }
}
