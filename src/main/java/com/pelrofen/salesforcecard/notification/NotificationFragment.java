/*
 * Shows a static notice screen whose title and description come from translations held in the
 * activity-wide LoginViewModel. initViews binds the views, fetches that shared model and fills the
 * texts, and both the back icon and the menu label close the screen.
 */
package com.pelrofen.salesforcecard.notification;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;

public class NotificationFragment extends BaseFragment {
    private LoginViewModel loginViewModel;
    private TextView noteText;
    private TextView errorText;

    public static NotificationFragment newInstance() {
        return new NotificationFragment();
    }

    /**
     * Needs loginViewModel, noteText and errorText set first, so initViews calls it last. An empty
     * or null translation leaves the layout's own text in place.
     */
    private void loadTexts() {
        String text = loginViewModel.translate("textNote");
        if (!TextUtils.isEmpty(text)) {
            noteText.setText(text);
        }
        String error = loginViewModel.translate("error404");
        if (!TextUtils.isEmpty(error)) {
            errorText.setText(error);
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.ic_back_15px);
        bindClickById(R.id.tv_menu);
        // Scoped to the activity, so this LoginViewModel instance and its translations are shared
        // with other fragments of the same activity.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        noteText = findView(R.id.tv_title);
        errorText = findView(R.id.tv_desc);
        View view_menu = findView(R.id.v_menu);
        view_menu.setVisibility(View.VISIBLE);
        loadTexts();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_menu || id == R.id.ic_back_15px) {
            goBack();
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_notification;
    }
}
