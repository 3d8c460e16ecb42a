/*
 * Shows one name per user in the list passed in. Tapping delete hands that row's user to the
 * fragment's confirmation dialog. The adapter removes nothing itself, so rows change only when the
 * shared list changes and the adapter is refreshed.
 */
package com.lorsavex.ems.ui.local.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorsavex.ems.R;
import com.lorsavex.ems.models.User;
import com.lorsavex.ems.ui.local.StudentsLocalFragment;

import java.util.ArrayList;

/**
 * The stored users of local mode, one row each; the delete control asks the fragment to confirm.
 */
public class StudentsLocalAdapter extends RecyclerView.Adapter<StudentsLocalAdapter.ViewHolder> {

    private ArrayList<User> students;
    private StudentsLocalFragment fragment;

    public StudentsLocalAdapter(ArrayList<User> students, StudentsLocalFragment fragment) {
        this.students = students;
        this.fragment = fragment;
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.txtName.setText(students.get(position).getName());
        // The listener is rebound on each bind, so a recycled holder always deletes the user now
        // shown in it rather than the one it showed before.
        holder.txtDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user is looked up at click time from the position captured at bind.
                fragment.showDeleteUserDialog(students.get(position));
            }
        });
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_student_local, parent, false);
        return new ViewHolder(itemView);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        private TextView txtName;
        private TextView txtDelete;

        public ViewHolder(View v) {
            super(v);
            txtName = v.findViewById(R.id.txtName);
            txtDelete = v.findViewById(R.id.txtDelete);
        }
    }
}
