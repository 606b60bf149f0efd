/*
 * Shows the user's task list as page 1 of the main screen, with a filter spinner, an inline form
 * for creating a task, a summary panel of experience, energy and market balance, and a pager of
 * recent person events. Calling onPageSelected(1) is the refresh path: it reloads the list, the
 * events pager, the owner guarantorships and the summary panel, and the filter, creation and
 * publishing steps all end by calling it. Creation runs from showCreateForm through submitNewTask
 * and createTask to TaskCreateCallback, which shares createCall with this fragment so
 * onDestroyView can cancel a pending request. Experience changes also arrive by broadcast while
 * the fragment is attached.
 */
package com.solderex.ui.tasks;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.solderex.R;
import com.solderex.callbacks.Checkable;
import com.solderex.base.BaseListFragment;
import com.solderex.database.DatabaseManager;
import com.solderex.entities.PersonEvent;
import com.solderex.entities.Task;
import com.solderex.entities.helpers.GuarantorshipUser;
import com.solderex.logic.reminder.ReminderScheduler;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.BalanceResponse;
import com.solderex.rest.guarantor.ProgressResponse;
import com.solderex.rest.tasks.ResponseTaskId;
import com.solderex.rest.utils.BitmapCallback;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.Prefs;
import com.solderex.rest.utils.SuccessfulCallback;
import com.solderex.ui.market.MarketActivity;
import com.solderex.ui.profile.ProfileActivity;
import com.solderex.ui.tasks.energy.EnergyRestoreFragment;
import com.solderex.util.BundleHelper;
import com.solderex.util.DateHelper;
import com.solderex.util.Logger;
import com.solderex.util.StringUtils;
import com.solderex.util.ViewUtils;

import java.util.Calendar;
import java.util.List;

import me.relex.circleindicator.CircleIndicator;

import net.cachapa.expandablelayout.ExpandableLayout;

public class TaskListFragment extends BaseListFragment<Task> implements Checkable {

    private View listContainer;
    private View createContainer;
    private View eventsContainer;

    private EditText nameInput;
    private TextView experienceText;
    private ProgressBar energyBar;

    /**
     * Task backing the open create form; null while the form is closed, which the name watcher
     * checks before writing to it.
     */
    private Task newTask;
    /**
     * Last progress received from the server or a broadcast; the energy dialog shows nothing until
     * this is set.
     */
    private ProgressResponse progress;
    private TaskEditorPanel expandController;
    /**
     * Drives both the server request in createRequest and the cached rows in loadCachedItems, so
     * online and offline lists use the same period; ALL until the spinner changes it.
     */
    private FilterPeriod filter = FilterPeriod.ALL;

