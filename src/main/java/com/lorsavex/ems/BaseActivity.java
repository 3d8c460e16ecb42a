package com.lorsavex.ems;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * The screens' base: applies the stored colour theme, and keeps a screen that has @Subscribe
 * methods registered with EventBus while it is started.
 */
public class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate, which builds the window with it. Set
        // later, the stored colour would not apply.
        setTheme(PreferencesManager.getInstance(this).getColorTheme());
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // EventBus throws when a screen with no @Subscribe method registers, or when one registers
        // twice. These checks avoid both.
        if (hasSubscribers() && !EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    private boolean hasSubscribers() {
        // getMethods lists only public methods, inherited ones included, and EventBus takes its
        // subscribers from those.
        for (Method method : getClass().getMethods()) {
            if (method.isAnnotationPresent(Subscribe.class)) {
                return true;
            }
        }
        return false;
    }
}
