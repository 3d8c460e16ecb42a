/*
 * Runs an exercise session for several participants: each participant from the intent gets a copy
 * of the exercise Training filled with their saved zone levels and chronaxies, and commands for
 * their vest go out as UDP packets through the shared UDPServer. Two pager fragments, the
 * individual page for one selected participant and the global page for everyone, call the send
 * methods here, while the dialog callbacks write confirmed values into the individual page's
 * training and resend them. Events arriving on EventBus (progress, potency, start, stop, status)
 * are routed back to the pages by matching device uid. A 30 s timer saves changed levels into each
 * user's zones in preferences, and optional BLE force sensors, one GattManager per position up to
 * eight, feed force readings to the pages.
 */
package com.lorsavex.ems.ui.local.multiple;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.StrictMode;
import android.support.v4.view.ViewPager;
import android.support.v7.app.MediaRouteButton;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.cast.CastRemoteDisplayLocalService;
import com.lorsavex.ems.BaseActivity;
import com.lorsavex.ems.EmsApp;
import com.lorsavex.ems.R;
import com.lorsavex.ems.api.events.DeviceStatusEvent;
import com.lorsavex.ems.api.events.PotencyEvent;
import com.lorsavex.ems.api.events.ProgressExerciceEvent;
import com.lorsavex.ems.api.events.StartEvent;
import com.lorsavex.ems.api.events.StopEvent;
import com.lorsavex.ems.bluetooth.CharacteristicChangeListener;
import com.lorsavex.ems.bluetooth.GattManager;
import com.lorsavex.ems.bluetooth.operations.GattSetNotificationOperation;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.Training;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.server.DataParser;
import com.lorsavex.ems.server.ServerAppModel;
import com.lorsavex.ems.server.UDPServer;
import com.lorsavex.ems.server.Vest;
import com.lorsavex.ems.ui.chromecast.ExercisePresentationService;
import com.lorsavex.ems.ui.dialogs.EndExerciseDialog;
import com.lorsavex.ems.ui.dialogs.FrequencyDialog;
import com.lorsavex.ems.ui.dialogs.GlobalInformationDialog;
import com.lorsavex.ems.ui.dialogs.ImpulseTimeDialog;
import com.lorsavex.ems.ui.dialogs.ImpulseTypeDialog;
import com.lorsavex.ems.ui.dialogs.PotencyDialog;
import com.lorsavex.ems.ui.dialogs.RampDialog;
import com.lorsavex.ems.ui.dialogs.RelaxDialog;
import com.lorsavex.ems.ui.dialogs.StandardDialog;
import com.lorsavex.ems.ui.dialogs.TimeDialog;
import com.lorsavex.ems.ui.training.adapters.ExerciseMultiplePagerAdapter;
import com.lorsavex.ems.utils.ColorThemeLocal;
import com.lorsavex.ems.utils.PreferencesManagerLocal;
import com.lorsavex.ems.utils.ViewPagerCustomScroll;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements every dialog listener, so each dialog opened by the show methods below reports its
 * confirmed values back to this activity.
 */
