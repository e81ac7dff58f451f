/*
 * Shows the stored cards as a searchable, sortable list, lets the user pick some of them, and then
 * syncs, exports, saves or deletes the picked set. initViews puts the cards from the shared files
 * view model into allFiles. It filters them into visibleFiles by the search text and orders them
 * with sortBy. The adapter and the sticky header provider both read visibleFiles and sortMode.
 * selectedFiles holds the picked cards and is read by the row listeners, select-all, the toolbar
 * colors and every action. Texts come from loginViewModel.translate with string-resource
 * fallbacks, and each open popup is kept in a field so onPause can dismiss it.
 */
package com.pelrofen.salesforcecard.select;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.files.FilesViewModel;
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

public class SelectFragment extends BaseFragment {
    private EditText searchInput;
    private TextView sortText;
    private TextView cancelButton;
    private TextView selectAllButton;
    private TextView countTitle;
    private RecyclerView recyclerView;
    private FilesViewModel filesViewModel;
    private LoginViewModel loginViewModel;
    private SyncViewModel syncViewModel;
    private FileAdapter adapter;
    private DropDownPopup sortPopup;
    private AlertDialog deleteDialog;
    private BottomSheetDialog upgradeSheet;
    private AlertDialog planPriceDialog;
    private AlertDialog exportDialog;
    /**
     * Read once in initViews from the name-style preference, where style 0 gives true. It decides
     * whether the last name or the first name fills the main name view of each row.
     */
    private boolean lastNameFirst;
    /**
     * Filled by loadTexts and never empty afterwards, because each one falls back to a string
     * resource; the count title, row status labels and section headers use them without further
     * checks.
     */
    private String filesText;
    private String momentText;
    private String thisWeekText;
    private String moreThanText;
    private String unconfirmedText;
    private String notSyncedText;
    /**
     * The full card set for this screen; searching filters from it and deleting removes from it.
     */
    private ArrayList<CardItem> allFiles = new ArrayList<>();
    /**
     * The filtered, sorted subset that the adapter indexes by position; any change to it must be
     * followed by an adapter notify.
     */
    private ArrayList<CardItem> visibleFiles = new ArrayList<>();
    /**
     * The picked cards, compared with equals through List.contains and remove. A new search leaves
     * this list alone, so picked cards can stay picked while they are filtered out of view.
     */
    private ArrayList<CardItem> selectedFiles = new ArrayList<>();
    /**
     * 0 orders by time, 1 by headChar, any other value by state. It starts from the "type"
     * argument and is read both by sortBy callers and by the header title provider.
     */
    private int sortMode = 0;
    private String syncTipText;
    private TextView syncIcon;
    private TextView syncText;
    private TextView saveIcon;
    private TextView saveMobileText;
    private TextView deleteIcon;
    private TextView deleteText;

    /**
     * Holds the row views of item_file, looked up once by id. The adapter fills each view by field
     * name, so the ids chosen here decide where each card field appears: for example card.company
     * lands in the view with id tv_file_type.
     */
    static class FileViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageView;
        public TextView nameText;
        public TextView subNameText;
        public TextView titleText;
        public TextView companyText;
        public TextView dateText;
        public TextView statusText;
        public TextView selectText;

