/*
 * Lists one tab of saved cards, either read-only, where tapping a card opens it for editing, or in
 * select mode, where picked cards can be synced, exported or deleted. Cards arrive through
 * setItems into allItems. The search box and the sort menu rebuild filteredItems from allItems,
 * and both the adapter and the sticky section headers read filteredItems by position. getLayoutId
 * reads the newInstance arguments, so it must run before initViews. Sync and export may show an
 * upgrade sheet or a login page instead of acting, and every dialog is dropped in onPause.
 */
package com.pelrofen.salesforcecard.history;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.sync.SyncViewModel;
import com.pelrofen.salesforcecard.ui.Decoration;
import com.pelrofen.salesforcecard.ui.StickyDecoration;
import com.pelrofen.salesforcecard.ui.DropDownPopup;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class HistoryDetailFragment extends BaseFragment {
    private RecyclerView recyclerView;
    private EditText searchInput;
    private TextView selectAllText;
    private TextView syncText;
    private TextView syncIcon;
    private TextView saveIcon;
    private TextView saveMobileText;
    private TextView deleteText;
    private TextView deleteIcon;
    private TextView errorText;
    private TextView sortLabel;
    private View sortButton;
    private View emptyView;
    private DropDownPopup sortDialog;
    private AlertDialog deleteDialog;
    private BottomSheetDialog upgradeSheet;
    private AlertDialog emailDialog;
    private AlertDialog exportDialog;
    private HistoryViewModel historyViewModel;
    private EditViewModel editViewModel;
    private LoginViewModel loginViewModel;
    private SyncViewModel syncViewModel;
    private HistoryAdapter adapter;
    /**
     * 0 picks the synced-cards LiveData, loadCards(2L) and the green create/update status; any
     * other value picks the pending cards, loadCards(3L) and the red failure text.
     */
    private int tabIndex;
    /**
     * Fixed for the fragment's life by the arguments. It chooses the page layout, the row layout,
     * which action views are looked up, and what a row tap does.
     */
    private boolean isSelectMode;
    /**
     * True when the saved name style is 0. The last name then goes in the main name view and the
     * first name in the second one; otherwise the two swap.
     */
    private boolean lastNameFirst;
    /**
     * These labels are filled by applyLocalizedTexts from translations, falling back to string
     * resources when a translation is empty. The first three feed the section headers, the other
     * four the status chip of tab 0.
     */
    private String momentLabel;
    private String thisWeekLabel;
    private String moreThanLabel;
    private String createLeadLabel;
    private String updateLeadLabel;
    private String createContactLabel;
    private String updateContactLabel;
    /**
     * 0 sorts by time and 1 by headChar. sortItems stores it, the header provider and both search
     * paths read it, and setItems resets it to 0.
     */
    private int sortType = 0;

    /**
     * Holds the last list given to setItems in the order it arrived. It is never sorted, and each
     * search starts again from it, so one search never narrows another.
     */
    private ArrayList<CardItem> allItems = new ArrayList<>();
    /**
     * The list the adapter shows and the header provider titles. It is a subset of allItems picked
     * by the search and sorted in place, so the adapter must be notified after every change.
     */
    private ArrayList<CardItem> filteredItems = new ArrayList<>();
    /**
     * Holds the picked cards. Search never clears it, so a card hidden by the current query can
     * stay selected and still be included in sync, export or delete. setItems, deleteSelected and
     * the select-all toggle clear it.
     */
    private ArrayList<CardItem> selectedItems = new ArrayList<>();

    /**
     * An inner class, so it reads the fragment's lists and flags directly. Any change to
     * filteredItems, selectedItems or the labels reaches the screen only after a notify call.
     */
    class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {
        private Context context;

        public HistoryAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // Positions index filteredItems, not allItems, so a stale notify after the list
            // shrinks could ask for a missing position.
            CardItem item = filteredItems.get(position);
            if (lastNameFirst) {
                holder.bindText(holder.nameText, item.lastName);
                holder.bindText(holder.subtitleText, item.firstName);
            } else {
                holder.bindText(holder.nameText, item.firstName);
                holder.bindText(holder.subtitleText, item.lastName);
            }
            holder.bindText(holder.titleText, item.title);
            holder.bindText(holder.companyText, item.company);
            // On tab 0 the chip picks one of four labels from cardType and isEdit. Example: a Lead
            // with isEdit true shows updateLeadLabel; a card whose cardType is anything else,
            // including null (the equals call is on the literal), shows a contact label.
            if (tabIndex == 0) {
                holder.statusText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color4_500));
                holder.statusText.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_green));
                if ("Lead".equals(item.cardType)) {
                    holder.statusText.setText(item.isEdit ? updateLeadLabel : createLeadLabel);
                } else {
                    holder.statusText.setText(item.isEdit ? updateContactLabel : createContactLabel);
                }
            } else {
                holder.statusText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color5_500));
                holder.statusText.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_item_red));
                // On the other tab the chip shows the card's failure message instead. safeString
                // is given the null case.
                holder.statusText.setText(CommonUtils.safeString(item.failMessage));
            }

            // The card image is located by time, so that value also acts as the image key.
            String filePath = historyViewModel.getImagePath(item.time);
            com.bumptech.glide.Glide.with(context).load(filePath).into(holder.avatarView);

            // Select mode marks the row from selectedItems.contains, which uses CardItem.equals,
            // so two equal cards share one selected state.
            if (isSelectMode) {
                if (selectedItems.contains(item)) {
                    holder.actionText.setText(R.string.action_selected);
                    holder.actionText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color1_500));
                } else {
                    holder.actionText.setText(R.string.action_unselected);
                    holder.actionText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color10_500));
                }
                // The listener is set again on each bind and captures the item of this bind, so a
                // recycled holder always acts on the card it now shows.
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap flips this one card and repaints only this row's label, not the
                        // whole list. The action bar is then recoloured from whether anything at
                        // all is still selected.
                        if (selectedItems.contains(item)) {
                            selectedItems.remove(item);
                            holder.actionText.setText(R.string.action_unselected);
                            holder.actionText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color10_500));
                        } else {
                            selectedItems.add(item);
                            holder.actionText.setText(R.string.action_selected);
                            holder.actionText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color1_500));
                        }
                        if (selectedItems.size() > 0) {
                            updateActionColors(true);
                        } else {
                            updateActionColors(false);
                        }
                    }
                });
            } else {
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The edit model is emptied first, so the edit screen receives only this
                        // single card.
                        editViewModel.clearCards();
                        editViewModel.addCard(item);
                        openEdit(false, false);
                    }
                });
            }
        }

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            // The row layout follows isSelectMode, which cannot change during the fragment's life,
            // so the adapter needs just one view type.
            int layoutId = isSelectMode ? R.layout.item_select_history : R.layout.item_display_mode;
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(layoutId, viewGroup, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
    }

    /**
     * Caches the row's views once per holder. The ids do not match the field names: subtitleText
     * is tv_company, companyText is tv_model, statusText is tv_type and actionText is tv_user.
     */
    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameText;
        public TextView subtitleText;
        public TextView titleText;
        public TextView companyText;
        public TextView statusText;
        public TextView actionText;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.img_avatar);
            nameText = itemView.findViewById(R.id.tv_name);
            subtitleText = itemView.findViewById(R.id.tv_company);
            titleText = itemView.findViewById(R.id.tv_title);
            companyText = itemView.findViewById(R.id.tv_model);
            statusText = itemView.findViewById(R.id.tv_type);
            actionText = itemView.findViewById(R.id.tv_user);
        }

        /**
         * Every text goes through safeString, so a null field of a card is left to that helper
         * rather than passed to setText.
         */
        public void bindText(TextView textView, String value) {
            textView.setText(CommonUtils.safeString(value));
        }
    }

    /**
     * Passes the tab index and the select-mode flag as arguments. getLayoutId reads them back and
     * expects them to be there, so the fragment should be created here.
     */
    public static HistoryDetailFragment newInstance(int index, boolean isSelect) {
        HistoryDetailFragment fragment = new HistoryDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("index", index);
        bundle.putBoolean("isSelect", isSelect);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public int getLayoutId() {
        // Besides returning the layout, this stores tabIndex and isSelectMode, which initViews and
        // the adapter rely on. It therefore has to run before initViews.
        tabIndex = getArguments().getInt("index", 0);
        isSelectMode = getArguments().getBoolean("isSelect", false);
        return isSelectMode ? R.layout.fg_select_history_detail : R.layout.fg_display_mode_history_detail;
    }

    @Override
    public void initViews() {
        // The back, sort and search controls exist in both layouts. The select-mode action views
        // are looked up only in select mode, so they stay null in display mode.
        bindClickById(R.id.btn_back);
        sortButton = findView(R.id.llay_sort);
        sortButton.setOnClickListener(this);
        bindClickById(R.id.img_search);
        if (isSelectMode) {
            bindClickById(R.id.llay_open);
            bindClickById(R.id.llay_sync);
            bindClickById(R.id.llay_export);
            bindClickById(R.id.llay_delete);
            selectAllText = findView(R.id.tv_all);
            selectAllText.setOnClickListener(this);
            syncIcon = findView(R.id.tv_sync);
            syncText = findView(R.id.tv_sync_select);
            saveIcon = findView(R.id.tv_save);
            saveMobileText = findView(R.id.tv_save_select);
            deleteIcon = findView(R.id.tv_delete);
            deleteText = findView(R.id.tv_delete_select);
        }
        errorText = findView(R.id.tv_error);
        sortLabel = findView(R.id.tv_sort);
        searchInput = findView(R.id.et_search);

        lastNameFirst = AppPreferences.getNameStyle(getActivity()) == 0;
        // The view models come from the activity, so other fragments of the same activity share
        // these instances and their data.
        historyViewModel = new ViewModelProvider(requireActivity()).get(HistoryViewModel.class);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        // initialize runs before applyLocalizedTexts, because that method fetches every label
        // through this model's translate.
        loginViewModel.initialize(requireActivity().getApplicationContext());
        syncViewModel = new ViewModelProvider(requireActivity()).get(SyncViewModel.class);

        // Needs searchInput, sortLabel, errorText and, in select mode, the action texts looked up
        // above, so it cannot move before those lookups.
        applyLocalizedTexts();

        recyclerView = findView(R.id.rv);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter keeps the activity as its context, and Glide uses it to load row images.
        adapter = new HistoryAdapter(getActivity());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Section headers: by age when sorted by date, by initial letter when sorted by name
        StickyDecoration.Builder builder = StickyDecoration.Builder.of(new Decoration.TitleProvider() {
            @Override
            public String getTitle(int position) {
                // Out-of-range positions and any sortType other than 0 or 1 give null, which the
                // decoration receives as the header title.
                if (filteredItems.size() > position && position > -1) {
                    if (sortType == 0) {
                        long time = filteredItems.get(position).time;
                        // time is compared with System.currentTimeMillis(), so it is in
                        // epoch milliseconds. Three hours is 3 * 60 * 60 * 1000 = 10,800,000 ms. A
                        // card younger than that gets the moment header even if the week start
                        // falls inside those hours.
                        if (System.currentTimeMillis() - time < 3L * 60 * 60 * 1000) {
                            return momentLabel;
                        }
                        // Cards three hours old or more are split at
                        // CommonUtils.getWeekStartTime(): later than it means this week, otherwise
                        // the older label.
                        if (time > CommonUtils.getWeekStartTime()) {
                            return thisWeekLabel;
                        }
                        return moreThanLabel;
                    } else if (sortType == 1) {
                        String name = filteredItems.get(position).headChar;
                        // The letter test uses the first code point, so a letter outside the basic
                        // range still counts. Example: headChar "7", an empty string or null all
                        // get the "#" header.
                        boolean isTitle = name != null && name.length() > 0
                                && Character.isLetter(name.codePointAt(0));
                        // The whole headChar is used as the title, not just its first character,
                        // so cards are grouped only when their headChar strings are equal.
                        return isTitle ? name : "#";
                    }
                }
                return null;
            }
        });
        // Header sizes are given in dp and sp and converted with the screen's display metrics, so
        // they scale with density.
        builder.setBackgroundColor(Color.WHITE);
        builder.setRightMargin(CommonUtils.dpToPx(12, metrics));
        builder.setHeaderHeight(CommonUtils.dpToPx(20, metrics));
        builder.setTextColor(0xFF969FA2);
        builder.setTextSize(CommonUtils.spToPx(13, metrics));
        builder.setTextLeftMargin(CommonUtils.dpToPx(12, metrics));
        recyclerView.addItemDecoration(builder.build());
        recyclerView.setAdapter(adapter);

        // Select mode reads each LiveData once with getValue and registers no observer. Later
        // changes do not reach this list, and a null value leaves it empty because setItems
        // ignores null.
        if (isSelectMode) {
            if (tabIndex == 0) {
                setItems(historyViewModel.getSyncedCards().getValue());
            } else {
                setItems(historyViewModel.getPendingCards().getValue());
            }
        } else {
            if (tabIndex == 0) {
                // Display mode observes for the life of the view. Each emission goes through
                // setItems, which clears the selection and resets the sort to date order.
                historyViewModel.getSyncedCards().observe(getViewLifecycleOwner(), new Observer<ArrayList<CardItem>>() {
                    @Override
                    public void onChanged(ArrayList<CardItem> cardItems) {
                        setItems(cardItems);
                    }
                });
                // loadCards is then asked to fill the observed data; deleteSelected reloads with
                // the same tab argument.
                historyViewModel.loadCards(2L);
            } else {
                historyViewModel.getPendingCards().observe(getViewLifecycleOwner(), new Observer<ArrayList<CardItem>>() {
                    @Override
                    public void onChanged(ArrayList<CardItem> cardItems) {
                        setItems(cardItems);
                    }
                });
                historyViewModel.loadCards(3L);
            }
        }

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The query is trimmed, so a query of only spaces restores the full list.
                // Otherwise a card is kept when either the name match or the detail match accepts
                // it, and the result is sorted again with the current sortType, since allItems is
                // unsorted.
                String query = editable.toString().trim();
                filteredItems.clear();
                if (TextUtils.isEmpty(query)) {
                    filteredItems.addAll(allItems);
                } else {
                    for (CardItem item : allItems) {
                        if (CommonUtils.matchesName(item, query) || CommonUtils.matchesDetail(item, query)) {
                            filteredItems.add(item);
                        }
                    }
                }
                sortItems(sortType);
                adapter.notifyDataSetChanged();
            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
                // The event must be non-null even for IME_ACTION_SEND. An editor action that
                // arrives with a null event returns false and is left to default handling.
                if (event != null && (actionId == EditorInfo.IME_ACTION_SEND
                        || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Both the key-down and the key-up are consumed by returning true, but only
                    // the up event runs the filter, so one press of Enter filters once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        String query = searchInput.getText().toString().trim();
                        filteredItems.clear();
                        if (TextUtils.isEmpty(query)) {
                            filteredItems.addAll(allItems);
                        } else {
                            for (CardItem item : allItems) {
                                if (CommonUtils.matchesName(item, query) || CommonUtils.matchesDetail(item, query)) {
                                    filteredItems.add(item);
                                }
                            }
                        }
                        sortItems(sortType);
                        adapter.notifyDataSetChanged();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Dispatches every view bound to this listener in initViews. The select-mode ids are only
        // ever bound in select mode, so in display mode only sort, search and back can arrive.
        switch (view.getId()) {
            case R.id.llay_sync:
                onSyncClick();
                break;
            case R.id.llay_delete:
                onDeleteClick();
                break;
            case R.id.llay_export:
                onExportClick();
                break;
            case R.id.llay_open:
                openChatter();
                break;
            case R.id.llay_sort:
                showSortDialog(view);
                break;
            case R.id.tv_all:
                toggleSelectAll();
                break;
            case R.id.img_search:
                CommonUtils.showKeyboard(searchInput);
                break;
            case R.id.btn_back:
                goBack();
                break;
            default:
                break;
        }
    }

    /**
     * Sorts filteredItems in place and does not notify the adapter; callers do that. sortType is
     * saved even when the list is too short to sort, so later searches keep the choice.
     */
    public void sortItems(int type) {
        sortType = type;
        if (filteredItems.size() > 1) {
            Collections.sort(filteredItems, new Comparator<CardItem>() {
                @Override
                public int compare(CardItem item1, CardItem item2) {
                    // The comparator uses the type argument captured at this call, not the field,
                    // so it stays fixed for the whole sort.
                    if (type == 0) {
                        // compare gets item2 before item1, which reverses its order. The same
                        // reversed time order breaks every tie below and applies to any type other
                        // than 0 or 1.
                        return CommonUtils.compare(item2.time, item1.time);
                    }
                    // Name order puts headChar values that start with a letter first, ordered by
                    // String.compareTo, which is case-sensitive. Values that are null, empty or
                    // start with a non-letter go last, ordered by time. This matches the "#"
                    // header in the title provider, so the non-letter group forms one block at the
                    // end.
                    if (type == 1) {
                        boolean valid1 = item1.headChar != null && item1.headChar.length() > 0
                                && Character.isLetter(item1.headChar.codePointAt(0));
                        boolean valid2 = item2.headChar != null && item2.headChar.length() > 0
                                && Character.isLetter(item2.headChar.codePointAt(0));
                        if (valid1 && !valid2) {
                            return -1;
                        }
                        if (!valid1 && valid2) {
                            return 1;
                        }
                        if (!valid1 && !valid2) {
                            return CommonUtils.compare(item2.time, item1.time);
                        }
                        // Equal headChar strings fall back to time order, so cards under one
                        // header keep the same order as in date sort.
                        if (item1.headChar.equals(item2.headChar)) {
                            return CommonUtils.compare(item2.time, item1.time);
                        }
                        // Example: headChar "B" (code 66) sorts before "a" (code 97), and each
                        // gets its own header.
                        return item1.headChar.compareTo(item2.headChar);
                    }
                    return CommonUtils.compare(item2.time, item1.time);
                }
            });
        }
    }

    private void onExportClick() {
        // Export does nothing with an empty selection and checks only canUseService, not login.
        // Without service access the upgrade sheet is shown.
        if (selectedItems.size() > 0) {
            if (loginViewModel.canUseService()) {
                showExportDialog();
            } else {
                showUpgradeSheet();
            }
        }
    }

    private void onDeleteClick() {
        if (selectedItems.size() > 0) {
            showDeleteDialog();
        }
    }

    /**
     * Order of checks: not logged in goes to the Salesforce sign-in page, logged in without service access gets the
     * upgrade sheet, otherwise the selection goes to sync.
     */
    private void onSyncClick() {
        // An empty selection makes the sync control do nothing at all.
        if (selectedItems.size() > 0) {
            if (loginViewModel.isLoggedIn()) {
                if (loginViewModel.canUseService()) {
                    syncViewModel.setItems(selectedItems);
                    openSync(false, false);
                } else {
                    showUpgradeSheet();
                }
            } else {
                openLogin(0);
            }
        }
    }

    private void openChatter() {
        // Launches another installed app by its package name through CommonUtils.launchApp.
        CommonUtils.launchApp(getActivity(), "com.salesforce.chatter");
    }

    private void showSortDialog(View anchor) {
        // The window is dimmed before the popup shows. The dismiss listener below is what undims
        // it, so a path that closed the popup without firing that listener would leave it dimmed.
        dimWindow();
        DropDownPopup.Builder builder = new DropDownPopup.Builder(getActivity());
        builder.setAnchorView(anchor);
        builder.setGravity(Gravity.BOTTOM);
        builder.setFocusable(true);
        builder.setClippingEnabled(false);
        builder.setTouchable(true);
        builder.setContentView(R.layout.dialog_select_sort);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int width = CommonUtils.dpToPx(135, metrics);
        builder.setWidth(width);
        builder.setOutsideTouchable(true);
        // Dismissing the popup in any way, including a tap outside it, runs undimWindow().
        builder.setOnDismissListener(new DropDownPopup.OnDismissListener() {
            @Override
            public void onDismiss(DropDownPopup popup) {
                undimWindow();
            }
        });
        // A new popup is built on each open and replaces the field, so dismissSortDialog always
        // closes the latest one.
        sortDialog = builder.build();
        TextView createText = sortDialog.findViewById(R.id.tv_create_time);
        // An empty translation leaves the layout's own text in place; the same rule holds for
        // every translated label in this class unless it has an explicit fallback.
        String createLabel = loginViewModel.translate("dropDownCreateDate");
        if (!TextUtils.isEmpty(createLabel)) {
            createText.setText(createLabel);
        }
        TextView nameText = sortDialog.findViewById(R.id.tv_name);
        String nameLabel = loginViewModel.translate("dropDownName");
        if (!TextUtils.isEmpty(nameLabel)) {
            nameText.setText(nameLabel);
        }
        sortDialog.findViewById(R.id.llay_create_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check covers the case where dismissSortDialog has already cleared the field.
                // Dismissing before sorting lets the undim run as the list is redrawn.
                if (sortDialog != null) {
                    sortDialog.dismiss();
                    sortItems(0);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        sortDialog.findViewById(R.id.llay_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (sortDialog != null) {
                    sortDialog.dismiss();
                    sortItems(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        // Only the date and name options are offered, matching the two sort types sortItems knows.
        sortDialog.findViewById(R.id.llay_company).setVisibility(View.GONE);
        sortDialog.show();
    }

    private void showSendMailDialog() {
        // A new dialog is built on each call, so the text and the input start fresh every time.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_send_mail, null);
        emailDialog = new AlertDialog.Builder(getContext()).setView(contentView).create();
        TextView titleText = contentView.findViewById(R.id.tv_title);
        String titleLabel = loginViewModel.translate("titlePlanPrice");
        if (!TextUtils.isEmpty(titleLabel)) {
            titleText.setText(titleLabel);
        }
        TextView questionText = contentView.findViewById(R.id.tv_email);
        String tipLabel = loginViewModel.translate("texUserEmail");
        if (!TextUtils.isEmpty(tipLabel)) {
            questionText.setText(tipLabel);
        }
        TextView sendText = contentView.findViewById(R.id.tv_sure);
        String sendLabel = loginViewModel.translate("btnSendMail");
        if (!TextUtils.isEmpty(sendLabel)) {
            sendText.setText(sendLabel);
        }
        EditText emailInput = contentView.findViewById(R.id.et_job);
        // The keyboard request is posted with a 500 ms delay, so it runs after show() at the end
        // of this method has put the dialog on screen.
        emailInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(emailInput);
            }
        }, 500);
        contentView.findViewById(R.id.tv_sure).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String email = emailInput.getText().toString().trim();
                LogUtil.logError("click email " + email);
                // An empty address sends no quote request, but the keyboard is still hidden and
                // the dialog still closes.
                if (!TextUtils.isEmpty(email)) {
                    loginViewModel.requestQuote(email);
                }
                CommonUtils.hideKeyboard(emailInput);
                dismissEmailDialog();
            }
        });
        contentView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CommonUtils.hideKeyboard(emailInput);
                dismissEmailDialog();
            }
        });
        // Neither a tap outside nor the back key closes this dialog. Only the send and close
        // controls, or onPause, do.
        emailDialog.setCanceledOnTouchOutside(false);
        emailDialog.setCancelable(false);
        emailDialog.show();
    }

    private void showDeleteDialog() {
        // The dialog is built once and reused until dismissDeleteDialog clears the field, so its
        // texts are the translations fetched at first build.
        if (deleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String titleText = loginViewModel.translate("dialogHistoryDelTitle");
            String messageText = loginViewModel.translate("dialogHistoryDelSupportingText");
            String cancelText = loginViewModel.translate("btnCancel");
            String confirmText = loginViewModel.translate("tabBarDelete");
            // Translations are used only when all four are non-empty; if any one is empty, all
            // four texts come from string resources, so the dialog never mixes the two sources.
            if (!TextUtils.isEmpty(titleText) && !TextUtils.isEmpty(messageText)
                    && !TextUtils.isEmpty(cancelText) && !TextUtils.isEmpty(confirmText)) {
                builder.setTitle(titleText);
                builder.setMessage(messageText);
                builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(confirmText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The delete runs before the dialog closes, so the list and the action bar
                        // are already updated when it disappears.
                        deleteSelected();
                        dialog.dismiss();
                    }
                });
            } else {
                builder.setTitle(R.string.dialog_history_del_title);
                builder.setMessage(R.string.dialog_history_del_text);
                builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.select_delete_text, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelected();
                        dialog.dismiss();
                    }
                });
            }
            deleteDialog = builder.create();
        }
        deleteDialog.show();
    }

    /**
     * The loop removes from filteredItems while iterating selectedItems, which are separate lists,
     * so iteration is not disturbed. The selection is cleared only afterwards. The page's list is
     * then reloaded after the deletes, so the History tab drops the deleted cards too.
     */
    private void deleteSelected() {
        // Removal from both lists uses CardItem.equals, and each selected card is also deleted in
        // the history model by its id.
        for (CardItem item : selectedItems) {
            filteredItems.remove(item);
            allItems.remove(item);
            historyViewModel.deleteCard(item.id);
        }
        selectedItems.clear();
        adapter.notifyDataSetChanged();
        // After the clear the selection is empty, so save and delete dim and areAllItemsUnsynced
        // returns false, which dims sync too.
        updateActionColors(false);
        // Picks the same loadCards argument that initViews used for this tab.
        historyViewModel.loadCards(tabIndex == 0 ? 2L : 3L);
    }

    private void setItems(ArrayList<CardItem> items) {
        // A null list is ignored, so the previous items, selection and empty view stay as they
        // were.
        if (items == null) {
            return;
        }
        // The selection is cleared because the selected cards may not exist in the new list.
        selectedItems.clear();
        filteredItems.clear();
        allItems.clear();
        allItems.addAll(items);
        filteredItems.addAll(allItems);
        // The empty view is looked up on each call. Its visibility follows the new list's size
        // here and is not changed by later searches.
        emptyView = findView(R.id.llay_null);
        if (filteredItems.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // New data always comes back in date order, even if name order was chosen before, because
        // sortItems(0) also resets sortType.
        sortItems(0);
        adapter.notifyDataSetChanged();
    }

    private void showUpgradeSheet() {
        // The sheet is built once and reused while the field is non-null. dismissUpgradeSheet
        // clears it, so a sheet closed through its buttons or by onPause is rebuilt with fresh
        // login state and counts on the next call.
        if (upgradeSheet == null) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_upgrade, null);
            TextView attemptsText = contentView.findViewById(R.id.tv_trynum);
            String attemptsLabel = loginViewModel.translate("numberAttempts");
            if (!TextUtils.isEmpty(attemptsLabel)) {
                attemptsText.setText(attemptsLabel);
            }
            TextView noWorryText = contentView.findViewById(R.id.tv_no_worry);
            String noWorryLabel = loginViewModel.translate("textNoAttempts");
            if (!TextUtils.isEmpty(noWorryLabel)) {
                noWorryText.setText(noWorryLabel);
            }
            TextView scanText = contentView.findViewById(R.id.tv_business_card);
            String scanLabel = loginViewModel.translate("textScanUnlimited");
            if (!TextUtils.isEmpty(scanLabel)) {
                scanText.setText(scanLabel);
            }
            TextView syncText = contentView.findViewById(R.id.tv_user_only_one);
            String syncLabel = loginViewModel.translate("textDataSynchronization");
            if (!TextUtils.isEmpty(syncLabel)) {
                // Replace the {...} placeholder with the product name
                int start = syncLabel.indexOf('{');
                int endIndex = syncLabel.indexOf('}');
                // This also leaves the text unchanged when there is no '}' (index -1) or when the
                // first '}' comes before the first '{'.
                if (start < 0 || endIndex < start) {
                    // Without a placeholder the text shows as it is.
                } else if (start == 0) {
                    syncLabel = "SalesForce" + syncLabel.substring(endIndex + 1);
                } else if (endIndex == (syncLabel.length() - 1)) {
                    syncLabel = syncLabel.substring(0, start) + "SalesForce";
                } else {
                    syncLabel = syncLabel.substring(0, start) + "SalesForce" + syncLabel.substring(endIndex + 1);
                }
                syncText.setText(syncLabel);
            }
            TextView assistText = contentView.findViewById(R.id.tv_ai_assist);
            String assistLabel = loginViewModel.translate("textAiAssisted");
            if (!TextUtils.isEmpty(assistLabel)) {
                assistText.setText(assistLabel);
            }
            TextView exportText = contentView.findViewById(R.id.tv_export_to);
            String exportLabel = loginViewModel.translate("textExportTo");
            if (!TextUtils.isEmpty(exportLabel)) {
                exportText.setText(exportLabel);
            }
            TextView primaryButton = contentView.findViewById(R.id.tv_have_account);
            TextView secondaryButton = contentView.findViewById(R.id.tv_know_function);
            TextView linkButton = contentView.findViewById(R.id.tv_link_view);
            // Logged in: the primary button asks for a quote by email and the plan-price link is
            // hidden. Logged out: the primary button goes to the Salesforce sign-in page, the secondary button opens
            // the usage guide, and the link asks for the quote.
            if (loginViewModel.isLoggedIn()) {
                String priceLabel = loginViewModel.translate("btnPlanPrice");
                if (TextUtils.isEmpty(priceLabel)) {
                    primaryButton.setText(getString(R.string.see_plan_details));
                } else {
                    primaryButton.setText(priceLabel);
                }
                String suggestionLabel = loginViewModel.translate("btnSuggestions");
                if (!TextUtils.isEmpty(suggestionLabel)) {
                    secondaryButton.setText(suggestionLabel);
                }
                linkButton.setVisibility(View.GONE);
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissUpgradeSheet();
                        showSendMailDialog();
                    }
                });
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissUpgradeSheet();
                        openFeedback();
                    }
                });
            } else {
                String signLabel = loginViewModel.translate("btnHaveAccount");
                if (!TextUtils.isEmpty(signLabel)) {
                    primaryButton.setText(signLabel);
                }
                String usageLabel = loginViewModel.translate("texHowToUse");
                if (!TextUtils.isEmpty(usageLabel)) {
                    secondaryButton.setText(usageLabel);
                }
                String priceLabel = loginViewModel.translate("btnPlanPrice");
                if (!TextUtils.isEmpty(priceLabel)) {
                    linkButton.setText(priceLabel);
                }
                primaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLogin(0);
                        dismissUpgradeSheet();
                    }
                });
                secondaryButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.openHelpPage(getActivity());
                        dismissUpgradeSheet();
                    }
                });
                linkButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissUpgradeSheet();
                        showSendMailDialog();
                    }
                });
            }
            // Shows the counts as remaining over total. Example: a remaining count of 3 and a
            // total of 10 display as "3" and "/10".
            TextView remainText = contentView.findViewById(R.id.tv_try_num);
            remainText.setText(String.valueOf(loginViewModel.getRemainCount()));
            TextView totalText = contentView.findViewById(R.id.tv_total_num);
            totalText.setText("/" + loginViewModel.getTotalCount());
            upgradeSheet = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
            upgradeSheet.setContentView(contentView);
            contentView.findViewById(R.id.img_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissUpgradeSheet();
                }
            });
        }
        upgradeSheet.show();
    }

    private void showExportDialog() {
        // Built once and reused until dismissExportDialog clears the field; each option below
        // clears it, so the next open builds it again.
        if (exportDialog == null) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export, null);
            exportDialog = new AlertDialog.Builder(getContext()).setView(contentView).create();
            TextView gmailTitle = contentView.findViewById(R.id.txt_export_gmail);
            String gmailTitleLabel = loginViewModel.translate("exportGmailTitle");
            if (!TextUtils.isEmpty(gmailTitleLabel)) {
                gmailTitle.setText(gmailTitleLabel);
            }
            TextView gmailDesc = contentView.findViewById(R.id.txt_export_sub_gmail);
            String gmailDescLabel = loginViewModel.translate("exportGmailSupporting");
            if (!TextUtils.isEmpty(gmailDescLabel)) {
                gmailDesc.setText(gmailDescLabel);
            }
            TextView outlookTitle = contentView.findViewById(R.id.txt_export_outlook);
            String outlookTitleLabel = loginViewModel.translate("exportOutlookTitle");
            if (!TextUtils.isEmpty(outlookTitleLabel)) {
                outlookTitle.setText(outlookTitleLabel);
            }
            TextView outlookDesc = contentView.findViewById(R.id.txt_export_sub_outlook);
            String outlookDescLabel = loginViewModel.translate("exportOutlookSupporting");
            if (!TextUtils.isEmpty(outlookDescLabel)) {
                outlookDesc.setText(outlookDescLabel);
            }
            TextView contactsTitle = contentView.findViewById(R.id.txt_type_contact);
            String contactsTitleLabel = loginViewModel.translate("exportContactsTitle");
            if (!TextUtils.isEmpty(contactsTitleLabel)) {
                contactsTitle.setText(contactsTitleLabel);
            }
            TextView contactsDesc = contentView.findViewById(R.id.txt_export_sub_contacts);
            String contactsDescLabel = loginViewModel.translate("exportContactsSupporting");
            if (!TextUtils.isEmpty(contactsDescLabel)) {
                contactsDesc.setText(contactsDescLabel);
            }
            TextView photosTitle = contentView.findViewById(R.id.txt_export_photos);
            String photosTitleLabel = loginViewModel.translate("exportPhotosTitle");
            if (!TextUtils.isEmpty(photosTitleLabel)) {
                photosTitle.setText(photosTitleLabel);
            }
            TextView photosDesc = contentView.findViewById(R.id.txt_export_sub_photos);
            String photosDescLabel = loginViewModel.translate("exportPhotosSupporting");
            if (!TextUtils.isEmpty(photosDescLabel)) {
                photosDesc.setText(photosDescLabel);
            }
            TextView moreText = contentView.findViewById(R.id.more_hint);
            String moreLabel = loginViewModel.translate("btnMore");
            if (!TextUtils.isEmpty(moreLabel)) {
                moreText.setText(moreLabel);
            }

            // The dialog closes first, then the selection is checked. With a token the cards
            // upload directly; without one they are stored in the shared LoginViewModel before
            // login page 1 opens, so they are already there when that page starts.
            contentView.findViewById(R.id.r_export_gmail_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissExportDialog();
                    if (selectedItems.size() > 0 && getActivity() != null) {
                        if (loginViewModel.hasGmailToken()) {
                            loginViewModel.uploadGmailVcards(selectedItems);
                        } else {
                            loginViewModel.setPendingContacts(selectedItems);
                            openLogin(1);
                        }
                    }
                }
            });
            // Works like the Gmail option, but checks the Outlook token and opens login page 2.
            contentView.findViewById(R.id.r_export_outlook_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissExportDialog();
                    if (selectedItems.size() > 0 && getActivity() != null) {
                        if (loginViewModel.hasOutlookToken()) {
                            loginViewModel.uploadOutlookVcards(selectedItems);
                        } else {
                            loginViewModel.setPendingContacts(selectedItems);
                            openLogin(2);
                        }
                    }
                }
            });
            contentView.findViewById(R.id.r_export_android_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Runs only when checkContactsPermissions returns true. With &= the save call
                    // runs for every card, so one failure does not stop the rest. Example: three
                    // cards with the second failing still try the third, and the status reported
                    // is false.
                    if (checkContactsPermissions() && selectedItems.size() > 0 && getActivity() != null) {
                        boolean result = true;
                        for (CardItem item : selectedItems) {
                            // The contact name is lastName followed by firstName with no
                            // separator; a null part turns into the text "null" through string
                            // concatenation.
                            String fileName = item.lastName + item.firstName;
                            result &= CommonUtils.saveToContacts(getContext(), fileName, item.phone, item.email);
                        }
                        loginViewModel.updateSyncStatus(result);
                    }
                    dismissExportDialog();
                }
            });
            contentView.findViewById(R.id.r_export_android_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Saves each card's image, found from its time, to the album with the same
                    // joined name. As with contacts, one combined success flag is reported.
                    if (selectedItems.size() > 0 && getActivity() != null) {
                        boolean result = true;
                        for (CardItem item : selectedItems) {
                            String path = historyViewModel.getImagePath(item.time);
                            result &= CommonUtils.saveToAlbum(getContext(), path, item.lastName + item.firstName);
                        }
                        loginViewModel.updateSyncStatus(result);
                    }
                    dismissExportDialog();
                }
            });
            contentView.findViewById(R.id.r_more_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (selectedItems.size() > 0 && getActivity() != null) {
                        // Only the first selected card's image is shared, however many are
                        // selected, and one use is taken off the remaining count.
                        CardItem item = selectedItems.get(0);
                        String path = historyViewModel.getImagePath(item.time);
                        CommonUtils.shareImage(getActivity(), path);
                        loginViewModel.decrementRemainCount();
                    }
                    dismissExportDialog();
                }
            });
            contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissExportDialog();
                }
            });
        }
        exportDialog.show();
        // The transparent background is set after show(), on the window of the shown dialog.
        exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The preview sits outside the build-once block, so a cached dialog still shows the
        // current first selected card's image and date on each open.
        if (selectedItems.size() > 0) {
            CardItem item = selectedItems.get(0);
            ImageView avatarView = exportDialog.getWindow().getDecorView().findViewById(R.id.iv_pic);
            com.bumptech.glide.Glide.with(getContext())
                    .load(historyViewModel.getImagePath(item.time))
                    .into(avatarView);
            TextView nameText = exportDialog.getWindow().getDecorView().findViewById(R.id.txt_export_gmailtitle);
            nameText.setText(item.date);
        }
    }

    private void toggleSelectAll() {
        // Compares sizes only. Example: 4 shown and 4 selected clears the selection; 4 shown and 1
        // selected selects all 4 shown cards. notifyDataSetChanged then repaints every row's mark.
        if (filteredItems.size() == selectedItems.size()) {
            selectedItems.clear();
            updateActionColors(false);
        } else {
            selectedItems.clear();
            selectedItems.addAll(filteredItems);
            updateActionColors(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * Save and delete follow the selected flag. Sync is highlighted separately, only when every
     * selected card is not synced (state 2).
     */
    private void updateActionColors(boolean selected) {
        // The views used here are looked up only in select mode. Every caller is reached only from
        // select-mode controls: row taps in select mode, the select-all text and the delete
        // action.
        if (selected) {
            saveIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
            saveMobileText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
            deleteIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
            deleteText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
        } else {
            saveIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
            saveMobileText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
            deleteIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
            deleteText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
        }
        if (areAllItemsUnsynced()) {
            syncIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
            syncText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color7_500));
        } else {
            syncIcon.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
            syncText.setTextColor(getResources().getColor(R.color.ArgusBrand_Color8_500));
        }
    }

    private boolean areAllItemsUnsynced() {
        // An empty selection gives false, so sync is never highlighted when nothing is picked.
        if (selectedItems.size() <= 0) {
            return false;
        }
        for (CardItem item : selectedItems) {
            // One card in state 2 is enough to dim sync. Example: states 1 and 3 return true,
            // states 1 and 2 return false.
            if (item.state == 2) {
                return false;
            }
        }
        return true;
    }

    private void applyLocalizedTexts() {
        // Labels kept in fields for later drawing get a string resource fallback; labels that go
        // straight into views keep the layout text when the translation is empty. The local
        // variables share names with fields, hence the this. prefix on assignment.
        String searchLabel = loginViewModel.translate("searchIptPlaceholder");
        if (!TextUtils.isEmpty(searchLabel)) {
            searchInput.setHint(searchLabel);
        }
        String sortLabel = loginViewModel.translate("icoTextBtnSort");
        if (!TextUtils.isEmpty(sortLabel)) {
            this.sortLabel.setText(sortLabel);
        }
        String error404Label = loginViewModel.translate("error404");
        if (!TextUtils.isEmpty(error404Label)) {
            errorText.setText(error404Label);
        }
        String momentLabel = loginViewModel.translate("textMoment");
        if (TextUtils.isEmpty(momentLabel)) {
            this.momentLabel = getString(R.string.dialog_sort_moment);
        } else {
            this.momentLabel = momentLabel;
        }
        String thisWeekLabel = loginViewModel.translate("textThisWeek");
        if (TextUtils.isEmpty(thisWeekLabel)) {
            this.thisWeekLabel = getString(R.string.dialog_sort_data);
        } else {
            this.thisWeekLabel = thisWeekLabel;
        }
        String moreLabel = loginViewModel.translate("textMoreThan");
        if (TextUtils.isEmpty(moreLabel)) {
            this.moreThanLabel = getString(R.string.dialog_sort_more_than);
        } else {
            this.moreThanLabel = moreLabel;
        }
        String createLeadLabel = loginViewModel.translate("createLead");
        if (TextUtils.isEmpty(createLeadLabel)) {
            this.createLeadLabel = getString(R.string.add_new_lead);
        } else {
            this.createLeadLabel = createLeadLabel;
        }
        String updateLeadLabel = loginViewModel.translate("updateLead");
        if (TextUtils.isEmpty(updateLeadLabel)) {
            this.updateLeadLabel = getString(R.string.update_lead);
        } else {
            this.updateLeadLabel = updateLeadLabel;
        }
        String createContactLabel = loginViewModel.translate("createContact");
        if (TextUtils.isEmpty(createContactLabel)) {
            this.createContactLabel = getString(R.string.add_new_contact);
        } else {
            this.createContactLabel = createContactLabel;
        }
        String updateContactLabel = loginViewModel.translate("updateContact");
        if (TextUtils.isEmpty(updateContactLabel)) {
            this.updateContactLabel = getString(R.string.update_contact);
        } else {
            this.updateContactLabel = updateContactLabel;
        }

        // These views exist only in select mode, so their labels are applied only there.
        if (isSelectMode) {
            String allLabel = loginViewModel.translate("textSelAll");
            if (!TextUtils.isEmpty(allLabel)) {
                selectAllText.setText(allLabel);
            }
            String syncLabel = loginViewModel.translate("tabBarSync");
            if (!TextUtils.isEmpty(syncLabel)) {
                syncText.setText(syncLabel);
            }
            String saveMobileLabel = loginViewModel.translate("tabBarSaveMobile");
            if (!TextUtils.isEmpty(saveMobileLabel)) {
                saveMobileText.setText(saveMobileLabel);
            }
            String deleteLabel = loginViewModel.translate("tabBarDelete");
            if (!TextUtils.isEmpty(deleteLabel)) {
                deleteText.setText(deleteLabel);
            }
        }
    }

    /**
     * Each dismiss helper closes its dialog only if it is showing and always clears the field, so
     * the next show builds a new one.
     */
    private void dismissUpgradeSheet() {
        if (upgradeSheet != null && upgradeSheet.isShowing()) {
            upgradeSheet.dismiss();
        }
        upgradeSheet = null;
    }

    private void dismissEmailDialog() {
        if (emailDialog != null && emailDialog.isShowing()) {
            emailDialog.dismiss();
        }
        emailDialog = null;
    }

    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        deleteDialog = null;
    }

    private void dismissSortDialog() {
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
        sortDialog = null;
    }

    private void dismissExportDialog() {
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
        exportDialog = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissSortDialog();
        dismissDeleteDialog();
        dismissUpgradeSheet();
        dismissEmailDialog();
        dismissExportDialog();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing the text fires afterTextChanged, which restores the full list in the current
        // sort, so the page comes back unfiltered.
        searchInput.setText("");
        CommonUtils.hideKeyboard(searchInput);
    }
}
