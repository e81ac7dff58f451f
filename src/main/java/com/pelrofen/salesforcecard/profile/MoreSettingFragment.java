/*
 * Shows a settings screen with three rows for name order, scan mode and card upload. Each row
 * opens a bottom-sheet picker, and the choice is saved to AppPreferences. initViews looks up the
 * views, gets the activity-scoped LoginViewModel and calls refreshLabels, which fills the titles
 * from translated keys and sets each summary from its stored preference. onClick sends row taps to
 * the matching show method. Each dialog is built lazily and cached in its field; picking an option
 * writes the preference, updates the summary text and dismisses the dialog. The dismiss helpers
 * null their field, so the next open rebuilds the dialog with fresh labels, and onPause clears all
 * three.
 */
package com.pelrofen.salesforcecard.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.util.AppPreferences;

public class MoreSettingFragment extends BaseFragment {

    /**
     * Source of every display label through translate(key); each label site treats an empty result
     * as untranslated and keeps a default. It is assigned in initViews and must be set before
     * refreshLabels runs or any dialog opens.
     */
    private LoginViewModel loginViewModel;

    private TextView sortNameTitleView; // 排序方式 标题
    private TextView moreSettingTitleView; // 更多设置 标题
    private TextView scanSettingTitleView; // 扫描设置 标题
    /**
     * Only touched by refreshLabels, which replaces its text only when a translation exists.
     */
    private TextView businessCardsView;
    private TextView scanSettingView; // 扫描设置
    /**
     * Cached between opens; null means the next showScanSettingDialog inflates and labels a new
     * one.
     */
    private BottomSheetDialog scanSettingDialog; // 扫描设置
    private TextView sortNameView; // 排序方式
    private BottomSheetDialog sortDialog; // 排序方式
    private TextView uploadView; // 上传
    private BottomSheetDialog uploadDialog; // 上传

    /**
     * Closes the upload dialog if it is visible and always drops the reference, so it does nothing
     * harmful on null or an already-hidden dialog, and showUploadDialog builds a new one next
     * time.
     */
    private void dismissUploadDialog() {
        if (uploadDialog != null && uploadDialog.isShowing()) {
            uploadDialog.dismiss();
        }
        uploadDialog = null;
    }

    /**
     * Same close-and-forget pattern as dismissUploadDialog, for the sort dialog.
     */
    private void dismissSortDialog() {
        if (sortDialog != null && sortDialog.isShowing()) {
            sortDialog.dismiss();
        }
        sortDialog = null;
    }

    /**
     * Same close-and-forget pattern, for the scan setting dialog.
     */
    private void dismissScanSettingDialog() {
        if (scanSettingDialog != null && scanSettingDialog.isShowing()) {
            scanSettingDialog.dismiss();
        }
        scanSettingDialog = null;
    }

    /**
     * Takes no arguments; the screen reads all its state from AppPreferences and the shared view
     * model rather than from a bundle.
     */
    public static MoreSettingFragment newInstance() {
        return new MoreSettingFragment();
    }

