/*
 * Checks the typed e-mail and starts the API's password recovery call. The reply arrives as
 * EventBus events handled by the two @Subscribe methods, which receive them only while the
 * activity is registered with the bus. A DefaultEvent closes the screen, and a
 * ConnectionErrorEvent only shows its message so the user can retry.
 */
package com.lorsavex.ems.ui.login;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.events.ConnectionErrorEvent;
import com.lorsavex.ems.api.events.DefaultEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Asks the API to send a password reset to the e-mail typed, refusing it the way the login
 * screen does; the answer is confirmed with a toast and the screen closes.
 */
public class RecoveryPassActivity extends BaseActivity {

    private EditText editEmail;
    private TextView txtErrorEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recovery_pass);
        editEmail = findViewById(R.id.editEmail);
        txtErrorEmail = findViewById(R.id.txtErrorEmail);
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendRecovery();
            }
        });
    }

    public void sendRecovery() {
        // The address is trimmed, so spaces around it are neither sent nor counted by the checks.
        String email = editEmail.getText().toString().trim();
        if (TextUtils.isEmpty(email)) {
            txtErrorEmail.setText(getString(R.string.error_required));
            txtErrorEmail.setVisibility(View.VISIBLE);
        } else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            txtErrorEmail.setText(getString(R.string.error_bad_username));
            txtErrorEmail.setVisibility(View.VISIBLE);
        } else {
            // Nothing stops repeated taps from sending the request again while one is pending.
            EmsApi.recoveryPasswordTask(email);
        }
    }

    @Subscribe
    public void onRecoveryEvent(DefaultEvent event) {
        // Dropping the sticky copy, if the event was posted sticky, stops a later registration
        // from receiving it again and closing a fresh screen at once.
        EventBus.getDefault().removeStickyEvent(event);
        Toast.makeText(this, R.string.recovery_sent, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Subscribe
    public void onConnectionErrorEvent(ConnectionErrorEvent event) {
        // The screen stays open, so the address can be sent again.
        Toast.makeText(this, event.getMsgError(), Toast.LENGTH_SHORT).show();
    }
}
