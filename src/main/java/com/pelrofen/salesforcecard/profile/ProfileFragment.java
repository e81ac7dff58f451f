/*
 * Drives the profile and settings screen. It binds the row buttons and fills titles with
 * translated strings from the login view model, falling back to the layout's own text. It also
 * opens sheets and dialogs for choosing the interface language, confirming logout, requesting a
 * quote and a simple open/close choice. initViews must run first, because it fetches the two
 * activity-scoped view models that most other methods read and subscribes to three observable
 * flags. Login completion arrives through one flag into handleLogin, which stores the chosen input
 * languages. The card-reader authorization returns through onActivityResult, hands a token to the
 * view model, and a second flag then opens the import page.
 */
package com.pelrofen.salesforcecard.profile;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.util.ArrayList;

public class ProfileFragment extends BaseFragment {

  /**
   * Kept as a field so initViews can attach this fragment as its click listener; onClick later
   * dispatches on its id.
   */
  private View loginButton;
  /**
   * Shows the login state; both updateTexts and updateLoginStatus write to it, but only
   * updateLoginStatus also changes its colour.
   */
  private TextView loginText;
  /**
   * Non-null only between showOpenSheet and dismissOpenSheet; each showOpenSheet call replaces it
   * with a new sheet.
   */
  private BottomSheetDialog openSheet;

  private LoginViewModel loginViewModel;
  private TextView languageText;

  /**
   * Section headings whose text updateTexts replaces whenever a non-empty translation exists for
   * their key.
   */
  private TextView accountInfoTitle, oauthAccountTitle, planPriceTitle,
      formCamcardTitle, privacySettingTitle, notificationsTitle, languagesTitle,
      inputLanguagesTitle, moreSettingTitle, otherTitle, aboutTitle,
      suggestionsTitle, proShareTitle;
  private CameraViewModel cameraViewModel;
  /**
   * Used to post the login and token callbacks onto the main thread before they touch views.
   */
  private ThreadUtil taskRunner;
  private AlertDialog emailDialog;
  /**
   * Cached between calls so showLanguageDialog reuses it; dismissLanguageDialog clears it so the
   * next show rebuilds the list with the stored language.
   */
  private BottomSheetDialog languageDialog;

  /**
   * Null-safe and idempotent: hides the sheet only if it is showing, then always drops the
   * reference so a later show starts fresh.
   */
  private void dismissLanguageDialog() {
    if (languageDialog != null && languageDialog.isShowing()) {
      languageDialog.dismiss();
    }
    languageDialog = null;
  }

  /**
   * Same pattern as dismissLanguageDialog; the open sheet's buttons and onPause call it.
   */
  private void dismissOpenSheet() {
    if (openSheet != null && openSheet.isShowing()) {
      openSheet.dismiss();
    }
    openSheet = null;
  }

  /**
   * Same pattern; called by both buttons of the quote dialog and by onPause, since the dialog
   * itself cannot be cancelled.
   */
  private void dismissEmailDialog() {
    if (emailDialog != null && emailDialog.isShowing()) {
      emailDialog.dismiss();
    }
    emailDialog = null;
  }

  /**
   * Runs when the vcard-downloaded flag changes; it refreshes the login row, reloads content and
   * returns from the login screen before saving languages.
   */
  private void handleLogin(boolean loggedIn) {
    updateLoginStatus();
    reloadAfterLogin(loggedIn);
    goBack();
    // Converts each language id from the login view model into its position in the camera view
    // model's list and joins the positions with commas. For example, if the ids map to 2, -1 and
    // 5, the negative entry is skipped and "2,5" is saved.
    ArrayList<Integer> ids = loginViewModel.getLanguageIds();
    StringBuilder sb = new StringBuilder();
    for (Integer id : ids) {
      int index = cameraViewModel.indexOfLanguage(id);
      if (index >= 0) {
        sb.append(index + ",");
      }
    }
    // Only when at least one id matched is the trailing comma removed and the preference written;
    // with no matches the stored value is left unchanged.
    if (sb.length() > 0) {
      sb.deleteCharAt(sb.length() - 1);
      String saveValue = sb.toString();
      AppPreferences.setCurLanguage(getContext(), saveValue);
    }
    LogUtil.logError("handlerLogin");
  }

