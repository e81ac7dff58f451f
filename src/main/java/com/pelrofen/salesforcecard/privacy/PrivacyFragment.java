/*
 * Shows either the privacy policy or the terms and conditions, chosen by the "privacyName"
 * argument. initViews picks translated titles with bundled fallbacks and fills the content at once
 * from an asset text file. It then asks PrivacyViewModel for the server text, which replaces the
 * asset text when the observed LiveData delivers it.
 */
package com.pelrofen.salesforcecard.privacy;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.util.CommonUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class PrivacyFragment extends BaseFragment {
    private TextView contentView;
    private PrivacyViewModel privacyViewModel;
    private String privacyText;
    private String termsText;
    private LoginViewModel loginViewModel;

    /**
     * privacyName is both the switch between the two documents and the key for the asset file and
     * the server request.
     */
    public static PrivacyFragment newInstance(String privacyName) {
        PrivacyFragment fragment = new PrivacyFragment();
        Bundle bundle = new Bundle();
        bundle.putString("privacyName", privacyName);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * An empty translation falls back to a bundled string, so privacyText and termsText are set
     * before initViews uses them.
     */
    private void loadTexts() {
        String privacy = loginViewModel.translate("textPrivacyPolicy");
        if (TextUtils.isEmpty(privacy)) {
            privacyText = getString(R.string.cc_630_privacy_3);
        } else {
            privacyText = privacy;
        }
        String terms = loginViewModel.translate("textCondition");
        if (TextUtils.isEmpty(terms)) {
            termsText = getString(R.string.cc_630_terms_conditions_1);
        } else {
            termsText = terms;
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.ic_back_15px);
        bindClickById(R.id.tv_menu);
        // getArguments is only non-null here when the fragment was built through newInstance.
        String privacyName = getArguments().getString("privacyName");
        TextView titleView = findView(R.id.tv_title);
        TextView menuView = findView(R.id.tv_header_title);
        contentView = findView(R.id.tv_tip);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        loadTexts();
        // Only the exact value "pravicy" selects the privacy titles; any other name, null
        // included, shows the terms titles.
        if ("pravicy".equals(privacyName)) {
            titleView.setText(privacyText);
            menuView.setText(privacyText);
        } else {
            titleView.setText(termsText);
            menuView.setText(termsText);
        }
        BufferedReader reader = null;
        try {
            // For example, "pravicy" opens the asset "pravicy.txt". If it cannot be read, the
            // exception is printed and the content keeps its layout text until the server reply
            // arrives.
            reader = new BufferedReader(
                    new InputStreamReader(getResources().getAssets().open(privacyName + ".txt")));

            StringBuilder sb = new StringBuilder();
            String s;
            while ((s = reader.readLine()) != null) {
                // readLine strips line endings, so "\n" is added back to keep the file's line
                // breaks.
                sb.append(s + "\n");
            }
            contentView.setText(sb.toString());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CommonUtils.closeQuietly(reader);
        }

        privacyViewModel = new ViewModelProvider(this).get(PrivacyViewModel.class);
        // Bound to the view lifecycle, so a reply that arrives after the view is destroyed never
        // touches contentView.
        privacyViewModel.getPrivacyLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String s) {
                contentView.setText(s);
            }
        });
        privacyViewModel.fetchPrivacy(privacyName);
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
        return R.layout.fragment_privacy;
    }
}
