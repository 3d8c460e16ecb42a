/*
 * Shows the locally stored users in a list and lets the user add or delete them through dialogs.
 * bindUi must run first because every later step uses the views it looks up. Each add or delete
 * writes through PreferencesManagerLocal and then calls loadStudents. loadStudents reads all users
 * again and attaches a new adapter instead of updating the old one. The fragment implements both
 * dialog callbacks, so each dialog reports its result back here.
 */
package com.lorsavex.ems.ui.local;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.local.adapter.StudentsLocalAdapter;
import com.lorsavex.ems.ui.local.dialog.DialogAddUser;
import com.lorsavex.ems.ui.local.dialog.DialogDeleteUser;
import com.lorsavex.ems.utils.ColorThemeLocal;
import com.lorsavex.ems.utils.PreferencesManagerLocal;

import java.util.ArrayList;
import java.util.UUID;

public class StudentsLocalFragment extends Fragment implements DialogAddUser.OnAddUserListener, DialogDeleteUser.OnConfirmationDeleteListener {

    private View rootView;
    private PreferencesManagerLocal pref;

    private RecyclerView listStudents;
    private TextView txtEmpty;
    private TextView txtName;
    private Button btnAdd;
    private RelativeLayout relativeBackground;
    private LinearLayout linearHeaders;

    private ArrayList<User> students;
    private StudentsLocalAdapter studentsLocalAdapter;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_students_local, container, false);

        // pref must be set before loadStudents runs, because loadStudents reads the user list from
        // it.
        pref = PreferencesManagerLocal.getInstance(getContext());

        // Order matters: setListeners, loadTheme, loadStudents and loadData all use view fields
        // that are still null until bindUi has run.
        bindUi();
        setListeners();
        loadTheme();
        loadStudents();
        loadData();

        return rootView;
    }

    public void bindUi() {
        listStudents = rootView.findViewById(R.id.listStudents);
        relativeBackground = rootView.findViewById(R.id.relativeBackground);
        linearHeaders = rootView.findViewById(R.id.linearHeaders);
        txtEmpty = rootView.findViewById(R.id.txtEmpty);
        txtName = rootView.findViewById(R.id.txtName);
        btnAdd = rootView.findViewById(R.id.btnAdd);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity());
        listStudents.setLayoutManager(layoutManager);
        // Turns off the list's own nested scrolling, so its drag gestures are not passed to a
        // nested-scrolling parent.
        listStudents.setNestedScrollingEnabled(false);

    }

    public void setListeners() {
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets this fragment as its listener, so the entered name comes back
                // through onAddUserSucces.
                DialogAddUser dialogAddUser = DialogAddUser.newInstance(StudentsLocalFragment.this);
                dialogAddUser.show(getFragmentManager(), DialogAddUser.class.getSimpleName());
            }
        });
    }

    public void loadTheme() {
        relativeBackground.setBackgroundColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
        linearHeaders.setBackgroundColor(ColorThemeLocal.getLightBackgroundColor(getActivity()));
        txtEmpty.setTextColor(ColorThemeLocal.getPrimaryDarkColor(getActivity()));
    }

    public void loadStudents() {

        // Each call replaces students with a fresh read from preferences, so the list always shows
        // what was last saved.
        students = pref.getAllUsers();

        // For example, after the last user is deleted the size is 0 and the empty message appears
        // instead of a blank list.
        if (students.size() == 0) {
            txtEmpty.setVisibility(View.VISIBLE);
        } else {
            txtEmpty.setVisibility(View.GONE);
        }

        // A new adapter is attached on every reload rather than notifying the old one, which then
        // holds an out-of-date list.
        studentsLocalAdapter = new StudentsLocalAdapter(students, this);
        listStudents.setAdapter(studentsLocalAdapter);

    }

    public void loadData() {
        txtName.setText(getString(R.string.local_username));
    }

    /**
     * Opens a confirmation dialog for this user; the answer arrives in onConfirmationDelete
     * together with the same user.
     */
    public void showDeleteUserDialog(User user) {

        DialogDeleteUser dialogDeleteUser = DialogDeleteUser.newInstance(user, this);
        dialogDeleteUser.show(getFragmentManager(), DialogDeleteUser.class.getSimpleName());

    }

    @Override
    public void onAddUserSucces(String name) {
        // The id is a random UUID string, so two users with the same name still get distinct ids.
        User user = new User(name, UUID.randomUUID().toString());


        pref.saveUser(user);

        // Reloading after the save makes the new user appear and hides the empty message.
        loadStudents();
    }

    @Override
    public void onConfirmationDelete(boolean result, User user) {
        // A false result means nothing is deleted and the list stays as it is.
        if (result) {
            pref.deleteUser(user);
            loadStudents();
        }
    }
}
