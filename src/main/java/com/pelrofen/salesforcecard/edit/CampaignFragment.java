/*
 * Lets the user choose campaigns for the card being edited and give each a status before they are
 * stored as tags. The starting choice comes from EditViewModel tags and the pool of campaigns
 * comes from LoginViewModel. One RecyclerView shows a chosen section above a search section, and
 * each row's action view moves its campaign between selectedCampaigns and searchResults. Typed
 * text is searched online through LoginViewModel when the network is up, with results delivered to
 * an observer; otherwise it filters the local list. A second page shows a copy of the choice in
 * another list, where tapping a row opens a wheel picker for its status.
 */
package com.pelrofen.salesforcecard.edit;

import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CampaignItem;
import com.pelrofen.salesforcecard.ui.WheelView;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class CampaignFragment extends BaseFragment {

    private CampaignListAdapter campaignAdapter;
    private ChosenCampaignAdapter chosenAdapter;
    private RecyclerView campaignRecycler;
    private RecyclerView chosenRecycler;
    /**
     * Working copy of the full pool less the chosen campaigns, rebuilt before each local filter or
     * reset.
     */
    private ArrayList<CampaignItem> allCampaigns = new ArrayList<>();
    /**
     * Campaigns chosen on the first page, and the source for the chosen section of
     * campaignAdapter.
     */
    private ArrayList<CampaignItem> selectedCampaigns = new ArrayList<>();
    /**
     * Snapshot of selectedCampaigns taken when the status page opens. It holds the same objects,
     * so a status picked there also changes the chosen item, and it is what gets saved as tags.
     */
    private ArrayList<CampaignItem> displayedCampaigns = new ArrayList<>();
    /**
     * Rows of the search section, always kept apart from selectedCampaigns so that no campaign
     * shows in both sections.
     */
    private ArrayList<CampaignItem> searchResults = new ArrayList<>();
    private LoginViewModel loginViewModel;
    private EditViewModel editViewModel;
    private TextView toggleButton;
    private EditText searchInput;
    private TextView titleView;
    /**
     * True while the status page is shown; the back, cancel and toggle buttons branch on it.
     */
    private boolean expanded;
    private String chooseHint;
    private String moreHint;
    private String newCampaignTitle;
    private String statusTitle;
    private String okayText;
    private String nextText;
    /**
     * Index shared between showPicker and its wheel listener; the OK handler reads it when
     * pressed.
     */
    private int selectedPosition;

    public static CampaignFragment newInstance() {
        return new CampaignFragment();
    }

    /**
     * Offline search: rebuilds the pool from the view model, drops chosen items, and keeps those
     * whose name contains the input as a case-sensitive substring. For example, "Spr" matches
     * "Spring Sale" but not "spring sale". Names that are null or empty never match.
     */
    private void filterCampaigns(String input) {
        allCampaigns.clear();
        allCampaigns.addAll(loginViewModel.getCampaigns());
        allCampaigns.removeAll(selectedCampaigns);
        searchResults.clear();
        for (CampaignItem item : allCampaigns) {
            if (!TextUtils.isEmpty(item.name) && item.name.contains(input)) {
                searchResults.add(item);
            }
        }
        campaignAdapter.notifyDataSetChanged();
    }

    /**
     * Opens a bottom sheet with a wheel of the item's comma-separated optionalStatus values. OK
     * writes the chosen value both to the row's text and to item.status. Cancel changes nothing.
     */
    private void showPicker(CampaignViewHolder holder, CampaignItem item) {
        if (TextUtils.isEmpty(item.optionalStatus)) {
            return;
        }
        String[] options = item.optionalStatus.split(",");
        // split drops trailing empty strings, so a value made only of commas, such as ",,", yields
        // zero options and no sheet is shown.
        if (options.length <= 0) {
            return;
        }
        // Starts on the first option unless the item's current status matches one. If the same
        // value is listed twice, the later index wins.
        selectedPosition = 0;
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.sales_custom_field_pick_layout, null);
        BottomSheetDialog dialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
        dialog.setContentView(contentView);
        TextView cancelButton = contentView.findViewById(R.id.click_btn_cancel);
        String cancelTitle = loginViewModel.translate("btnCancel");
        if (!TextUtils.isEmpty(cancelTitle)) {
            cancelButton.setText(cancelTitle);
        }
        TextView okButton = contentView.findViewById(R.id.tv_deal_title);
        String okTitle = loginViewModel.translate("textBtnOkay");
        if (!TextUtils.isEmpty(okTitle)) {
            okButton.setText(okTitle);
        }
        WheelView wheelView = contentView.findViewById(R.id.wheel_view);
        ArrayList<String> stringData = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            stringData.add(options[i]);
            if (item.status != null && item.status.equals(options[i])) {
                selectedPosition = i;
            }
        }
        wheelView.setData(stringData);
        wheelView.setOnItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> wheelView, String item, int pos) {
                selectedPosition = pos;
            }
        });
        wheelView.setSelectedItemPosition(selectedPosition);
        contentView.findViewById(R.id.tv_deal_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // selectedPosition is the last value set, either by the wheel listener or the
                // preselection above, so OK without scrolling keeps the current status.
                holder.valueText.setText(options[selectedPosition]);
                item.status = options[selectedPosition];
                dialog.dismiss();
            }
        });
        contentView.findViewById(R.id.click_btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Copies the chosen campaigns into the status page list. Later changes to selectedCampaigns
     * are not seen there until this runs again.
     */
    private void refreshDisplayed() {
        displayedCampaigns.clear();
        displayedCampaigns.addAll(selectedCampaigns);
        chosenAdapter.notifyDataSetChanged();
    }

    /**
     * The toggle is hidden while nothing is chosen, so the status page and saving cannot be
     * reached with an empty choice.
     */
    private void updateToggleVisibility() {
        if (selectedCampaigns.size() > 0) {
            toggleButton.setVisibility(View.VISIBLE);
        } else {
            toggleButton.setVisibility(View.GONE);
        }
    }

    /**
     * Each text takes the translation from LoginViewModel and falls back to a string resource when
     * it is empty. The search hint has no fallback and is left as the layout set it. This needs
     * loginViewModel and searchInput assigned first.
     */
    private void loadTexts() {
        String title = loginViewModel.translate("titleFieldcampaignsea");
        if (!TextUtils.isEmpty(title)) {
            searchInput.setHint(title);
        }
        String nextText = loginViewModel.translate("dropDownnext");
        if (TextUtils.isEmpty(nextText)) {
            this.nextText = getString(R.string.salesforce_next);
        } else {
            this.nextText = nextText;
        }
        String chooseHint = loginViewModel.translate("titleFieldcampaigncho");
        if (TextUtils.isEmpty(chooseHint)) {
            this.chooseHint = getString(R.string.salesforce_choosing_campaigns);
        } else {
            this.chooseHint = chooseHint;
        }
        String more = loginViewModel.translate("titleFieldcampaignmore");
        if (TextUtils.isEmpty(more)) {
            this.moreHint = getString(R.string.salesforce_more_campaigns);
        } else {
            this.moreHint = more;
        }
        String newTitle = loginViewModel.translate("Dialognewchcam");
        if (TextUtils.isEmpty(newTitle)) {
            this.newCampaignTitle = getString(R.string.salesforce_new_campaign);
        } else {
            this.newCampaignTitle = newTitle;
        }
        String status = loginViewModel.translate("DialognewStatus");
        if (TextUtils.isEmpty(status)) {
            this.statusTitle = getString(R.string.salesforce_status);
        } else {
            this.statusTitle = status;
        }
        String okayText = loginViewModel.translate("textBtnOkay");
        if (TextUtils.isEmpty(okayText)) {
            this.okayText = getString(R.string.salesforce_tv_okay);
        } else {
            this.okayText = okayText;
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.sales_card_edit_campaign_layout;
    }

    /**
     * Order matters: the views and both view models must exist before loadTexts and the list setup
     * run. The chosen tags are loaded before searchResults is cut down, so the search section
     * starts as the pool minus those tags.
     */
    @Override
    public void initViews() {
        bindClickById(R.id.btn_cancel);
        bindClickById(R.id.iv_back);
        bindClickById(R.id.iv_hide_keyboard);
        titleView = findView(R.id.tv_title);
        toggleButton = findView(R.id.tv_toggle);
        toggleButton.setOnClickListener(this);
        searchInput = findView(R.id.et_search);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        campaignRecycler = findView(R.id.rv_campaigns);
        chosenRecycler = findView(R.id.rv_chosen);
        // Fills the title and toggle strings used on the next two lines and later by onClick.
        loadTexts();
        titleView.setText(newCampaignTitle);
        toggleButton.setText(nextText);
        allCampaigns.clear();
        allCampaigns.addAll(loginViewModel.getCampaigns());
        selectedCampaigns.clear();
        searchResults.clear();
        selectedCampaigns.addAll(editViewModel.getTags());
        searchResults.addAll(allCampaigns);
        searchResults.removeAll(selectedCampaigns);
        updateToggleVisibility();
        expanded = false;
        campaignAdapter = new CampaignListAdapter();
        campaignRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        campaignRecycler.setAdapter(campaignAdapter);
        chosenAdapter = new ChosenCampaignAdapter();
        chosenRecycler.setLayoutManager(new LinearLayoutManager(getContext()));
        chosenRecycler.setAdapter(chosenAdapter);
        // Clearing the field does nothing here. The list keeps its last results until Enter or
        // Send is pressed on an empty field.
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String input = s.toString().trim();
                if (!TextUtils.isEmpty(input)) {
                    // With no attached activity, or no network, the search falls back to the local
                    // filter.
                    if (getActivity() != null && CommonUtils.isNetworkAvailable(getActivity())) {
                        loginViewModel.campaignSearch(input);
                    } else {
                        filterCampaigns(input);
                    }
                }
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard's Send comes without a key event and searches at once. A hardware
                // Enter sends key down and key up; both are consumed, but the search runs only on
                // ACTION_UP, so one press searches once.
                boolean imeSend = event == null && actionId == EditorInfo.IME_ACTION_SEND;
                if (imeSend || event != null && (actionId == EditorInfo.IME_ACTION_SEND || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (imeSend || event.getAction() == KeyEvent.ACTION_UP) {
                        String input = searchInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(input)) {
                            if (getActivity() != null && CommonUtils.isNetworkAvailable(getActivity())) {
                                loginViewModel.campaignSearch(input);
                            } else {
                                filterCampaigns(input);
                            }
                        } else {
                            // An empty search restores the full pool minus the chosen campaigns,
                            // undoing any earlier filter.
                            allCampaigns.clear();
                            allCampaigns.addAll(loginViewModel.getCampaigns());
                            allCampaigns.removeAll(selectedCampaigns);
                            searchResults.clear();
                            searchResults.addAll(allCampaigns);
                            campaignAdapter.notifyDataSetChanged();
                        }
                        LogUtil.logDebug("campaignSearch event = " + event + " actionId = " + actionId + " input = " + input);
                    }
                    // Key events that match are consumed even when they do not run a search, such
                    // as key down, so the editor does not act on them too.
                    return true;
                } else {
                    return false;
                }
            }
        });
        // Online search results arrive here. An empty list empties the results, so a search with
        // no matches shows none.
        loginViewModel.getCampaignSearchResults().observe(getViewLifecycleOwner(), new Observer<ArrayList<CampaignItem>>() {
            @Override
            public void onChanged(ArrayList<CampaignItem> campaignItems) {
                searchResults.clear();
                searchResults.addAll(campaignItems);
                // Results are new items, so the chosen ones are matched by campaign id.
                for (CampaignItem chosen : selectedCampaigns) {
                    for (java.util.Iterator<CampaignItem> it = searchResults.iterator(); it.hasNext(); ) {
                        // TextUtils.equals counts two null ids as equal, so a chosen campaign with
                        // no id removes every result that also has none.
                        if (TextUtils.equals(it.next().campaignId, chosen.campaignId)) {
                            it.remove();
                        }
                    }
                }
                campaignAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // btn_cancel and iv_back share one case. On the status page they only return to the
        // selection page; otherwise they leave through goBack.
        switch (v.getId()) {
            case R.id.btn_cancel:
            case R.id.iv_back: {
                if (expanded) {
                    expanded = false;
                    titleView.setText(newCampaignTitle);
                    toggleButton.setText(nextText);
                    chosenRecycler.setVisibility(View.GONE);
                } else {
                    goBack();
                }
                break;
            }
            case R.id.iv_hide_keyboard: {
                CommonUtils.hideKeyboard(searchInput);
                break;
            }
            // This works in two steps. The first press switches to the status page with the chosen
            // list. The second saves the shown campaigns as tags, marks editing finished and calls
            // goBack.
            case R.id.tv_toggle: {
                if (expanded) {
                    // Saves displayedCampaigns, the snapshot with its edited statuses, not the
                    // live selectedCampaigns list.
                    editViewModel.setTags(displayedCampaigns);
                    editViewModel.setFinishState(true);
                    goBack();
                } else {
                    expanded = true;
                    titleView.setText(statusTitle);
                    toggleButton.setText(okayText);
                    chosenRecycler.setVisibility(View.VISIBLE);
                    refreshDisplayed();
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Row of the status page list: the campaign name and its status text.
     */
    static class CampaignViewHolder extends RecyclerView.ViewHolder {

        public TextView nameText;
        public TextView valueText;

        public CampaignViewHolder(@NonNull View itemView) {
            super(itemView);
            nameText = itemView.findViewById(R.id.et_name);
            valueText = itemView.findViewById(R.id.et_value);
            itemView.findViewById(R.id.view_delete);
        }
    }

    /**
     * Row of the selection list; label holds a name or a section header, and actionView moves the
     * campaign between sections.
     */
    static class ActionViewHolder extends RecyclerView.ViewHolder {

        public TextView label;
        public View actionView;

        public ActionViewHolder(@NonNull View itemView) {
            super(itemView);
            label = itemView.findViewById(R.id.et_name);
            actionView = itemView.findViewById(R.id.view_delete);
        }
    }

    /**
     * Lists displayedCampaigns. Tapping a row opens showPicker for that item with its holder, so
     * the new status is shown at once without rebinding.
     */
    class ChosenCampaignAdapter extends RecyclerView.Adapter<CampaignViewHolder> {

        @NonNull
        @Override
        public CampaignViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sales_card_edit_list_item_campaign, parent, false);
            return new CampaignViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CampaignViewHolder holder, int position) {
            // A null or empty name or status shows as blank, so a recycled row keeps no old text.
            CampaignItem item = displayedCampaigns.get(position);
            if (TextUtils.isEmpty(item.name)) {
                holder.nameText.setText("");
            } else {
                holder.nameText.setText(item.name);
            }
            if (TextUtils.isEmpty(item.status)) {
                holder.valueText.setText("");
            } else {
                holder.valueText.setText(item.status);
            }
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPicker(holder, item);
                }
            });
        }

        @Override
        public int getItemCount() {
            return displayedCampaigns.size();
        }

    }

    /**
     * Flattens both sections into one list with four view types. Type 0 is the chosen header, 2 a
     * chosen item, 1 the more campaigns header and 3 a search result. Each header appears only
     * when its section is not empty.
     */
    class CampaignListAdapter extends RecyclerView.Adapter<ActionViewHolder> {

        @NonNull
        @Override
        public ActionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Types 0 and 1 (headers) use one layout and type 2 another; type 3 falls to the
            // default layout set here.
            int layoutId = R.layout.salesforce_card_edit_list_item;
            switch (viewType) {
                case 0:
                case 1: {
                    layoutId = R.layout.salesforce_card_edit_list_item_action;
                    break;
                }
                case 2: {
                    layoutId = R.layout.sales_card_edit_list_item_title;
                    break;
                }
                default: {
                    break;
                }
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new ActionViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ActionViewHolder holder, int position) {
            int viewType = getItemViewType(position);
            // Chosen items start after the one header at position 0, so position 1 maps to index
            // 0.
            if (viewType == 2) {
                // 选中的活动
                CampaignItem item = selectedCampaigns.get(position - 1);
                holder.label.setText(item.name);
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The item goes back to the end of the search section, not to its earlier
                        // place. The whole list is refreshed because both sections and the header
                        // rows shift.
                        searchResults.add(item);
                        selectedCampaigns.remove(item);
                        updateToggleVisibility();
                        campaignAdapter.notifyDataSetChanged();
                    }
                });
            } else if (viewType == 3) {
                // 查找列表
                int offset = selectedCampaigns.size() > 0 ? 2 : 1;
                // Skips the chosen items and the headers before them: two headers when something
                // is chosen, else one. With 2 chosen, position 5 gives 5 - 2 - 2 = 1, the second
                // result. With none chosen, position 3 gives 3 - 0 - 1 = 2.
                int searchIndex = position - selectedCampaigns.size() - offset;
                CampaignItem item = searchResults.get(searchIndex);
                holder.label.setText(item.name);
                holder.actionView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Adding the first chosen item also adds the chosen header and shows the
                        // toggle, so every position shifts and only a full refresh fits.
                        selectedCampaigns.add(item);
                        searchResults.remove(item);
                        updateToggleVisibility();
                        campaignAdapter.notifyDataSetChanged();
                    }
                });
            } else if (viewType == 0) {
                // 已选标题
                holder.label.setText(chooseHint);
            } else if (viewType == 1) {
                // 更多活动标题
                holder.label.setText(moreHint);
            }
        }

        /**
         * Items of both sections plus one header per non-empty section. For example, 2 chosen and
         * 3 results give 2 + 3 + 1 + 1 = 7; with both empty the list has no rows.
         */
        @Override
        public int getItemCount() {
            return selectedCampaigns.size() + searchResults.size() + (selectedCampaigns.size() > 0 ? 1 : 0) + (searchResults.size() > 0 ? 1 : 0);
        }

        @Override
        public int getItemViewType(int position) {
            // With chosen items the order is header 0, chosen items at 1 to size, the more header
            // at size + 1, then results. When there are no results the count stops before size +
            // 1, so that header never appears.
            if (selectedCampaigns.size() > 0) {
                if (position == 0) {
                    return 0;
                } else if (position < selectedCampaigns.size() + 1) {
                    return 2;
                } else if (position == selectedCampaigns.size() + 1) {
                    return 1;
                } else {
                    return 3;
                }
            } else {
                // With nothing chosen, position 0 can only be reached when results exist, and it
                // is the more header.
                if (position == 0) {
                    return 1;
                } else {
                    return 3;
                }
            }
        }

    }

}