  /**
   * A false value is ignored, so only a ready token opens the import page.
   */
  private void handleCcTokenReady(boolean ready) {
    if (ready) {
      openImportCamCard(true);
    }
  }

  private void openBizCardReader() {
    // While the current time is before the expiry time, the import page opens and no other app is
    // launched; the launch happens only at or after expiry.
    if (System.currentTimeMillis() < loginViewModel.getExpireTime()) {
      openImportCamCard(false);
    }else {
      // An expired session needs a new token from the card-reader app; if that app is missing, its
      // download page is opened instead.
      if (CommonUtils.isPackageInstalled(getContext(), "com.pelrofen.BizCardReader")) {
        // Ask CamCard to authorize this client; the result arrives in onActivityResult
        try {
          Intent intent = new Intent();
          intent.setClassName(
              "com.pelrofen.BizCardReader",
              "com.pelrofen.camcard.ConfirmAuthLandingActivity");
          intent.setPackage("com.pelrofen.BizCardReader");
          intent.putExtra(
              "INTENT_EXTRA_CLIENT_ID", "CLIENT_ID_PLACEHOLDER");
          intent.putExtra("INTENT_EXTRA_ACTIVITY_RESULT", "CamCard");
          // Request code 11 must match the check in onActivityResult, or the returned token is
          // never read.
          this.startActivityForResult(intent, 11);
        }catch (Exception e) {
          e.printStackTrace();
        }
      }else {
        CommonUtils.openAppDownload(getContext(), "com.pelrofen.BizCardReader");
      }
    }
  }

  public static ProfileFragment newInstance() {
    return new ProfileFragment();
  }

  private void showLanguageDialog() {
    // The sheet and its adapter are built once and reused until dismissLanguageDialog nulls the
    // field; the adapter starts with the stored interface language checked.
    if (languageDialog == null) {
      final View container =
          LayoutInflater.from(getContext()).inflate(R.layout.container_languages, null);
      languageDialog = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
      languageDialog.setContentView(container);
      RecyclerView recyclerView = container.findViewById(R.id.recycler_languages);
      recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
      String current = AppPreferences.getInterfaceLanguage(getContext());
      recyclerView.setAdapter(new LanguageAdapter(current));

      TextView titleText = container.findViewById(R.id.tv_title);
      // Keeps the layout's default title when no translation exists.
      String translateTitle = loginViewModel.translate("titlechoiceLanguages");
      if (!TextUtils.isEmpty(translateTitle)) {
        titleText.setText(translateTitle);
      }
    }
    languageDialog.show();
  }