        public FileViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.iv_file);
            nameText = itemView.findViewById(R.id.tv_name);
            subNameText = itemView.findViewById(R.id.tv_company);
            titleText = itemView.findViewById(R.id.tv_title);
            companyText = itemView.findViewById(R.id.tv_file_type);
            dateText = itemView.findViewById(R.id.tv_created);
            statusText = itemView.findViewById(R.id.tv_file_status);
            selectText = itemView.findViewById(R.id.tv_select);
        }

        /**
         * Every row text goes through CommonUtils.safeString before setText, so all text fields of
         * a card share one treatment of absent values.
         */
        public void bindText(TextView textView, String text) {
            textView.setText(CommonUtils.safeString(text));
        }
    }

    /**
     * An inner class so it reads the fragment's visibleFiles, selectedFiles, lastNameFirst and
     * text fields directly; its item count is the size of visibleFiles at call time.
     */
    class FileAdapter extends RecyclerView.Adapter<FileViewHolder> {

        /**
         * Used only as the Glide context when loading row images.
         */
        private Context context;

        public FileAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            CardItem card = visibleFiles.get(position);
            if (lastNameFirst) {
                holder.bindText(holder.nameText, card.lastName);
                holder.bindText(holder.subNameText, card.firstName);
            } else {
                holder.bindText(holder.nameText, card.firstName);
                holder.bindText(holder.subNameText, card.lastName);
            }
            holder.bindText(holder.titleText, card.title);
            holder.bindText(holder.companyText, card.company);
            holder.bindText(holder.dateText, card.date);
            // A state of 0 shows the unconfirmed label; any other state shows the not-synced
            // label.
            holder.statusText.setText(card.state == 0 ? unconfirmedText : notSyncedText);

            // The image path is derived from card.time, the same key the export actions use to
            // find a card's image.
            String imagePath = filesViewModel.getCardImagePath(card.time);
            Glide.with(context).load(imagePath).into(holder.imageView);

            // The label is set on every bind because holders are recycled; without the else branch
            // a reused row would keep the previous card's selected look.
            if (selectedFiles.contains(card)) {
                holder.selectText.setText(R.string.text_remove);
                holder.selectText.setTextColor(getResources().getColor(2131099778));
            } else {
                holder.selectText.setText(R.string.btnSelect);
                holder.selectText.setTextColor(getResources().getColor(R.color.grey_333333));
            }

            // The listener captures this bind's card and is replaced on each rebind. It updates
            // this holder directly instead of notifying the adapter. The toolbar is refreshed
            // after the list changes, so areAllSelectedConfirmed sees the new selection.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedFiles.contains(card)) {
                        selectedFiles.remove(card);
                        holder.selectText.setText(R.string.btnSelect);
                        holder.selectText.setTextColor(getResources().getColor(R.color.grey_333333));
                    } else {
                        selectedFiles.add(card);
                        holder.selectText.setText(R.string.text_remove);
                        holder.selectText.setTextColor(getResources().getColor(2131099778));
                    }
                    // Save and delete turn active as soon as one card is picked, while sync is
                    // judged separately on whether all picked cards are confirmed.
                    if (selectedFiles.size() > 0)
                        updateToolbarColors(true);
                    else
                        updateToolbarColors(false);
                }
            });
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView attaches the row itself; the parent is
            // passed only so the layout params of item_file are applied.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file, parent, false);
            return new FileViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return visibleFiles.size();
        }
    }

    /**
     * Must run after the toolbar views are found and before updateCountTitle, which reads
     * filesText. View labels are only overwritten when a translation is non-empty, so the layout
     * text stays otherwise. Cached strings instead fall back to a string resource.
     */
    private void loadTexts() {
        String searchText = loginViewModel.translate("searchIptPlaceholder");
        if (!TextUtils.isEmpty(searchText))
            searchInput.setHint(searchText);

        String sortString = loginViewModel.translate("icoTextBtnSort");
        if (!TextUtils.isEmpty(sortString))
            sortText.setText(sortString);

        String cancelString = loginViewModel.translate("btnCancel");
        if (!TextUtils.isEmpty(cancelString))
            cancelButton.setText(cancelString);

        String selectAllString = loginViewModel.translate("textSelAll");
        if (!TextUtils.isEmpty(selectAllString))
            selectAllButton.setText(selectAllString);

        String syncCardString = loginViewModel.translate("tabBarSync");
        if (!TextUtils.isEmpty(syncCardString))
            syncText.setText(syncCardString);

        String saveMobileString = loginViewModel.translate("tabBarSaveMobile");
        if (!TextUtils.isEmpty(saveMobileString))
            saveMobileText.setText(saveMobileString);

        String deleteString = loginViewModel.translate("tabBarDelete");
        if (!TextUtils.isEmpty(deleteString))
            deleteText.setText(deleteString);

        String text = loginViewModel.translate("textFiles");
        if (TextUtils.isEmpty(text))
            filesText = getString(R.string.textFiles);
        else
            filesText = text;

        text = loginViewModel.translate("textMoment");
        if (TextUtils.isEmpty(text))
            momentText = getString(R.string.textMoment);
        else
            momentText = text;

        text = loginViewModel.translate("textThisWeek");
        if (TextUtils.isEmpty(text))
            thisWeekText = getString(R.string.textThisWeek);
        else
            thisWeekText = text;

        text = loginViewModel.translate("textMoreThan");
        if (TextUtils.isEmpty(text))
            moreThanText = getString(R.string.textMoreThan);
        else
            moreThanText = text;

        text = loginViewModel.translate("Unconfirmed");
        if (TextUtils.isEmpty(text))
            unconfirmedText = getString(R.string.allUnconfirmed);
        else
            unconfirmedText = text;

        text = loginViewModel.translate("NotSynchronized");
        if (TextUtils.isEmpty(text))
            notSyncedText = getString(R.string.allNotSynchronized);
        else
            notSyncedText = text;

        text = loginViewModel.translate("dialogpieasemess");
        if (TextUtils.isEmpty(text))
            syncTipText = getString(R.string.dialogpieasemess);
        else
            syncTipText = text;
    }

    /**
     * With filesText "Files" and 3 visible cards the title reads "Files(3)". With no visible cards
     * the count is left off and it reads just "Files".
     */
    private void updateCountTitle() {
        if (visibleFiles.size() > 0) {
            countTitle.setText(filesText + "(" + visibleFiles.size() + ")");
        } else {
            countTitle.setText(filesText);
        }
    }

    /**
     * An empty selection returns false, so sync stays grey with nothing picked. A single picked
     * card with state 0 is enough to return false as well.
     */
    private boolean areAllSelectedConfirmed() {
        if (selectedFiles.size() <= 0)
            return false;

        for (CardItem item : selectedFiles) {
            if (item.state == 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Equal sizes are taken to mean everything is picked. For example, 5 visible and 5 selected
     * clears the selection, while 5 visible and 2 selected replaces the selection with all 5.
     * Clearing before addAll keeps a card from being listed twice, and the full notify rebinds
     * every row label.
     */
    private void toggleSelectAll() {
        if (visibleFiles.size() == selectedFiles.size()) {
            selectedFiles.clear();
            updateToolbarColors(false);
        } else {
            selectedFiles.clear();
            selectedFiles.addAll(visibleFiles);
            updateToolbarColors(true);
        }
        adapter.notifyDataSetChanged();
    }

    private void onDeleteClick() {
        if (selectedFiles.size() > 0)
            showDeleteDialog();
    }

    /**
     * Hands the package name to CommonUtils.launchApp to open that app.
     */
    private void openChatter() {
        CommonUtils.launchApp(getActivity(), "com.salesforce.chatter");
    }

    /**
     * Export is gated on canUseService alone, with no login check, unlike the sync flow; a blocked
     * user gets the upgrade sheet.
     */
    private void onSaveMobileClick() {
        if (selectedFiles.size() > 0) {
            if (loginViewModel.canUseService()) {
                showExportDialog();
            } else {
                showUpgradeSheet();
            }
        }
    }

    /**
     * The checks run in this order: a selection exists, every selected card is confirmed, the user is
     * logged in, the service can be used, then duplicates. Any unsynced card shows the tip toast
     * and stops the flow. If not logged in, the Salesforce sign-in page opens.
     */
    private void onSyncClick() {
        if (selectedFiles.size() > 0) {
            if (!areAllSelectedConfirmed()) {
                CommonUtils.showToast(getActivity(), syncTipText, Toast.LENGTH_LONG);
                return;
            }
            if (loginViewModel.isLoggedIn()) {
                if (loginViewModel.canUseService()) {
                    if (hasDuplicateSelected())
                        showDuplicateDialog();
                    else {
                        // The picked cards are handed over through the activity-scoped sync view
                        // model before openSync starts that flow.
                        syncViewModel.setItems(selectedFiles);
                        openSync(true, true);
                    }
                } else {
                    showUpgradeSheet();
                }
            } else {
                // The same request code 0 is used by the upgrade sheet's have-account button; the
                // export actions use 1 and 2.
                openLogin(0);
            }
        }
    }


    /**
     * Each card leaves visibleFiles, allFiles and the view model and is deleted by id. The selection is
     * cleared only after the loop, which keeps the iteration over selectedFiles valid. notifyCards
     * runs once, after all removals.
     */
    private void deleteSelectedFiles() {
        // Each card is removed by equals from both local lists and from the view model's list, and
        // then deleted by its id.
        for (CardItem item : selectedFiles) {
            visibleFiles.remove(item);
            allFiles.remove(item);
            filesViewModel.removeCard(item);
            filesViewModel.deleteCard(item.id);
        }
        selectedFiles.clear();
        adapter.notifyDataSetChanged();
        // The view model is told once after every removal, so its observers see the final list
        // rather than one change per card.
        filesViewModel.notifyCards();
        updateToolbarColors(false);
        updateCountTitle();
    }

    /**
     * Each dismiss helper closes the popup only if it is showing and then always clears the field.
     * A cached dialog is therefore rebuilt on its next show, picking up the current texts and
     * login state.
     */
    private void dismissDeleteDialog() {
        if (deleteDialog != null && deleteDialog.isShowing()) {
            deleteDialog.dismiss();
        }
        deleteDialog = null;
    }

    private void dismissUpgradeSheet() {
        if (upgradeSheet != null && upgradeSheet.isShowing()) {
            upgradeSheet.dismiss();
        }
        upgradeSheet = null;
    }

    private void dismissPlanPriceDialog() {
        if (planPriceDialog != null && planPriceDialog.isShowing()) {
            planPriceDialog.dismiss();
        }
        planPriceDialog = null;
    }

    private void dismissSortPopup() {
        if (sortPopup != null && sortPopup.isShowing()) {
            sortPopup.dismiss();
        }
        sortPopup = null;
    }

    private void dismissExportDialog() {
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
        }
        exportDialog = null;
    }

    /**
     * Compares each unordered pair once and stops at the first match. Four picked cards need at
     * most 6 isDuplicate calls (4·3/2), and n cards need n(n-1)/2.
     */
    private boolean hasDuplicateSelected() {
        int size = selectedFiles.size();
        for (int i = 0; i < size; ++i) {
            for (int j = i + 1; j < size; ++j) {
                CardItem file = selectedFiles.get(i);
                if (CommonUtils.isDuplicate(selectedFiles.get(j), file)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The "type" value becomes the starting sortMode in initViews, which reads it back from the
     * arguments.
     */
    public static SelectFragment newInstance(int type) {
        SelectFragment fragment = new SelectFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * isChecked colors save, export and delete. The sync colors are decided separately by
     * areAllSelectedConfirmed, so sync stays grey while any selected card is unconfirmed.
     */
    private void updateToolbarColors(boolean isChecked) {
        if (isChecked) {
            saveIcon.setTextColor(getResources().getColor(R.color.primary));
            saveMobileText.setTextColor(getResources().getColor(R.color.primary));
            deleteIcon.setTextColor(getResources().getColor(R.color.primary));
            deleteText.setTextColor(getResources().getColor(R.color.primary));
        } else {
            saveIcon.setTextColor(getResources().getColor(R.color.grey_999999));
            saveMobileText.setTextColor(getResources().getColor(R.color.grey_999999));
            deleteIcon.setTextColor(getResources().getColor(R.color.grey_999999));
            deleteText.setTextColor(getResources().getColor(R.color.grey_999999));
        }
        if (areAllSelectedConfirmed()) {
            syncIcon.setTextColor(getResources().getColor(R.color.primary));
            syncText.setTextColor(getResources().getColor(R.color.primary));
        } else {
            syncIcon.setTextColor(getResources().getColor(R.color.grey_999999));
            syncText.setTextColor(getResources().getColor(R.color.grey_999999));
        }
    }

    /**
     * Built once and cached until dismissDeleteDialog clears the field; the dialog's own dismiss
     * leaves it cached. If any of the four translations is empty, all four texts come from
     * resources, so one dialog never mixes translated and resource text. The delete button reads
     * selectedFiles at click time, so the cached dialog always acts on the current selection.
     */
    private void showDeleteDialog() {
        if (deleteDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            String title = loginViewModel.translate("dialogHistoryDelTitle");
            String cannotUndo = loginViewModel.translate("dialogHistoryDelSupportingText");
            String cancel = loginViewModel.translate("btnCancel");
            String delete = loginViewModel.translate("tabBarDelete");
            if (TextUtils.isEmpty(title) || TextUtils.isEmpty(cannotUndo) || TextUtils.isEmpty(cancel) || TextUtils.isEmpty(delete)) {
                builder.setTitle(R.string.dialogHistoryDelTitle);
                builder.setMessage(R.string.dialogHistoryDelSupportingText);
                builder.setNegativeButton(R.string.btnCancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(R.string.tabBarDelete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedFiles();
                        dialog.dismiss();
                    }
                });
            } else {
                builder.setTitle(title);
                builder.setMessage(cannotUndo);
                builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setPositiveButton(delete, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        deleteSelectedFiles();
                        dialog.dismiss();
                    }
                });
            }
            deleteDialog = builder.create();
        }
        deleteDialog.show();
    }

    /**
     * Uses the same all-or-nothing fallback for its texts. Both buttons pass the selection to the
     * sync view model. They differ only in the second openSync argument: false for
     * do-not-merge, true for merge. The dialog is built fresh each time and is not tracked by
     * onPause.
     */
    private void showDuplicateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String duplicateTitle = loginViewModel.translate("dialogDuplicate");
        String mergedMessage = loginViewModel.translate("dialogmerged");
        String mergeText = loginViewModel.translate("dialogmerge");
        String doNotMergeText = loginViewModel.translate("dialogDonotmerge");
        if (TextUtils.isEmpty(duplicateTitle) || TextUtils.isEmpty(mergedMessage) || TextUtils.isEmpty(mergeText) || TextUtils.isEmpty(doNotMergeText)) {
            duplicateTitle = getString(R.string.dialogDuplicate);
            mergedMessage = getString(R.string.dialogmerged);
            mergeText = getString(R.string.dialogmerge);
            doNotMergeText = getString(R.string.dialogDonotmerge);
        }
        builder.setTitle(duplicateTitle);
        builder.setMessage(mergedMessage);
        builder.setNegativeButton(doNotMergeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncViewModel.setItems(selectedFiles);
                openSync(true, false);
                dialog.dismiss();
            }
        });
        builder.setPositiveButton(mergeText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                syncViewModel.setItems(selectedFiles);
                openSync(true, true);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Built once and cached, so its texts, buttons and counts reflect the login state and counts
     * at build time. The remain and total counts are read at that point: a remain count of 2 and a
     * total of 5 show "2" and "/5". After dismissUpgradeSheet clears the field, the next call
     * builds it again.
     */
    private void showUpgradeSheet() {
        if (upgradeSheet == null) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.popup_upgrade, null);
            TextView textNumberAttempts = contentView.findViewById(R.id.tv_number_attempts);
            String text = loginViewModel.translate("numberAttempts");
            if (!TextUtils.isEmpty(text))
                textNumberAttempts.setText(text);

            TextView textNoAttempts = contentView.findViewById(R.id.tv_no_attempts);
            text = loginViewModel.translate("textNoAttempts");
            if (!TextUtils.isEmpty(text))
                textNoAttempts.setText(text);

            TextView textScanUnlimited = contentView.findViewById(R.id.tv_scan_unlimited);
            text = loginViewModel.translate("textScanUnlimited");
            if (!TextUtils.isEmpty(text))
                textScanUnlimited.setText(text);

            TextView textDataSynchronization = contentView.findViewById(R.id.tv_synch_data);
            text = loginViewModel.translate("textDataSynchronization");
            if (!TextUtils.isEmpty(text)) {
                // Replace the {...} placeholder with the product name
                String endText = "";
                // The {...} span is replaced by the fixed product name. For example, "Sync data
                // with {x} now" becomes the text before the brace, then the name, then " now". A
                // text without the span shows as it is.
                int leftPos = text.indexOf('{');
                int rightPos = text.indexOf('}');
                // Only the first '{' and the first '}' are used. A text such as "a}b{c}" has its
                // '}' before its '{' and is shown unchanged. The two edge branches give the same
                // result as the general branch, with an empty part on one side.
                if (leftPos < 0 || rightPos < leftPos) {
                    endText = text;
                } else if (leftPos == 0) {
                    endText = "SalesForce" + text.substring(rightPos + 1);
                } else if (rightPos == text.length() - 1) {
                    endText = text.substring(0, leftPos) + "SalesForce";
                } else {
                    endText = text.substring(0, leftPos) + "SalesForce" + text.substring(rightPos + 1);
                }
                textDataSynchronization.setText(endText);
            }

            TextView textAiAssisted = contentView.findViewById(R.id.tv_ai_assisted);
            text = loginViewModel.translate("textAiAssisted");
            if (!TextUtils.isEmpty(text))
                textAiAssisted.setText(text);

            TextView textExportTo = contentView.findViewById(R.id.tv_export_to);
            text = loginViewModel.translate("textExportTo");
            if (!TextUtils.isEmpty(text))
                textExportTo.setText(text);

            TextView rightButton = contentView.findViewById(R.id.cv_right);
            TextView centerButton = contentView.findViewById(R.id.cv_center);
            TextView leftButton = contentView.findViewById(R.id.cv_left);
            // When logged in, the right button opens plan price, the center one shows suggestions,
            // and the left one is hidden. When logged out, all three show: have-account goes to
            // the Salesforce sign-in page, how-to-use, and plan price.
            if (loginViewModel.isLoggedIn()) {
                String btnPlanPrice = loginViewModel.translate("btnPlanPrice");
                // Only this button falls back to a resource string; the other sheet labels keep
                // their layout text when no translation exists.
                if (TextUtils.isEmpty(btnPlanPrice))
                    rightButton.setText(getString(R.string.btnPlanPrice));
                else
                    rightButton.setText(btnPlanPrice);
                String btnSuggestions = loginViewModel.translate("btnSuggestions");
                if (!TextUtils.isEmpty(btnSuggestions))
                    centerButton.setText(btnSuggestions);
                // Hiding the left button takes it out of the layout entirely, so only the right
                // and center buttons remain.
                leftButton.setVisibility(View.GONE);

                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissUpgradeSheet();
                        showPlanPriceDialog();
                    }
                });
                centerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissUpgradeSheet();
                        openFeedback();
                    }
                });
            } else {
                String btnHaveAccount = loginViewModel.translate("btnHaveAccount");
                if (!TextUtils.isEmpty(btnHaveAccount))
                    rightButton.setText(btnHaveAccount);
                String texHowToUse = loginViewModel.translate("texHowToUse");
                if (!TextUtils.isEmpty(texHowToUse))
                    centerButton.setText(texHowToUse);
                String btnPlanPrice = loginViewModel.translate("btnPlanPrice");
                if (!TextUtils.isEmpty(btnPlanPrice))
                    leftButton.setText(btnPlanPrice);
                rightButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openLogin(0);
                        dismissUpgradeSheet();
                    }
                });
                centerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        CommonUtils.openHelpPage(getActivity());
                        dismissUpgradeSheet();
                    }
                });
                leftButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dismissUpgradeSheet();
                        showPlanPriceDialog();
                    }
                });
            }

            TextView numberText = contentView.findViewById(R.id.tv_number);
            numberText.setText(String.valueOf(loginViewModel.getRemainCount()));
            TextView totalText = contentView.findViewById(R.id.tv_total);
            totalText.setText("/" + loginViewModel.getTotalCount());

            // The sheet is created after its content is fully set up, so it shows complete texts
            // and listeners on its first show.
            upgradeSheet = new BottomSheetDialog(getContext(), R.style.bottomDialog);
            upgradeSheet.setContentView(contentView);

            contentView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissUpgradeSheet();
                }
            });
        }

        upgradeSheet.show();
    }

    /**
     * Built fresh on every call, and the new dialog replaces the field. It cannot be cancelled by
     * back or by touching outside, so only the confirm button and the cancel icon close it. Both
     * hide the keyboard before dismissing.
     */
    private void showPlanPriceDialog() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_planprice, null);
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
        planPriceDialog = dialogBuilder.setView(contentView).create();

        TextView titleText = contentView.findViewById(R.id.tv_title);
        String text = loginViewModel.translate("titlePlanPrice");
        if (!TextUtils.isEmpty(text))
            titleText.setText(text);
        TextView textEmail = contentView.findViewById(R.id.tv_email_title);
        text = loginViewModel.translate("texUserEmail");
        if (!TextUtils.isEmpty(text))
            textEmail.setText(text);
        TextView confirm = contentView.findViewById(R.id.tv_confirm);
        text = loginViewModel.translate("btnSendMail");
        if (!TextUtils.isEmpty(text))
            confirm.setText(text);

        EditText textEmailInput = contentView.findViewById(R.id.et_email_input);
        // The keyboard request is posted 500 ms later on the input view itself, giving the dialog
        // time to show and the field time to be attached.
        textEmailInput.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(textEmailInput);
            }
        }, 500);

        contentView.findViewById(R.id.tv_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = textEmailInput.getText().toString().trim();
                LogUtil.logError("click email " + email);
                // An empty or blank email sends no request, but the dialog still closes.
                if (!TextUtils.isEmpty(email))
                    loginViewModel.requestQuote(email);
                CommonUtils.hideKeyboard(textEmailInput);
                dismissPlanPriceDialog();
            }
        });
        contentView.findViewById(R.id.iv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(textEmailInput);
                dismissPlanPriceDialog();
            }
        });

        planPriceDialog.setCanceledOnTouchOutside(false);
        planPriceDialog.setCancelable(false);
        planPriceDialog.show();
    }

    /**
     * Dims the window first and undims it in the dismiss listener, so every way of closing the
     * popup restores the window. Each call builds a new popup and stores it for onPause. The width
     * is 135 dp turned into pixels for the current display.
     */
    private void showSortPopup(View view) {
        dimWindow();
        DropDownPopup.Builder dropdownBuilder = new DropDownPopup.Builder(getActivity());
        dropdownBuilder.setAnchorView(view);
        dropdownBuilder.setGravity(Gravity.BOTTOM);
        dropdownBuilder.setFocusable(true);
        dropdownBuilder.setClippingEnabled(false);
        dropdownBuilder.setOutsideTouchable(true);
        dropdownBuilder.setContentView(R.layout.popup_sort);
        int w = CommonUtils.dpToPx(135f, getResources().getDisplayMetrics());
        dropdownBuilder.setWidth(w);
        dropdownBuilder.setTouchable(true);
        dropdownBuilder.setOnDismissListener(new DropDownPopup.OnDismissListener() {
            @Override
            public void onDismiss(DropDownPopup dropDownPopup) {
                undimWindow();
            }
        });
        sortPopup = dropdownBuilder.build();

        TextView text = sortPopup.findViewById(R.id.tv_created);
        String text1 = loginViewModel.translate("dropDownCreateDate");
        if (!TextUtils.isEmpty(text1))
            text.setText(text1);
        text = sortPopup.findViewById(R.id.tv_name);
        text1 = loginViewModel.translate("dropDownName");
        if (!TextUtils.isEmpty(text1))
            text.setText(text1);
        text = sortPopup.findViewById(R.id.tv_status);
        text1 = loginViewModel.translate("dropDownStatus");
        if (!TextUtils.isEmpty(text1))
            text.setText(text1);

        View created = sortPopup.findViewById(R.id.item_created);
        created.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // sortPopup is cleared by dismissSortPopup, so a click after onPause finds null
                // and does nothing.
                if (sortPopup != null) {
                    sortPopup.dismiss();
                    // The popup closes before the sort, and the full notify afterwards is needed
                    // because sortBy reorders visibleFiles without telling the adapter.
                    sortBy(0);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        View name = sortPopup.findViewById(R.id.item_name);
        name.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortPopup != null) {
                    sortPopup.dismiss();
                    sortBy(1);
                    adapter.notifyDataSetChanged();
                }
            }
        });

        View status = sortPopup.findViewById(R.id.item_status);
        status.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sortPopup != null) {
                    sortPopup.dismiss();
                    sortBy(2);
                    adapter.notifyDataSetChanged();
                }
            }
        });
        sortPopup.show();
    }

    /**
     * The dialog is built once and its listeners read selectedFiles at click time, so the cached
     * dialog follows the current selection.
     */
    private void showExportDialog() {
        if (exportDialog == null) {
            View contentView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export, null);
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getContext());
            exportDialog = dialogBuilder.setView(contentView).create();
            TextView text = contentView.findViewById(R.id.txt_export_gmail);
            String text1 = loginViewModel.translate("exportGmailTitle");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_sub_gmail);
            text1 = loginViewModel.translate("exportGmailSupporting");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_outlook);
            text1 = loginViewModel.translate("exportOutlookTitle");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_sub_outlook);
            text1 = loginViewModel.translate("exportOutlookSupporting");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_type_contact);
            text1 = loginViewModel.translate("exportContactsTitle");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_sub_contacts);
            text1 = loginViewModel.translate("exportContactsSupporting");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_photos);
            text1 = loginViewModel.translate("exportPhotosTitle");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            text = contentView.findViewById(R.id.txt_export_sub_photos);
            text1 = loginViewModel.translate("exportPhotosSupporting");
            if (!TextUtils.isEmpty(text1))
                text.setText(text1);
            TextView moreText = contentView.findViewById(R.id.more_hint);
            text1 = loginViewModel.translate("btnMore");
            if (!TextUtils.isEmpty(text1))
                moreText.setText(text1);
            // Closes the dialog first. With a stored token the cards are uploaded at once;
            // otherwise they are parked as pending contacts and login opens with request code 1.
            contentView.findViewById(R.id.r_export_gmail_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                    if (selectedFiles.size() > 0) {
                        if (getActivity() != null) {
                            if (loginViewModel.hasGmailToken()) {
                                loginViewModel.uploadGmailVcards(selectedFiles);
                            } else {
                                loginViewModel.setPendingContacts(selectedFiles);
                                openLogin(1);
                            }
                        }
                    }
                }
            });
            // Same as the Gmail path with the Outlook token and request code 2.
            contentView.findViewById(R.id.r_export_outlook_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                    if (selectedFiles.size() > 0) {
                        if (getActivity() != null) {
                            if (loginViewModel.hasOutlookToken()) {
                                loginViewModel.uploadOutlookVcards(selectedFiles);
                            } else {
                                loginViewModel.setPendingContacts(selectedFiles);
                                openLogin(2);
                            }
                        }
                    }
                }
            });
            contentView.findViewById(R.id.r_export_android_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The && evaluates the permission check first, so without permission nothing
                    // is saved and the dialog still closes below.
                    if (checkContactsPermissions() && selectedFiles.size() > 0) {
                        if (getActivity() != null) {
                            boolean succ = true;
                            for (CardItem item : selectedFiles) {
                                // succ &= keeps trying every card but ends false if any save
                                // fails, so one failure out of 3 still reports false. The contact
                                // name joins last and first name with no separator: "A" and "B"
                                // give "AB".
                                succ &= CommonUtils.saveToContacts(getContext(), item.lastName + item.firstName, item.phone, item.email);
                            }
                            loginViewModel.updateSyncStatus(succ);
                        }
                    }

                    dismissExportDialog();
                }
            });
            contentView.findViewById(R.id.r_more_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedFiles.size() > 0) {
                        if (getActivity() != null) {
                            boolean succ = true;
                            for (CardItem item : selectedFiles) {
                                // Shares each card's image in turn and reports success only if
                                // every share succeeded.
                                succ &= CommonUtils.shareImage(getActivity(), filesViewModel.getCardImagePath(item.time));
                            }
                            loginViewModel.updateSyncStatus(succ);
                        }
                    }
                    dismissExportDialog();
                }
            });

            contentView.findViewById(R.id.r_export_android_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedFiles.size() > 0) {
                        if (getActivity() != null) {
                            // Saves the image of every selected card, and uses up one of the
                            // remaining count.
                            for (CardItem item : selectedFiles) {
                                CommonUtils.saveToAlbum(getActivity(), filesViewModel.getCardImagePath(item.time), item.lastName + item.firstName);
                            }
                            // Runs once per tap, not once per card, so saving 3 cards lowers the
                            // count by one.
                            loginViewModel.decrementRemainCount();
                        }
                    }
                    dismissExportDialog();
                }
            });
            contentView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                }
            });
        }
        exportDialog.show();
        // The background is replaced after show, once the dialog's window has been set up.
        exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The preview sits outside the build block, so it is refreshed on every show to the first
        // picked card's image and date. It is looked up through the window's decor view because
        // the inflated content view is not kept.
        if (selectedFiles.size() > 0) {
            CardItem item = selectedFiles.get(0);
            ImageView imageView = exportDialog.getWindow().getDecorView().findViewById(R.id.iv_pic);
            String imagePath = filesViewModel.getCardImagePath(item.time);
            Glide.with(getContext()).load(imagePath).into(imageView);
            TextView nameView = exportDialog.getWindow().getDecorView().findViewById(R.id.txt_export_gmailtitle);
            nameView.setText(item.date);
        }
    }

    /**
     * Stores the mode before the size check, so the section headers follow the new mode even when
     * there are 0 or 1 cards to reorder. Mode 0 puts the newest time first. Mode 1 orders by
     * headChar. Any other value orders by status.
     */
    public void sortBy(int order) {
        sortMode = order;
        if (visibleFiles.size() > 1) {
            Collections.sort(visibleFiles, new Comparator<CardItem>() {
                @Override
                public int compare(CardItem o1, CardItem o2) {
                    int comp = 0;
                    if (order == 0) {
                        // Used both as mode 0 and as the tie-breaker of the other modes, so cards
                        // with the same key or state keep a newest-first order among themselves.
                        comp = CommonUtils.compare(o2.time, o1.time);
                    } else if (order == 1) {
                        boolean is_letter1 = false;
                        boolean is_letter2 = false;
                        // A null or empty headChar counts as not starting with a letter, so it
                        // never reaches the equals or compareTo calls below.
                        if (o1.headChar != null && o1.headChar.length() > 0 && Character.isLetter(o1.headChar.codePointAt(0)))
                            is_letter1 = true;
                        if (o2.headChar != null && o2.headChar.length() > 0 && Character.isLetter(o2.headChar.codePointAt(0)))
                            is_letter2 = true;
                        // Names starting with a letter come first
                        if (is_letter1 && !is_letter2)
                            comp = -1;
                        else if (!is_letter1 && is_letter2)
                            comp = 1;
                        else if (!is_letter1 && !is_letter2)
                            comp = CommonUtils.compare(o2.time, o1.time);
                        else if (o1.headChar.equals(o2.headChar))
                            comp = CommonUtils.compare(o2.time, o1.time);
                        else
                            comp = o1.headChar.compareTo(o2.headChar);
                    } else {
                        // Equal states fall back to time order; otherwise the state difference
                        // decides, so a card with state 0 comes before one with state 1.
                        comp = o1.state == o2.state ? CommonUtils.compare(o2.time, o1.time) : (int) (o1.state - o2.state);
                    }
                    return comp;
                }
            });
        }
    }

    @Override
    public void initViews() {
        bindClickById(2131296372);
        bindClickById(R.id.iv_delete_text);
        bindClickById(R.id.item_sort);
        bindClickById(R.id.iv_import_keyboard);
        bindClickById(R.id.iv_open_chatter);
        bindClickById(R.id.iv_export);
        bindClickById(R.id.iv_save_mobile);
        bindClickById(R.id.iv_delete);
        searchInput = findView(R.id.et_search_input);
        syncIcon = findView(R.id.iv_sync_card);
        syncText = findView(R.id.tv_sync_card);
        saveIcon = findView(R.id.iv_separate_save);
        saveMobileText = findView(R.id.tv_save_mobile);
        deleteIcon = findView(R.id.iv_merge_export);
        deleteText = findView(R.id.tv_delete);
        sortText = findView(R.id.tv_sort);
        cancelButton = findView(R.id.cv_cancel);
        cancelButton.setOnClickListener(this);
        selectAllButton = findView(R.id.tv_select_all);
        selectAllButton.setOnClickListener(this);
        // Needs the fragment to be created through newInstance, which supplies the arguments
        // bundle that holds "type".
        sortMode = getArguments().getInt("type");

        // Scoped to the activity, so these view models and their data are shared with the other
        // screens of the same activity.
        filesViewModel = (new ViewModelProvider(requireActivity())).get(FilesViewModel.class);
        loginViewModel = (new ViewModelProvider(requireActivity())).get(LoginViewModel.class);
        syncViewModel = (new ViewModelProvider(requireActivity())).get(SyncViewModel.class);
        lastNameFirst = AppPreferences.getNameStyle(getActivity()) == 0;

        // Clearing first makes a repeated initViews start from the view model's current cards
        // instead of adding to the old ones.
        selectedFiles.clear();
        visibleFiles.clear();
        allFiles.clear();
        ArrayList<CardItem> cards = filesViewModel.getCards();
        allFiles.addAll(cards);
        visibleFiles.addAll(allFiles);
        // Sorting before the adapter exists needs no notify; the adapter reads the ordered list
        // when it is attached.
        sortBy(sortMode);

        countTitle = findView(R.id.tv_title);
        loadTexts();
        updateCountTitle();

        recyclerView = findView(R.id.rv_file_recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new FileAdapter(requireActivity());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Returns null for positions outside visibleFiles. In time mode the cutoff is 3·60·60·1000
        // = 10,800,000 ms. A card made 2 hours ago is titled as a moment; an older card after the
        // start of the week is titled this week; anything older gets the more-than title.
        StickyDecoration.Builder builder = StickyDecoration.Builder.of(new Decoration.TitleProvider() {
            @Override
            public String getTitle(int position) {
                if (visibleFiles.size() > position && position > -1) {
                    if (sortMode == 0) {
                        long t = visibleFiles.get(position).time;
                        if (System.currentTimeMillis() - t < 3 * 60 * 60 * 1000) {
                            return momentText;
                        } else if (t > CommonUtils.getWeekStartTime()) {
                            return thisWeekText;
                        }
                        return moreThanText;
                    } else if (sortMode == 1) {
                        String key = visibleFiles.get(position).headChar;
                        boolean is_letter = false;
                        if (key != null && key.length() > 0 && Character.isLetter(key.codePointAt(0)))
                            is_letter = true;
                        // The whole headChar becomes the header, not just its first letter. Cards
                        // therefore group only while their keys are equal. Keys with no leading
                        // letter share the "#" group.
                        return is_letter ? key : "#";
                    }
                    // Used for every sortMode other than 0 and 1, matching the default branch of
                    // sortBy.
                    return visibleFiles.get(position).state == 0 ? unconfirmedText : notSyncedText;
                }
                return null;
            }
        });
        builder.setBackgroundColor(Color.WHITE);
        builder.setTextLeftMargin(CommonUtils.dpToPx(12f, metrics));
        builder.setHeaderHeight(CommonUtils.dpToPx(20f, metrics));
        builder.setTextColor(0xFF969FA2);
        builder.setTextSize(CommonUtils.spToPx(13f, metrics));
        builder.setRightMargin(CommonUtils.dpToPx(12f, metrics));
        recyclerView.addItemDecoration(builder.build());
        // The decoration is added before the adapter, so the first layout already draws headers
        // from the provider.
        recyclerView.setAdapter(adapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds visibleFiles from allFiles on every edit. Filtering keeps allFiles'
                // order, so the list is re-sorted with the current mode before the notify and the
                // count update.
                String searchText = s.toString().trim();
                visibleFiles.clear();
                if (TextUtils.isEmpty(searchText)) {
                    visibleFiles.addAll(allFiles);
                } else {
                    for (CardItem item : allFiles) {
                        if (CommonUtils.matchesName(item, searchText) || CommonUtils.matchesDetail(item, searchText))
                            visibleFiles.add(item);
                    }
                }
                sortBy(sortMode);
                adapter.notifyDataSetChanged();
                updateCountTitle();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only acts when a key event exists and it is a send action or the Enter key. It
                // filters on key up only but returns true for both down and up, so Enter never
                // reaches other handlers. A send action with a null event returns false.
                if ((event != null) && (actionId == EditorInfo.IME_ACTION_SEND || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    // Repeats the watcher's filter, sort, notify and count update on the current
                    // input text.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        String searchText = searchInput.getText().toString().trim();
                        visibleFiles.clear();
                        if (TextUtils.isEmpty(searchText)) {
                            visibleFiles.addAll(allFiles);
                        } else {
                            for (CardItem item : allFiles) {
                                if (CommonUtils.matchesName(item, searchText) || CommonUtils.matchesDetail(item, searchText))
                                    visibleFiles.add(item);
                            }
                        }
                        sortBy(sortMode);
                        adapter.notifyDataSetChanged();
                        updateCountTitle();
                    }
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_select;
    }

    @Override
    public void onClick(View view) {
        // Setting empty text fires the TextWatcher above, which restores the full list before
        // goBack runs.
        switch (view.getId()) {
            case R.id.back:
            case R.id.cv_cancel:
            case R.id.iv_delete_text:
                searchInput.setText("");
                CommonUtils.hideKeyboard(searchInput);
                goBack();
                break;
            case R.id.item_sort:
                showSortPopup(view);
                break;
            case R.id.iv_save_mobile:
                onSaveMobileClick();
                break;
            case R.id.iv_delete:
                onDeleteClick();
                break;
            // The export icon starts the sync flow; the export dialog is reached from the
            // save-mobile icon instead.
            case R.id.iv_export:
                onSyncClick();
                break;
            case R.id.tv_select_all:
                toggleSelectAll();
                break;
            case R.id.iv_import_keyboard:
                CommonUtils.showKeyboard(searchInput);
                break;
            case R.id.iv_open_chatter:
                openChatter();
                break;
        }
    }

    /**
     * Closes every tracked popup so none outlives the paused screen. Because each helper also
     * clears its field, the cached dialogs are rebuilt with fresh texts after resume.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissSortPopup();
        dismissDeleteDialog();
        dismissUpgradeSheet();
        dismissPlanPriceDialog();
        dismissExportDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
