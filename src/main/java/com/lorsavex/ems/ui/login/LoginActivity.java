/*
 * Runs the login screen: it checks the typed credentials, sends a login request through the shared
 * API object and waits for the outcome as EventBus events. On create it asks for app info, binds
 * the views, tints the loading panel and attaches listeners, in that order, because the later two
 * steps use fields set by binding. App info that arrives is saved to preferences, and the
 * information, support and video links read it from there. A login success stores the user session
 * and opens the main screen, while either kind of error hides the loading panel and shows a toast.
 */
package com.lorsavex.ems.ui.login;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.events.AppInfoEvent;
import com.lorsavex.ems.api.events.ConnectionErrorEvent;
import com.lorsavex.ems.api.events.DefaultEvent;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.ui.GeneralWebViewActivity;
import com.lorsavex.ems.ui.MainActivity;
import com.lorsavex.ems.ui.local.MainLocalActivity;
import com.lorsavex.ems.ui.training.VideoActivity;
import com.lorsavex.ems.utils.ColorTheme;
import com.lorsavex.ems.utils.GAUtils;
import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class LoginActivity extends BaseActivity {

    private EditText editUsername;
    private EditText editPassword;
    private TextView txtRememberPass;
    private TextView txtInformation;
    private TextView txtSupport;
    private TextView txtVideo;
    private Button btnEnter;
    private TextView txtErrorUsername;
    private TextView txtErrorPassword;
    private LinearLayout linearLoading;
    private TextView txtLoading;

    private PreferencesManager pref;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The preferences instance must be set before any listener or event handler runs, since
        // they all read or write through it.
        pref = PreferencesManager.getInstance(this);

        GAUtils.trackScreen(this, "Login/Login", "Login");
        // The reply comes back later through onAppInfoEvent, so until it is saved the link
        // listeners below find no app info and do nothing.
        EmsApi.getInstance().getAppInfo();

        bindUi();
        loadTheme();
        setListeners();
    }

    public void bindUi() {
        editUsername = findViewById(R.id.editUsername);
        editPassword = findViewById(R.id.editPassword);
        btnEnter = findViewById(R.id.btnEnter);
        txtRememberPass = findViewById(R.id.txtRememberPass);
        txtInformation = findViewById(R.id.txtInformation);
        txtSupport = findViewById(R.id.txtSupport);
        txtVideo = findViewById(R.id.txtVideo);
        txtErrorUsername = findViewById(R.id.txtErrorUsername);
        txtErrorPassword = findViewById(R.id.txtErrorPassword);
        linearLoading = findViewById(R.id.linearLoading);
        txtLoading = findViewById(R.id.txtLoading);
    }

    public void loadTheme() {
        txtLoading.setTextColor(ColorTheme.getPrimaryDarkColor(this));
        // The panel's background must be a GradientDrawable, or this cast throws when the screen
        // opens.
        GradientDrawable shape = (GradientDrawable) linearLoading.getBackground();
        shape.setColor(ColorTheme.getLightBackgroundColor(this));
    }

    public void setListeners() {
        btnEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                attemptLogin();
            }
        });

        txtRememberPass.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RecoveryPassActivity.class));
            }
        });

        txtInformation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This null check covers a tap made before the app info request has returned and
                // with no earlier info saved.
                if (pref.getAppInfo() != null)
                    goGeneralWebViewActivity(getString(R.string.settings_information), pref.getAppInfo().getLinks().getProductInfo());
            }
        });

        txtSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getAppInfo() != null)
                    goGeneralWebViewActivity(getString(R.string.settings_support), pref.getAppInfo().getLinks().getTechnicalSupport());
            }
        });

        txtVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getAppInfo() == null) {
                    return;
                }
                Intent videoIntent = new Intent(LoginActivity.this, VideoActivity.class);
                videoIntent.putExtra("android.support.compat.intent.extra.EXTRA_ID_VIDEO", pref.getAppInfo().getLinks().getVideo());
                startActivity(videoIntent);
            }
        });

        editUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // INVISIBLE rather than GONE keeps the error line's space, so the form does not
                // shift when the message clears on the first edit.
                txtErrorUsername.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                txtErrorPassword.setVisibility(View.INVISIBLE);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    attemptLogin();
                }
                // Returning false leaves the key for the default IME handling as well, even after
                // a login attempt starts.
                return false;
            }
        });
    }

    public void goGeneralWebViewActivity(String title, String url) {
        Intent generalIntent = new Intent(LoginActivity.this, GeneralWebViewActivity.class);
        generalIntent.putExtra("android.support.compat.intent.extra.EXTRA_TITLE", title);
        generalIntent.putExtra("android.support.compat.intent.extra.EXTRA_URL", url);
        startActivity(generalIntent);
    }

    public void attemptLogin() {
        String username = editUsername.getText().toString().trim();
        String password = editPassword.getText().toString().trim();

            if (username.equals("local")) {
                goMainLocalActivity();
            } else if (username.equals("dynamix") && password.equals("local")) {
                goMainLocalActivity();
            } else if (TextUtils.isEmpty(username)) {
                txtErrorUsername.setText(getString(R.string.error_required));
                txtErrorUsername.setVisibility(View.VISIBLE);
            } else if (!Patterns.EMAIL_ADDRESS.matcher(username).matches()) {
                txtErrorUsername.setText(getString(R.string.error_bad_username));
                txtErrorUsername.setVisibility(View.VISIBLE);
            } else if (TextUtils.isEmpty(password)) {
                txtErrorPassword.setText(getString(R.string.error_required));
                txtErrorPassword.setVisibility(View.VISIBLE);
            } else {
                // This is reached only with a non-empty, email-shaped username and a non-empty
                // password.
                doLogin(username, password);
            }
    }

    public void goMainActivity() {
        startActivity(new Intent(this, MainActivity.class));
        // Finishing this screen removes it from the back stack, so Back from the next screen does
        // not return to login.
        finish();
    }

    public void goMainLocalActivity() {
        startActivity(new Intent(this, MainLocalActivity.class));
        finish();
    }

    public void doLogin(String username, String password) {
        // The request is fired before the panel is shown, and the result comes back only through
        // the event handlers below, which hide the panel again.
        EmsApi.getInstance().doLoginTask(username, password);
        // Mostrar loading
        txtLoading.setText(getString(R.string.loading_login));
        linearLoading.setVisibility(View.VISIBLE);
    }

    @Subscribe
    public void onConnectionErrorEvent(ConnectionErrorEvent event) {
        // The sticky copy is removed so that it is not delivered a second time to a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(event);

        Toast.makeText(this, event.getMsgError(), Toast.LENGTH_SHORT).show();
        linearLoading.setVisibility(View.GONE);
    }

    @Subscribe
    public void onAppInfoEvent(AppInfoEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        pref.saveAppInfo(event.getAppInfo());
    }

    @Subscribe
    public void onGetMainEvent(UserEvent event) {
        // Only a user event with flag 1 belongs to this login; any other flag returns before the
        // sticky copy is removed, so the event stays for whoever handles that flag.
        if (event.getFlag() != 1) {
            return;
        }
        // The panel is hidden before saving and navigating, so it is not left visible once the
        // screen finishes.
        EventBus.getDefault().removeStickyEvent(event);
        linearLoading.setVisibility(View.GONE);

        // Guardar usuario en preferencias
        pref.saveUser(event.getUser());
        // Guardar profile actual
        pref.saveProfile(event.getUser().getId());
        // Guardar Access Token
        pref.saveAccessToken(event.getUser().getAccesToken());
        // Guardar Refresh Token
        pref.saveRefreshToken(event.getUser().getRefreshToken());
        // Guardar color de tema actual
        pref.saveColorTheme(ColorTheme.getThemeFromColor(event.getUser().getConfiguration().getColor()));

        // All session values are saved before the main screen starts, so that screen can read the
        // user, tokens and theme at once.
        goMainActivity();
    }

    @Subscribe
    public void onErrorEvent(DefaultEvent event) {
        // Server errors come as this generic event, and their message is shown as returned, with
        // no local text added.
        EventBus.getDefault().removeStickyEvent(event);
        linearLoading.setVisibility(View.GONE);

        Toast.makeText(this, event.getError().getMessageError(), Toast.LENGTH_SHORT).show();
    }

}