    /**
     * Refreshes the summary panel when a broadcast with a changed experience value arrives,
     * reading a ProgressResponse from the param_entity extra.
     */
    private BroadcastReceiver experienceReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("-- onReceive");
            if ("com.solderex.experience_changed".equals(intent.getAction())) {
                ProgressResponse response = (ProgressResponse)intent.getSerializableExtra("param_entity");
                showProgress(response);
            }
        }
    };

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Registered as not exported, so only broadcasts from this app reach it. It is
        // unregistered in onDetach().
        context.registerReceiver(experienceReceiver,
                new IntentFilter("com.solderex.experience_changed"), Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    protected void onDataLoaded(List<Task> tasks) {
        super.onDataLoaded(tasks);

        // The reminder schedule is set up again after every load, so it follows the freshly loaded
        // tasks.
        ReminderScheduler scheduler = new ReminderScheduler();
        scheduler.scheduleReminder(getContext());
    }

    @Override
    protected void initViews(View view) {
        experienceText = (TextView) view.findViewById(R.id.experience_text);
        energyBar = (ProgressBar) view.findViewById(R.id.progress_energy);

        // The energy bar and its icon both open the energy restore dialog.
        energyBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
            }
        });

        view.findViewById(R.id.ic_energy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProgressDialog();
            }
        });

        // The spinner and the create container belong to the activity layout, not this fragment's
        // view, which is why they are looked up through getActivity().
        Spinner spinner = (Spinner)getActivity().findViewById(R.id.filter_spinner);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            // The spinner reports its initial selection once; that call is skipped.
            boolean firstSkipped = false;
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (!firstSkipped) {
                    firstSkipped = true;
                    return;
                }

                // Position 1 maps to today, 2 to the next seven days, and anything else, including
                // 0, to all tasks; each change then runs the full refresh.
                if (position == 1) {
                    filter = FilterPeriod.TODAY;

                } else if (position == 2) {
                    filter = FilterPeriod.DAYS_7;

                } else {
                    filter = FilterPeriod.ALL;
                }
                onPageSelected(1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        listContainer = view.findViewById(R.id.swipe_refresh_layout);
        createContainer = getActivity().findViewById(R.id.create_container);
        eventsContainer = view.findViewById(R.id.task_events);

        // The editor panel is forced open without animation, and its own cancel and add buttons
        // are hidden because this fragment supplies the create button and closes the form itself.
        ExpandableLayout expandable = (ExpandableLayout) createContainer.findViewById(R.id.expandable);
        expandable.setExpanded(true, false);
        expandable.findViewById(R.id.cancel_button).setVisibility(View.GONE);
        expandable.findViewById(R.id.add_button).setVisibility(View.GONE);
        expandController = new TaskEditorPanel(expandable, getFragmentManager(), null);
        // Any change the editor panel reports closes the create form and restores the list.
        expandController.setChangeListener(new Runnable() {
            @Override
            public void run() {
                resetCreateForm();
            }
        });

        TextView creditsText = (TextView) view.findViewById(R.id.credits_text);
        TextView cardsText = (TextView) view.findViewById(R.id.cards_text);
        TextView goldText = (TextView) view.findViewById(R.id.gold_text);

        // Experience opens the profile, while credits, cards and gold all open the market.
        experienceText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), ProfileActivity.class));
            }
        });
        View.OnClickListener marketClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MarketActivity.class));
            }
        };
        creditsText.setOnClickListener(marketClickListener);
        cardsText.setOnClickListener(marketClickListener);
        goldText.setOnClickListener(marketClickListener);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.fragment_task_list;
    }

    @Override
    protected boolean isPaged() {
        // Paging is on, so each request in createRequest carries pagination.getPage().
        return true;
    }

    @Override
    public boolean isChecked() {
        // If the create form is showing, it is closed and true is returned; otherwise nothing
        // changes and the result is false.
        if (createContainer != null && createContainer.getVisibility() == View.VISIBLE) {
            resetCreateForm();
            return true;
        }
        return false;
    }

    @Override
    protected TaskListAdapter createAdapter() {
        // The adapter needs the hosting activity as MainActivity; any other host would throw
        // ClassCastException on this cast.
        return new TaskListAdapter(getContext(), (MainActivity) getActivity(), getFragmentManager());
    }

    @Override
    protected retrofit2.Call<ListResponse<Task>> createRequest() {
        // TODAY asks for today through tomorrow, e.g. day 10 to day 11, and DAYS_7 asks for today
        // through seven days on, e.g. day 10 to day 17. Calendar.add carries over month ends, so
        // on day 30 of a 30-day month TODAY ends on the 1st of the next month.
        if (filter == FilterPeriod.TODAY) {
            Calendar calendar = Calendar.getInstance();
            String startDate = DateHelper.formatDate(calendar.getTime());
            calendar.add(Calendar.DAY_OF_MONTH, 1);
            String endDate = DateHelper.formatDate(calendar.getTime());
            return APIHelper.create(getContext()).tasksPeriodGet(startDate, endDate, pagination.getPage());

        } else if (filter == FilterPeriod.DAYS_7) {
            Calendar calendarToday = Calendar.getInstance();
            String startDate = DateHelper.formatDate(calendarToday.getTime());
            calendarToday.add(Calendar.DAY_OF_MONTH, 7);
            String endDate = DateHelper.formatDate(calendarToday.getTime());
            return APIHelper.create(getContext()).tasksPeriodGet(startDate, endDate, pagination.getPage());

        } else {
            // ALL uses the plain paged task list with no date range.
            return APIHelper.create(getContext()).tasksGet(pagination.getPage());
        }
    }

    @Override
    protected Class<Task> getItemClass() {
        return Task.class;
    }

    @Override
    protected int getTitleResId() {
        return R.string.title_tasks;
    }

    @Override
    protected List<Task> loadCachedItems() {
        // The cached fallback reads tasks from the local database with the same filter as the
        // server request.
        return DatabaseManager.getHelper().getTasks(filter);
    }

    @Override
    public String getTitle() {
        return null;
    }

    @Override
    protected void showCreateForm() {
        // Hides the action bar and tabs and swaps the list for the form; resetCreateForm reverses
        // each of these steps.
        AppCompatActivity activity = (AppCompatActivity) getActivity();
        activity.getSupportActionBar().hide();
        activity.findViewById(R.id.layout_tabs).setVisibility(View.INVISIBLE);
        // A fresh Task is made for each opening and handed to the editor panel, so the panel's
        // settings land on the same object that buildTask later sends.
        newTask = new Task();
        listContainer.setVisibility(View.GONE);
        createContainer.setVisibility(View.VISIBLE);
        expandController.setVisibleAnimated(true, false);
        expandController.setTask(newTask);
        // The watcher below writes to whichever task backs the form, so it is added only once.
        boolean firstOpening = nameInput == null;
        nameInput = (EditText) createContainer.findViewById(R.id.name_edit);

        // The editor action and create-button listeners are set again on every opening, which
        // replaces the previous ones; a text watcher would stack instead, hence the firstOpening
        // guard.
        nameInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Done on the soft keyboard, or a hardware Enter key-down, submits the form; event
                // can be null for soft-keyboard actions, hence the null check.
                if (actionId == EditorInfo.IME_ACTION_DONE || (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
                    submitNewTask();
                    return true;
                }
                return false;
            }
        });

        if (firstOpening) nameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // resetCreateForm clears newTask before calling setText(""), which fires this
                // watcher, so the null check stops the cleared text from being written anywhere.
                if (newTask != null) {
                    newTask.name = s.toString();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
        nameInput.requestFocus();
        ViewUtils.showKeyboard(nameInput);

        View addButton = createContainer.findViewById(R.id.create_button);
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitNewTask();
            }
        });
    }

    private void resetCreateForm() {
        newTask = null;
        createContainer.setVisibility(View.GONE);
        listContainer.setVisibility(View.VISIBLE);
        nameInput.setText("");
        ((AppCompatActivity)getActivity()).getSupportActionBar().show();
        getActivity().findViewById(R.id.layout_tabs).setVisibility(View.VISIBLE);
    }

    private void submitNewTask() {
        // A name that is empty or only whitespace shows an error on the field and keeps the form
        // open with its current task.
        if (StringUtils.isBlank(nameInput.getText().toString())) {
            nameInput.setError(getString(R.string.validation_name));
            return;
        }

        ViewUtils.hideKeyboard(nameInput);
        // The request is built before the form is reset, because buildTask reads newTask and
        // nameInput, and resetCreateForm sets newTask to null.
        createTask();
        resetCreateForm();
    }

    private void loadProgressPanel() {
        View panel = getView().findViewById(R.id.summary_layout);
        // With gamification disabled, the panel is hidden and no progress or balance request is
        // made.
        if (!BundleHelper.isGamificationEnabled(getContext())) {
            panel.setVisibility(View.GONE);
            return;
        }
        panel.setVisibility(View.VISIBLE);
        TextView creditsText = (TextView)panel.findViewById(R.id.credits_text);
        TextView cardsText = (TextView)panel.findViewById(R.id.cards_text);
        TextView goldText = (TextView)panel.findViewById(R.id.gold_text);

        final ImageView titleImage = (ImageView) panel.findViewById(R.id.image_title);
        // Progress and balance are requested independently; the title image request waits for the
        // progress result because it needs currentTitleId.
        APIHelper.create(getContext()).gameficicationProgress().enqueue(new SuccessfulCallback<ProgressResponse>() {
            @Override
            protected void onSuccess(ProgressResponse data) {
                // Async callbacks do nothing once isAdded() reports false, so views are not touched
                // after the fragment is gone.
                if (!isAdded()) return;
                showProgress(data);
                // The bitmap callback gets a file name built from the title, e.g. a title of
                // Novice gives title_Novice.png, together with the avatar drawable.
                APIHelper.create(getContext()).titleImage(data.currentTitleId)
                        .enqueue(new BitmapCallback("title_" + data.currentTitle + ".png", titleImage, R.drawable.avatar));
            }
        });

        APIHelper.create(getContext()).balance().enqueue(new SuccessfulCallback<BalanceResponse>() {
            @Override
            protected void onSuccess(BalanceResponse data) {
                if (!isAdded()) return;
                // The balance is stored in preferences before the three counters are filled.
                Prefs.saveMarketBalance(getContext(), data);
                creditsText.setText(String.valueOf(data.credits));
                cardsText.setText(String.valueOf(data.cards));
                goldText.setText(String.valueOf(data.gold));
            }
        });
    }

    private void showProgress(ProgressResponse response) {
        // Stores the response for showProgressDialog. Example: experience 120, next title at 200
        // and title Novice show "120 / 200 Novice", and the bar gets totalEnergy as its maximum
        // and energy as its fill.
        progress = response;
        experienceText.setText(String.format("%d / %d %s", response.experience, response.nextTitleExperience, response.currentTitle));
        energyBar.setMax(response.totalEnergy);
        energyBar.setProgress(response.energy);
    }

    /**
     * The call is kept in createCall so that onDestroyView() can cancel it. The callback clears it on both
     * success and failure.
     */
    private void createTask() {
        Task task = buildTask();

        createCall = APIHelper.create(getContext()).taskCreate(task);
        createCall.enqueue(new TaskCreateCallback(this, task));
    }

    private Task buildTask() {
        // The form's task carries what the editor panel set; the name comes from the input.
        newTask.name = nameInput.getText().toString();
        return newTask;
    }

    private void loadOwnerTasks() {
        // Owner guarantorships are fetched on every refresh, and each result replaces the locally
        // stored set.
        APIHelper.create(getContext()).tasksOwnerGet(1, 50)
                .enqueue(new SuccessfulCallback<ListResponse<GuarantorshipUser>>() {
                    @Override
                    protected void onSuccess(ListResponse<GuarantorshipUser> data) {
                        // The save happens even when the fragment is detached. Only the adapter
                        // refresh requires isAdded().
                        saveOwnerTasks(data);
                        if (isAdded()) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
    }

    private void saveOwnerTasks(ListResponse<GuarantorshipUser> data) {
        // The stored set is cleared before the null check, so a missing response or missing data
        // array leaves no guarantorships stored.
        DatabaseManager.getHelper().clear(GuarantorshipUser.class);
        if (data == null || data.data == null)
            return;

        Logger.log("Owner tasks size: " + data.data.length);
        for (GuarantorshipUser guarantorship : data.data) {
            // Entries without a task are skipped. The flat taskId and guarantorId are copied from
            // the nested objects before saving, and guarantorId is left as it was when there is no
            // guarantor.
            if (guarantorship.task == null) {
                continue;
            }
            guarantorship.taskId = guarantorship.task.id;
            if (guarantorship.guarantor != null)
                guarantorship.guarantorId = guarantorship.guarantor.id;

            DatabaseManager.getHelper().save(guarantorship, GuarantorshipUser.class);
        }
    }

    @Override
    public void onDestroyView() {
        if (createCall != null) {
            createCall.cancel();
            createCall = null;
        }
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        // Pairs with the registration in onAttach; unregisterReceiver throws for a receiver that
        // is not registered, so the two calls must stay matched.
        getContext().unregisterReceiver(experienceReceiver);
        super.onDetach();
    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        // Only page 1 triggers the refresh; other positions only reach the base class.
        if (position == 1) {
            loader.reload();
            setupEventsPager();
            loadOwnerTasks();
            loadProgressPanel();
        }
    }

    /**
     * Pending task-creation request, package-visible so TaskCreateCallback can clear it; null when
     * none is in flight.
     */
    retrofit2.Call<ResponseTaskId> createCall;
    private void showProgressDialog() {
        // Does nothing until progress has arrived from the server or from a broadcast.
        if (progress != null) {
            EnergyRestoreFragment fragment = new EnergyRestoreFragment();
            fragment.setArguments(BundleHelper.bundleOf("param_entity", progress));
            fragment.show(getFragmentManager(), fragment.getTag());
        }
    }

    public void setupEventsPager() {
        // Rebuilt on every refresh with a new adapter and indicator binding; the loading view
        // stays visible and the pager hidden until events arrive.
        final View loadingView = eventsContainer.findViewById(R.id.loading_view);
        final ViewPager eventsPager = (ViewPager) eventsContainer.findViewById(R.id.pager);

        eventsContainer.setVisibility(View.VISIBLE);
        loadingView.setVisibility(View.VISIBLE);
        eventsPager.setVisibility(View.GONE);

        // Keeps up to five pages on each side of the current one alive.
        eventsPager.setOffscreenPageLimit(5);

        final TaskEventsAdapter taskEventsAdapter = new TaskEventsAdapter(getContext());
        eventsPager.setAdapter(taskEventsAdapter);

        CircleIndicator indicator = (CircleIndicator) eventsContainer.findViewById(R.id.indicator);
        indicator.setViewPager(eventsPager);
        // The indicator observes the adapter, so its dots follow the events passed to setEvents.
        taskEventsAdapter.registerDataSetObserver(indicator.getDataSetObserver());

        APIHelper.create(getContext()).personEvents(1, 20, 1, 1).enqueue(new SuccessfulCallback<ListResponse<PersonEvent>>() {
            @Override
            protected void onSuccess(ListResponse<PersonEvent> data) {
                if (!isAdded()) return;
                loadingView.setVisibility(View.GONE);
                eventsPager.setVisibility(View.VISIBLE);
                taskEventsAdapter.setEvents(data.data);
                // With no events the whole section is hidden, and the activity's star is set only
                // when at least one event exists.
                if (taskEventsAdapter.getCount() == 0) {
                    eventsContainer.setVisibility(View.GONE);
                }
                ((MainActivity)getActivity()).setStarred(taskEventsAdapter.getCount() != 0);
            }
        });
    }

    /**
     * Passed to the database helper as well, which filters the cached tasks by the same value.
     */
    public enum FilterPeriod {
        ALL, TODAY, DAYS_7
    }
}