  private void showLogoutConfirm() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
    String title = loginViewModel.translate("textLogoutsure");
    String ok = loginViewModel.translate("textBtnOkay");
    String cancel = loginViewModel.translate("btnCancel");
    // All three strings fall back together when any one is missing, so the dialog never mixes
    // translated and local text.
    if (TextUtils.isEmpty(title) || TextUtils.isEmpty(ok) ||
        TextUtils.isEmpty(cancel)) {
      title = getString(R.string.log_out_sure);
      ok = getString(R.string.strLogOutConfirm);
      cancel = getString(R.string.strLogOutCancel);
    }
    builder.setTitle(title);
    builder.setNegativeButton(cancel, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    });
    builder.setPositiveButton(ok, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        // Logs out, turns the sandbox preference off, then refreshes the login row so it shows the
        // logged-out text and highlight colour at once.
        logout();
        AppPreferences.setSandbox(getContext(), false);
        updateLoginStatus();
        dialog.dismiss();
      }
    });
    // Not cancellable, so the dialog closes only through one of its two buttons.
    builder.setCancelable(false);
    builder.show();
  }

  /**
   * A new sheet is inflated on every call; each of its three buttons only dismisses it.
   */
  private void showOpenSheet() {
    final View container =
        LayoutInflater.from(getContext()).inflate(R.layout.container_open, null);
    openSheet = new BottomSheetDialog(getContext(), R.style.BottomSheetDialog);
    openSheet.setContentView(container);
    TextView openText = container.findViewById(R.id.text_open);
    String openTranslate = loginViewModel.translate("btnopen");
    if (!TextUtils.isEmpty(openTranslate)) {
      openText.setText(openTranslate);
    }
    openText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissOpenSheet();
      }
    });

    TextView closeText = container.findViewById(R.id.text_close);
    String closeTranslate = loginViewModel.translate("btnClose");
    if (!TextUtils.isEmpty(closeTranslate)) {
      closeText.setText(closeTranslate);
    }
    closeText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissOpenSheet();
      }
    });

    TextView cancelText = container.findViewById(R.id.text_cancel);
    String cancelTranslate = loginViewModel.translate("btnCancel");
    if (!TextUtils.isEmpty(cancelTranslate)) {
      cancelText.setText(cancelTranslate);
    }
    cancelText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissOpenSheet();
      }
    });
    openSheet.show();
  }

  /**
   * Builds a fresh quote-request dialog on each call and stores it so dismissEmailDialog and
   * onPause can close it.
   */
  private void showEmailDialog() {
    final View container =
        LayoutInflater.from(getContext()).inflate(R.layout.dialog_ask_quote, null);
    emailDialog = new AlertDialog.Builder(getContext()).setView(container).create();

    TextView titleTxt = container.findViewById(R.id.tv_title);
    String translatetitleTxt  =loginViewModel.translate("titlePlanPrice");
    if(!TextUtils.isEmpty(translatetitleTxt)){
      titleTxt.setText(translatetitleTxt);
    }
    TextView hintText = container.findViewById(R.id.text_hint);
    String translateHint = loginViewModel.translate("texUserEmail");
    if (!TextUtils.isEmpty(translateHint)) {
      hintText.setText(translateHint);
    }
    TextView sendText = container.findViewById(R.id.btn_send);
    String translateSend = loginViewModel.translate("btnSendMail");
    if (!TextUtils.isEmpty(translateSend)) {
      sendText.setText(translateSend);
    }
    final EditText emailInput = container.findViewById(R.id.edit_email);
    // Posting the keyboard request 500 ms later gives the dialog time to appear so the field can
    // take focus.
    emailInput.postDelayed(new Runnable() {
      @Override
      public void run() {
        CommonUtils.showKeyboard(emailInput);
      }
    }, 500);
    container.findViewById(R.id.btn_send).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The input is trimmed, so a blank or whitespace-only address sends no request, though the
        // dialog still closes.
        String email = emailInput.getText().toString().trim();
        LogUtil.logError("email " + email);
        if (!TextUtils.isEmpty(email)) {
          loginViewModel.requestQuote(email);
        }
        CommonUtils.hideKeyboard(emailInput);
        dismissEmailDialog();
      }
    });
    container.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        CommonUtils.hideKeyboard(emailInput);
        dismissEmailDialog();
      }
    });
    // With outside touches and back presses disabled, only Send or Cancel closes the dialog, and
    // both hide the keyboard first.
    emailDialog.setCanceledOnTouchOutside(false);
    emailDialog.setCancelable(false);
    emailDialog.show();
  }

  /**
   * Maps the stored interface language code to its display name, using the same codes as
   * LanguageAdapter; any other value, including null, shows English.
   */
  private void updateLanguageText() {
    String lang = AppPreferences.getInterfaceLanguage(getContext());
    if ("fr".equals(lang)) {
      languageText.setText(R.string.interface_lang_fr);
    }else if ("de".equals(lang)) {
      languageText.setText(R.string.interface_lang_de);
    }else if ("zh_cn".equals(lang)) {
      languageText.setText(R.string.interface_lang_chinese);
    }else if ("zh_tw".equals(lang)) {
      languageText.setText(R.string.interface_lang_traditional_chinese);
    }else if ("ja".equals(lang)) {
      languageText.setText(R.string.interface_lang_ja);
    }else if ("ko".equals(lang)) {
      languageText.setText(R.string.interface_lang_ko);
    }else {
      languageText.setText(R.string.interface_lang_en);
    }
  }

  /**
   * Each heading is changed only when its key has a non-empty translation, so missing keys keep
   * the text already shown. Observers call this again when the language loads.
   */
  private void updateTexts() {
    String accountInfo = loginViewModel.translate("titleFieldAccountinfo");
    if (!TextUtils.isEmpty(accountInfo)) {
      accountInfoTitle.setText(accountInfo);
    }
    String oauthAccount = loginViewModel.translate("titleFieldOauthAccount");
    if (!TextUtils.isEmpty(oauthAccount)) {
      oauthAccountTitle.setText(oauthAccount);
    }
    String planPrice = loginViewModel.translate("titlePlanPrice");
    if (!TextUtils.isEmpty(planPrice)) {
      planPriceTitle.setText(planPrice);
    }
    // Unlike updateLoginStatus, this leaves the text as it is when the translation is empty and
    // does not change the colour.
    if (loginViewModel.isLoggedIn()) {
      String loggedIn = loginViewModel.translate("textloggedin");
      if (!TextUtils.isEmpty(loggedIn)) {
        loginText.setText(loggedIn);
      }
    }else {
      String login = loginViewModel.translate("textLogin");
      if (!TextUtils.isEmpty(login)) {
        loginText.setText(login);
      }
    }
    String fromCamcard = loginViewModel.translate("titleFieldFormCamcard");
    if (!TextUtils.isEmpty(fromCamcard)) {
      formCamcardTitle.setText(fromCamcard);
    }
    String privacySetting = loginViewModel.translate("titleFieldPrivacySetting");
    if (!TextUtils.isEmpty(privacySetting)) {
      privacySettingTitle.setText(privacySetting);
    }
    String nofitications = loginViewModel.translate("titleFieldNotifications");
    if (!TextUtils.isEmpty(nofitications)) {
      notificationsTitle.setText(nofitications);
    }
    String languages = loginViewModel.translate("titleFieldLanguages");
    if (!TextUtils.isEmpty(languages)) {
      languagesTitle.setText(languages);
    }
    String inputLanguages = loginViewModel.translate("titleFieldInputLanguages");
    if (!TextUtils.isEmpty(inputLanguages)) {
      inputLanguagesTitle.setText(inputLanguages);
    }
    String moreSetting = loginViewModel.translate("titleFieldMoreSetting");
    if (!TextUtils.isEmpty(moreSetting)) {
      moreSettingTitle.setText(moreSetting);
    }
    String other = loginViewModel.translate("titleFieldOther");
    if (!TextUtils.isEmpty(other)) {
      otherTitle.setText(other);
    }
    String about = loginViewModel.translate("titleFieldAbout");
    if (!TextUtils.isEmpty(about)) {
      aboutTitle.setText(about);
    }
    String suggestions = loginViewModel.translate("titleFieldSuggestions");
    if (!TextUtils.isEmpty(suggestions)) {
      suggestionsTitle.setText(suggestions);
    }

    String proShare = loginViewModel.translate("titleFieldProShare");
    if (!TextUtils.isEmpty(proShare)) {
      proShareTitle.setText(proShare);
    }
  }

  /**
   * Finds the views before anything writes to them, then gets the view models, which are scoped to
   * the activity and so are shared with other fragments of it. updateTexts needs loginViewModel,
   * so it must come after that assignment.
   */
  @Override
  public void initViews() {
    loginButton = findView(R.id.btn_login_top);
    loginButton.setOnClickListener(this);
    bindClickById(R.id.btn_open);
    bindClickById(R.id.btn_biz_other);
    bindClickById(R.id.btn_biz_connect);
    bindClickById(R.id.btn_biz_open);
    bindClickById(R.id.btn_biz_update);
    bindClickById(R.id.btn_biz_language);
    bindClickById(R.id.btn_biz_suggestion);
    bindClickById(R.id.btn_biz_proshare);
    bindClickById(R.id.btn_biz_price);
    loginText = findView(R.id.text_login);
    languageText = findView(R.id.text_language);
    accountInfoTitle = findView(R.id.title_account_info);
    oauthAccountTitle = findView(R.id.title_oauth_account);
    planPriceTitle = findView(R.id.title_plan_price);
    formCamcardTitle = findView(R.id.title_from_camcard);
    privacySettingTitle = findView(R.id.title_private_setting);
    notificationsTitle = findView(R.id.title_notifications);
    languagesTitle = findView(R.id.title_languages);
    inputLanguagesTitle = findView(R.id.title_input_languages);
    moreSettingTitle = findView(R.id.title_more_setting);
    otherTitle = findView(R.id.title_other);
    aboutTitle = findView(R.id.title_about);
    suggestionsTitle = findView(R.id.title_suggestions);
    proShareTitle = findView(R.id.title_pro_share);
    taskRunner = new ThreadUtil();
    loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
    cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
    updateTexts();

    // Observers are bound to the view lifecycle, so they stop when the view is destroyed and are
    // added again when it is recreated.
    loginViewModel.getVcardDownloaded().observe(
        getViewLifecycleOwner(),
        new Observer<Boolean>() {
          @Override
          public void onChanged(final Boolean aBoolean) {
            taskRunner.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                handleLogin(aBoolean);
              }
            });
          }
        }
    );
    loginViewModel.getCcTokenReady().observe(
        getViewLifecycleOwner(),
        new Observer<Boolean>() {
          @Override
          public void onChanged(final Boolean aBoolean) {
            taskRunner.runOnMainThread(new Runnable() {
              @Override
              public void run() {
                handleCcTokenReady(aBoolean);
              }
            });
          }
        }
    );
    // This callback calls updateTexts directly rather than posting it through taskRunner like the
    // two above.
    loginViewModel.getLanguageLoaded().observe(
        getViewLifecycleOwner(),
        new Observer<Boolean>() {
          @Override
          public void onChanged(Boolean aBoolean) {
            updateTexts();
          }
        }
    );
    // Shows the saved interface language name when the view is created; the adapter updates it
    // later on selection.
    updateLanguageText();
  }

  /**
   * Sets both text and colour for the login state, falling back to local strings when the
   * translation is empty. Logged in uses the secondary colour and logged out uses the highlight
   * colour.
   */
  public void updateLoginStatus() {
    if (loginViewModel.isLoggedIn()) {
      String loggedIn = loginViewModel.translate("textloggedin");
      if (TextUtils.isEmpty(loggedIn)) {
        loginText.setText(R.string.status_login);
      }else {
        loginText.setText(loggedIn);
      }
      loginText.setTextColor(getResources().getColor(R.color.sub_text_color));
    }else {
      String login = loginViewModel.translate("textLogin");
      if (TextUtils.isEmpty(login)) {
        loginText.setText(R.string.status_logout);
      }else {
        loginText.setText(login);
      }
      loginText.setTextColor(getResources().getColor(R.color.highlight_text_color));
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // Only a successful result for request 11 is handled; the token is read from the "CamCard"
    // extra and passed to the view model, which later raises the token-ready flag.
    if (resultCode == Activity.RESULT_OK && requestCode == 11) {
      String token = data.getExtras().getString("CamCard");
      loginViewModel.fetchCcToken(token);
    }
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_biz_connect:
        openAbout();
        break;
      case R.id.btn_biz_other:
        openFeedback();
        break;
      case R.id.btn_biz_open:
        openBizCardReader();
        break;
      case R.id.btn_biz_language:
        showLanguageDialog();
        break;
      // Logging out goes through a confirmation dialog, while login opens directly.
      case R.id.btn_login_top:
        // When logged in, the top button asks to log out; otherwise it opens the Salesforce login.
        if (loginViewModel.isLoggedIn()) {
          showLogoutConfirm();
          break;
        }
        openLogin(0);
        break;
      case R.id.btn_biz_update:
        openMoreSettings();
        break;
      case R.id.btn_open:
        showOpenSheet();
        break;
      case R.id.btn_biz_proshare:
        CommonUtils.openAppDetail(getContext(), "com.pelrofen.BizCardReader");
        break;
      case R.id.btn_biz_price:
        showEmailDialog();
        break;
      // This button's id is routed to the languages screen.
      case R.id.btn_biz_suggestion:
        openLanguages(false);
        break;
      default:
        break;
    }
  }

  /**
   * Closes all three dialogs and drops their references, so none stays attached while paused and
   * the language sheet is rebuilt next time.
   */
  @Override
  public void onPause() {
    super.onPause();
    dismissOpenSheet();
    dismissEmailDialog();
    dismissLanguageDialog();
  }

  /**
   * Login may change on other screens, so the row is refreshed each time the fragment returns.
   */
  @Override
  public void onResume() {
    super.onResume();
    updateLoginStatus();
  }

  @Override
  public int getLayoutId() {
    return R.layout.container_profile;
  }

  /**
   * Holds the item's title and check mark so binding does not search the view tree again.
   */
  static class LanguageViewHolder extends RecyclerView.ViewHolder {

    public TextView titleText;
    public View checkIcon;

    public LanguageViewHolder(@NonNull View itemView) {
      super(itemView);
      titleText = itemView.findViewById(R.id.text_title);
      checkIcon = itemView.findViewById(R.id.btn_choice);
    }
  }


  /**
   * Lists the interface languages; it is an inner class because a selection writes to the
   * fragment's label, preferences and view model.
   */
  class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {

    /**
     * Parallel to languageNameResIds: the same index gives a code and its label, and getItemCount
     * uses this array's length, so both arrays must stay the same length.
     */
    private String[] languageCodes = new String[]{"en", "zh_cn", "zh_tw", "ja", "ko", "fr", "de"};
    private int[] languageNameResIds = new int[]{
        R.string.interface_lang_en,
        R.string.interface_lang_chinese,
        R.string.interface_lang_traditional_chinese,
        R.string.interface_lang_ja,
        R.string.interface_lang_ko,
        R.string.interface_lang_fr,
        R.string.interface_lang_de
    };
    /**
     * Starts as the stored language and is updated on each click, so the check mark follows the
     * last choice.
     */
    private String selectedLanguage;

    public LanguageAdapter(String selectedLanguage) {
      this.selectedLanguage = selectedLanguage;
    }

    @Override
    public void onBindViewHolder(@NonNull LanguageViewHolder holder, int position) {
      holder.titleText.setText(languageNameResIds[position]);
      // A stored value that matches no code leaves every row unchecked.
      if (languageCodes[position].equals(selectedLanguage)) {
        holder.checkIcon.setVisibility(View.VISIBLE);
      } else {
        holder.checkIcon.setVisibility(View.GONE);
      }
      holder.itemView.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          // Tapping the already-selected row does nothing. Any other row updates the label, saves
          // the code, asks the view model to switch language and closes the sheet; the checks are
          // not rebound, since the sheet is rebuilt next time.
          if (!languageCodes[position].equals(selectedLanguage)) {
            selectedLanguage = languageCodes[position];
            languageText.setText(languageNameResIds[position]);
            AppPreferences.setInterfaceLanguage(getContext(), selectedLanguage);
            loginViewModel.switchLanguage(selectedLanguage);
            dismissLanguageDialog();
          }
        }
      });
    }

    @NonNull
    @Override
    public LanguageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
      View view = LayoutInflater.from(parent.getContext())
          .inflate(R.layout.item_language, parent, false);
      return new LanguageViewHolder(view);
    }

    @Override
    public int getItemCount() {
      return languageCodes.length;
    }
  }
}
