/*
 * Runs the online main screen. It shows the participants fragment as content and a drawer listing
 * the vests the server has learned, with their API information, the colour choice, the log upload
 * and logout. onCreate binds the views, registers for the "NewMessage" broadcast and asks for vest
 * information and the user. The answers come back as EventBus events to the @Subscribe methods.
 * Device information is merged into the stored devices and the fragment is refreshed. The user is
 * stored and its colour becomes the theme, recreating the screen when the theme changes. The
 * isLogout flag tells a logout's DefaultEvent apart from others.
 */
package com.lorsavex.ems.ui;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.events.ConnectionErrorEvent;
import com.lorsavex.ems.api.events.DefaultEvent;
import com.lorsavex.ems.api.events.DeviceInfoEvent;
import com.lorsavex.ems.api.events.UserEvent;
import com.lorsavex.ems.models.Color;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.DeviceInfo;
import com.lorsavex.ems.server.Vest;
import com.lorsavex.ems.ui.adapters.ColorsAdapter;
import com.lorsavex.ems.ui.adapters.DevicesAdapter;
import com.lorsavex.ems.ui.dialogs.ScanSensorDialog;
import com.lorsavex.ems.ui.training.TrainingParticipantsFragment;
import com.lorsavex.ems.utils.ColorTheme;
import com.lorsavex.ems.utils.PreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;

/**
 * The online main screen: the participants fragment as content, and a drawer with the vests the
 * server has learned, the colour theme, the vest log upload and logout.
 */
public class MainActivity extends BaseActivity {

    private DrawerLayout drawerLayout;
    private RecyclerView listDevices, listColors;
    private TextView txtDeviceInfo;
    private Button btnMenu, btnSaveColor, btnSendLog, btnLogout;
    private TrainingParticipantsFragment trainingParticipantsFragment;
    private ColorsAdapter colorsAdapter;
    private ArrayList<Color> colors;
    private PreferencesManager pref;
    private boolean isLogout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        pref = PreferencesManager.getInstance(this);

        trainingParticipantsFragment = new TrainingParticipantsFragment();
        // Kept in a field because onDeviceInfoEvent and scanDevice call back into this same
        // fragment.
        getSupportFragmentManager().beginTransaction().replace(R.id.contentFrame, trainingParticipantsFragment).commit();

        // bindUi must run first, since setListeners and loadDevices both use the views it looks
        // up.
        bindUi();
        setListeners();

