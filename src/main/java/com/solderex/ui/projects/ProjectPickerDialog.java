package com.solderex.ui.projects;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.solderex.R;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.Project;

import java.util.List;

/**
 * Lists the local projects by name and hands the chosen one to the select listener.
 */
public class ProjectPickerDialog extends DialogFragment {

    /**
     * This is called with the project the user tapped.
     */
    public interface ProjectSelectListener {
        void onProjectSelected(Project project);
    }

    /**
     * This is not saved in state, so it is null after the dialog is re-created.
     */
    private ProjectSelectListener selectListener;

    public void setSelectListener(ProjectSelectListener selectListener) {
        this.selectListener = selectListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The list is read once when the dialog is built; an empty list gives a dialog with no
        // items.
        final List<Project> projects = DatabaseManager.getHelper().getProjects();
        String[] names = new String[projects.size()];
        // names[i] is kept at the same index as projects, so the tapped position picks the
        // matching project.
        for (int i = 0; i < names.length; i++) {
            names[i] = projects.get(i).name;
        }

        return new AlertDialog.Builder(getContext())
                .setTitle(R.string.lbl_project)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener is not kept across re-creation, so it may be missing here.
                        if (selectListener != null) {
                            selectListener.onProjectSelected(projects.get(which));
                        }
                    }
                })
                .create();
    }
}
