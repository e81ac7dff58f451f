/*
 * Shows the About screen. initViews fetches the activity-scoped LoginViewModel, resolves a title
 * and a body through loadTexts, and writes the title into both the page title and the header. The
 * back icon and the menu label both close the screen.
 */
package com.pelrofen.salesforcecard.profile;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;

public class AboutFragment extends BaseFragment {
    private TextView contentView;
    private LoginViewModel loginViewModel;
    private String titleText;
    private String contentText;

    public static AboutFragment newInstance() {
        return new AboutFragment();
    }

    /**
     * Each text falls back to a bundled string when its translation is empty or null, so initViews
     * always writes non-null text.
     */
    private void loadTexts() {
        String title = loginViewModel.translate("titleFieldAbout");
        if (TextUtils.isEmpty(title)) {
            titleText = getString(R.string.cc_630_about_1);
        } else {
            titleText = title;
        }
        String content = loginViewModel.translate("dialogconCamCard");
        if (TextUtils.isEmpty(content)) {
            contentText = getString(R.string.cc_630_about_1);
        } else {
            contentText = content;
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.ic_back_15px);
        bindClickById(R.id.tv_menu);
        TextView titleView = findView(R.id.tv_title);
        TextView menuView = findView(R.id.tv_header_title);
        contentView = findView(R.id.tv_tip);
        // Must come before loadTexts, which reads its translations from this shared model.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        loadTexts();
        titleView.setText(titleText);
        menuView.setText(titleText);
        contentView.setText(contentText);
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
        return R.layout.fragment_about;
    }
}
