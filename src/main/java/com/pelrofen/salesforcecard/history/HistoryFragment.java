/*
 * Shows the card history screen: two custom tab labels over a TabLayout and a ViewPager whose
 * pages come from HistoryAdapter. initViews reads the start tab and the select flag from the
 * arguments set by newInstance. It fills every text from LoginViewModel.translate, falling back to
 * string resources, and then wires the pager, the tabs and the label clicks. A label click selects
 * its tab, and the tab listener recolours the labels through updateTabState. The action button
 * either leaves select mode or opens selection for the current tab.
 */
package com.pelrofen.salesforcecard.history;

import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;

public class HistoryFragment extends BaseFragment {
    private TextView syncedTab;
    private TextView failedTab;
    private TextView actionButton;
    private ViewPager viewPager;
    private TabLayout tabLayout;
    private View cancelButton;
    private View syncedIndicator;
    private View failedIndicator;
    private LoginViewModel viewModel;
    private int index;
    private boolean isSelectMode;

    /**
     * "index" picks the tab selected at start (0 or 1), and "isSelect" turns on select mode, which
     * is also passed to both history pages.
     */
    public static HistoryFragment newInstance(int index, boolean isSelect) {
        HistoryFragment fragment = new HistoryFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("index", index);
        arguments.putBoolean("isSelect", isSelect);
        fragment.setArguments(arguments);
        return fragment;
    }

    /**
     * Index 0 highlights the synced label and shows its indicator, and any other value highlights
     * the failed one. The label that is not selected takes the login_hint colour.
     */
    private void updateTabState(int index) {
        if (index == 0) {
            syncedTab.setTextColor(Color.WHITE);
            failedTab.setTextColor(getResources().getColor(R.color.login_hint));
            syncedIndicator.setVisibility(View.VISIBLE);
            failedIndicator.setVisibility(View.GONE);
        } else {
            syncedTab.setTextColor(getResources().getColor(R.color.login_hint));
            failedTab.setTextColor(Color.WHITE);
            syncedIndicator.setVisibility(View.GONE);
            failedIndicator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.back);
        // The view model is scoped to the activity, so this fragment shares one LoginViewModel,
        // and its translations, with the activity's other fragments.
        viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        // getArguments must not be null here, so the fragment has to be created through
        // newInstance.
        index = getArguments().getInt("index", 0);
        isSelectMode = getArguments().getBoolean("isSelect", false);

        cancelButton = findView(R.id.cancel);
        cancelButton.setOnClickListener(this);
        actionButton = findView(R.id.select);
        actionButton.setOnClickListener(this);
        syncedTab = findView(R.id.synced_tab);
        failedTab = findView(R.id.failed_tab);
        syncedIndicator = findView(R.id.synced_indicator);
        failedIndicator = findView(R.id.failed_indicator);

        // In select mode the cancel button shows and the action button reads as cancel. Otherwise
        // the cancel button is hidden and the action button reads as select. A null or empty
        // translation falls back to the bundled string.
        if (isSelectMode) {
            cancelButton.setVisibility(View.VISIBLE);
            String translatedText = viewModel.translate("btnCancel");
            if (TextUtils.isEmpty(translatedText)) {
                actionButton.setText(R.string.crm_cancel);
            } else {
                actionButton.setText(translatedText);
            }
        } else {
            cancelButton.setVisibility(View.GONE);
            String translatedText = viewModel.translate("textBtnSelect");
            if (TextUtils.isEmpty(translatedText)) {
                actionButton.setText(R.string.crm_select);
            } else {
                actionButton.setText(translatedText);
            }
        }

        tabLayout = findView(R.id.history_tabs);
        viewPager = findView(R.id.history_viewpager);
        HistoryAdapter adapter = new HistoryAdapter(getActivity(), getChildFragmentManager(), isSelectMode);

        String syncedTabText = viewModel.translate("titleSynchronized");
        if (TextUtils.isEmpty(syncedTabText)) {
            syncedTab.setText(R.string.crm_already_synced);
        } else {
            syncedTab.setText(syncedTabText);
        }
        String failedTabText = viewModel.translate("titleSyncFailed");
        if (TextUtils.isEmpty(failedTabText)) {
            failedTab.setText(R.string.crm_fail_to_sync);
        } else {
            failedTab.setText(failedTabText);
        }

        // The adapter has to be set before setupWithViewPager, which builds the tabs from it.
        // getTabAt(index) then needs 0 or 1; any other index returns null and select throws.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.getTabAt(index).select();
        // The first selection happens before the listener is added, so the labels are updated
        // directly here.
        updateTabState(index);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                updateTabState(position);
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The labels only select TabLayout tabs, and the tab listener plus the pager link do the
        // rest.
        syncedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(0).select();
            }
        });
        failedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabLayout.getTabAt(1).select();
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // In select mode the action button works as cancel and goes back. Otherwise it passes
            // the selected tab position to openHistorySelect.
            case R.id.select: {
                if (isSelectMode) {
                    goBack();
                } else {
                    openHistorySelect(tabLayout.getSelectedTabPosition());
                }
                break;
            }
            case R.id.back:
            case R.id.cancel: {
                goBack();
                break;
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_history;
    }


}
