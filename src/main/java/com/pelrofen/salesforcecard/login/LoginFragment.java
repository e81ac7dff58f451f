/*
 * Runs OAuth sign-in in a WebView for three login types. Type 0 waits for LoginViewModel's client
 * info, then loads a production or sandbox page from the configured URLs. Types 1 and 2 load fixed
 * authorize pages at once. The WebViewClient watches for the redirect URI and passes its "code"
 * parameter to the view model. Type 0 exchanges the code through fetchToken, while the other types
 * store it and finishLogin uploads pending contacts and leaves. Login and callback URLs are static
 * fields that loadConfig overwrites, so new values carry over to later instances. onDestroy wipes
 * all web data.
 */
package com.pelrofen.salesforcecard.login;

import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.salesforcecard.util.UrlParams;

import java.net.URLDecoder;
import java.util.HashMap;

public class LoginFragment extends BaseFragment {
    /**
     * These are static defaults. loadConfig replaces loginUrl, callbackUrl and both hosts from the
     * view model, and the new values stay for any later instance in the same process.
     */
    public static String loginUrl = "https://login.salesforce.com/services/oauth2/authorize?client_id=YOUR_SALESFORCE_CLIENT_ID&redirect_uri=https://callback.example/crm/callback?type=salesforce&response_type=code";
    public static String callbackUrl = "https://callback.example/crm/callback?type=salesforce";
    public static String loginHost = "https://login.salesforce.com";
    public static String testLoginUrl = "https://test.salesforce.com/services/oauth2/authorize?client_id=YOUR_SALESFORCE_CLIENT_ID&redirect_uri=https://callback.example/crm/callback?type=salesforce&response_type=code";
    public static String testLoginHost = "https://test.salesforce.com";
    private WebView webView;
    private View noNetworkView;
    private ProgressBar progressBar;
    private TextView errorTextView;
    private TextView loginTextView;
    private View settingsButton;
    private LoginViewModel viewModel;
    private ThreadUtil taskExecutor;
    private int loginType;
    private boolean useTestServer;
    private BottomSheetDialog envDialog;
    /**
     * One client serves every page this fragment loads. It drives the progress bar and catches the
     * redirect.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            // The bar hides only when a page from one of the known login hosts finishes loading.
            // Other pages leave it showing.
            if (url != null && (url.startsWith(loginHost) || url.startsWith(testLoginHost))) {
                progressBar.setVisibility(View.GONE);
            }
            if (url != null && url.startsWith("https://accounts.google.com")) {
                progressBar.setVisibility(View.GONE);
            }
            if (url != null && (url.startsWith("https://login.microsoftonline.com") || url.startsWith("https://login.live.com"))) {
                progressBar.setVisibility(View.GONE);
            }
            LogUtil.logError("webview onPageFinished " + url);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Every navigation shows the bar again, including redirects that the override below
            // consumes.
            progressBar.setVisibility(View.VISIBLE);
            LogUtil.logError("webview onPageStarted " + url);
        }

        @Override
        @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            final String url = request.getUrl().toString();
            // the query may carry the authorization code, so it is left out of the log
            LogUtil.logError("shouldOverrideUrlLoading url = " + request.getUrl().buildUpon().clearQuery().build());
            if (url != null) {
                // Order matters here. The type=google prefix and the default callbackUrl both
                // start with the bare callback prefix checked last, so the narrower checks have to
                // come first. getQueryParameter returns the decoded value, or null when there is
                // no code.
                if (url.startsWith(callbackUrl)) {
                    progressBar.setVisibility(View.VISIBLE);
                    String code = request.getUrl().getQueryParameter("code");
                    viewModel.fetchToken(code);
                    return true;
                } else if (url.startsWith("https://callback.example/crm/callback?type=google")) {
                    progressBar.setVisibility(View.VISIBLE);
                    String code = request.getUrl().getQueryParameter("code");
                    viewModel.setGmailToken(code);
                    // For this type the code is only stored, not exchanged, before finishLogin
                    // uploads and leaves.
                    finishLogin();
                    return true;
                } else if (url.startsWith("https://callback.example/crm/callback")) {
                    progressBar.setVisibility(View.VISIBLE);
                    String code = request.getUrl().getQueryParameter("code");
                    viewModel.setOutlookToken(code);
                    finishLogin();
                    return true;
                }
            }
            // Any other URL, including the login pages themselves, loads in this WebView as usual.
            return super.shouldOverrideUrlLoading(view, request);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // This string variant acts only when CommonUtils.useWebResourceRequest is false;
            // otherwise it falls through to the default handling. Its branches match the request
            // variant, but extractCode decodes the code.
            if (!CommonUtils.useWebResourceRequest) {
                if (url != null) {
                    if (url.startsWith(callbackUrl)) {
                        progressBar.setVisibility(View.VISIBLE);
                        String code = extractCode(url);
                        viewModel.fetchToken(code);
                        return true;
                    } else if (url.startsWith("https://callback.example/crm/callback?type=google")) {
                        progressBar.setVisibility(View.VISIBLE);
                        String code = extractCode(url);
                        viewModel.setGmailToken(code);
                        finishLogin();
                        return true;
                    } else if (url.startsWith("https://callback.example/crm/callback")) {
                        progressBar.setVisibility(View.VISIBLE);
                        String code = extractCode(url);
                        viewModel.setOutlookToken(code);
                        finishLogin();
                        return true;
                    }
                }
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    };

    /**
     * Clears navigation history, form data, the cache including disk files, all cookies and web
     * storage, so the next login starts with no session. createInstance has to run before
     * CookieSyncManager.getInstance on the older path.
     */
    private void clearWebData() {
        webView.clearHistory();
        webView.clearFormData();
        webView.clearCache(true);
        CookieSyncManager.createInstance(getActivity().getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // From API 21 the removals take null callbacks, and flush writes the emptied cookie store
        // to disk. Older versions use the deprecated calls followed by sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cookieManager.removeSessionCookies(null);
            cookieManager.removeAllCookies(null);
            cookieManager.flush();
        } else {
            cookieManager.removeSessionCookie();
            cookieManager.removeAllCookie();
            CookieSyncManager.getInstance().sync();
        }
        WebStorage.getInstance().deleteAllData();
    }

