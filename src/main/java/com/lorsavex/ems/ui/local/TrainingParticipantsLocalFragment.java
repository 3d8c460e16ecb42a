/*
 * Lets the user pick participants for a local training session and then launches TrainingsActivity
 * with them. Stored users fill a participant list that can be filtered by name, and a device
 * dialog is opened per user. If the user is blocked or notified, an info dialog comes first. Users
 * whose ids match a device's assigned user are gathered into studentsSelected and shown in a
 * second list. Device assignments are kept through PreferencesManagerLocal: loadData clears them
 * when the view is created, and a demo result clears them again. After each change, new adapters
 * are built and attached rather than notifying the existing ones.
 */
package com.lorsavex.ems.ui.local;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.CorporalZone;
import com.lorsavex.ems.models.Device;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.dialogs.AvailableDevicesDialog;
import com.lorsavex.ems.ui.dialogs.InfoUserDialog;
import com.lorsavex.ems.ui.local.adapter.ParticipantsLocalListAdapter;
import com.lorsavex.ems.ui.local.adapter.SelectedLocalListAdapter;
import com.lorsavex.ems.ui.training.TrainingsActivity;
import com.lorsavex.ems.utils.ColorThemeLocal;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;

/**
 * Implementing the InfoUserDialog callback lets the info dialog hand a confirmed user back here,
 * which then opens the device picker.
 */
public class TrainingParticipantsLocalFragment extends Fragment implements InfoUserDialog.OnConfirmationUserListener {

    private PreferencesManagerLocal prefLocal;
    private View rootView;
    private ArrayList<User> students;
    /**
     * Holds the users who currently have a device assigned; it fills listSelected and is sent to
     * TrainingsActivity as the participant list.
     */
    private ArrayList<User> studentsSelected;
    private ParticipantsLocalListAdapter searchParticipantsAdapter;
    private ParticipantsLocalListAdapter trainingParticipantsAdapter;
    private SelectedLocalListAdapter selectedListAdapter;
    private ArrayList<User> participantsTrained;
    /**
     * Holds the subset of students whose names match the search text.
     */
    private ArrayList<User> studentsSearch;

    private RecyclerView listParticipants;
    private RecyclerView listSelected;
    private RecyclerView listSearch;
    private TextView txtEmpty;
    private TextView txtName;
    private Button btnStart;
    private Button btnDemo;
    private RelativeLayout relativeBackground;
    private LinearLayout linearHeadersSelected;
    private RelativeLayout relativeHeaders;
    private NestedScrollView scroll;
    private TextView txtEmptySelected;
    private TextView txtTitle;
    private ImageView imgSearch;
    private EditText editSearch;
    private RelativeLayout relativeEdit;

    /**
     * Holds the last snapshot of devices read from preferences; onActivityResult clears
     * assignments on this snapshot without reading it again.
     */
    private ArrayList<Device> devices;

    /**
     * While true, adapter rebuilds go to listSearch instead of listParticipants; clicking the
     * search icon sets it back to false.
     */
    private boolean isSearch = false;

