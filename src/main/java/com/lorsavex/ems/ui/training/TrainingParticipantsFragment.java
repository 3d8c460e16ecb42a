/*
 * Lets the signed-in trainer page through their students, filter or search them, pair them with
 * stored devices through dialogs, and start a training screen with the paired students. Student
 * pages and server search results arrive as EventBus events. Each request registers the fragment
 * and each reply handler unregisters it, so one reply is awaited at a time. Device-to-user
 * pairings are kept in PreferencesManager and reread from there to rebuild the selected list.
 * Results from the training screen come back through onActivityResult: request 0 (demo) clears
 * every pairing, and request 1 copies the returned corporal zones into the in-memory students.
 */
package com.lorsavex.ems.ui.training;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.R;
import com.lorsavex.ems.api.EmsApi;
import com.lorsavex.ems.api.events.SearchEvent;
import com.lorsavex.ems.api.events.StudentsEvent;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.MainActivity;
import com.lorsavex.ems.ui.dialogs.AvailableDevicesDialog;
import com.lorsavex.ems.ui.dialogs.InfoUserDialog;
import com.lorsavex.ems.ui.training.adapters.ParticipantsListAdapter;
import com.lorsavex.ems.ui.training.adapters.SelectedListAdapter;
import com.lorsavex.ems.utils.ColorTheme;
import com.lorsavex.ems.utils.ImageUtils;
import com.lorsavex.ems.utils.PreferencesManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class TrainingParticipantsFragment extends Fragment implements InfoUserDialog.OnConfirmationUserListener {

    private View rootView;
    private RecyclerView listParticipants, listSelected, listSearch;
    private TextView txtName, txtEmpty, txtEmptySelected, txtLoading;
    private NestedScrollView scroll;
    private Button btnStart, btnDemo;
    private EditText editSearch;
    private LinearLayout linearLoading;
    private ImageView imgUser, imgSearch;
    private PreferencesManager pref;
    private ParticipantsListAdapter trainingParticipantsAdapter, searchParticipantsAdapter;
    private SelectedListAdapter selectedListAdapter;
    /**
     * True while listSearch shows server search results; paging on scroll is off then, and tapping
     * the search icon resets it.
     */
    private boolean isSearch = false;
    /**
     * All student pages loaded so far, appended or replaced by onGetStudentsEvent.
     */
    private ArrayList<User> students;
    /**
     * studentsSearch holds server search results or the local name filter; studentsSelected holds
     * users paired with a device; participantsTrained holds the list returned by a finished
     * training.
     */
    private ArrayList<User> studentsSearch, studentsSelected, participantsTrained;
    private TextView txtTitle;
    private RelativeLayout relativeHeaders, relativeBackground, relativeEdit;
    private LinearLayout linearHeadersSelected;
    /**
     * demoMaxForce marks that the pending BLE scan was started by startDemo, so
     * updateMaxForceAssigment launches the demo instead of refreshing lists; isloading blocks a
     * second page request while one is in flight.
     */
    private boolean demoMaxForce = false, isloading = false;
    /**
     * Next page to request; it is incremented on every StudentsEvent and reset to 1 in bindUi.
     */
    private int page = 1;
    /**
     * loadMore tells the students handler to append instead of replace; allItemsLoaded stops the
     * scroll listener once the list reaches the server total.
     */
    private boolean loadMore = false, allItemsLoaded = false;
    private ArrayList<Device> devices;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_training, container, false);
        pref = PreferencesManager.getInstance(getContext());
        devices = pref.getAllDevices();
        bindUi();
        setListeners();
        loadTheme();
        loadData();
        loadStudents();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply that arrives after the view is gone is dropped; a new view loads again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Finds the views and attaches the three RecyclerViews to adapters over fresh lists, resetting
     * paging so a recreated view starts again at page 1. Nested scrolling is off on each list
     * because the outer NestedScrollView scrolls, and that is what the endless listener watches.
     */
    public void bindUi() {
        relativeBackground = rootView.findViewById(R.id.relativeBackground);
        btnStart = rootView.findViewById(R.id.btnStart);
        imgSearch = rootView.findViewById(R.id.imgSearch);
        editSearch = rootView.findViewById(R.id.editSearch);
        relativeEdit = rootView.findViewById(R.id.relativeEdit);
        txtEmpty = rootView.findViewById(R.id.txtEmpty);
        linearLoading = rootView.findViewById(R.id.linearLoading);
        txtLoading = rootView.findViewById(R.id.txtLoading);
        txtName = rootView.findViewById(R.id.txtName);
        imgUser = rootView.findViewById(R.id.imgUser);
        btnDemo = rootView.findViewById(R.id.btnDemo);
        scroll = rootView.findViewById(R.id.scroll);
        txtTitle = rootView.findViewById(R.id.txtTitle);
        relativeHeaders = rootView.findViewById(R.id.relativeHeaders);
        linearHeadersSelected = rootView.findViewById(R.id.linearHeadersSelected);
        txtEmptySelected = rootView.findViewById(R.id.txtEmptySelected);
        listSelected = rootView.findViewById(R.id.listSelected);
        listSearch = rootView.findViewById(R.id.listSearch);

        //LOAD LIST TRAINING PARTICIPANTS
        listParticipants = rootView.findViewById(R.id.listParticipants);
        students = new ArrayList<>();
        page = 1;
        allItemsLoaded = false;
        listParticipants.setLayoutManager(new LinearLayoutManager(getActivity()));
        listParticipants.setNestedScrollingEnabled(false);
        // A NestedScrollView keeps a single scroll-change listener, so the second call below
        // replaces this one with an identical listener.
        setNestedScrollEndless();
        trainingParticipantsAdapter = new ParticipantsListAdapter(students, getActivity(), this);
        listParticipants.setAdapter(trainingParticipantsAdapter);

        //LOAD LIST SELECTED PARTICIPANTS
        studentsSelected = new ArrayList<>();
        listSelected.setLayoutManager(new LinearLayoutManager(getActivity()));
        listSelected.setNestedScrollingEnabled(false);
        selectedListAdapter = new SelectedListAdapter(studentsSelected, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);

        //LOAD LIST SEARCH PARTICIPANTS
        studentsSearch = new ArrayList<>();
        listSearch.setLayoutManager(new LinearLayoutManager(getActivity()));
        listSearch.setNestedScrollingEnabled(false);
        setNestedScrollEndless();
        searchParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
        listSearch.setAdapter(searchParticipantsAdapter);
    }

    public void setListeners() {
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 1 tells onActivityResult to read the trained participants back. An
                // empty selection only shows a toast.
                if (studentsSelected.size() > 0) {
                    Intent intent = new Intent(getActivity(), TrainingsActivity.class);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", studentsSelected);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", false);
                    startActivityForResult(intent, 1);
                } else {
                    Toast.makeText(getActivity(), R.string.empty_selected_students, Toast.LENGTH_SHORT).show();
                }
            }
        });

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters the students already loaded, by name; the server search
                // runs only on the keyboard's search action.
                updateListSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Blank text skips the server request but still hides the keyboard. Returning
                // false leaves the system's own handling of the action in place.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(editSearch.getText().toString())) {
                        searchStudents(editSearch.getText().toString());
                    }

                    View view = getActivity().getCurrentFocus();
                    if (view != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                    }
                }
                return false;
            }
        });

        btnDemo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDemoUser();
            }
        });

        imgSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The icon works as a close button only after a server search; before that a tap
                // does nothing. Clearing the text also fires onTextChanged, which puts the full
                // student adapter back on listParticipants.
                if(isSearch){
                    isSearch = false;
                    editSearch.setText("");
                    imgSearch.setImageResource(R.drawable.ic_search);
                    listSearch.setVisibility(View.GONE);
                    listParticipants.setVisibility(View.VISIBLE);
                    studentsSearch.clear();
                }
            }
        });
    }

    public void loadTheme() {
        relativeEdit.setBackgroundColor(ColorTheme.getPrimaryColor(getActivity()));
        relativeBackground.setBackgroundColor(ColorTheme.getPrimaryDarkColor(getActivity()));
        relativeHeaders.setBackgroundColor(ColorTheme.getLightBackgroundColor(getActivity()));
        imgSearch.setColorFilter(ColorTheme.getPrimaryColor(getActivity()));
        editSearch.setHintTextColor(ColorTheme.getPrimaryColor(getActivity()));
        editSearch.setTextColor(ColorTheme.getPrimaryColor(getActivity()));
        editSearch.setBackgroundColor(ColorTheme.getLightBackgroundColor(getActivity()));
        txtLoading.setTextColor(ColorTheme.getPrimaryDarkColor(getActivity()));
        txtEmpty.setTextColor(ColorTheme.getPrimaryDarkColor(getActivity()));
        txtTitle.setTextColor(ColorTheme.getPrimaryDarkColor(getActivity()));
        linearHeadersSelected.setBackgroundColor(ColorTheme.getLightBackgroundColor(getActivity()));
        txtEmptySelected.setTextColor(ColorTheme.getPrimaryDarkColor(getActivity()));

        // The cast requires the loading container's background to be a GradientDrawable shape; any
        // other drawable throws ClassCastException here.
        GradientDrawable drawable = (GradientDrawable) linearLoading.getBackground();
        drawable.setColor(ColorTheme.getLightBackgroundColor(getActivity()));
    }

    /**
     * Shows the trainer's name and photo, then removes the user from every stored device, so each
     * new view starts with no student paired.
     */
    public void loadData() {
        User user = pref.getUser();
        txtName.setText(user.getName());
        ImageUtils.loadImageProfileFromUrl(imgUser, "https://api.training-service.example" + user.getImage());

        devices = pref.getAllDevices();
        for (Device device : devices) {
            device.setUserAsigned(null);
        }
        pref.saveDevices(devices);
    }

    /**
     * Shows the loading overlay and registers only if not yet registered, since a pending search
     * may already have done so. The reply arrives in onGetStudentsEvent.
     */
    public void loadStudents() {
        txtLoading.setText(getString(R.string.loading_get_students));
        linearLoading.setVisibility(View.VISIBLE);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // page comes from the field, so a scroll-triggered call fetches the page after the one the
        // previous reply consumed.
        EmsApi.getInstance().getStudentsTask(page);
    }

    public void searchStudents(String query) {
        txtLoading.setText(getString(R.string.loading_get_students));
        linearLoading.setVisibility(View.VISIBLE);
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        EmsApi.getInstance().searchStudentsTask(query);
    }

    /**
     * Removing any sticky copy keeps a later registration from receiving this reply again.
     * Unregistering means the next request must register again, which loadStudents and
     * searchStudents both do.
     */
    @Subscribe
    public void onGetSearchEvent(SearchEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        EventBus.getDefault().unregister(this);
        linearLoading.setVisibility(View.GONE);
        listParticipants.setVisibility(View.GONE);
        listSearch.setVisibility(View.VISIBLE);
        imgSearch.setImageResource(R.drawable.ic_close);
        isSearch = true;
        // A new list and adapter are built on each reply; updateList and updateEndTraining later
        // read this same field.
        studentsSearch = new ArrayList<>();
        studentsSearch.addAll(event.getUsers());
        searchParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
        listSearch.setAdapter(searchParticipantsAdapter);
    }

    /**
     * With loadMore set by the scroll listener the users are appended, otherwise the list is
     * replaced, as on the first load. For example, with 25 total items and replies of 10 users,
     * the third reply brings the size to 25 and sets allItemsLoaded, which stops further paging.
     */
    @Subscribe
    public void onGetStudentsEvent(StudentsEvent event) {
        EventBus.getDefault().removeStickyEvent(event);
        EventBus.getDefault().unregister(this);
        linearLoading.setVisibility(View.GONE);

        // The page moves on even when the list is replaced, so the next scroll asks for the
        // following page.
        page++;
        if (loadMore)
            loadMore = false;
        else
            students.clear();

        for (User user : event.getUsers()) {
            students.add(user);
        }
        trainingParticipantsAdapter.notifyDataSetChanged();

        if(students.size() >= event.getTotalItems())
            allItemsLoaded = true;
        isloading = false;

        if (students.size() <= 0)
            txtEmpty.setVisibility(View.VISIBLE);
        else
            txtEmpty.setVisibility(View.GONE);
    }

    /**
     * Blocked or notified students first get an info dialog; confirming it calls
     * onConfirmationUser, which opens the device dialog with demo off. Others go straight to the
     * device dialog.
     */
    public void showDevices(User student, boolean isDemo){
        if (student.isBlock() || student.isNotify()) {
            InfoUserDialog userDialog = InfoUserDialog.newInstance(student, this, 0);
            userDialog.setCancelable(false);
            userDialog.show(getFragmentManager(), InfoUserDialog.class.getSimpleName());
        } else {
            AvailableDevicesDialog devicesDialog = AvailableDevicesDialog.newInstance(isDemo, student, 0);
            devicesDialog.setCancelable(false);
            devicesDialog.show(getFragmentManager(), AvailableDevicesDialog.class.getSimpleName());
        }
    }

    /**
     * Frees every cached device from its user and drops that user from the selection, saves the
     * devices, then builds a one-zone demo user and opens the device dialog in demo mode.
     */
    public void loadDemoUser() {
        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                // Each freed device triggers removeSelected, which rebuilds the selected adapter.
                removeSelected(device.getUserAsigned());
                device.setUserAsigned(null);
            }
        }
        pref.saveDevices(devices);

        User userDemo;
        ArrayList<CorporalZone> zones = new ArrayList<>();
        CorporalZone corporalZone = new CorporalZone("id_demo", 10, 10, 10, 10, 10, 10, 10, 10, 0,0,0,0,0,0,0,0,0,0,0,0,0);
        zones.add(corporalZone);
        userDemo = new User("Demo", "User", "63705ffd-bc44-4fff-9aff-599beab3c3f4", zones);
        showDevices(userDemo, true);
    }

    /**
     * Rebuilds the visible participant adapter, rereads pairings from preferences and adds to
     * studentsSelected each search result or loaded student whose id matches a device's assigned
     * user. Users are only added here; removal goes through removeSelected.
     */
    public void updateList() {
        if(isSearch) {
            trainingParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
            listSearch.setAdapter(trainingParticipantsAdapter);
        } else {
            trainingParticipantsAdapter = new ParticipantsListAdapter(students, getActivity(), this);
            listParticipants.setAdapter(trainingParticipantsAdapter);
        }
        devices = pref.getAllDevices();
        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                for(User user : studentsSearch){
                    // Matching on id lets a stored device user find its counterpart in the list;
                    // contains uses User.equals to skip users already selected.
                    if (user.getId().equals(device.getUserAsigned().getId()) && !studentsSelected.contains(user)) {
                        studentsSelected.add(user);
                    }
                }
            }
        }

        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                for(User user : students){
                    if (user.getId().equals(device.getUserAsigned().getId()) && !studentsSelected.contains(user)) {
                        studentsSelected.add(user);
                    }
                }
            }
        }

        if (studentsSelected.size() > 0)
            txtEmptySelected.setVisibility(View.GONE);
        else
            txtEmptySelected.setVisibility(View.VISIBLE);
        selectedListAdapter = new SelectedListAdapter(studentsSelected, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);
    }

    /**
     * Puts the given list on the selected view and rebuilds the participant adapter for whichever
     * list is showing. The empty label follows studentsSelected, not the argument.
     */
    public void updateListRemove(ArrayList<User> list) {
        selectedListAdapter = new SelectedListAdapter(list, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);
        if(isSearch) {
            trainingParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
            listSearch.setAdapter(trainingParticipantsAdapter);
        } else {
            trainingParticipantsAdapter = new ParticipantsListAdapter(students, getActivity(), this);
            listParticipants.setAdapter(trainingParticipantsAdapter);
        }
        if (studentsSelected.size() > 0)
            txtEmptySelected.setVisibility(View.GONE);
        else
            txtEmptySelected.setVisibility(View.VISIBLE);
    }

    public void removeSelected(User user) {
        if (studentsSelected != null) {
            // The position is taken before removal so notifyItemRemoved gets the old index; for a
            // user not in the list, indexOf gives -1 and remove changes nothing.
            int position = studentsSelected.indexOf(user);
            studentsSelected.remove(user);

            selectedListAdapter.notifyItemRemoved(position);
            updateListRemove(studentsSelected);
        }
    }

    /**
     * Only the first device holding a user is used, because of the break; with no paired device
     * nothing happens. Without BLE support the demo starts at once with request 0; otherwise a
     * scan is started and updateMaxForceAssigment starts the demo when it is called.
     */
    public void startDemo(){
        studentsSelected = new ArrayList<>();
        devices = pref.getAllDevices();
        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                studentsSelected.add(device.getUserAsigned());
                if (!getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    Intent intent = new Intent(getActivity(), TrainingsActivity.class);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", studentsSelected);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", true);
                    startActivityForResult(intent, 0);
                } else {
                    demoMaxForce = true;
                    scanDevice(device);
                }
                break;
            }
        }
    }

    /**
     * Case-insensitive substring match on name, skipping users with no name; for example "an"
     * matches both "Ana" and "Daniel". An empty query restores the full list, and nothing happens
     * while no students are loaded. Results are shown on listParticipants but stored in
     * studentsSearch, which updateList and updateEndTraining also read.
     */
    public void updateListSearch(String query) {
        if (students != null && students.size() > 0) {
            if (!query.equals("")) {
                studentsSearch = new ArrayList<>();
                for (User user : students) {
                    if (user.getName() != null && user.getName().toLowerCase().contains(query.toLowerCase()))
                        studentsSearch.add(user);
                }
                trainingParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
                listParticipants.setAdapter(trainingParticipantsAdapter);
            } else {
                trainingParticipantsAdapter = new ParticipantsListAdapter(students, getActivity(), this);
                listParticipants.setAdapter(trainingParticipantsAdapter);
            }
        }
    }

    /**
     * Called when the info dialog is confirmed; it opens the same device dialog that unblocked
     * students get directly, with demo off.
     */
    @Override
    public void onConfirmationUser(User user) {
        AvailableDevicesDialog devicesDialog = AvailableDevicesDialog.newInstance(false, user, 0);
        devicesDialog.setCancelable(false);
        devicesDialog.show(getFragmentManager(), AvailableDevicesDialog.class.getSimpleName());
    }

    /**
     * resultCode is not checked. Request 0 (demo) clears the user and BLE device of each cached
     * device, saves them and rebuilds an empty selection; request 1 merges the trained
     * participants only when result data came back.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 0) {
            for (Device device : devices) {
                device.setUserAsigned(null);
                device.setDeviceBle(null);
            }
            pref.saveDevices(devices);
            studentsSelected = new ArrayList<>();
            updateList();
        }

        if(requestCode == 1 && data != null) {
            // The extra must be an ArrayList of User, since the unchecked cast is only verified
            // when the list is used.
            participantsTrained = (ArrayList<User>) data.getSerializableExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS");
            updateEndTraining();
        }
    }

    public void setNestedScrollEndless() {
        // Requests the next page when the view is scrolled exactly to the bottom, where scrollY
        // equals content height minus viewport height; for example, 2400 px of content in an 1800
        // px viewport triggers at scrollY 600. It is skipped during a search, while a request is
        // pending, and once every item is loaded.
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if(!allItemsLoaded) {
                    if (!isloading && scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()) && !isSearch) {
                        loadMore = true;
                        isloading = true;
                        loadStudents();
                    }
                }
            }
        });
    }

    /**
     * Matches by User.equals and copies the returned corporal zones into the objects already held
     * in each list, so every list shows the same updated student data.
     */
    public void updateEndTraining() {
        for (User participant : participantsTrained) {
            if (studentsSelected.contains(participant)) {
                int index = studentsSelected.indexOf(participant);
                studentsSelected.get(index).setCorporalZone(participant.getCorporalZones());
            }
            if (students.contains(participant)) {
                int index = students.indexOf(participant);
                students.get(index).setCorporalZone(participant.getCorporalZones());
            }
            if (studentsSearch.contains(participant)) {
                int index = studentsSearch.indexOf(participant);
                studentsSearch.get(index).setCorporalZone(participant.getCorporalZones());
            }
        }
    }

    /**
     * The fragment's context must be MainActivity, or this cast throws ClassCastException.
     */
    public void scanDevice(Device device){
        ((MainActivity) getContext()).scanDevice(device);
    }

    /**
     * A found BLE device is stored on the saved device with the same uid string. A pending demo
     * then starts with request 0 whether or not a device was found; otherwise the participant and
     * selected adapters are rebuilt.
     */
    public void updateMaxForceAssigment(Device scannedDevice, BluetoothDevice deviceMaxforce) {
        if (deviceMaxforce != null) {
            devices = pref.getAllDevices();
            for (Device device : devices) {
                if(device.getUidString().equals(scannedDevice.getUidString()))
                    device.setDeviceBle(deviceMaxforce);
            }
            pref.saveDevices(devices);
        }
        if (demoMaxForce) {
            demoMaxForce = false;
            Intent intent = new Intent(getActivity(), TrainingsActivity.class);
            intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", studentsSelected);
            intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", true);
            startActivityForResult(intent, 0);
        } else {
            if(isSearch) {
                trainingParticipantsAdapter = new ParticipantsListAdapter(studentsSearch, getActivity(), this);
                listSearch.setAdapter(trainingParticipantsAdapter);
            } else {
                trainingParticipantsAdapter = new ParticipantsListAdapter(students, getActivity(), this);
                listParticipants.setAdapter(trainingParticipantsAdapter);
            }
            if (studentsSelected.size() > 0)
                txtEmptySelected.setVisibility(View.GONE);
            else
                txtEmptySelected.setVisibility(View.VISIBLE);
            selectedListAdapter = new SelectedListAdapter(studentsSelected, getActivity(), this);
            listSelected.setAdapter(selectedListAdapter);
        }
    }

}
