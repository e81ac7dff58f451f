/*
 * Collects a feedback report: the user picks a problem type from a bottom-sheet dialog, writes a
 * description and may give an email. Sending hands these to the activity-scoped LoginViewModel.
 * The dialog's listeners keep the chosen type code in feedbackType, and onClick reads it when
 * sending. Labels come from translations through loadTexts, with bundled fallbacks only for the
 * two toasts. When the model's feedbackSent LiveData emits, onSubmitSuccess shows a toast and
 * leaves the screen.
 */
package com.pelrofen.salesforcecard.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.util.CommonUtils;

public class FeedbackFragment extends BaseFragment {
    private TextView titleView;
    private TextView headerView;
    private TextView switchView;
    private TextView typeProblemView;
    /**
     * Built on the first showTypeDialog and reused until dismissTypeDialog clears it. The next
     * opening then builds a new dialog and reads the translations again.
     */
    private BottomSheetDialog typeDialog;
    private TextView titleSuggestView;
    private EditText problemEditText;
    private EditText emailEditText;
    private TextView descriptionView;
    private TextView userEmailView;
    /**
     * Null until a type is picked, and sending is refused while it is null. Holds "1", "2", "3",
     * "4" or "9".
     */
    private String feedbackType;
    private String emailErrorToast;
    private String successToast;
    private LoginViewModel loginViewModel;