    /**
     * If isloading or allItemsLoaded is set, the scroll listener ignores further scroll events.
     */
    private boolean isloading = false;
    private int page = 1;
    private boolean loadMore = false;
    private boolean allItemsLoaded = false;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_training_local, container, false);

        // prefLocal must exist before loadData and loadStudents, which both read from it.
        prefLocal = PreferencesManagerLocal.getInstance(getContext());

        // bindUi creates the views, lists and adapters that the later steps use; loadData clears
        // device assignments before any participant list is built.
        bindUi();
        setListeners();
        loadTheme();
        loadData();
        loadStudents();

        return rootView;
    }

    public void bindUi() {
        relativeBackground = rootView.findViewById(R.id.relativeBackground);
        btnStart = rootView.findViewById(R.id.btnStart);
        imgSearch = rootView.findViewById(R.id.imgSearch);
        editSearch = rootView.findViewById(R.id.editSearch);
        relativeEdit = rootView.findViewById(R.id.relativeEdit);
        txtEmpty = rootView.findViewById(R.id.txtEmpty);
        txtName = rootView.findViewById(R.id.txtName);
        btnDemo = rootView.findViewById(R.id.btnDemo);
        scroll = rootView.findViewById(R.id.scroll);
        txtTitle = rootView.findViewById(R.id.txtTitle);
        relativeHeaders = rootView.findViewById(R.id.relativeHeaders);
        linearHeadersSelected = rootView.findViewById(R.id.linearHeadersSelected);
        txtEmptySelected = rootView.findViewById(R.id.txtEmptySelected);
        listSelected = rootView.findViewById(R.id.listSelected);
        listSearch = rootView.findViewById(R.id.listSearch);

        listParticipants = rootView.findViewById(R.id.listParticipants);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listParticipants.setLayoutManager(layoutManager);
        listParticipants.setNestedScrollingEnabled(false);

        // Starts empty, so the selected list shows no one until a device assignment is found by
        // updateList.
        studentsSelected = new ArrayList<>();


        RecyclerView.LayoutManager layoutManagerSelected = new LinearLayoutManager(getActivity());
        listSelected.setLayoutManager(layoutManagerSelected);
        listSelected.setNestedScrollingEnabled(false);
        selectedListAdapter = new SelectedLocalListAdapter(studentsSelected, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);

        studentsSearch = new ArrayList<>();

        RecyclerView.LayoutManager layoutManagerSearch = new LinearLayoutManager(getActivity());
        listSearch.setLayoutManager(layoutManagerSearch);
        listSearch.setNestedScrollingEnabled(false);

        // The endless-scroll listener is attached once here, on the outer NestedScrollView rather
        // than on a RecyclerView.
        setNestedScrollEndless();
        searchParticipantsAdapter = new ParticipantsLocalListAdapter(studentsSearch, getActivity(), this);
        listSearch.setAdapter(searchParticipantsAdapter);


    }

    public void setListeners() {
        btnStart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starting requires at least one selected user; with none, only a toast is shown.
                if (studentsSelected.size() > 0) {
                    Intent intent = new Intent(getActivity(), TrainingsActivity.class);
                    // Sends the selected users, demo mode off and server type 1; request code 1
                    // routes the result to the participants-trained branch of onActivityResult.
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", studentsSelected);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", false);
                    intent.putExtra("android.support.compat.intent.extra.EXTRA_SERVER_TYPE", 1);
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
                // The list is filtered again on every text change, so each keystroke rebuilds the
                // participant adapter.
                updateListSearch(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                // Returning false leaves the editor action to the default handling.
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
                // The click only acts while search is active. Setting the text to "" fires
                // onTextChanged, and updateListSearch("") then puts the full students adapter back
                // on listParticipants.
                if (isSearch) {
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

        relativeEdit.setBackgroundColor(ColorThemeLocal.getPrimaryColor(getActivity()));
        relativeBackground.setBackgroundColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
        relativeHeaders.setBackgroundColor(ColorThemeLocal.getLightBackgroundColor(getActivity()));
        imgSearch.setColorFilter(ColorThemeLocal.getPrimaryColor(getActivity()));
        editSearch.setHintTextColor(ColorThemeLocal.getPrimaryColor(getActivity()));
        editSearch.setTextColor(ColorThemeLocal.getPrimaryColor(getActivity()));
        editSearch.setBackgroundColor(ColorThemeLocal.getLightBackgroundColor(getActivity()));
        txtEmpty.setTextColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
        txtTitle.setTextColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
        linearHeadersSelected.setBackgroundColor(ColorThemeLocal.getLightBackgroundColor(getActivity()));
        txtEmptySelected.setTextColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
    }

    public void loadData() {
        txtName.setText(getString(R.string.local_username));

        // Every stored device loses its assigned user and the list is saved back, so each new view
        // starts with no assignments.
        devices = prefLocal.getAllDevices();
        for (Device device : devices) {
            device.setUserAsigned(null);
        }

        prefLocal.saveDevices(devices);

    }

    public void loadStudents() {
        students = prefLocal.getAllUsers();


        if (students.size() == 0) {
            txtEmpty.setVisibility(View.VISIBLE);
        } else {
            txtEmpty.setVisibility(View.GONE);
        }

        // A new adapter over the freshly read students replaces any adapter attached before.
        trainingParticipantsAdapter = new ParticipantsLocalListAdapter(students, getActivity(), this);
        listParticipants.setAdapter(trainingParticipantsAdapter);
    }

    public void showDevices(User user, boolean demo) {

        // A user who is neither blocked nor notified goes straight to the device picker. Otherwise
        // InfoUserDialog is shown first, and its confirmation reaches onConfirmationUser. Both
        // dialogs are non-cancelable, so the user must answer them.
        if (!user.isBlock() && !user.isNotify()) {
            AvailableDevicesDialog availableDevicesDialog = AvailableDevicesDialog.newInstance(demo, user, 1);
            availableDevicesDialog.setCancelable(false);

            availableDevicesDialog.show(getFragmentManager(), AvailableDevicesDialog.class.getSimpleName());

        } else {
            InfoUserDialog infoUserDialog = InfoUserDialog.newInstance(user, this, 1);
            infoUserDialog.setCancelable(false);

            infoUserDialog.show(getFragmentManager(), InfoUserDialog.class.getSimpleName());
        }
    }

    public void loadDemoUser() {
        // Builds a single-zone demo user in memory; it is passed to the device picker with demo
        // set to true and is never saved as a user.
        ArrayList<CorporalZone> zones = new ArrayList<>();
        zones.add(new CorporalZone("id_demo", 10, 10, 10, 10, 10, 10, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        User demo = new User("Demo", "User", "63705ffd-bc44-4fff-9aff-599beab3c3f4", zones);
        showDevices(demo, true);
    }

    /**
     * Rebuilds the adapter of whichever list is visible, reads devices again, and adds to
     * studentsSelected each user whose id matches a device's assigned user. The search list is
     * checked first, then the full list.
     */
    public void updateList() {

        if (isSearch) {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(studentsSearch, getActivity(), this);
            listSearch.setAdapter(trainingParticipantsAdapter);
        } else {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(students, getActivity(), this);
            listParticipants.setAdapter(trainingParticipantsAdapter);
        }

        devices = prefLocal.getAllDevices();

        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                for (User usr : studentsSearch) {
                    // Matching is by id, so the assigned user only needs the same id, not the same
                    // object.
                    if (usr.getId().equals(device.getUserAsigned().getId())) {
                        if (!studentsSelected.contains(usr)) {
                            studentsSelected.add(usr);
                        }

                    }
                }
            }
        }
        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                for (User usr : students) {
                    if (usr.getId().equals(device.getUserAsigned().getId())) {
                        // The contains check prevents duplicates. A user found in studentsSearch
                        // is the same object as the one in students, because the search list is
                        // filtered from students, so the second loop skips it.
                        if (!studentsSelected.contains(usr)) {
                            studentsSelected.add(usr);
                        }

                    }
                }
            }
        }

        // Shows the empty-selection message when no users are selected.
        if (studentsSelected.size() > 0) {
            txtEmptySelected.setVisibility(View.GONE);
        } else {
            txtEmptySelected.setVisibility(View.VISIBLE);
        }

        selectedListAdapter = new SelectedLocalListAdapter(studentsSelected, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);
    }

    /**
     * Attaches a new selected-list adapter over the given list, then rebuilds the visible
     * participant adapter and updates the empty message.
     */
    public void updateListRemove(ArrayList<User> usersDevice) {

        selectedListAdapter = new SelectedLocalListAdapter(usersDevice, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);

        if (isSearch) {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(studentsSearch, getActivity(), this);
            listSearch.setAdapter(trainingParticipantsAdapter);
        } else {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(students, getActivity(), this);
            listParticipants.setAdapter(trainingParticipantsAdapter);
        }

        if (studentsSelected.size() > 0) {
            txtEmptySelected.setVisibility(View.GONE);
        } else {
            txtEmptySelected.setVisibility(View.VISIBLE);
        }
    }

    public void removeSelected(User user) {
        if (studentsSelected != null) {

            // The index is taken before removal, so notifyItemRemoved gets the position the user
            // had.
            int index = studentsSelected.indexOf(user);
            studentsSelected.remove(user);

            selectedListAdapter.notifyItemRemoved(index);
            updateListRemove(studentsSelected);
        }

    }

    /**
     * Builds the selection straight from each device's assigned user instead of matching against
     * students, so an assigned demo user is included. Request code 0 makes onActivityResult clear
     * the assignments afterwards.
     */
    public void startDemo() {
        studentsSelected = new ArrayList<>();

        devices = prefLocal.getAllDevices();

        for (Device device : devices) {
            if (device.getUserAsigned() != null) {
                studentsSelected.add(device.getUserAsigned());
            }
        }

        if (studentsSelected.size() > 0) {
            Intent intent = new Intent(getActivity(), TrainingsActivity.class);
            intent.putExtra("android.support.compat.intent.extra.EXTRA_STUDENTS", studentsSelected);
            intent.putExtra("android.support.compat.intent.extra.EXTRA_DEMO_MODE", true);
            intent.putExtra("android.support.compat.intent.extra.EXTRA_SERVER_TYPE", 1);
            startActivityForResult(intent, 0);
        } else {
            Toast.makeText(getActivity(), R.string.empty_selected_students, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps users whose name contains the search text, ignoring case; for example, "an" matches
     * "Ana" and "JOAN". Users with a null name are skipped, and nothing happens when students is
     * null or empty.
     */
    public void updateListSearch(String search) {
        if (students != null && students.size() > 0) {

            if (!search.equals("")) {
                // A new list replaces studentsSearch on each non-empty search instead of clearing
                // the old one.
                this.studentsSearch = new ArrayList<>();
                for (User user : students) {

                    if (user.getName() != null && user.getName().toLowerCase().contains(search.toLowerCase())) {
                        studentsSearch.add(user);
                    }
                }

                trainingParticipantsAdapter = new ParticipantsLocalListAdapter(studentsSearch, getActivity(), this);
                listParticipants.setAdapter(trainingParticipantsAdapter);
            } else {
                // An empty search puts back an adapter over the full students list.
                trainingParticipantsAdapter = new ParticipantsLocalListAdapter(students, getActivity(), this);
                listParticipants.setAdapter(trainingParticipantsAdapter);
            }
        }
    }

    @Override
    public void onConfirmationUser(User user) {
        // Reached after the info dialog is confirmed; it opens the same device picker as
        // showDevices, with demo set to false.
        AvailableDevicesDialog availableDevicesDialog = AvailableDevicesDialog.newInstance(false, user, 1);
        availableDevicesDialog.setCancelable(false);

        availableDevicesDialog.show(getFragmentManager(), AvailableDevicesDialog.class.getSimpleName());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After a demo run (request code 0), every device in the snapshot is unassigned and saved,
        // and the selection is reset. updateList then finds no assigned devices, so the selected
        // list ends up empty.
        if (requestCode == 0) {
            for (Device device : devices) {
                device.setUserAsigned(null);
            }

            prefLocal.saveDevices(devices);
            studentsSelected = new ArrayList<>();
            updateList();
        }

        // After a real training run (request code 1) that returned data, the trained participants
        // are read from the result, the students are reloaded, and updateEndTraining runs.
        if (requestCode == 1 && data != null) {
            participantsTrained = (ArrayList<User>) data.getSerializableExtra("android.support.compat.intent.extra.RESULT_PARTICIPANTS");
            loadStudents();
            updateEndTraining();


        }
    }

    public void setNestedScrollEndless() {
        scroll.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (allItemsLoaded) {
                    return;
                }
                if (isloading) {
                    return;
                }

                // The bottom is reached when scrollY equals the child height minus the viewport
                // height; for example, a 2000 px child in an 800 px view reaches it at 1200.
                if (scrollY == (v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight())) {
                    if (!isSearch) {
                        loadMore = true;
                        isloading = true;

                        // Loading more only happens outside search mode; isloading is set first so
                        // the scroll events that follow return early.
                        loadStudents();
                    }
                }
            }
        });
    }

    /**
     * For each user in students, the entry equal to it in studentsSelected, students and
     * studentsSearch (found with indexOf) receives that user's zone list. The selected and
     * participant adapters are then notified.
     */
    public void updateEndTraining() {
        for (User user : students) {
            if (studentsSelected.contains(user)) {

                studentsSelected.get(studentsSelected.indexOf(user)).setCorporalZone(user.getCorporalZones());
                selectedListAdapter.notifyDataSetChanged();
            }
            if (students.contains(user)) {

                students.get(students.indexOf(user)).setCorporalZone(user.getCorporalZones());
                trainingParticipantsAdapter.notifyDataSetChanged();

            }
            if (studentsSearch.contains(user)) {
                studentsSearch.get(studentsSearch.indexOf(user)).setCorporalZone(user.getCorporalZones());
            }

        }
    }

    public void scanDevice(Device device) {
        ((MainLocalActivity) getContext()).scanDevice(device);
    }

    /**
     * Reads the devices again and stores the BLE device on each one whose uid string equals the
     * target's, then saves. It then rebuilds the visible participant adapter and the selected
     * adapter and updates the empty message.
     */
    public void updateMaxForceAssigment(Device target, BluetoothDevice deviceBle) {
        devices = prefLocal.getAllDevices();

        for (Device device : devices) {

            if (device.getUidString().equals(target.getUidString())) {
                device.setDeviceBle(deviceBle);
            }
        }

        prefLocal.saveDevices(devices);

        if (isSearch) {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(studentsSearch, getActivity(), this);
            listSearch.setAdapter(trainingParticipantsAdapter);
        } else {
            trainingParticipantsAdapter = new ParticipantsLocalListAdapter(students, getActivity(), this);
            listParticipants.setAdapter(trainingParticipantsAdapter);
        }

        if (studentsSelected.size() > 0) {
            txtEmptySelected.setVisibility(View.GONE);
        } else {
            txtEmptySelected.setVisibility(View.VISIBLE);
        }

        selectedListAdapter = new SelectedLocalListAdapter(studentsSelected, getActivity(), this);
        listSelected.setAdapter(selectedListAdapter);
    }
}