        // Paired with the unregister in onDestroy. Each broadcast reloads the drawer list, so a
        // vest that joins later shows up without reopening the screen.
        registerReceiver(myServerReciver, new IntentFilter("NewMessage"));
        loadDevices();
        // The answer arrives as a UserEvent, handled in onUserEvent.
        EmsApi.getInstance().doUserTask();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(myServerReciver);
        super.onDestroy();
    }

    public void bindUi() {
        drawerLayout = findViewById(R.id.drawerLayout);
        btnMenu = findViewById(R.id.btnMenu);
        txtDeviceInfo = findViewById(R.id.txtDeviceInfo);
        btnSaveColor = findViewById(R.id.btnSaveColor);
        btnSendLog = findViewById(R.id.btnSendLog);
        btnLogout = findViewById(R.id.btnLogout);

        listDevices = findViewById(R.id.listDevices);
        listDevices.setLayoutManager(new LinearLayoutManager(this));

        // The colour of the current theme is marked
        colors = ColorTheme.getColors();
        for (Color color : colors) {
            // A colour is marked when its code equals the colour of the stored theme. Every other
            // colour is explicitly unmarked, so stale selections are cleared.
            color.setSelected(color.getCode() == ColorTheme.getColorFromTheme(pref.getColorTheme()));
        }
        listColors = findViewById(R.id.listColors);
        listColors.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        colorsAdapter = new ColorsAdapter(colors, this);
        listColors.setAdapter(colorsAdapter);
    }

    public void setListeners() {
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(Gravity.START);
            }
        });

        btnSaveColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Calls saveConfiguration for each selected colour and keeps the stored unit of
                // length. The server's answer comes back as a UserEvent, which applies the theme.
                // This needs a stored user that has a configuration.
                for (Color color : colors) {
                    if (color.isSelected()) {
                        EmsApi.getInstance().saveConfiguration(pref.getUser().getConfiguration().getUnitLength(), color.getCode());
                    }
                }
            }
        });

        btnSendLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EmsApi.getInstance().sendLog();
            }
        });

        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Set before the request, so that onDefaultEvent sees the flag when the logout's
                // answer arrives.
                isLogout = true;
                EmsApi.getInstance().doLogout();
            }
        });
    }

    /**
     * Lists the vests the server has learned and asks the API for their information.
     */
    public void loadDevices() {
        // Names and ids are filled in the same loop, so index i of both lists is the same vest.
        // Iterating the server's CopyOnWriteArrayList walks a snapshot, so a vest added by the
        // receiving thread meanwhile does no harm.
        ArrayList<String> names = new ArrayList<>();
        ArrayList<String> ids = new ArrayList<>();
        for (Vest vest : EmsApp.getData().getVests()) {
            names.add(vest.getname());
            ids.add(vest.UID);
        }
        // A new adapter on every reload. A vest's name is its UID until its hello reports a real
        // name.
        listDevices.setAdapter(new DevicesAdapter(names, this));
        // The answer arrives as a DeviceInfoEvent.
        EmsApi.getInstance().getDevicesInformation(ids);
    }

    // A NEW VEST JOINED THE SERVER
    private BroadcastReceiver myServerReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered without a handler, so this runs on the main thread and
            // can touch the views.
            loadDevices();
        }
    };

    /**
     * The API's answer for the learned vests becomes the stored devices; a vest already stored
     * keeps its user and sensor.
     */
    @Subscribe
    public void onDeviceInfoEvent(DeviceInfoEvent event) {
        // Removing the sticky copy stops the same answer from being delivered again to a later
        // subscriber.
        EventBus.getDefault().removeStickyEvent(event);
        ArrayList<Device> stored = pref.getAllDevices();
        ArrayList<Device> devices = new ArrayList<>();
        for (DeviceInfo info : event.getDevices()) {
            // The device name comes from the vest the server learned under this UID, so
            // setDeviceSelected, which searches by the names shown in the drawer, finds this
            // device.
            Device device = new Device(info.getId(), EmsApp.getData().getVest(info.getId()).getname(), info.getName(), info.getPotency(), info.isAvailable());
            for (Device old : stored) {
                // Matching on UID carries over the assigned user and BLE sensor. A stored device
                // absent from this answer is not added back, because only devices from the event
                // are saved.
                if (old.getUidString().equals(info.getId())) {
                    device.setUserAsigned(old.getUserAsigned());
                    device.setDeviceBle(old.getDeviceBle());
                }
            }
            devices.add(device);
        }
        // Replaces the whole stored device list, then the fragment reloads from it.
        pref.saveDevices(devices);
        trainingParticipantsFragment.updateList();
    }

    /**
     * The user from /me or from saveConfiguration: stored, and its colour applied as the theme.
     */
    @Subscribe
    public void onUserEvent(UserEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        pref.saveUser(event.getUser());
        // The colour code is turned into a theme. The screen is recreated only when the theme
        // really changes, so a UserEvent carrying the same colour causes no recreate loop.
        int theme = ColorTheme.getThemeFromColor(event.getUser().getConfiguration().getColor());
        if (theme != pref.getColorTheme()) {
            pref.saveColorTheme(theme);
            recreate();
        }
    }

    /**
     * After logout the app goes back to the login screen with its preferences cleared.
     */
    @Subscribe
    public void onDefaultEvent(DefaultEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // DefaultEvents from calls other than logout are only consumed here.
        if (isLogout) {
            EmsApi.getInstance().restartApp();
            finish();
        }
    }

    @Subscribe
    public void onConnectionErrorEvent(ConnectionErrorEvent event) {
        Toast.makeText(this, event.getMsgError(), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the information the API gave for the chosen vest.
     */
    public void setDeviceSelected(String name) {
        // Every device with the matching name overwrites the text, so if names repeat, the last
        // one in the stored list is shown.
        for (Device device : pref.getAllDevices()) {
            if (device.getName().equals(name)) {
                txtDeviceInfo.setText(getString(R.string.main_device_info, device.getNameUser(), device.getPotency(),
                        getString(device.isAvailable() ? R.string.main_device_available : R.string.main_device_not_available)));
            }
        }
    }

    public void scanDevice(Device device) {
        // The sensor picked in the dialog goes to the participants fragment, together with the
        // device it was scanned for.
        ScanSensorDialog.show(this, device, new ScanSensorDialog.OnSensorListener() {
            @Override
            public void onSensor(Device device, BluetoothDevice sensor) {
                trainingParticipantsFragment.updateMaxForceAssigment(device, sensor);
            }
        });
    }

    public void assignDevice(BluetoothDevice deviceBle) {
        ScanSensorDialog.assign(this, deviceBle);
    }
}
