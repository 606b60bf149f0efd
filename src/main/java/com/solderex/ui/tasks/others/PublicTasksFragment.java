package com.solderex.ui.tasks.others;

import android.text.TextUtils;

import com.solderex.R;
import com.solderex.base.BaseListFragment;
import com.solderex.rest.APIHelper;
import com.solderex.rest.guarantor.PublicTaskOthersResponse;
import com.solderex.rest.utils.ListResponse;
import com.solderex.rest.utils.Prefs;

/**
 * Main screen page with other users' public tasks in the languages chosen in the settings.
 */
public class PublicTasksFragment extends BaseListFragment<PublicTaskOthersResponse> {

    @Override
    protected PublicTaskOthersAdapter createAdapter() {
        // Called from onViewCreated, so the list's view is there to anchor the adapter's snackbars.
        return new PublicTaskOthersAdapter(getActivity(), getView());
    }

    @Override
    protected retrofit2.Call<ListResponse<PublicTaskOthersResponse>> createRequest() {
        String languages = TextUtils.join(",", Prefs.getTasksFilterLanguages(getContext()));
        return APIHelper.create(getContext()).tasksPublicGet(pagination.getPage(), 20, languages);
    }

    @Override
    protected Class<PublicTaskOthersResponse> getItemClass() {
        return PublicTaskOthersResponse.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.tab_public_tasks);
    }
}