public class ExerciseMultipleLocalActivity extends BaseActivity implements RampDialog.OnConfirmationRampListener,
        FrequencyDialog.OnConfirmationFrequencyListener, ImpulseTimeDialog.OnConfirmationImpulseTimeListener, ImpulseTypeDialog.OnConfirmationImpulseTypeListener,
        RelaxDialog.OnConfirmationRelaxListener, TimeDialog.OnConfirmationTimeListener, StandardDialog.OnConfirmationStandardeListener,
        EndExerciseDialog.OnConfirmationEndListener, PotencyDialog.OnConfirmationPotencyListener {

    private TextView txtTitle;
    private ViewPagerCustomScroll pagerExercice;
    private LinearLayout linearLoading;
    private PreferencesManagerLocal prefLocal;

    /**
     * One Training per participant, built by loadParticipants in the same order as participants,
     * so index i in both lists is the same person; sendConfigUser relies on that pairing.
     */
    private ArrayList<Training> trainings;
    private ArrayList<User> participants;

    private MediaRouteButton mediaRouteButton;
    /**
     * Static so the static getVestIndexUser can use it; it is the vest table from EmsApp,
     * refreshed by bindServer, sendChronaxyLevels and sendImpulseTypeValue, and indexed by the
     * vest index every send method takes.
     */
    private static ServerAppModel data;
    /**
     * Periodic save timer owned by startConfigTimer and stopConfigTimer; at most one runs at a
     * time because startConfigTimer cancels the previous one first.
     */
    private CountDownTimer countDownTimer;
    private UDPServer server;
    private IntentFilter myServerFilter;
    /** The two pages; ExerciseMultipleActivity puts the online ones here before onCreate. */
    protected ExerciseMultipleNormalLocalFragment fragmentNormal = new ExerciseMultipleNormalLocalFragment();
    protected ExerciseMultipleGlobalLocalFragment fragmentGlobal = new ExerciseMultipleGlobalLocalFragment();
    /**
     * Exercise template read from the intent; every participant's Training is copied from it, and
     * the global time dialog (mode 1) writes its time.
     */
    private Training trainingGlobal;
    private ExerciseMultiplePagerAdapter exerciceMultiplePagerAdapter;
    /**
     * Vest index whose progress events the global page shows; static and set through
     * setVestIndexGlobal from a Training.
     */
    public static int vestIndexGlobal;
    /**
     * Flags for which page has a run going, written through setStartGlobal and setStartNormal;
     * they decide how start and stop events are handled and whether the time and impulse-time
     * dialogs open.
     */
    private boolean startGlobal = false;
    private boolean startNormal = false;
    /**
     * Time from the latest progress event of whichever vest reported last, read back through
     * getTimeGlobalRemaining.
     */
    private int timeGlobalRemaining;
    private TextView txtFrequencyNormal, txtFrequencyRelax, txtPotencyRelax, txtPulse, txtEstimTime, txtPauseTime,
            txtRampUp, txtRampDown, txtBatery, txtFirmware;
    /**
     * Loader shown by createConnections while the BLE force sensors are being connected.
     */
    private RelativeLayout linearLoadingMaxforce;

    /**
     * Index into trainings of the participant on the individual page; it picks whose battery and
     * firmware are shown, which force readings reach the individual page and which sensor
     * createConnectionIndividual connects.
     */
    private int positionSelected = 0;
    /**
     * Set by createConnectionIndividual so that the next createConnections call only clears it and
     * does nothing else.
     */
    private boolean maxForceIndividual = false;
    /**
     * True when at least one participant's device has a BLE force sensor; set in loadParticipants
     * and read by createConnections.
     */
    private boolean haveMaxForce = false;
    /**
     * Set once createConnections has scheduled the BLE connections, so later calls start play
     * straight away.
     */
    private boolean maxForceConected = false;
    /**
     * One GattManager per trainings position 0 to 7, made lazily in connectDevice; the position-0
     * manager also serves createConnectionIndividual.
     */
    private GattManager mGattManager;
    private GattManager mGattManagerSecond;
    private GattManager mGattManagerThird;
    private GattManager mGattManagerFourth;
    private GattManager mGattManagerFive;
    private GattManager mGattManagerSix;
    private GattManager mGattManagerSeven;
    private GattManager mGattManagerEigth;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise);
        // The screen stays on for the whole session.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        prefLocal = PreferencesManagerLocal.getInstance(this);
        // Both extras are required: loadPagerExercice reads the title of trainingGlobal and
        // loadParticipants iterates participants.
        if (getIntent().hasExtra("android.support.compat.intent.extra.EXTRA_TRAINING")) {
            trainingGlobal = (Training) getIntent().getSerializableExtra("android.support.compat.intent.extra.EXTRA_TRAINING");
        }
        if (getIntent().hasExtra("android.support.compat.intent.extra.EXTRA_STUDENTS")) {
            participants = (ArrayList<User>) getIntent().getSerializableExtra("android.support.compat.intent.extra.EXTRA_STUDENTS");
        }
        // bindServer must come first because loadParticipants already sends the initial potency to
        // each vest through server and data; startConfigTimer must follow loadParticipants because
        // sendConfigUser walks trainings from its first tick.
        bindServer();
        bindUi();
        setListeners();
        loadPagerExercice();
        loadToolbar();
        loadParticipants();
        setMediaRoute();
        startConfigTimer();
        // StrictMode exists from API 9, hence the check; permitAll drops all of its thread checks,
        // including the one against network use on the main thread, where the send methods run
        // when called from UI callbacks.
        if (Build.VERSION.SDK_INT > 8) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }
        // Pushes the first participant's potency and levels to their vest at startup.
        sendStandardSelected(getVestIndexUser(trainings.get(0)), trainings.get(0));
    }

    public void bindUi() {
        linearLoading = findViewById(R.id.linearLoading);
        txtTitle = findViewById(R.id.txtTitle);
        pagerExercice = findViewById(R.id.pagerExercice);
        txtFrequencyNormal = findViewById(R.id.txtFrequencyNormal);
        txtFrequencyRelax = findViewById(R.id.txtFrequencyRelax);
        txtPotencyRelax = findViewById(R.id.txtPotencyRelax);
        txtPulse = findViewById(R.id.txtPulse);
        txtEstimTime = findViewById(R.id.txtEstimTime);
        txtPauseTime = findViewById(R.id.txtPauseTime);
        txtRampUp = findViewById(R.id.txtRampUp);
        txtRampDown = findViewById(R.id.txtRampDwon);
        txtBatery = findViewById(R.id.txtBatery);
        txtFirmware = findViewById(R.id.txtFirmware);
        linearLoadingMaxforce = findViewById(R.id.linearLoadingMaxforce);
    }

    /**
     * Page 0 is the individual fragment and page 1 the global one; scrollPager, goPageIndividual
     * and the page listener all depend on this order.
     */
    public void loadPagerExercice() {
        txtTitle.setText(trainingGlobal.getTitle());
        // With only two pages, a limit of 1 keeps both fragments alive, so the event handlers can
        // update either page while it is off screen.
        pagerExercice.setOffscreenPageLimit(1);
        exerciceMultiplePagerAdapter = new ExerciseMultiplePagerAdapter(getSupportFragmentManager());
        exerciceMultiplePagerAdapter.addFrag(fragmentNormal);
        exerciceMultiplePagerAdapter.addFrag(fragmentGlobal);
        pagerExercice.setAdapter(exerciceMultiplePagerAdapter);
    }

    public void loadToolbar() {
        Toolbar toolbar = findViewById(R.id.action_bar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorThemeLocal.getPrimaryColor(this)));
        Window window = getWindow();
        // Drawing the system bar background and clearing the translucent status flag let
        // setStatusBarColor take effect; the colour call itself needs API 21.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.setStatusBarColor(ColorThemeLocal.getPrimaryDarkColor(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                showEndDialog();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        showEndDialog();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the save timer and unregisters the receiver that bindServer registered once in
        // onCreate, so the two calls pair one to one.
        stopConfigTimer();
        unregisterReceiver(myServerReciver);
    }

    /**
     * Builds trainings from participants: each gets a copy of trainingGlobal filled with that
     * user's saved levels and chronaxies for this exercise, is linked to the saved device assigned
     * to that user, and gets an initial MAINS packet.
     */
    public void loadParticipants() {
        trainings = new ArrayList<>();
        for (int i = 0; i < participants.size(); i++) {
            CorporalZone czone;
            if (participants.get(i).getCorporalZones() != null) {
                czone = participants.get(i).getCorporalZone(trainingGlobal.getIdTraining());
                // User doesn't have a zone for this exercise
                if (czone == null) {
                    // Fallback zone: all ten levels 0, chronaxies taken from trainingGlobal,
                    // potency 0.
                    czone = new CorporalZone(trainingGlobal.getIdTraining(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                            trainingGlobal.getChronaxy(Training.ABS), trainingGlobal.getChronaxy(Training.BIC), trainingGlobal.getChronaxy(Training.DOR), trainingGlobal.getChronaxy(Training.LUM), trainingGlobal.getChronaxy(Training.SHO),
                            trainingGlobal.getChronaxy(Training.LEG), trainingGlobal.getChronaxy(Training.GLU), trainingGlobal.getChronaxy(Training.PEC), trainingGlobal.getChronaxy(Training.AUX), trainingGlobal.getChronaxy(Training.AUX2), 0);
                }
                else {
                    // Set global training values of cronaxy
                    if (czone.getCronLeg() == 0) {
                        // A stored leg chronaxy of 0 is taken to mean no chronaxies were saved;
                        // the levels are kept, all ten chronaxies come from trainingGlobal and the
                        // potency becomes 0, so a stored potency is not carried over in this case.
                        czone = new CorporalZone(trainingGlobal.getIdTraining(), czone.getAbs(), czone.getBic(), czone.getDor(), czone.getLum(), czone.getSho(), czone.getLeg(), czone.getGlu(), czone.getPec(), czone.getAux(), czone.getAux2(),
                                trainingGlobal.getChronaxy(Training.ABS), trainingGlobal.getChronaxy(Training.BIC), trainingGlobal.getChronaxy(Training.DOR), trainingGlobal.getChronaxy(Training.LUM), trainingGlobal.getChronaxy(Training.SHO),
                                trainingGlobal.getChronaxy(Training.LEG), trainingGlobal.getChronaxy(Training.GLU), trainingGlobal.getChronaxy(Training.PEC), trainingGlobal.getChronaxy(Training.AUX), trainingGlobal.getChronaxy(Training.AUX2), 0);
                    }
                }
            } else {
                // No zone list at all: the same fallback as when the exercise has no zone.
                czone = new CorporalZone(trainingGlobal.getIdTraining(), 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, trainingGlobal.getChronaxy(Training.ABS), trainingGlobal.getChronaxy(Training.BIC), trainingGlobal.getChronaxy(Training.DOR), trainingGlobal.getChronaxy(Training.LUM), trainingGlobal.getChronaxy(Training.SHO),
                        trainingGlobal.getChronaxy(Training.LEG), trainingGlobal.getChronaxy(Training.GLU), trainingGlobal.getChronaxy(Training.PEC), trainingGlobal.getChronaxy(Training.AUX), trainingGlobal.getChronaxy(Training.AUX2), 0);
            }
            Training training = Training.copyTraining(trainingGlobal);
            training.setLevelLeg(czone.getLeg());
            training.setCronLeg(czone.getCronLeg());
            training.setLevelGlu(czone.getGlu());
            training.setCronGlu(czone.getCronGlu());
            training.setLevelLum(czone.getLum());
            training.setCronLum(czone.getCronLum());
            training.setLevelDor(czone.getDor());
            training.setCronDor(czone.getCronDor());
            training.setLevelSho(czone.getSho());
            training.setCronSho(czone.getCronSho());
            training.setLevelAbs(czone.getAbs());
            training.setCronAbs(czone.getCronAbs());
            training.setLevelPec(czone.getPec());
            training.setCronPec(czone.getCronPec());
            training.setLevelBic(czone.getBic());
            training.setCronBic(czone.getCronBic());
            training.setLevelAux(czone.getAux());
            training.setCronAux(czone.getCronAux());
            training.setLevelAux2(czone.getAux2());
            training.setCronAux2(czone.getCronAux2());

            training.setUser(participants.get(i));
            // setLevel(0, 0) clears the level at index 0, the value that sendMains and
            // sendConfigUser treat as the main potency, so every participant starts at 0 while the
            // stored potency is only kept as lastPotency.
            training.setLevel(0, 0);

            training.setLastPotency(czone.getPotency());

            //Asign Uid and device
            for (Device device : getAllDevices()) {
                // The first saved device assigned to this user wins; its uid is what the event
                // handlers below match events against.
                if (device.getUserAsigned() != null && participants.get(i).getId().equals(device.getUserAsigned().getId())) {
                    training.setDevice(device);
                    training.setUid(device.getUidString());
                    training.setLevel(0, 0);
                    // Sends MAINS to that vest with main potency 0 and the relax potency, so the
                    // vest starts from zero.
                    setPotencyLevelInitial(training);
                    break;
                }
            }
            // One participant with a BLE sensor is enough for createConnections to open force
            // connections.
            if (training.getDevice().getDeviceBle() != null) {
                haveMaxForce = true;
            }
            trainings.add(training);
        }
    }

    /** The vests as the participant screens saved them. */
    protected ArrayList<Device> getAllDevices() {
        return prefLocal.getAllDevices();
    }

    public void setListeners() {
        pagerExercice.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Refreshes the page just shown, since its values may have changed through events
                // or dialogs while it was off screen.
                switch (position) {
                    case 0:
                        fragmentNormal.updatePotencyPagerUi();
                        fragmentNormal.updateButtonsUi();
                        break;
                    case 1:
                        fragmentGlobal.updatePotencyUi();
                        break;
                    default:
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Shows the global page, page 1.
     */
    public void scrollPager() {
        pagerExercice.setCurrentItem(1);

    }


    /**
     * Ends the session: STOP goes to every vest in the shared table, not only those in trainings;
     * then the save timer stops, selection flags are cleared, BLE links are closed and
     * participants go back to the caller as the result.
     */
    public void stopAll() {
        for (final Vest vest : data.getVests()) {
            try {
                // A failing vest is logged and the loop goes on to the next one.
                server.sendMessage(vest.getIP(), vest.UID, new byte[]{DataParser.COMMAND}, new byte[]{DataParser.STOP}, new byte[]{0x00}, new byte[]{});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        stopConfigTimer();
        for (User user : participants) {
            user.setSelected(false);
        }
        disconnectAll();
        Intent i = new Intent();
        i.putExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS", participants);
        setResult(RESULT_OK, i);
        finish();
    }

    /**
     * Each dialog gets this activity as its listener; confirmed values come back through the
     * matching onConfirmation method, which applies them to the individual page's training.
     */
    public void showRampDialog(Training training) {
        RampDialog.newInstance(this, training.getRampUp(), training.getRampDown()).show(getSupportFragmentManager(), RampDialog.class.getSimpleName());
    }

    public void showFrequencyDialog(Training training) {
        FrequencyDialog.newInstance(this, training.getFrequency()).show(getSupportFragmentManager(), FrequencyDialog.class.getSimpleName());
    }

    public void showRelaxDialog(Training training) {
        RelaxDialog.newInstance(this, training.getFrequencyRelax(), training.getPulseRelax(), training.getPotencyRelax()).
                show(getSupportFragmentManager(), FrequencyDialog.class.getSimpleName());
    }

    /**
     * Impulse timing cannot be edited during a global run; the information dialog is shown
     * instead.
     */
    public void showImpulseTimeDialog(Training training) {
        if (isStartGlobal()) {
            showInfoGlobal();
        } else {
            ImpulseTimeDialog.newInstance(this, training.getEstimulationTime(), training.getPauseTime()).show(getSupportFragmentManager(), ImpulseTimeDialog.class.getSimpleName());
        }
    }

    public void showImpulseTypeDialog(Training training) {
        ImpulseTypeDialog.newInstance(this, training.getImpulseType()).show(getSupportFragmentManager(), ImpulseTypeDialog.class.getSimpleName());
    }

    /**
     * Mode 0 edits the individual run and is blocked during a global run; any other mode opens the
     * dialog at once. The mode is passed back unchanged to onConfirmationTime.
     */
    public void showTimeDialog(Training training, int mode) {
        if (isStartGlobal() && mode == 0) {
            showInfoGlobal();
        } else {
            TimeDialog.newInstance(this, training.getTime(), mode).show(getSupportFragmentManager(), TimeDialog.class.getSimpleName());
        }
    }

    public void showPotencyDialog(int indexTraining, int potency) {
        PotencyDialog.newInstance(this, indexTraining, potency).show(getSupportFragmentManager(), PotencyDialog.class.getSimpleName());
    }

    public void showStandardDialog(Training training) {
        StandardDialog.newInstance(this, training).show(getSupportFragmentManager(), StandardDialog.class.getSimpleName());
    }

    public void showEndDialog() {
        EndExerciseDialog.newInstance(this).show(getSupportFragmentManager(), StandardDialog.class.getSimpleName());
    }

    public void showInfoGlobal() {
        GlobalInformationDialog.newInstance().show(getSupportFragmentManager(), StandardDialog.class.getSimpleName());
    }


    @Override
    public void onConfirmationEnd(boolean confirmed) {
        if (confirmed) {
            stopAll();
        }
    }

    @Override
    public void onConfirmationStandard(int option) {
        switch (option) {
            case 1:
                sendStandardUser(fragmentNormal.getVestIndex(), fragmentNormal.getTraining());
                break;
            case 2:
                Training training = fragmentNormal.getTraining();
                CorporalZone standardZone = new CorporalZone("id_standard", training.getLevelAbs(), training.getLevelBic(), training.getLevelDor(), training.getLevelLum(),
                        training.getLevelSho(), training.getLevelLeg(), training.getLevelGlu(), training.getLevelPec(), training.getLevelAux(), training.getLevelAux2(),
                        training.getCronaxyAbs(), training.getCronaxyBic(), training.getCronaxyDor(), training.getCronaxyLum(),
                        training.getCronaxySho(), training.getCronaxyLeg(), training.getCronaxyGlu(), training.getCronaxyPec(), training.getCronaxyAux(), training.getCronaxyAux2(),
                        0);
                prefLocal.saveStandardValues(standardZone);
                Toast.makeText(this, getString(R.string.exercise_standard_updated), Toast.LENGTH_SHORT).show();
                break;
        }

    }

    @Override
    public void onConfirmationRamp(boolean button, int ramp_up, int ramp_down) {
        if (button) {
            fragmentNormal.getTraining().setRampUp(ramp_up);
            fragmentNormal.getTraining().setRampDown(ramp_down);
            updateMainValues(fragmentNormal.getVestIndex(), fragmentNormal.getTraining());
        }
    }

    @Override
    public void onConfirmationFrequency(boolean button, int frequency) {
        if (button) {
            fragmentNormal.getTraining().setFrequency(frequency);
            updateMainValues(fragmentNormal.getVestIndex(), fragmentNormal.getTraining());
            setPotencyLevelInitial(fragmentNormal.getTraining());
            updateValuesDetails(fragmentNormal.getTraining());
        }
    }

    @Override
    public void onConfirmationRelax(boolean button, int frequency, int pulse, int potency) {
        if (button) {
            fragmentNormal.getTraining().setFrequencyRelax(frequency);
            fragmentNormal.getTraining().setPulseRelax(pulse);
            fragmentNormal.getTraining().setPotencyRelax(potency);

            updateMainValues(fragmentNormal.getVestIndex(), fragmentNormal.getTraining());
            setPotencyLevelInitial(fragmentNormal.getTraining());
            updateValuesDetails(fragmentNormal.getTraining());
        }
    }

    @Override
    public void onConfirmationImpulseTime(boolean button, int estimulationTime, int pausTime) {
        if (button) {
            fragmentNormal.getTraining().setEstimulationTime(estimulationTime);
            fragmentNormal.getTraining().setPauseTime(pausTime);

            updateMainValues(fragmentNormal.getVestIndex(), fragmentNormal.getTraining());

            updateValuesDetails(fragmentNormal.getTraining());
        }
    }

    @Override
    public void onConfirmationImpulseType(boolean button, int impulseType) {
        if (button) {
            sendImpulseTypeValue(impulseType, fragmentNormal.getVestIndex());
        }
    }

    @Override
    public void onConfirmationTime(boolean button, int time, int mode) {
        if (button) {
            switch (mode) {
                case 0:
                    fragmentNormal.getTraining().setTime(time);
                    fragmentNormal.callOnclickButtonStopChangeTime();
                    break;
                case 1:
                    trainingGlobal.setTime(time);
                    fragmentGlobal.stopAllUsers();
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public void onConfirmationPotency(boolean button, int potency, int mode) {
        if (button) {
            switch (mode) {
                case 0:
                    fragmentNormal.updatePotencyValue(potency);
                    break;
                default:
                    break;
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetTimeEvent(ProgressExerciceEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        timeGlobalRemaining = event.getTime();
        fragmentNormal.updateStatus(event.getTime(), event.isEstimulating(), event.getEstimulationMs(), event.getVestIndex());
        if (vestIndexGlobal == event.getVestIndex()) {
            fragmentGlobal.updateStatus(event.getTime(), event.isEstimulating(), event.getEstimulationMs());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetPotencyEvent(PotencyEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        // Update the potency of the trainings matching the event uid
        for (Training training : trainings) {
            if (event.getUid().equals(training.getUid())) {
                fragmentNormal.updatePotencyClickDevice(training, event.getPotency());
                fragmentGlobal.updatePotencyClickDevice(training, event.getPotency());
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStopEvent(StopEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        for (Training training : trainings) {
            if (event.getUid().equals(training.getUid())) {
                if (isStartNormal()) {
                    training.setTrainingStatus(2);
                    setPotencyLevel(getVestIndexUser(training), training);
                    fragmentNormal.updatePauseUi(0);
                    fragmentNormal.updateEstimulationUi(100);
                    fragmentNormal.updateButtonsUi();
                } else {
                    setPotencyLevel(getVestIndexUser(training), training);
                    fragmentGlobal.updateStopDevice(training);
                    fragmentGlobal.updateControlsUi();
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onDeviceStatusEvent(DeviceStatusEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        if (event.getUid().equals(trainings.get(positionSelected).getUid())) {
            txtBatery.setText(getString(R.string.status_batery) + event.getBatery() + "%");
            txtFirmware.setText(getString(R.string.status_firmware) + event.getFirmwareVersion());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onGetStartEvent(StartEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        for (Training training : trainings) {
            if (event.getUid().equals(training.getUid())) {
                if (!isStartGlobal()) {
                    // Starts the sync timer anew; startConfigTimer cancels the previous one.
                    startConfigTimer();
                    switch (training.getTrainingStatus()) {
                        case 0:
                            // sendProgram sleeps 50 ms after each of its five packets, so this
                            // blocks the main thread for at least 250 ms.
                            sendProgram(getVestIndexUser(training), training);
                            sendStartProgram(getVestIndexUser(training));
                            break;
                        case 2:
                            restartProgram(getVestIndexUser(training));
                            sendChannelsLevel(getVestIndexUser(training), training);
                            setPotencyLevel(getVestIndexUser(training), training);
                            break;
                        default:
                            break;
                    }
                    training.setTrainingStatus(1);
                    fragmentNormal.updateButtonsUi();
                } else {
                    fragmentGlobal.updateRestartDevice(training, this);
                }
            }
        }
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public ArrayList<Training> getTrainings() {
        return trainings;
    }

    public ArrayList<User> getParticipants() {
        return participants;
    }

    public Training getTrainingGlobal() {
        return trainingGlobal;
    }

    /**
     * Sends the whole program to one vest in the order STAGE, MAINS, LEVELS, CHRONAXY,
     * POTENCY_MAX, pausing 50 ms after each. All sends share one try, so an exception stops the
     * remaining packets and is only logged.
     */
    public void sendProgram(int indexTraining, Training training) {
        try {
            // The STAGE payload takes ten values of training.getMain() in the order 0, 1, 4, 7, 5,
            // 2, 6, 3, 9, 10, leaving index 8 out; updateMainValues uses the same order, so change
            // both together.
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.STAGE}, new byte[]{0x0D},
                    DataParser.sendStage(new int[]{training.getMain()[0], training.getMain()[1], training.getMain()[4],
                            training.getMain()[7], training.getMain()[5], training.getMain()[2],
                            training.getMain()[6], training.getMain()[3], training.getMain()[9],
                            training.getMain()[10]}));
            Thread.sleep(50);
            // MAINS carries the main potency (level 0) and the relax potency, each rounded up with
            // Math.ceil; a relax potency of 12.3 goes out as 13.
            float potencyRelax = training.getPotencyRelax();
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.MAINS}, new byte[]{0x02},
                    DataParser.sendMains(new int[]{(int) Math.ceil(training.getLevel(0)), (int) Math.ceil(potencyRelax)}));
            Thread.sleep(50);
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.LEVELS}, new byte[]{0x0A}, DataParser.sendLevels(training.getLevels()));
            Thread.sleep(50);
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.CHRONAXY}, new byte[]{0x0A},
                    DataParser.sendChronaxy(training.getChronaxys()));
            Thread.sleep(50);
            // The potency cap comes from the participant's device, not from the training.
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.POTENCY_MAX}, new byte[]{0x01},
                    DataParser.sendPotencyMax(new int[]{training.getDevice().getPotency()}));
            Thread.sleep(50);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * START carries no payload; onGetStartEvent sends it only right after sendProgram.
     */
    public void sendStartProgram(int indexTraining) {
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.START}, new byte[]{0x00}, new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * RESTART, with no payload, goes to a vest whose training has status 2.
     */
    public void restartProgram(int indexTraining) {
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.RESTART}, new byte[]{0x00}, new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends MAINS then LEVELS from the training and refreshes the individual page's level display;
     * onCreate calls it for the first participant.
     */
    public void sendStandardSelected(int indexTraining, Training training) {
        try {
            float potencyRelax = training.getPotencyRelax();
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.MAINS}, new byte[]{0x02},
                    DataParser.sendMains(new int[]{(int) Math.ceil(training.getLevel(0)), (int) Math.ceil(potencyRelax)}));
            Thread.sleep(50);
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.LEVELS}, new byte[]{0x0A}, DataParser.sendLevels(training.getLevels()));
            fragmentNormal.loadLevelsValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies levels and chronaxies from the saved standard into the training, then sends MAINS,
     * LEVELS and CHRONAXY and refreshes the individual page.
     */
    public void sendStandardUser(int indexTraining, Training training) {
        CorporalZone standardZone = prefLocal.getStandardValues();
        // With no standard saved, an all-zero zone is used, so the eight zones set below drop to
        // level 0 and chronaxy 0.
        if (standardZone == null) {
            standardZone = new CorporalZone("id_standard", 0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0,
                    0, 0, 0, 0, 0, 0, 0, 0,
                    0, 0, 0);
        }
        // Aux and Aux2 are left unchanged.
        training.setLevel(Training.LEG, standardZone.getLeg());
        training.setLevel(Training.GLU, standardZone.getGlu());
        training.setLevel(Training.LUM, standardZone.getLum());
        training.setLevel(Training.DOR, standardZone.getDor());
        training.setLevel(Training.SHO, standardZone.getSho());
        training.setLevel(Training.ABS, standardZone.getAbs());
        training.setLevel(Training.PEC, standardZone.getPec());
        training.setLevel(Training.BIC, standardZone.getBic());
        training.setChronaxy(Training.LEG, standardZone.getCronLeg());
        training.setChronaxy(Training.GLU, standardZone.getCronGlu());
        training.setChronaxy(Training.LUM, standardZone.getCronLum());
        training.setChronaxy(Training.DOR, standardZone.getCronDor());
        training.setChronaxy(Training.SHO, standardZone.getCronSho());
        training.setChronaxy(Training.ABS, standardZone.getCronAbs());
        training.setChronaxy(Training.PEC, standardZone.getCronPec());
        training.setChronaxy(Training.BIC, standardZone.getCronBic());

        try {
            float potencyRelax = training.getPotencyRelax();
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.MAINS}, new byte[]{0x02},
                    DataParser.sendMains(new int[]{(int) Math.ceil(training.getLevel(0)), (int) Math.ceil(potencyRelax)}));
            Thread.sleep(50);
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.LEVELS}, new byte[]{0x0A}, DataParser.sendLevels(training.getLevels()));
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.CHRONAXY}, new byte[]{0x0A}, DataParser.sendChronaxy(training.getChronaxys()));
            fragmentNormal.loadLevelsValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Re-reads the vest table from EmsApp before sending, so the lookup uses its current contents.
     */
    public void sendChronaxyLevels(int indexTraining, Training training) {
        data = EmsApp.getData();
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.CHRONAXY}, new byte[]{0x0A}, DataParser.sendChronaxy(training.getChronaxys()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends only the STAGE block, in the same order as sendProgram. Exceptions are not caught here
     * and reach the dialog callback that called it.
     */
    public void updateMainValues(int indexTraining, Training training) {
        server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID, new byte[]{DataParser.COMMAND},
                new byte[]{DataParser.STAGE}, new byte[]{0x0D}, DataParser.sendStage(new int[]{training.getMain()[0],
                        training.getMain()[1], training.getMain()[4], training.getMain()[7], training.getMain()[5],
                        training.getMain()[2], training.getMain()[6], training.getMain()[3], training.getMain()[9],
                        training.getMain()[10]}));
    }

    /**
     * The impulse type travels in its own IMPULSE_TYPE packet built by DataParser.sendImpulseType,
     * after the vest table is re-read from EmsApp.
     */
    public void sendImpulseTypeValue(int type, int indexTraining) {
        data = EmsApp.getData();
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.IMPULSE_TYPE}, new byte[]{0x0A}, DataParser.sendImpulseType(type));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Resends the ten zone levels; onGetStartEvent uses it when restarting a vest with status 2.
     */
    public void sendChannelsLevel(int indexTraining, Training training) {
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.LEVELS}, new byte[]{0x0A}, DataParser.sendLevels(training.getLevels()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * STOP to one vest, with no payload; stopAll sends the same packet to every vest.
     */
    public void sendStopButton(int indexTraining) {
        try {
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.STOP}, new byte[]{0x00}, new byte[]{});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same MAINS packet as setPotencyLevel, but the vest is found from the training's device name
     * through getVestIndexUser, which falls back to vest 0 when no name matches.
     */
    public void setPotencyLevelInitial(Training training) {
        try {
            float potencyRelax = training.getPotencyRelax();
            server.sendMessage(data.getVest(getVestIndexUser(training)).getIP(), data.getVest(getVestIndexUser(training)).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.MAINS}, new byte[]{0x02},
                    DataParser.sendMains(new int[]{(int) Math.ceil(training.getLevel(0)), (int) Math.ceil(potencyRelax)}));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setPotencyLevel(int indexTraining, Training training) {
        try {
            float potencyRelax = training.getPotencyRelax();
            server.sendMessage(data.getVest(indexTraining).getIP(), data.getVest(indexTraining).UID,
                    new byte[]{DataParser.COMMAND}, new byte[]{DataParser.MAINS}, new byte[]{0x02},
                    DataParser.sendMains(new int[]{(int) Math.ceil(training.getLevel(0)), (int) Math.ceil(potencyRelax)}));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Takes the shared vest table and UDP server from EmsApp and listens for NewMessage
     * broadcasts; onDestroy unregisters this receiver.
     */
    private void bindServer() {
        data = EmsApp.getData();
        server = EmsApp.getServer();
        myServerFilter = new IntentFilter();
        myServerFilter.addAction("NewMessage");
        registerReceiver(myServerReciver, myServerFilter);
    }

    // USED TO GET THE NOTIFICATION OF EACH MESSAGE RECEIVED BY SERVER
    private BroadcastReceiver myServerReciver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each NewMessage broadcast carrying a MESSAGE_STRING extra is shown as a short toast;
            // broadcasts without it are ignored.
            final String message = intent.getExtras().getString("MESSAGE_STRING");
            if (message != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(ExerciseMultipleLocalActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
    };

    public void startConfigTimer() {
        // The timer lasts 10 hours and ticks every 30 s. onTick also fires immediately on start,
        // which gives an immediate save. A timer already running is cancelled first.
        stopConfigTimer();
        // 36,000,000 ms divided by 30,000 ms gives up to 1,200 saves before onFinish.
        countDownTimer = new CountDownTimer(36000000, 30000) {
            @Override
            public void onTick(long millisUntilFinished) {
                sendConfigUser();
            }

            @Override
            public void onFinish() {
                // onFinish only cancels; nothing restarts saving until the next start event or a
                // new onCreate.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        }.start();
    }

    /**
     * Does nothing when no timer has been started.
     */
    public void stopConfigTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Saves only trainings flagged by isChangeLevel, clearing the flag first so each change is
     * saved once. The zone for this exercise is created or overwritten from the training and
     * written to preferences with all of the user's zones.
     */
    public void sendConfigUser() {
        for (int i = 0; i < trainings.size(); i++) {
            if (trainings.get(i).isChangeLevel()) {
                trainings.get(i).setChangeLevel(false);
                Training training = trainings.get(i);
                User user = participants.get(i);
                // The main potency, level 0, becomes the zone potency.
                int potency = trainings.get(i).getLevel(0);
                ArrayList<CorporalZone> czones = user.getCorporalZones();
                CorporalZone corporalZone = null;
                if (czones != null) {
                    corporalZone = user.getCorporalZone(training.getIdTraining());
                }
                // User doesn't have a zone for this exercise
                if (corporalZone == null) {
                    // A new zone takes the training's current levels and chronaxies and the
                    // potency as it is, even 0.
                    corporalZone = new CorporalZone(training.getIdTraining(), training.getLevelAbs(), training.getLevelBic(), training.getLevelDor(), training.getLevelLum(),
                            training.getLevelSho(), training.getLevelLeg(), training.getLevelGlu(), training.getLevelPec(), training.getLevelAux(), training.getLevelAux2(),
                            training.getCronaxyAbs(), training.getCronaxyBic(), training.getCronaxyDor(), training.getCronaxyLum(),
                            training.getCronaxySho(), training.getCronaxyLeg(), training.getCronaxyGlu(), training.getCronaxyPec(), training.getCronaxyAux(), training.getCronaxyAux2(),
                            potency);
                } else {
                    // Removed before its fields change and added back below, so the list holds it
                    // once, now at the end.
                    czones.remove(corporalZone);
                    corporalZone.setId(training.getIdTraining());
                    corporalZone.setLeg(training.getLevelLeg());
                    corporalZone.setGlu(training.getLevelGlu());
                    corporalZone.setLum(training.getLevelLum());
                    corporalZone.setDor(training.getLevelDor());
                    corporalZone.setSho(training.getLevelSho());
                    corporalZone.setAbs(training.getLevelAbs());
                    corporalZone.setPec(training.getLevelPec());
                    corporalZone.setBic(training.getLevelBic());
                    corporalZone.setAux(training.getLevelAux());
                    corporalZone.setAux2(training.getLevelAux2());
                    corporalZone.setCronLeg(training.getCronaxyLeg());
                    corporalZone.setCronGlu(training.getCronaxyGlu());
                    corporalZone.setCronLum(training.getCronaxyLum());
                    corporalZone.setCronDor(training.getCronaxyDor());
                    corporalZone.setCronSho(training.getCronaxySho());
                    corporalZone.setCronAbs(training.getCronaxyAbs());
                    corporalZone.setCronPec(training.getCronaxyPec());
                    corporalZone.setCronBic(training.getCronaxyBic());
                    corporalZone.setCronAux(training.getCronaxyAux());
                    corporalZone.setCronAux2(training.getCronaxyAux2());
                    // A main potency of 0 keeps the stored potency: stored 25 with current 0 stays
                    // 25, while current 30 replaces it.
                    if (potency > 0) {
                        corporalZone.setPotency(potency);
                    }
                }
                // Add corporal zone to current user
                if (czones == null) {
                    // A user with no zone list gets a fresh list holding only this zone; the list
                    // is saved through prefLocal and is not set on the User here.
                    czones = new ArrayList<>();
                }
                czones.add(corporalZone);
                prefLocal.saveCorporalZonesTraining(user, czones);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onStop() {
        super.onStop();

    }

    /**
     * The cast route button is hidden on this screen.
     */
    public void setMediaRoute() {
        mediaRouteButton = findViewById(R.id.media_route_button);
        mediaRouteButton.setVisibility(View.GONE);
    }

    /**
     * Finds the vest whose name equals the training's device name, scanning the shared table in
     * order; with no match it returns 0, so the training is addressed to the first vest. Static so
     * that setVestIndexGlobal can call it.
     */
    public static int getVestIndexUser(Training training) {
        if (data == null) {
            data = EmsApp.getData();
        }
        for (int i = 0; i < data.getVestsCount(); i++) {
            if (data.getVest(i).getname().equals(training.getDevice().getName())) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Selects exactly one participant, tells the individual page which one by list position, and
     * switches to page 0.
     */
    public void goPageIndividual(int position) {
        for (User user : participants) {
            user.setSelected(false);
        }
        participants.get(position).setSelected(true);
        fragmentNormal.updateVestIndex(position);
        pagerExercice.setCurrentItem(0);
    }

    public boolean isStartGlobal() {
        return startGlobal;
    }

    public void setStartGlobal(boolean startGlobal) {
        this.startGlobal = startGlobal;
    }

    public boolean isStartNormal() {
        return startNormal;
    }

    public void setStartNormal(boolean startNormal) {
        this.startNormal = startNormal;
    }

    public int getTimeGlobalRemaining() {
        return timeGlobalRemaining;
    }

    public static int getVestIndexGlobal() {
        return vestIndexGlobal;
    }

    /**
     * Stores the vest index of the given training for the global-page filter in onGetTimeEvent.
     */
    public static void setVestIndexGlobal(Training training) {
        vestIndexGlobal = getVestIndexUser(training);
    }

    /**
     * Times are stored in ms and shown in seconds: an estimulation time of 1500 shows as 1.5.
     */
    public void updateValuesDetails(Training training) {
        txtFrequencyNormal.setText(getString(R.string.btn_frequency) + ": " + training.getFrequency());
        txtFrequencyRelax.setText(getString(R.string.dialog_freq_relax_info) + ": " + training.getFrequencyRelax());
        txtPotencyRelax.setText(getString(R.string.dialog_freq_power_info) + ": " + training.getPotencyRelax());
        txtPulse.setText(getString(R.string.dialog_freq_pulse) + ": " + training.getPulseRelax());
        txtEstimTime.setText(getString(R.string.estim_time) + ": " + training.getEstimulationTime() / 1000.0);
        txtPauseTime.setText(getString(R.string.pause_time) + ": " + training.getPauseTime() / 1000.0);
        txtRampUp.setText(getString(R.string.dialog_ramp_up) + ": " + training.getRampUp() / 1000.0);
        txtRampDown.setText(getString(R.string.dialog_ramp_down) + ": " + training.getRampDown() / 1000.0);
    }

    /**
     * Read by the status, force and individual-connection code to pick one participant from
     * trainings.
     */
    public void setPositionSelected(int positionSelected) {
        this.positionSelected = positionSelected;
    }

    /**
     * Opens the force-sensor link for the participant at this trainings position: each position 0
     * to 7 has its own GattManager, made on first use, and other positions do nothing. The device
     * is marked connected as soon as the request is queued, before any reply arrives.
     */
    public void connectDevice(int position) {
        switch (position) {
            case 0:
                if (mGattManager == null) {
                    mGattManager = new GattManager(this);
                }
                // Subscribes to notifications on the force characteristic; readings arrive through
                // the listener added next.
                mGattManager.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManager);
                break;
            case 1:
                if (mGattManagerSecond == null) {
                    mGattManagerSecond = new GattManager(this);
                }
                mGattManagerSecond.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerSecond);
                break;
            case 2:
                if (mGattManagerThird == null) {
                    mGattManagerThird = new GattManager(this);
                }
                mGattManagerThird.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerThird);
                break;
            case 3:
                if (mGattManagerFourth == null) {
                    mGattManagerFourth = new GattManager(this);
                }
                mGattManagerFourth.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerFourth);
                break;
            case 4:
                if (mGattManagerFive == null) {
                    mGattManagerFive = new GattManager(this);
                }
                mGattManagerFive.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerFive);
                break;
            case 5:
                if (mGattManagerSix == null) {
                    mGattManagerSix = new GattManager(this);
                }
                mGattManagerSix.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerSix);
                break;
            case 6:
                if (mGattManagerSeven == null) {
                    mGattManagerSeven = new GattManager(this);
                }
                mGattManagerSeven.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerSeven);
                break;
            case 7:
                if (mGattManagerEigth == null) {
                    mGattManagerEigth = new GattManager(this);
                }
                mGattManagerEigth.queue(new GattSetNotificationOperation(trainings.get(position).getDevice().getDeviceBle(), GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
                trainings.get(position).getDevice().setDeviceBleConnected(true);
                addGattListener(mGattManagerEigth);
                break;
        }
    }

    /**
     * Called before global play: with unconnected BLE sensors it shows the loader, connects them
     * after 1 s and starts play after 4 s, otherwise play starts at once. Right after
     * createConnectionIndividual it only clears that flag.
     */
    public void createConnections() {
        if (!maxForceIndividual) {
            if (haveMaxForce && !maxForceConected) {
                linearLoadingMaxforce.setVisibility(View.VISIBLE);
                // Both delays count from now, so the GATT subscriptions get about 3 s before
                // doPlay runs.
                Handler handler = new Handler();
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        // Only sensors not yet marked connected are connected, so one already
                        // linked from the individual page is skipped.
                        for (Training training : trainings) {
                            if (training.getDevice().getDeviceBle() != null && !training.getDevice().isDeviceBleConnected()) {
                                connectDevice(trainings.indexOf(training));
                            }
                        }
                    }
                };
                handler.postDelayed(runnable, 1000);
                // Set now, before the delayed connections run, so a second call during the delay
                // does not schedule them again.
                maxForceConected = true;

                Handler handlerTime = new Handler();
                Runnable runnableTime = new Runnable() {
                    @Override
                    public void run() {
                        fragmentGlobal.doPlay();
                        linearLoadingMaxforce.setVisibility(View.GONE);
                    }
                };
                handlerTime.postDelayed(runnableTime, 4000);
            } else {
                fragmentGlobal.doPlay();
                linearLoadingMaxforce.setVisibility(View.GONE);
            }
        } else {
            maxForceIndividual = false;
        }
    }

    /**
     * Connects only the selected participant's sensor, on the position-0 manager, and only if it
     * has one not yet marked connected; it sets maxForceIndividual so the next createConnections
     * call does nothing but clear it.
     */
    public void createConnectionIndividual() {
        BluetoothDevice deviceBle = trainings.get(positionSelected).getDevice().getDeviceBle();
        if (deviceBle != null && !trainings.get(positionSelected).getDevice().isDeviceBleConnected()) {
            if (mGattManager == null) {
                mGattManager = new GattManager(this);
            }
            maxForceIndividual = true;
            trainings.get(positionSelected).getDevice().setDeviceBleConnected(true);
            mGattManager.queue(new GattSetNotificationOperation(deviceBle, GattManager.FORCE_SERVICE_UUID, GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, GattManager.CLIENT_UUID));
            addGattListener();
        }
    }

    /**
     * Decodes each force notification and sends its magnitude to the global page by sensor
     * address, to the individual page when the address is the selected participant's sensor, and
     * to the cast presentation when one is running.
     */
    public void addGattListener(GattManager gattManager) {
        gattManager.addCharacteristicChangeListener(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, new CharacteristicChangeListener() {

            @Override
            public void onCharacteristicChanged(final String address, BluetoothGattCharacteristic characteristic) {
                final byte[] value = characteristic.getValue();
                // At least two bytes are needed; only the first two are used.
                if (value != null && value.length > 1) {
                    final StringBuilder stringBuilder = new StringBuilder(value.length);
                    for (byte valueByte : value) {
                        stringBuilder.append(String.format("%02X ", valueByte));
                    }
                    // Force value arrives little-endian: swap the first two bytes
                    String maxforce = stringBuilder.toString().replaceAll("\\s+", "");
                    maxforce = maxforce.substring(2, 4) + maxforce.substring(0, 2);
                    // Bytes 0x34 0x12 give "3412", swapped to "1234", which is 4660; bytes 0xFE
                    // 0xFF give "FFFE", 65534, which shortValue turns into -2, so the value passed
                    // on is 2.
                    int mx = Integer.valueOf(maxforce, 16).shortValue();
                    fragmentGlobal.updateForceMaxForce(address, Math.abs(mx));
                    if (trainings.get(positionSelected).getDevice().getDeviceBle() != null && trainings.get(positionSelected).getDevice().getDeviceBle().getAddress().equals(address)) {
                        fragmentNormal.updateForceMaxForce(Math.abs(mx));
                    }
                    // The cast display service is updated only when getInstance returns one.
                    ExercisePresentationService presentationService = (ExercisePresentationService) CastRemoteDisplayLocalService.getInstance();
                    if (presentationService != null) {
                        presentationService.updateMaxForce(Math.abs(mx), address);
                    }
                }
            }
        });
    }

    /**
     * Same decoding as addGattListener(GattManager), bound to mGattManager for
     * createConnectionIndividual; this one does not update the cast presentation.
     */
    public void addGattListener() {
        if (mGattManager != null) {
            mGattManager.addCharacteristicChangeListener(GattManager.FORCE_MEASURE_CHARACTERISTIC_UUID, new CharacteristicChangeListener() {

                @Override
                public void onCharacteristicChanged(final String address, BluetoothGattCharacteristic characteristic) {
                    final byte[] value = characteristic.getValue();
                    if (value != null && value.length > 1) {
                        final StringBuilder stringBuilder = new StringBuilder(value.length);
                        for (byte valueByte : value) {
                            stringBuilder.append(String.format("%02X ", valueByte));
                        }
                        String maxforce = stringBuilder.toString().replaceAll("\\s+", "");
                        maxforce = maxforce.substring(2, 4) + maxforce.substring(0, 2);
                        int mx = Integer.valueOf(maxforce, 16).shortValue();
                        if (trainings.get(positionSelected).getDevice().getDeviceBle() != null && trainings.get(positionSelected).getDevice().getDeviceBle().getAddress().equals(address)) {
                            fragmentNormal.updateForceMaxForce(Math.abs(mx));
                        }
                        fragmentGlobal.updateForceMaxForce(address, Math.abs(mx));
                    }
                }
            });
        }
    }

    public void setMaxForceIndividual(boolean maxForceIndividual) {
        this.maxForceIndividual = maxForceIndividual;
    }

    /**
     * Closes links on every manager that was created; stopAll calls it before finishing.
     */
    public void disconnectAll() {
        if (mGattManager != null) {
            mGattManager.disconnectAll();
        }
        if (mGattManagerSecond != null) {
            mGattManagerSecond.disconnectAll();
        }
        if (mGattManagerThird != null) {
            mGattManagerThird.disconnectAll();
        }
        if (mGattManagerFourth != null) {
            mGattManagerFourth.disconnectAll();
        }
        if (mGattManagerFive != null) {
            mGattManagerFive.disconnectAll();
        }
        if (mGattManagerSix != null) {
            mGattManagerSix.disconnectAll();
        }
        if (mGattManagerSeven != null) {
            mGattManagerSeven.disconnectAll();
        }
        if (mGattManagerEigth != null) {
            mGattManagerEigth.disconnectAll();
        }
    }
}