    private void dismissEnvDialog() {
        if (envDialog != null && envDialog.isShowing()) {
            envDialog.dismiss();
        }
        // Setting the field to null makes the next showEnvDialog build the sheet again.
        envDialog = null;
    }

    /**
     * Returns null when the URL has no parameters, when "code" is missing (decoding null throws
     * and is caught) or when decoding fails. Otherwise the value is URL-decoded, so "a%2Fb+c"
     * becomes "a/b c".
     */
    private String extractCode(String url) {
        HashMap<String, String> params = UrlParams.parseParams(url);
        if (params != null && params.size() > 0) {
            String code = params.get("code");
            try {
                return URLDecoder.decode(code, "UTF-8");
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return null;
    }

    private void loadConfig() {
        try {
            loginUrl = viewModel.getProduct();
            callbackUrl = viewModel.getRedirectUri();
            int index = loginUrl.indexOf("/", 9);
            loginHost = loginUrl.substring(0, index);

            testLoginUrl = viewModel.getSandbox();
            index = testLoginUrl.indexOf("/", 9);
            testLoginHost = testLoginUrl.substring(0, index);

            progressBar.setVisibility(View.GONE);
            // The settings button, hidden in initViews, appears only after the configuration
            // loads, so the environment can be switched only from then on.
            settingsButton.setVisibility(View.VISIBLE);
            // The saved sandbox choice, read in initViews, decides which of the two pages loads
            // first.
            loadLoginPage(useTestServer ? testLoginUrl : loginUrl);

            LogUtil.logError("getClient" +
                    " LOGIN_URL = " + loginUrl +
                    " \nCALLBACK_URL = " + callbackUrl +
                    " \nLOGIN_TEST_URL = " + testLoginUrl +
                    " \nLOGIN_START = " + loginHost +
                    " \nLOGIN_TEST_START = " + testLoginHost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Login type 0 uploads nothing here. The pending contacts are uploaded only for Google (1) or
     * Outlook (2), and then goBack runs.
     */
    private void finishLogin() {
        // The work is posted to the main thread through ThreadUtil, and the upload starts before
        // goBack leaves the screen.
        taskExecutor.runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loginType == 1) {
                    // 开始上传数据
                    viewModel.uploadGmailVcards(viewModel.getPendingContacts());
                } else if (loginType == 2) {
                    // 开始上传数据
                    viewModel.uploadOutlookVcards(viewModel.getPendingContacts());
                }
                goBack();
            }
        });
    }

    /**
     * The "type" argument selects the login: 0 for the configured page, 1 and 2 for the fixed
     * authorize pages.
     */
    public static LoginFragment newInstance(int type) {
        LoginFragment fragment = new LoginFragment();
        Bundle arguments = new Bundle();
        arguments.putInt("type", type);
        fragment.setArguments(arguments);
        return fragment;
    }

    private void showEnvDialog() {
        // The sheet is built once and reused until dismissEnvDialog clears it.
        if (envDialog == null) {
            View root = LayoutInflater.from(getContext()).inflate(R.layout.dialog_selection, null);
            envDialog = new BottomSheetDialog(getContext(), R.style.NormalBottomSheetDialog);
            envDialog.setContentView(root);

            root.findViewById(R.id.production).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Each choice is saved in both the view model and AppPreferences, and then the
                    // chosen page loads directly. The WebView's settings and client are already in
                    // place from loadLoginPage.
                    viewModel.setUseSandbox(false);
                    AppPreferences.setSandbox(getContext(), false);
                    webView.loadUrl(loginUrl);
                    dismissEnvDialog();
                }
            });
            root.findViewById(R.id.sandbox).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    viewModel.setUseSandbox(true);
                    AppPreferences.setSandbox(getContext(), true);
                    webView.loadUrl(testLoginUrl);
                    dismissEnvDialog();
                }
            });
            root.findViewById(R.id.normal).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissEnvDialog();
                }
            });
        }
        envDialog.show();
    }

    private void loadLoginPage(String url) {
        // Cookie acceptance is turned on before the page loads, so cookies set during the login
        // flow are stored.
        CookieManager.setAcceptFileSchemeCookies(true);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.setAcceptFileSchemeCookies(true);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        // Only type 1 replaces the user agent string.
        if (loginType == 1) {
            webSettings.setUserAgentString("sales_app");
        }
        // The client is set before loadUrl so that the very first navigation is already watched.
        webView.setWebViewClient(webViewClient);
        webView.loadUrl(url);
    }

    /**
     * Each text is replaced only by a non-empty translation; otherwise the layout's own text
     * stays.
     */
    private void updateTexts() {
        String translatedText = viewModel.translate("textLogin");
        if (!TextUtils.isEmpty(translatedText)) {
            loginTextView.setText(translatedText);
        }
        translatedText = viewModel.translate("errorNetworkBusy");
        if (!TextUtils.isEmpty(translatedText)) {
            errorTextView.setText(translatedText);
        }
    }

    @Override
    public void initViews() {
        bindClickById(R.id.back);
        bindClickById(R.id.cancel);

        settingsButton = findView(R.id.settings);
        settingsButton.setOnClickListener(this);
        loginTextView = findView(R.id.bottom_tip);
        errorTextView = findView(R.id.find_error);
        // getInt gives 0 when the "type" argument is missing, which selects the configured login.
        loginType = getArguments().getInt("type");
        // The button stays hidden until loadConfig shows it, which happens for type 0 only.
        settingsButton.setVisibility(View.GONE);

        webView = findView(R.id.web_view);
        progressBar = findView(R.id.progress_bar);
        noNetworkView = findView(R.id.no_network_layout);
        viewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        taskExecutor = new ThreadUtil();
        // The saved environment is pushed into the shared view model before any client info is
        // requested.
        useTestServer = AppPreferences.isSandbox(getContext());
        viewModel.setUseSandbox(useTestServer);
        // loadConfig runs on every emission for the Salesforce login, whatever the success value.
        // This is where the Salesforce page is first loaded; a Google or Outlook page keeps its own.
        viewModel.getClientReady().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean success) {
                if (loginType == 0) {
                    loadConfig();
                }
            }
        });

        // With no network, no page loads and no client info is fetched; only the no-network view
        // shows.
        if (CommonUtils.isNetworkAvailable(getContext())) {
            // The observer above is registered before fetchClientInfo, so its result is not
            // missed. The bar shown here stays until loadConfig hides it.
            if (loginType == 0) {
                progressBar.setVisibility(View.VISIBLE);
                // 开始取配置项
                viewModel.fetchClientInfo();
            } else if (loginType == 1) {
                // 加载GoogleURl
                loadLoginPage("https://accounts.google.com/o/oauth2/auth?scope=https://www.googleapis.com/auth/contacts&redirect_uri=https://callback.example/crm/callback?type=google&response_type=code&client_id=YOUR_GOOGLE_CLIENT_ID&approval_prompt=force");
            } else if (loginType == 2) {
                // 加载OutlookURl
                loadLoginPage("https://login.microsoftonline.com/common/oauth2/v2.0/authorize?client_id=YOUR_MICROSOFT_CLIENT_ID&response_type=code&redirect_uri=https://callback.example/crm/callback&response_mode=query&scope=offline_access user.read mail.read Contacts.ReadWrite &state=12345");
            }
        } else {
            noNetworkView.setVisibility(View.VISIBLE);
        }
        updateTexts();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
            case R.id.cancel: {
                goBack();
                break;
            }
            // This case opens the environment sheet. As the last case it needs no break.
            case R.id.settings: {
                showEnvDialog();
            }
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_login;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Web data is wiped every time the fragment is destroyed, so a later login shows no
        // earlier session.
        clearWebData();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The sheet closes whenever the fragment pauses, and the next showEnvDialog builds a new
        // one.
        dismissEnvDialog();
    }
}
