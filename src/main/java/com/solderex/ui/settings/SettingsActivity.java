package com.solderex.ui.settings;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.solderex.R;
import com.solderex.SoldeRexApplication;
import com.solderex.base.BaseActivity;
import com.solderex.rest.utils.Prefs;
import com.solderex.ui.tutorial.TutorialActivity;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

/**
 * App settings: the app language, the languages of public tasks, the tutorial again and logging
 * out.
 */
public class SettingsActivity extends BaseActivity {

    /**
     * Each row only opens a dialog or an activity; nothing is loaded here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.lbl_settings);

        findViewById(R.id.settings_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showLanguageDialog();
            }
        });

        findViewById(R.id.settings_tasks_languages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTasksLanguagesDialog();
            }
        });

        findViewById(R.id.settings_tutorial).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // TutorialActivity only finishes when started from here, so the user comes back.
                Intent intent = new Intent(SettingsActivity.this, TutorialActivity.class);
                intent.putExtra("param_from_settings", true);
                startActivity(intent);
            }
        });

        findViewById(R.id.settings_logout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prefs.logout gets this activity as its context.
                Prefs.logout(SettingsActivity.this);
            }
        });
    }

    private void showLanguageDialog() {
        // The codes themselves are the list labels.
        final String[] codes = getResources().getStringArray(R.array.app_lang_code);
        // A saved language missing from the array gives -1, and then no item is checked.
        int checked = Arrays.asList(codes).indexOf(Prefs.getLang(this));
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_app_language)
                .setSingleChoiceItems(codes, checked, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog is dismissed before recreate() so that it is not left
                        // attached to the old activity.
                        dialog.dismiss();
                        Prefs.save(SettingsActivity.this, getString(R.string.pref_lang), codes[which]);
                        // The saved code wins in applyLocale; recreating shows this screen in it.
                        SoldeRexApplication.applyLocale(getApplicationContext());
                        recreate();
                    }
                })
                .setNegativeButton(R.string.lbl_cancel, null)
                .show();
    }

    private void showTasksLanguagesDialog() {
        // This uses the same code list as the app language dialog.
        final String[] codes = getResources().getStringArray(R.array.app_lang_code);
        // A copy, since the set from the preferences must not be changed in place.
        final Set<String> selected = new HashSet<>(Prefs.getTasksFilterLanguages(this));
        boolean[] checked = new boolean[codes.length];
        for (int i = 0; i < codes.length; i++) {
            // Saved codes that are not in the array stay in the set and are saved back unchanged.
            checked[i] = selected.contains(codes[i]);
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.settings_tasks_languages)
                .setMultiChoiceItems(codes, checked, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        // Ticks only change the copy, so Cancel discards them and only OK saves
                        // them.
                        if (isChecked) {
                            selected.add(codes[which]);
                        } else {
                            selected.remove(codes[which]);
                        }
                    }
                })
                .setPositiveButton(R.string.general_dialog_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // An empty set falls back to the app language when it is read.
                        Prefs.saveTasksFilterLanguages(SettingsActivity.this, selected);
                    }
                })
                .setNegativeButton(R.string.lbl_cancel, null)
                .show();
    }
}