    /**
     * Builds the upload picker only when no cached instance exists, then shows it; while the field
     * is still set, a repeat call just re-shows the same dialog.
     */
    private void showUploadDialog() {
        if (uploadDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_manual_auto, null);
            uploadDialog = new BottomSheetDialog(getContext(), R.style.BottomSheet_Dialog_Transparent);
            uploadDialog.setContentView(view);

            TextView upload = view.findViewById(R.id.tv_upload);
            // Dialog items keep the layout's own text when the translation is empty; only a
            // non-empty label overrides it.
            String uploadLabel = loginViewModel.translate("titleFieldupload");
            if (!TextUtils.isEmpty(uploadLabel)) {
                upload.setText(uploadLabel);
            }
            TextView notUpload = view.findViewById(R.id.tv_not_upload);
            String notUploadLabel = loginViewModel.translate("titleFieldnotupload");
            if (!TextUtils.isEmpty(notUploadLabel)) {
                notUpload.setText(notUploadLabel);
            }
            TextView cancel = view.findViewById(R.id.tv_cancel);
            String cancelLabel = loginViewModel.translate("btnCancel");
            if (!TextUtils.isEmpty(cancelLabel)) {
                cancel.setText(cancelLabel);
            }

            // The click reads the translation again instead of using the label above, so the
            // summary falls back to a string resource when the key is untranslated.
            view.findViewById(R.id.tv_upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String uploadLabel = loginViewModel.translate("titleFieldupload");
                    if (TextUtils.isEmpty(uploadLabel)) {
                        uploadView.setText(R.string.cm_label_upload_bcr);
                    } else {
                        uploadView.setText(uploadLabel);
                    }
                    // Card style 0 is the upload choice; refreshLabels shows the upload summary
                    // only for 0.
                    AppPreferences.setCardStyle(getContext(), 0);
                    // Dismissing nulls the field, so the next open rebuilds the dialog.
                    dismissUploadDialog();
                }
            });
            view.findViewById(R.id.tv_not_upload).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String notUploadLabel = loginViewModel.translate("titleFieldnotupload");
                    if (TextUtils.isEmpty(notUploadLabel)) {
                        uploadView.setText(R.string.cm_label_not_upload);
                    } else {
                        uploadView.setText(notUploadLabel);
                    }
                    // Writes 1, which refreshLabels reads back as not upload, like any other
                    // non-zero value.
                    AppPreferences.setCardStyle(getContext(), 1);
                    dismissUploadDialog();
                }
            });
            // Cancel only closes the dialog; neither the preference nor the summary changes.
            view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissUploadDialog();
                }
            });
        }
        uploadDialog.show();
    }


    /**
     * Same lazy build-then-show flow as showUploadDialog, for the name order choice stored as name
     * style 0 or 1.
     */
    private void showSortDialog() {
        if (sortDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_sort_name, null);
            sortDialog = new BottomSheetDialog(getContext(), R.style.BottomSheet_Dialog_Transparent);
            sortDialog.setContentView(view);

            TextView textSortNameT = view.findViewById(R.id.tv_sort_name_t);
            String textSortNameTLabel = loginViewModel.translate("textSortNameT");
            if (!TextUtils.isEmpty(textSortNameTLabel)) {
                textSortNameT.setText(textSortNameTLabel);
            }
            TextView textSortNameF = view.findViewById(R.id.tv_sort_name_f);
            String textSortNameFLabel = loginViewModel.translate("textSortNameF");
            if (!TextUtils.isEmpty(textSortNameFLabel)) {
                textSortNameF.setText(textSortNameFLabel);
            }
            TextView cancel = view.findViewById(R.id.tv_cancel);
            String cancelLabel = loginViewModel.translate("btnCancel");
            if (!TextUtils.isEmpty(cancelLabel)) {
                cancel.setText(cancelLabel);
            }

            view.findViewById(R.id.tv_sort_name_t).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String textSortNameTLabel = loginViewModel.translate("textSortNameT");
                    if (TextUtils.isEmpty(textSortNameTLabel)) {
                        sortNameView.setText(R.string.cm_label_first_name);
                    } else {
                        sortNameView.setText(textSortNameTLabel);
                    }
                    // Name style 0 pairs with the textSortNameT label (last name first).
                    // refreshLabels() treats every other value as the textSortNameF (first name
                    // first) choice.
                    AppPreferences.setNameStyle(getContext(), 0);
                    dismissSortDialog();
                }
            });
            view.findViewById(R.id.tv_sort_name_f).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String textSortNameFLabel = loginViewModel.translate("textSortNameF");
                    if (TextUtils.isEmpty(textSortNameFLabel)) {
                        sortNameView.setText(R.string.cm_label_last_name);
                    } else {
                        sortNameView.setText(textSortNameFLabel);
                    }
                    // Name style 1 makes the next refreshLabels show the textSortNameF summary.
                    AppPreferences.setNameStyle(getContext(), 1);
                    dismissSortDialog();
                }
            });
            view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissSortDialog();
                }
            });
        }
        sortDialog.show();
    }


    /**
     * Same flow again for scan mode, which is stored as a boolean rather than an int.
     */
    private void showScanSettingDialog() {
        if (scanSettingDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_scan_setting, null);
            scanSettingDialog = new BottomSheetDialog(getContext(), R.style.BottomSheet_Dialog_Transparent);
            scanSettingDialog.setContentView(view);

            TextView manual = view.findViewById(R.id.tv_manual);
            String manualLabel = loginViewModel.translate("titleFieldScanSettingT");
            if (!TextUtils.isEmpty(manualLabel)) {
                manual.setText(manualLabel);
            }
            TextView auto = view.findViewById(R.id.tv_auto);
            String autoLabel = loginViewModel.translate("titleFieldScanSettingF");
            if (!TextUtils.isEmpty(autoLabel)) {
                auto.setText(autoLabel);
            }
            TextView cancel = view.findViewById(R.id.tv_cancel);
            String cancelLabel = loginViewModel.translate("btnCancel");
            if (!TextUtils.isEmpty(cancelLabel)) {
                cancel.setText(cancelLabel);
            }

            view.findViewById(R.id.tv_manual).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String manualLabel = loginViewModel.translate("titleFieldScanSettingT");
                    if (TextUtils.isEmpty(manualLabel)) {
                        scanSettingView.setText(R.string.cm_title_manual);
                    } else {
                        scanSettingView.setText(manualLabel);
                    }
                    // Manual pairs the T key with false; refreshLabels maps false back to the
                    // manual label.
                    AppPreferences.setAutoMode(getContext(), false);
                    dismissScanSettingDialog();
                }
            });
            view.findViewById(R.id.tv_auto).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String autoLabel = loginViewModel.translate("titleFieldScanSettingF");
                    if (TextUtils.isEmpty(autoLabel)) {
                        scanSettingView.setText(R.string.cm_title_auto);
                    } else {
                        scanSettingView.setText(autoLabel);
                    }
                    // Auto pairs the F key with true, the value isAutoMode reports on the next
                    // refresh.
                    AppPreferences.setAutoMode(getContext(), true);
                    dismissScanSettingDialog();
                }
            });
            view.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissScanSettingDialog();
                }
            });
        }
        scanSettingDialog.show();
    }

    /**
     * Sets the four titles only when a translation exists and otherwise leaves the layout text. It
     * then derives each of the three summaries from its stored preference, using a string resource
     * when the translation is empty. For example, a stored card style of 2 is not 0, so uploadView
     * shows the not-upload label.
     */
    private void refreshLabels() {
        String moreSettingLabel = loginViewModel.translate("titleFieldMoreSetting");
        if (!TextUtils.isEmpty(moreSettingLabel)) {
            moreSettingTitleView.setText(moreSettingLabel);
        }
        String textSortNameLabel = loginViewModel.translate("textSortName");
        if (!TextUtils.isEmpty(textSortNameLabel)) {
            sortNameTitleView.setText(textSortNameLabel);
        }
        String scanSettingLabel = loginViewModel.translate("titleFieldScanSetting");
        if (!TextUtils.isEmpty(scanSettingLabel)) {
            scanSettingTitleView.setText(scanSettingLabel);
        }
        String businessContactsLabel = loginViewModel.translate("titleFieldBusinessCards");
        if (!TextUtils.isEmpty(businessContactsLabel)) {
            businessCardsView.setText(businessContactsLabel);
        }

        // Only 0 shows the last-name-first label; any other stored value shows the first-name-first
        // label.
        if (AppPreferences.getNameStyle(getContext()) == 0) {
            String textSortNameTLabel = loginViewModel.translate("textSortNameT");
            if (TextUtils.isEmpty(textSortNameTLabel)) {
                sortNameView.setText(R.string.cm_label_first_name);
            } else {
                sortNameView.setText(textSortNameTLabel);
            }
        } else {
            String textSortNameFLabel = loginViewModel.translate("textSortNameF");
            if (TextUtils.isEmpty(textSortNameFLabel)) {
                sortNameView.setText(R.string.cm_label_last_name);
            } else {
                sortNameView.setText(textSortNameFLabel);
            }
        }

        // True picks the F key, matching the auto click handler; false picks the manual label.
        if (AppPreferences.isAutoMode(getContext())) {
            String autoLabel = loginViewModel.translate("titleFieldScanSettingF");
            if (TextUtils.isEmpty(autoLabel)) {
                scanSettingView.setText(R.string.cm_title_auto);
            } else {
                scanSettingView.setText(autoLabel);
            }
        } else {
            String manualLabel = loginViewModel.translate("titleFieldScanSettingT");
            if (TextUtils.isEmpty(manualLabel)) {
                scanSettingView.setText(R.string.cm_title_manual);
            } else {
                scanSettingView.setText(manualLabel);
            }
        }

        // Any card style other than 0 counts as not upload, matching the 1 written by the
        // not-upload click.
        if (AppPreferences.getCardStyle(getContext()) == 0) {
            String uploadLabel = loginViewModel.translate("titleFieldupload");
            if (TextUtils.isEmpty(uploadLabel)) {
                uploadView.setText(R.string.cm_label_upload_bcr);
            } else {
                uploadView.setText(uploadLabel);
            }
        } else {
            String notUploadLabel = loginViewModel.translate("titleFieldnotupload");
            if (TextUtils.isEmpty(notUploadLabel)) {
                uploadView.setText(R.string.cm_label_not_upload);
            } else {
                uploadView.setText(notUploadLabel);
            }
        }
    }

    /**
     * Layout resource holding the rows and summary views that initViews looks up by id.
     */
    @Override
    public int getLayoutId() {
        return R.layout.fragment_more_setting;
    }

    @Override
    public void initViews() {
        // These five ids are exactly the ones onClick switches on.
        bindClickById(R.id.rl_back);
        bindClickById(R.id.rl_transfer_identify);
        bindClickById(R.id.rl_sort_name);
        bindClickById(R.id.rl_scan_setting);
        bindClickById(R.id.rl_upload);

        // Scoped to the activity, so this fragment shares one LoginViewModel with other fragments
        // of the same activity; it must be assigned before refreshLabels below.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        sortNameView = findView(R.id.tv_sort_name);
        moreSettingTitleView = findView(R.id.tv_more_setting);
        sortNameTitleView = findView(R.id.tv_sort_name_label);
        scanSettingTitleView = findView(R.id.tv_scan_setting_label);
        businessCardsView = findView(R.id.tv_business_cards);
        scanSettingView = findView(R.id.tv_scan_setting);
        uploadView = findView(R.id.tv_upload_text);
        // Runs last because it writes to every view found above.
        refreshLabels();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_back:
            // Transfer identify falls through to the back case, so both rows leave the screen the
            // same way.
            case R.id.rl_transfer_identify:
                goBack();
                break;
            case R.id.rl_sort_name:
                showSortDialog();
                break;
            case R.id.rl_scan_setting:
                showScanSettingDialog();
                break;
            case R.id.rl_upload:
                showUploadDialog();
                break;
        }
    }

    /**
     * Dismissing here leaves no dialog showing after the fragment pauses. Nulling the fields means
     * the dialogs are rebuilt with current translations after it resumes.
     */
    @Override
    public void onPause() {
        super.onPause();

        dismissSortDialog();
        dismissScanSettingDialog();
        dismissUploadDialog();
    }
}