    /**
     * Works when no dialog exists. The reference is cleared either way, so the next showTypeDialog
     * builds a fresh dialog.
     */
    private void dismissTypeDialog() {
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }
        typeDialog = null;
    }

    /**
     * getActivity can be null once the fragment is detached, and then the toast is skipped;
     * goBack still runs.
     */
    private void onSubmitSuccess() {
        if (getActivity() != null) {
            CommonUtils.showToast(getActivity(), successToast, Toast.LENGTH_LONG);
        }
        goBack();
    }

    public static FeedbackFragment newInstance() {
        return new FeedbackFragment();
    }

    private void showTypeDialog() {
        if (typeDialog == null) {
            // Inflated with a null parent because setContentView on the dialog supplies the
            // container.
            View rootView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_feedback_type, null);
            typeDialog = new BottomSheetDialog(getContext(), R.style.cc_628_FullScreenBottomSheetDialog);
            typeDialog.setContentView(rootView);
            TextView tv_1_title = rootView.findViewById(R.id.tv_title);
            // Each option keeps its layout label when its translation is empty or null.
            String problem1 = loginViewModel.translate("btnSugproblem");
            if (!TextUtils.isEmpty(problem1)) {
                tv_1_title.setText(problem1);
            }

            TextView tvCamCard = rootView.findViewById(R.id.tv_business_suggestion);
            String problem2 = loginViewModel.translate("btnSugAccproblem");
            if (!TextUtils.isEmpty(problem2)) {
                tvCamCard.setText(problem2);
            }

            TextView tvExport = rootView.findViewById(R.id.tv_export_suggestion);
            String problem3 = loginViewModel.translate("btnSugExport");
            if (!TextUtils.isEmpty(problem3)) {
                tvExport.setText(problem3);
            }

            TextView tvSync = rootView.findViewById(R.id.tv_sync_suggestion);
            String problem4 = loginViewModel.translate("btnSugSynproblem");
            if (!TextUtils.isEmpty(problem4)) {
                tvSync.setText(problem4);
            }

            TextView tvField = rootView.findViewById(R.id.tv_field_suggestion);
            String problem5 = loginViewModel.translate("btnSugfieldsproblem");
            if (!TextUtils.isEmpty(problem5)) {
                tvField.setText(problem5);
            }

            TextView tvOther = rootView.findViewById(R.id.tv_other_suggestion);
            String problem6 = loginViewModel.translate("btnSugproblemother");
            if (!TextUtils.isEmpty(problem6)) {
                tvOther.setText(problem6);
            }
            // Each option stores a fixed type code and shows its own string resource in titleView,
            // not the translated option label. For example, tapping the sync option stores "3" and
            // shows cc_630_feedback_answer_4.
            rootView.findViewById(R.id.tv_business_suggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackType = "1";
                    titleView.setText(R.string.cc_630_feedback_answer_1);
                    dismissTypeDialog();
                }
            });
            rootView.findViewById(R.id.tv_export_suggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackType = "2";
                    titleView.setText(R.string.cc_630_feedback_answer_2);
                    dismissTypeDialog();
                }
            });

            rootView.findViewById(R.id.tv_sync_suggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackType = "3";
                    titleView.setText(R.string.cc_630_feedback_answer_4);
                    dismissTypeDialog();
                }
            });
            rootView.findViewById(R.id.tv_field_suggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackType = "4";
                    titleView.setText(R.string.cc_630_feedback_answer_6);
                    dismissTypeDialog();
                }
            });
            rootView.findViewById(R.id.tv_other_suggestion).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    feedbackType = "9";
                    titleView.setText(R.string.cc_630_feedback_answer_10);
                    dismissTypeDialog();
                }
            });
            // The dialog's menu label closes the dialog without changing feedbackType.
            rootView.findViewById(R.id.tv_menu).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissTypeDialog();
                }
            });
        }
        typeDialog.show();
    }

    /**
     * Writes into views bound in initViews, so it must run after the findView calls. Only the two
     * toast texts fall back to bundled strings, so a toast always has text to show.
     */
    private void loadTexts() {
        String suggestion = loginViewModel.translate("titleFieldSuggestions");
        if (!TextUtils.isEmpty(suggestion)) {
            headerView.setText(suggestion);
            titleSuggestView.setText(suggestion);
        }
        String send = loginViewModel.translate("switchSend");
        if (!TextUtils.isEmpty(send)) {
            switchView.setText(send);
        }
        String types = loginViewModel.translate("texTypesProblem");
        if (!TextUtils.isEmpty(types)) {
            typeProblemView.setText(types);
        }
        String des = loginViewModel.translate("textProblemDescription");
        if (!TextUtils.isEmpty(des)) {
            descriptionView.setText(des);
        }
        String your = loginViewModel.translate("textyourproblem");
        if (!TextUtils.isEmpty(your)) {
            problemEditText.setHint(your);
        }
        String user = loginViewModel.translate("texUserEmail");
        if (!TextUtils.isEmpty(user)) {
            userEmailView.setText(user);
        }
        String email = loginViewModel.translate("textselectfill");
        if (!TextUtils.isEmpty(email)) {
            emailEditText.setHint(email);
        }
        String errorToast = loginViewModel.translate("toastsemailF");
        if (TextUtils.isEmpty(errorToast)) {
            emailErrorToast = getString(R.string.cc_630_feedback_toast_4);
        } else {
            emailErrorToast = errorToast;
        }
        String success = loginViewModel.translate("toastsendsuccessfully");
        if (TextUtils.isEmpty(success)) {
            successToast = getString(R.string.cc_630_feedback_toast_3);
        } else {
            successToast = success;
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.ic_back_15px);
        bindClickById(R.id.tv_menu);
        bindClickById(R.id.fb_send);
        bindClickById(R.id.btn_type);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        // titleView and titleSuggestView are bound to the same view. The suggestion title set by
        // loadTexts is therefore replaced by the answer string once a type is picked.
        titleView = findView(R.id.tv_title_selected_type);
        headerView = findView(R.id.tv_title);
        // switchView is the send button itself, so its label comes from the "switchSend"
        // translation.
        switchView = findView(R.id.fb_send);
        typeProblemView = findView(R.id.tv_title_type);
        titleSuggestView = findView(R.id.tv_title_selected_type);
        descriptionView = findView(R.id.tv_description);
        userEmailView = findView(R.id.tv_email);
        problemEditText = findView(R.id.et_description);
        emailEditText = findView(R.id.et_email);
        loadTexts();
        // Every emitted value calls onSubmitSuccess, and the Boolean is not read. Bound to the
        // view lifecycle, so the observer goes away with the view while the activity-scoped model
        // stays.
        loginViewModel.getFeedbackSent().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                onSubmitSuccess();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_menu || id == R.id.ic_back_15px) {
            goBack();
        } else if (id == R.id.fb_send) {
            // Trimmed so a description of only spaces counts as empty. A missing type or an empty
            // description returns silently, with no toast.
            String description = problemEditText.getText().toString().trim();
            if (feedbackType == null || TextUtils.isEmpty(description)) {
                return;
            }
            String email = emailEditText.getText().toString().trim();
            // The email is optional: empty text passes, but any non-empty text must pass
            // isValidEmail or a toast stops the send.
            if (!TextUtils.isEmpty(email) && !CommonUtils.isValidEmail(email)) {
                CommonUtils.showToast(getActivity(), emailErrorToast, Toast.LENGTH_LONG);
                return;
            }
            // The result arrives later through getFeedbackSent, which initViews observes.
            loginViewModel.sendFeedback(feedbackType, description, email);
        } else if (id == R.id.btn_type) {
            showTypeDialog();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        dismissTypeDialog();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_feedback;
    }
}
