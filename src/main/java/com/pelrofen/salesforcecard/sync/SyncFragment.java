/*
 * Uploads the cards chosen elsewhere and shown in SyncViewModel, then lists how many upload
 * results of each type have come back. initViews copies the selection, observes LoginViewModel's
 * upload result and starts a worker thread. That thread loads each card and, in merge mode, folds
 * duplicates into an earlier card, uploads the remaining cards, then saves and removes the merged
 * ones. Each posted result goes through recordSync, which counts it by type, re-sorts the rows,
 * refreshes the adapter and stops the spinning icon once completedCount reaches totalCount. The
 * save-to-mobile button opens an export dialog (Gmail, Outlook, device contacts, photo album,
 * share) or, when loginViewModel.canUseService() is false, a bottom sheet of remaining attempts
 * with login and plan price options. onPause writes back unmatched cards whose state is 2 or 3 and
 * closes all three dialogs.
 */
package com.pelrofen.salesforcecard.sync;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.ui.IconView;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SyncFragment extends BaseFragment {
    /**
     * Argument key written by newInstance and read in initViews; when the key is absent, merge
     * mode defaults to false.
     */
    private static final String ARG_MERGE = "isMerge";
    private TextView titleView;
    private TextView saveMobileView;
    private TextView syncedDataView;
    private RecyclerView recyclerView;
    private SyncAdapter adapter;

    /**
     * One entry per result type, each with its running count, kept in ascending type order by
     * recordSync. It is the adapter's data and is changed only in recordSync, which runs from a
     * LiveData observer on the main thread.
     */
    private ArrayList<SyncItem> syncItems = new ArrayList<>();
    private LoginViewModel loginViewModel;
    private SyncViewModel syncViewModel;
    private ImageView syncIcon;
    private EditViewModel editViewModel;
    private FilesViewModel filesViewModel;
    private String createLeadLabel;
    private String updateLeadLabel;
    private String createContactLabel;
    private String updateContactLabel;
    private String syncFailedLabel;
    private ThreadUtil asyncRunner;
    private Animation rotateAnimation;
    private boolean isMerge;
    /**
     * The three dialog fields are null until the matching show method builds them, and each
     * dismiss helper sets its field back to null. The attempts and export dialogs are reused while
     * the field is non-null, so their texts are read once per build; the plan price dialog is
     * rebuilt on every call.
     */
    private BottomSheetDialog attemptsDialog;
    private AlertDialog planPriceDialog;
    private AlertDialog exportDialog;
    /**
     * Snapshot of syncViewModel's items taken in initViews; the export handlers and the worker
     * thread both read it.
     */
    private ArrayList<CardItem> selectedItems = new ArrayList<>();
    /**
     * Cards kept for upload, filled by the worker thread. onPause reads this list too, which is
     * why additions and that read lock on the list itself.
     */
    ArrayList<CardItem> unmatchedItems = new ArrayList<>();
    /**
     * Cards found to duplicate an earlier card in merge mode; they are saved and removed instead
     * of uploaded.
     */
    ArrayList<CardItem> matchedItems = new ArrayList<>();
    /**
     * Expected number of results (first the selection size, then the unmatched count), set against
     * completedCount to decide whether the sync icon spins.
     */
    private int totalCount;
    private int completedCount;

    /**
     * Does nothing while no card is selected. Otherwise it chooses between the export dialog and
     * the attempts sheet, depending on whether the login view model reports that the service can
     * still be used.
     */
    private void showSyncDialog() {
        if (selectedItems.size() > 0) {
            if (loginViewModel.canUseService()) {
                showExportDialog();
            } else {
                showAttemptsDialog();
            }
        }
    }

    /**
     * Can be called whether or not the sheet exists or is showing. Clearing the field makes the
     * next showAttemptsDialog build a new sheet, so the remaining and total counts are read again.
     */
    private void dismissAttemptsDialog() {
        if (attemptsDialog != null) {
            if (attemptsDialog.isShowing()) {
                attemptsDialog.dismiss();
            }
        }
        attemptsDialog = null;
    }

    /**
     * Same pattern as dismissAttemptsDialog: it works on a null or hidden dialog and always leaves
     * the field null.
     */
    private void dismissPlanPriceDialog() {
        if (planPriceDialog != null) {
            if (planPriceDialog.isShowing()) {
                planPriceDialog.dismiss();
            }
        }
        planPriceDialog = null;
    }

    /**
     * Clearing the field makes the next showExportDialog inflate the dialog again and re-attach
     * its click handlers.
     */
    private void dismissExportDialog() {
        if (exportDialog != null) {
            if (exportDialog.isShowing()) {
                exportDialog.dismiss();
            }
        }
        exportDialog = null;
    }

    /**
     * Returns the first card that isDuplicate matches, or null when there is none or the list is
     * empty.
     */
    private CardItem findMatch(ArrayList<CardItem> items, CardItem item) {
        // Linear scan in list order, so when several earlier cards match, the one added to the
        // list first is returned.
        for (CardItem candidate : items) {
            if (CommonUtils.isDuplicate(item, candidate)) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Returns the entry for that type, or null if none exists yet. There is at most one entry per
     * type, because recordSync adds an entry only when this returns null.
     */
    private SyncItem findSyncItem(int type) {
        for (SyncItem item : syncItems) {
            if (item.type == type) {
                return item;
            }
        }
        return null;
    }

    /**
     * The flag goes into the arguments Bundle rather than a field, so the fragment framework
     * restores it when it recreates the fragment. initViews reads it back.
     */
    public static SyncFragment newInstance(boolean isMerge) {
        SyncFragment fragment = new SyncFragment();

        Bundle args = new Bundle();
        args.putBoolean(ARG_MERGE, isMerge);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Builds the sheet only when none is cached; a later call re-shows the same sheet. For each
     * text, a non-empty translation replaces the layout's own text; an empty or null translation
     * leaves the layout default.
     */
    private void showAttemptsDialog() {
        if (attemptsDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_attempts, null);
            TextView textAttempts = view.findViewById(R.id.textAttempts);
            String value = loginViewModel.translate("numberAttempts");
            if (!TextUtils.isEmpty(value)) {
                textAttempts.setText(value);
            }

            TextView textNoAttempts = view.findViewById(R.id.textNoAttempts);
            value = loginViewModel.translate("textNoAttempts");
            if (!TextUtils.isEmpty(value)) {
                textNoAttempts.setText(value);
            }

            TextView textScanUnlimited = view.findViewById(R.id.textScanUnlimited);
            value = loginViewModel.translate("textScanUnlimited");
            if (!TextUtils.isEmpty(value)) {
                textScanUnlimited.setText(value);
            }

            TextView textDataSynchronization = view.findViewById(R.id.textDataSynchronization);
            value = loginViewModel.translate("textDataSynchronization");
            if (!TextUtils.isEmpty(value)) {
                // Replace the {...} placeholder with the product name
                int bracketStart = value.indexOf('{');
                int bracketEnd = value.indexOf('}');
                String finalValue = value;
                // Expects the translated text to hold one {...} pair, which is swapped for
                // "SalesForce". For example "{x} sync" gives "SalesForce sync" and "Sync to {x}
                // now" gives "Sync to SalesForce now". A text without the pair is shown as it is.
                if (bracketStart < 0 || bracketEnd < 0) {
                    finalValue = value;
                } else if (bracketStart == 0) {
                    finalValue = "SalesForce" + value.substring(bracketEnd + 1);
                } else if (bracketEnd == value.length() - 1) {
                    finalValue = value.substring(0, bracketStart) + "SalesForce";
                } else {
                    finalValue = value.substring(0, bracketStart) + "SalesForce" + value.substring(bracketEnd + 1);
                }
                textDataSynchronization.setText(finalValue);
            }

            TextView textAiAssisted = view.findViewById(R.id.textAiAssisted);
            value = loginViewModel.translate("textAiAssisted");
            if (!TextUtils.isEmpty(value)) {
                textAiAssisted.setText(value);
            }

            TextView textExportTo = view.findViewById(R.id.textExportTo);
            value = loginViewModel.translate("textExportTo");
            if (!TextUtils.isEmpty(value)) {
                textExportTo.setText(value);
            }

            TextView applyButton = view.findViewById(R.id.applyButton);
            TextView howToUseButton = view.findViewById(R.id.btnHowToUse);
            TextView planPriceButton = view.findViewById(R.id.btnPlanPrice);
            // Logged in, the apply button opens the plan price dialog and its separate button is
            // hidden. Logged out, apply opens the Salesforce login and plan price keeps its own button.
            if (loginViewModel.isLoggedIn()) {
                value = loginViewModel.translate("btnPlanPrice");
                if (TextUtils.isEmpty(value)) {
                    // With no translation for this key, the label falls back to a string resource
                    // instead of keeping the layout's text.
                    applyButton.setText(getString(R.string.lt_72a32545959d));
                } else {
                    applyButton.setText(value);
                }
                value = loginViewModel.translate("btnSuggestions");
                if (!TextUtils.isEmpty(value)) {
                    howToUseButton.setText(value);
                }
                // Hidden because, when logged in, the apply button already opens the plan price
                // dialog.
                planPriceButton.setVisibility(View.GONE);
                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAttemptsDialog();
                        showPlanPriceDialog();
                    }
                });
                howToUseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAttemptsDialog();
                        openFeedback();
                    }
                });
            } else {
                value = loginViewModel.translate("btnHaveAccount");
                if (!TextUtils.isEmpty(value)) {
                    applyButton.setText(value);
                }

                value = loginViewModel.translate("texHowToUse");
                if (!TextUtils.isEmpty(value)) {
                    howToUseButton.setText(value);
                }

                value = loginViewModel.translate("btnPlanPrice");
                if (!TextUtils.isEmpty(value)) {
                    planPriceButton.setText(value);
                }

                applyButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Logged out, the apply button starts login through the base fragment's
                        // openLogin with argument 0. The Gmail and Outlook exports below pass 1
                        // and 2.
                        openLogin(0);
                        dismissAttemptsDialog();
                    }
                });
                howToUseButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.openHelpPage(getActivity());
                        dismissAttemptsDialog();
                    }
                });
                planPriceButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissAttemptsDialog();
                        showPlanPriceDialog();
                    }
                });
            }
            // The remaining count and the total are set in two views, so a remaining count of 3
            // with a total of 10 reads "3" next to "/10".
            TextView textRemainCount = view.findViewById(R.id.textRemainCount);
            textRemainCount.setText(String.valueOf(loginViewModel.getRemainCount()));
            TextView textTotalCount = view.findViewById(R.id.textTotalCount);
            textTotalCount.setText("/" + loginViewModel.getTotalCount());

            // The sheet uses the SheetDialog style. The content view is set before the close
            // button is wired, and that button is looked up in the same inflated view.
            attemptsDialog = new BottomSheetDialog(getContext(), R.style.SheetDialog);
            attemptsDialog.setContentView(view);

            View btnClose = view.findViewById(R.id.ivClose);
            btnClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissAttemptsDialog();

                }
            });
        }
        // Runs for a new sheet and for a cached one alike. A cached sheet shows the counts from
        // when it was built.
        attemptsDialog.show();
    }

    /**
     * Builds a new dialog on every call and stores it in planPriceDialog. Because it is not
     * cancelable by the back key or an outside touch, it closes only through the OK or close
     * button, and each hides the keyboard first.
     */
    private void showPlanPriceDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_input_email, null);
        planPriceDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

        TextView titleView = dialogView.findViewById(R.id.dialogTitle);
        String value = loginViewModel.translate("titlePlanPrice");
        if (!TextUtils.isEmpty(value)) {
            titleView.setText(value);
        }

        TextView labelView = dialogView.findViewById(R.id.inputLabel);
        value = loginViewModel.translate("texUserEmail");
        if (!TextUtils.isEmpty(value)) {
            labelView.setText(value);
        }

        TextView okBtn = dialogView.findViewById(R.id.okBtn);
        value = loginViewModel.translate("btnSendMail");
        if (!TextUtils.isEmpty(value)) {
            okBtn.setText(value);
        }

        final EditText editText = dialogView.findViewById(R.id.email_edit_view);
        // The keyboard request is posted to run 500 ms later, so it runs after
        // planPriceDialog.show() at the end of this method.
        editText.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(editText);
            }
        }, 500);

        dialogView.findViewById(R.id.okBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is trimmed. A blank entry sends no quote request, but the dialog
                // still closes.
                String email = editText.getText().toString().trim();
                LogUtil.logError("click email " + email);
                if (!TextUtils.isEmpty(email)) {
                    loginViewModel.requestQuote(email);
                }
                CommonUtils.hideKeyboard(editText);
                dismissPlanPriceDialog();
            }
        });

        dialogView.findViewById(R.id.ivClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CommonUtils.hideKeyboard(editText);
                dismissPlanPriceDialog();
            }
        });

        planPriceDialog.setCanceledOnTouchOutside(false);
        planPriceDialog.setCancelable(false);
        planPriceDialog.show();
    }

    /**
     * Creates the dialog and its handlers once. The handlers read selectedItems when clicked, not
     * when built. The preview image and the card name are refreshed on every call, after show().
     */
    private void showExportDialog() {
        if (exportDialog == null) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export, null);
            exportDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();

            TextView gmailTitle = dialogView.findViewById(R.id.txt_export_gmail);
            String value = loginViewModel.translate("exportGmailTitle");
            if (!TextUtils.isEmpty(value)) {
                gmailTitle.setText(value);
            }

            TextView gmailSupporting = dialogView.findViewById(R.id.txt_export_sub_gmail);
            value = loginViewModel.translate("exportGmailSupporting");
            if (!TextUtils.isEmpty(value)) {
                gmailSupporting.setText(value);
            }

            TextView outlookTitle = dialogView.findViewById(R.id.txt_export_outlook);
            value = loginViewModel.translate("exportOutlookTitle");
            if (!TextUtils.isEmpty(value)) {
                outlookTitle.setText(value);
            }

            TextView outlookSupporting = dialogView.findViewById(R.id.txt_export_sub_outlook);
            value = loginViewModel.translate("exportOutlookSupporting");
            if (!TextUtils.isEmpty(value)) {
                outlookSupporting.setText(value);
            }

            TextView contactsTitle = dialogView.findViewById(R.id.txt_type_contact);
            value = loginViewModel.translate("exportContactsTitle");
            if (!TextUtils.isEmpty(value)) {
                contactsTitle.setText(value);
            }

            TextView contactsSupporting = dialogView.findViewById(R.id.txt_export_sub_contacts);
            value = loginViewModel.translate("exportContactsSupporting");
            if (!TextUtils.isEmpty(value)) {
                contactsSupporting.setText(value);
            }

            TextView photosTitle = dialogView.findViewById(R.id.txt_export_photos);
            value = loginViewModel.translate("exportPhotosTitle");
            if (!TextUtils.isEmpty(value)) {
                photosTitle.setText(value);
            }

            TextView photosSupporting = dialogView.findViewById(R.id.txt_export_sub_photos);
            value = loginViewModel.translate("exportPhotosSupporting");
            if (!TextUtils.isEmpty(value)) {
                photosSupporting.setText(value);
            }

            TextView moreView = dialogView.findViewById(R.id.more_hint);
            value = loginViewModel.translate("btnMore");
            if (!TextUtils.isEmpty(value)) {
                moreView.setText(value);
            }

            dialogView.findViewById(R.id.r_export_gmail_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Gmail and Outlook close the dialog first. Without a token, the selection is
                    // stored as pending contacts and the Google or Outlook login opens instead
                    // of uploading.
                    dismissExportDialog();
                    if (selectedItems.size() > 0) {
                        if (getActivity() != null) {
                            if (loginViewModel.hasGmailToken()) {
                                loginViewModel.uploadGmailVcards(selectedItems);
                            } else {
                                loginViewModel.setPendingContacts(selectedItems);
                                openLogin(1);
                            }
                        }
                    }
                }
            });

            dialogView.findViewById(R.id.r_export_outlook_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                    if (selectedItems.size() > 0) {
                        if (getActivity() != null) {
                            if (loginViewModel.hasOutlookToken()) {
                                loginViewModel.uploadOutlookVcards(selectedItems);
                            } else {
                                loginViewModel.setPendingContacts(selectedItems);
                                openLogin(2);
                            }
                        }
                    }
                }
            });

            // Saving to device contacts runs only when checkContactsPermissions() returns true.
            // The dialog closes in every case, including a refused permission and an empty
            // selection.
            dialogView.findViewById(R.id.r_export_android_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkContactsPermissions()) {
                        if (selectedItems.size() > 0) {
                            if (getActivity() != null) {
                                boolean result = true;
                                for (CardItem item : selectedItems) {
                                    // The &= operator always evaluates its right side, so every
                                    // card is saved even after one fails. Only the combined result
                                    // is reported: saves returning true, false, true give false.
                                    result &= CommonUtils.saveToContacts(getContext(), item.firstName + item.lastName, item.phone, item.email);
                                }

                                // A single call reports the outcome of the whole batch, not one
                                // call per card.
                                loginViewModel.updateSyncStatus(result);
                            }
                        }
                    }
                    dismissExportDialog();
                }
            });

            // Saves each selected card's image, found through its time value, to the photo album
            // under the card's first and last name, and reports the combined result the same way
            // as the contacts export.
            dialogView.findViewById(R.id.r_export_android_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedItems.size() > 0) {
                        if (getActivity() != null) {
                            boolean result = true;
                            for (CardItem item : selectedItems) {
                                result &= CommonUtils.saveToAlbum(getContext(), loginViewModel.getImagePath(item.time), item.firstName + item.lastName);
                            }
                            loginViewModel.updateSyncStatus(result);
                        }
                    }
                    dismissExportDialog();
                }
            });

            // Shares only the first selected card's image and lowers the remaining count once,
            // however many cards are selected.
            dialogView.findViewById(R.id.r_more_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectedItems.size() > 0) {
                        if (getActivity() != null) {
                            CardItem item = selectedItems.get(0);
                            CommonUtils.shareImage(getActivity(), loginViewModel.getImagePath(item.time));
                            loginViewModel.decrementRemainCount();
                        }
                    }
                    dismissExportDialog();
                }
            });

            dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                }
            });
        }
        // dialogView exists only inside the creation branch, so on reuse the preview views are
        // reached through the shown dialog's decor view.
        exportDialog.show();
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        exportDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // The preview always describes the first selected card: its image is loaded with Glide
        // from the path for its time value, and its name becomes the title.
        if (selectedItems.size() > 0) {
            CardItem item = selectedItems.get(0);
            ImageView imageView = exportDialog.getWindow().getDecorView().findViewById(R.id.iv_pic);
            Glide.with(getContext()).load(loginViewModel.getImagePath(item.time)).into(imageView);

            TextView titleView = exportDialog.getWindow().getDecorView().findViewById(R.id.txt_export_gmailtitle);
            titleView.setText(item.name);
        }
    }

    /**
     * Reads every label from loginViewModel, so it must run after the view models are fetched. The
     * five result labels fall back to string resources, so the adapter always has a label to show
     * for types 0 to 4.
     */
    private void initLabels() {
        String value = loginViewModel.translate("btnDataSync");
        if (!TextUtils.isEmpty(value)) {
            // The product name is appended with nothing in between, so a translation of "Sync to "
            // shows "Sync to SalesForce". A translation without a trailing space runs straight
            // into the name.
            titleView.setText(value + "SalesForce");
        }
        value = loginViewModel.translate("tabBarSaveMobile");
        if (!TextUtils.isEmpty(value)) {
            saveMobileView.setText(value);
        }
        value = loginViewModel.translate("btnSyncedData");
        if (!TextUtils.isEmpty(value)) {
            syncedDataView.setText(value);
        }

        value = loginViewModel.translate("createLead");
        if (TextUtils.isEmpty(value)) {
            createLeadLabel = getString(R.string.lt_d0fd30fd25da);
        } else {
            createLeadLabel = value;
        }
        value = loginViewModel.translate("updateLead");
        if (TextUtils.isEmpty(value)) {
            updateLeadLabel = getString(R.string.lt_0628c51100a5);
        } else {
            updateLeadLabel = value;
        }
        value = loginViewModel.translate("createContact");
        if (TextUtils.isEmpty(value)) {
            createContactLabel = getString(R.string.lt_b4cfd251d7d1);
        } else {
            createContactLabel = value;
        }
        value = loginViewModel.translate("updateContact");
        if (TextUtils.isEmpty(value)) {
            updateContactLabel = getString(R.string.lt_78693c450a69);
        } else {
            updateContactLabel = value;
        }
        value = loginViewModel.translate("titleSyncFailed");
        if (TextUtils.isEmpty(value)) {
            syncFailedLabel = getString(R.string.lt_86f0d51c3de6);
        } else {
            syncFailedLabel = value;
        }
    }

    /**
     * Called once per posted upload result, with the result type. Results 2, 0, 2 leave two rows:
     * type 0 with count 1, then type 2 with count 2.
     */
    private void recordSync(int type) {
        SyncItem item = findSyncItem(type);
        if (item == null) {
            item = new SyncItem();
            item.type = type;
            item.count = 1;
            syncItems.add(item);
        } else {
            item.count++;
        }

        Collections.sort(syncItems, new Comparator<SyncItem>() {
            @Override
            public int compare(SyncItem syncItem, SyncItem t1) {
                // Sorts in ascending order of type. With type values this small, the subtraction
                // cannot overflow.
                return syncItem.type - t1.type;
            }
        });
        // The whole list is redrawn, because the sort may have moved rows as well as changed a
        // count.
        adapter.notifyDataSetChanged();

        // Counts reported results. The spinner stops once as many results as uploaded cards have
        // arrived. onResume starts it again while results are still to come.
        completedCount++;
        // Uses >= so results beyond the expected number keep the icon stopped. With totalCount 3,
        // the third result stops it.
        if (completedCount >= totalCount) {
            syncIcon.clearAnimation();
        }

    }

    @Override
    public void initViews() {
        bindClickById(R.id.syncButton);
        bindClickById(R.id.ivClose);
        // getArguments() is dereferenced directly, so the fragment is expected to be created
        // through newInstance.
        isMerge = getArguments().getBoolean(ARG_MERGE, false);

        titleView = findView(R.id.dialogTitle);
        saveMobileView = findView(R.id.saveMobile);
        saveMobileView.setOnClickListener(this);
        syncedDataView = findView(R.id.syncedData);
        syncedDataView.setOnClickListener(this);

        // The fields outlive the fragment's view, so when initViews runs again the old rows, cards
        // and counts are cleared before reuse.
        syncItems.clear();

        recyclerView = findView(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new SyncAdapter();
        recyclerView.setAdapter(adapter);

        // All four view models are scoped to the activity, so they are shared with other screens
        // of the same activity; that is how the selection in syncViewModel reaches this screen.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        syncViewModel = new ViewModelProvider(requireActivity()).get(SyncViewModel.class);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        filesViewModel = new ViewModelProvider(requireActivity()).get(FilesViewModel.class);
        syncIcon = findView(R.id.syncIcon);
        // Labels are set before the result observer is registered below, so the first row bound
        // already has its text.
        initLabels();
        asyncRunner = new ThreadUtil();
        rotateAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.rotate_animator);

        // Images are uploaded only when the card style preference is 0. The value is read once on
        // the main thread and captured as a final local for the worker.
        final boolean uploadImages = AppPreferences.getCardStyle(getContext()) == 0;
        unmatchedItems.clear();
        matchedItems.clear();

        selectedItems.clear();
        // Copying the items keeps this list unchanged by later setItems calls on the shared view
        // model.
        selectedItems.addAll(syncViewModel.getItems());
        // Every uploaded card produces one result; recordSync compares against this count, which
        // the worker lowers to the unmatched cards, as merged duplicates post none.
        totalCount = selectedItems.size();
        completedCount = 0;

        // Registered with the view's lifecycle owner, so LiveData delivers results on the main
        // thread only while the view exists, and removes the observer when the view is destroyed.
        final Observer<Integer> resultObserver = new Observer<Integer>() {
            @Override
            public void onChanged(Integer integer) {
                recordSync(integer);
                LogUtil.logError("sync type = " + integer);
            }
        };
        loginViewModel.getUploadResult().observe(getViewLifecycleOwner(), resultObserver);
        // Loading, merging and uploading all run off the main thread. Upload results come back
        // through the observer above.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // In merge mode, duplicates are merged into the earlier card; the rest are uploaded
                for (final CardItem item : selectedItems) {
                    // The card's full data is loaded before comparing or uploading, because
                    // unloaded items may lack the fields that isDuplicate and the upload read.
                    if (!item.loaded) {
                        editViewModel.loadCardItem(item);
                    }
                    CardItem match = null;
                    if (isMerge) {
                        // A card is compared only with earlier unmatched cards, so the first card
                        // of a duplicate group is the one kept. For cards A, A2 and B, with A2 a
                        // duplicate of A, unmatchedItems becomes [A, B], matchedItems becomes
                        // [A2], and totalCount becomes 2.
                        match = findMatch(unmatchedItems, item);
                    }
                    if (match != null) {
                        // All merging finishes before any upload starts, because the uploads run
                        // in a separate loop after this one.
                        editViewModel.copyChangedFields(item, match);
                        matchedItems.add(item);
                    } else {
                        // onPause reads this list on the main thread
                        synchronized (unmatchedItems) {
                            unmatchedItems.add(item);
                        }
                    }
                }
                // Until this assignment, recordSync still compares against the full selection
                // size.
                totalCount = unmatchedItems.size();
                for (CardItem item : unmatchedItems) {
                    loginViewModel.uploadVcard(item, uploadImages);
                }
                // Merged duplicates are never uploaded. Each one is saved through filesViewModel,
                // then removed by its id from the database and from the files list.
                for (CardItem item : matchedItems) {
                    filesViewModel.updateCard(item);
                    filesViewModel.deleteCard(item.id);
                    filesViewModel.removeCard(item);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The view ids are matched against layout ids. A click from any other view does nothing.
        int id = v.getId();
        // The close icon and the synced data button both go to the history tab.
        if (id == R.id.ivClose) {
            showHistoryTab();
        } else if (id == R.id.saveMobile) {
            // The save-to-mobile button opens the export dialog or the attempts sheet, through
            // showSyncDialog.
            showSyncDialog();
        } else if (id == R.id.syncedData) {
            showHistoryTab();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the spinner while the screen is paused; onResume restarts it if results are still
        // pending.
        syncIcon.clearAnimation();
        // Only unmatched cards whose state is 2 or 3 are written back to the database and to
        // the files list when the screen pauses.
        synchronized (unmatchedItems) {
            for (CardItem item : unmatchedItems) {
                if (item.state == 2 || item.state == 3) {
                    editViewModel.updateCardInDatabase(item);
                    filesViewModel.updateCard(item);
                }
            }
        }
        // Files observers are notified once, after all write-backs.
        filesViewModel.notifyCards();
        // Closes every dialog and clears its field, so each is built again the next time it is
        // opened.
        dismissAttemptsDialog();
        dismissExportDialog();
        dismissPlanPriceDialog();
    }

    @Override
    public void onResume() {
        super.onResume();
        // While fewer results than expected have arrived, the spinner starts again on return to
        // the screen.
        if (completedCount < totalCount) {
            syncIcon.startAnimation(rotateAnimation);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_sync;
    }

    /**
     * Holds the icon, title and count views of one item_sync row, looked up once when the holder
     * is created.
     */
    static class SyncViewHolder extends RecyclerView.ViewHolder {
        public IconView icon;
        public TextView title;
        public TextView count;

        public SyncViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.itemIcon);
            title = itemView.findViewById(R.id.itemTitle);
            count = itemView.findViewById(R.id.itemCount);
        }
    }

    /**
     * Shows one row per entry in syncItems. Types 0 to 3 share the plus icon and colorIcon tint
     * and differ only in title; type 4 shows the error icon, its label and its count in red.
     */
    class SyncAdapter extends RecyclerView.Adapter<SyncViewHolder> {

        @Override
        public void onBindViewHolder(@NonNull SyncViewHolder holder, int position) {
            // The row position indexes straight into syncItems, which recordSync keeps sorted by
            // type.
            SyncItem item = syncItems.get(position);
            if (item.type == 0) {
                holder.icon.setText(R.string.fa_circle_plus_solid);
                holder.icon.setTextColor(getResources().getColor(R.color.colorIcon));
                holder.title.setText(createLeadLabel);
                holder.title.setTextColor(Color.BLACK);
                holder.count.setText(String.valueOf(item.count));
                holder.count.setTextColor(getResources().getColor(R.color.colorIcon));
            } else if (item.type == 1) {
                holder.icon.setText(R.string.fa_circle_plus_solid);
                holder.icon.setTextColor(getResources().getColor(R.color.colorIcon));
                holder.title.setText(updateLeadLabel);
                holder.title.setTextColor(Color.BLACK);
                holder.count.setText(String.valueOf(item.count));
                holder.count.setTextColor(getResources().getColor(R.color.colorIcon));
            } else if (item.type == 2) {
                holder.icon.setText(R.string.fa_circle_plus_solid);
                holder.icon.setTextColor(getResources().getColor(R.color.colorIcon));
                holder.title.setText(createContactLabel);
                holder.title.setTextColor(Color.BLACK);
                holder.count.setText(String.valueOf(item.count));
                holder.count.setTextColor(getResources().getColor(R.color.colorIcon));
            } else if (item.type == 3) {
                holder.icon.setText(R.string.fa_circle_plus_solid);
                holder.icon.setTextColor(getResources().getColor(R.color.colorIcon));
                holder.title.setText(updateContactLabel);
                holder.title.setTextColor(Color.BLACK);
                holder.count.setText(String.valueOf(item.count));
                holder.count.setTextColor(getResources().getColor(R.color.colorIcon));
            } else if (item.type == 4) {
                holder.icon.setText(R.string.ic_error);
                holder.icon.setTextColor(Color.RED);
                holder.title.setText(syncFailedLabel);
                holder.title.setTextColor(Color.RED);
                holder.count.setText(String.valueOf(item.count));
                holder.count.setTextColor(Color.RED);
            }
        }

        @NonNull
        @Override
        public SyncViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sync, parent, false);
            return new SyncViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return syncItems.size();
        }
    }
}
