/*
 * Hosts the app's single screen: a bottom tab bar swaps the main pages in fragment_container,
 * while camera, search, login, editing and settings pages are stacked as overlays in
 * dialog_container, each with its own back-stack entry so that Back removes only that overlay.
 * Fragments reach these pages, the window dim and fullscreen switches and the touch-listener list
 * through the PageController methods implemented here. Four view models are scoped to this
 * activity. The login model supplies translated tab labels and toast texts, posts upload status
 * codes, and signals a finished vcard download, which moves the current cards to the edit model
 * and reloads the files list. On a first start a permission dialog is shown instead of opening the
 * camera overlay; after that, each resume prompts for app settings while camera or storage access
 * is missing.
 */
package com.pelrofen.salesforcecard;

import android.Manifest;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.camera.CameraFragment;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.edit.AccountFragment;
import com.pelrofen.salesforcecard.edit.CampaignFragment;
import com.pelrofen.salesforcecard.edit.CropFragment;
import com.pelrofen.salesforcecard.edit.EditFragment;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesFragment;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.history.HistoryFragment;
import com.pelrofen.salesforcecard.login.LoginFragment;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.notification.NotificationFragment;
import com.pelrofen.salesforcecard.privacy.PrivacyFragment;
import com.pelrofen.salesforcecard.profile.AboutFragment;
import com.pelrofen.salesforcecard.profile.FeedbackFragment;
import com.pelrofen.salesforcecard.profile.ImportCamCardFragment;
import com.pelrofen.salesforcecard.profile.LanguageFragment;
import com.pelrofen.salesforcecard.profile.MoreSettingFragment;
import com.pelrofen.salesforcecard.profile.ProfileFragment;
import com.pelrofen.salesforcecard.search.SearchFragment;
import com.pelrofen.salesforcecard.select.SelectFragment;
import com.pelrofen.salesforcecard.sync.SyncFragment;
import com.pelrofen.salesforcecard.ui.IconView;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class SalesActivity extends AppCompatActivity implements View.OnClickListener, PageController {
    /**
     * Sent with the permission request and matched again in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Indexed by tab position 0 to 4 in the tabIds order of initViews; index 3 is the chat tab,
     * which never gets a page or an icon change.
     */
    private ViewGroup[] tabViews;
    private TextView fileTabText, historyTabText, profileTabText;
    private FilesViewModel filesViewModel;
    /**
     * True from onCreate on a first start until requestAllPermissions runs. While it is true,
     * onCreate skips the camera overlay and onResume skips the settings prompt. Its value is also
     * handed to the files page when that page is built.
     */
    private boolean permissionPending;
    private CameraViewModel cameraViewModel;
    private LoginViewModel loginViewModel;
    private EditViewModel editViewModel;
    /**
     * Cached page instances, built lazily by getFragment and the get...Fragment helpers and
     * dropped in onTrimMemory.
     */
    private CameraFragment cameraFragment;
    private FilesFragment filesFragment;
    private HistoryFragment historyFragment;
    private ProfileFragment profileFragment;
    private SearchFragment searchFragment;
    private NotificationFragment notificationFragment;
    /**
     * Index into tabViews of the selected tab; only 0, 1 or 4 are ever stored, because the camera
     * and chat tabs do not switch pages.
     */
    private int currentTab;
    /**
     * Latest settings prompt, kept so that onPause can dismiss it.
     */
    private AlertDialog settingsDialog;
    /**
     * Every listener here gets each touch event in dispatchTouchEvent, in the order the listeners
     * were added.
     */
    private ArrayList<BaseFragment.TouchListener> touchListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // The view models are scoped to this activity through ViewModelProvider, so they survive
        // configuration changes and keep their data across recreation.
        filesViewModel = new ViewModelProvider(this).get(FilesViewModel.class);
        cameraViewModel = new ViewModelProvider(this).get(CameraViewModel.class);
        loginViewModel = new ViewModelProvider(this).get(LoginViewModel.class);
        loginViewModel.initialize(getApplicationContext());
        editViewModel = new ViewModelProvider(this).get(EditViewModel.class);
        // The first-start flag is cleared as soon as the dialog is shown, so the dialog appears
        // only once, even if the user leaves without answering it.
        permissionPending = AppPreferences.isFirstStart(this);
        if (permissionPending) {
            showPermissionDialog();
            AppPreferences.setFirstStart(this, false);
        }
        // The page is added only on a fresh start; after recreation the fragment manager restores
        // it, and adding it again would stack a second page.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.add(R.id.fragment_container, getFragment(0));
            fragmentTransaction.commit();
        }
        // initViews must run before refreshTexts, which writes into the tab text views that
        // initViews looks up.
        initViews();
        refreshTexts();

        // LiveData delivers these callbacks only while the activity is at least started. Each
        // language load re-runs refreshTexts, so the tab labels and toast texts follow the new
        // language.
        loginViewModel.getLanguageLoaded().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean loaded) {
                refreshTexts();
                LogUtil.logError("Language changed");
            }
        });
        // The status is unboxed directly, and showToast maps each code to a message.
        loginViewModel.getUploadStatus().observe(this, new Observer<Integer>() {
            @Override
            public void onChanged(Integer status) {
                showToast(status.intValue());
            }
        });
        loginViewModel.getVcardDownloaded().observe(this, new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean downloaded) {
                handleLogin(downloaded);
            }
        });
        // On a first start the camera overlay is not opened, so the files page stays visible
        // behind the permission dialog.
        if (!permissionPending) {
            enterCamera();
        }
    }

    /**
     * The card list is emptied before it is reloaded, so the reload starts from an empty list.
     */
    private void refreshViewModels() {
        filesViewModel.clearCards();
        filesViewModel.loadCards();
    }

    /**
     * Opens the camera overlay only when dialog_container holds no fragment, so tapping the camera
     * tab while any overlay is open does nothing and repeated taps never stack cameras.
     */
    private void enterCamera() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.dialog_container);
        LogUtil.logError("enterCamera " + fragment);
        if (fragment == null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // getFragment(2) reuses the cached CameraFragment when one exists, and the back-stack
            // entry lets Back close it.
            fragmentTransaction.add(R.id.dialog_container, getFragment(2));
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();
        }
    }

    /**
     * Builds the notification page once and reuses it until onTrimMemory drops the cache;
     * getSearchFragment works the same way.
     */
    private NotificationFragment getNotificationFragment() {
        if (notificationFragment == null) {
            notificationFragment = NotificationFragment.newInstance();
        }
        return notificationFragment;
    }

    private SearchFragment getSearchFragment() {
        if (searchFragment == null) {
            searchFragment = SearchFragment.newInstance();
        }
        return searchFragment;
    }

    /**
     * Maps a tab index to its cached page and creates the page on first use: 0 is files, 1
     * history, 2 camera and 4 profile. Index 3 and any other value return null. Callers pass only
     * 0, 1, 2 or 4.
     */
    private Fragment getFragment(int tabIndex) {
        BaseFragment fragment = null;
        switch (tabIndex) {
            case 0:
                if (filesFragment == null) {
                    // The files page receives permissionPending at creation. An instance rebuilt
                    // after onTrimMemory gets the value current at that moment.
                    filesFragment = FilesFragment.newInstance(permissionPending);
                }
                fragment = filesFragment;
                break;
            case 1:
                if (historyFragment == null) {
                    historyFragment = HistoryFragment.newInstance(0, false);
                }
                fragment = historyFragment;
                break;
            case 2:
                if (cameraFragment == null) {
                    cameraFragment = CameraFragment.newInstance(0);
                }
                fragment = cameraFragment;
                break;
            case 4:
                if (profileFragment == null) {
                    profileFragment = ProfileFragment.newInstance();
                }
                fragment = profileFragment;
                break;
            default:
                break;
        }
        return fragment;
    }

    /**
     * Filled by refreshTexts from translations, with string resources as the fallback; read by
     * showToast and handleLogin.
     */
    private String successToast;
    private String failedToast;
    private String loginTitle;
    private String expiredNotice;
    private String sendSuccessToast;
    private String ccLoginTitle;

    /**
     * Runs on every value posted to the vcard-downloaded signal, whether true or false. It
     * refreshes the profile page if that tab is shown, reloads data only when downloaded is true,
     * closes the top overlay, stores the language choice and shows the login notice.
     */
    private void handleLogin(boolean downloaded) {
        if (currentTab == 4 && profileFragment != null) {
            profileFragment.updateLoginStatus();
        }
        reloadAfterLogin(downloaded);
        // goBack() acts as a Back press, so this removes the top overlay, or finishes the
        // activity when none is left.
        goBack();
        // Converts the account's language ids into positions in the camera model's language list
        // and stores them comma-separated; ids with no position are skipped. Example: ids found at
        // positions 2 and 5 give "2,5". If no id is found, the stored value is left as it was.
        ArrayList<Integer> languageIds = loginViewModel.getLanguageIds();
        StringBuilder languageBuffer = new StringBuilder();
        for (Integer languageId : languageIds) {
            int index = cameraViewModel.indexOfLanguage(languageId);
            if (index >= 0) {
                languageBuffer.append(index + ",");
            }
        }
        if (languageBuffer.length() > 0) {
            // Drops the trailing comma left by the loop; this only runs when at least one position
            // was appended.
            languageBuffer.deleteCharAt(languageBuffer.length() - 1);
            AppPreferences.setCurLanguage(this, languageBuffer.toString());
        }
        CommonUtils.showToast(this, ccLoginTitle, Toast.LENGTH_LONG);
        LogUtil.logError("sales handlerLogin");
    }

    // Status codes posted by the login view model's upload status
    private void showToast(int status) {
        // Codes 0 to 4 show a prepared text. Code 5 logs out and reopens login before showing the
        // server message, and 6 only shows that message. Any other code does nothing.
        switch (status) {
            case 0:
                CommonUtils.showToast(this, successToast, Toast.LENGTH_LONG);
                break;
            case 1:
                CommonUtils.showToast(this, failedToast, Toast.LENGTH_LONG);
                break;
            case 2:
                CommonUtils.showToast(this, loginTitle, Toast.LENGTH_LONG);
                break;
            case 3:
                CommonUtils.showToast(this, expiredNotice, Toast.LENGTH_LONG);
                break;
            case 4:
                CommonUtils.showToast(this, sendSuccessToast, Toast.LENGTH_LONG);
                break;
            case 5:
                resetToFiles();
                CommonUtils.showToast(this, loginViewModel.getErrorMessage(), Toast.LENGTH_LONG);
                break;
            case 6:
                CommonUtils.showToast(this, loginViewModel.getErrorMessage(), Toast.LENGTH_LONG);
                break;
        }
    }

    /**
     * Looks up the five tab containers in tabIds order, so their array positions match the tab
     * indexes used by switchTab and getFragment. It also makes this activity their click listener.
     */
    private void initViews() {
        int[] tabIds = new int[]{
                R.id.tab_file,
                R.id.tab_history,
                R.id.tab_camera,
                R.id.tab_chat,
                R.id.tab_profile,
        };
        tabViews = new ViewGroup[tabIds.length];
        for (int i = 0; i < tabIds.length; i++) {
            tabViews[i] = findViewById(tabIds[i]);
            tabViews[i].setOnClickListener(this);
        }
        // Must match the page added in onCreate, or the one the fragment manager restored.
        Fragment restored = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Example: after a rotation with the profile page shown, restored is a ProfileFragment,
        // giving tab 4. A FilesFragment or no fragment gives 0.
        currentTab = restored instanceof HistoryFragment ? 1 : restored instanceof ProfileFragment ? 4 : 0;
        // setTabIcon sets the glyph for the selected state, and resetTabIcon restores the other
        // glyph when the tab is left.
        setTabIcon(currentTab);
        tabViews[currentTab].setSelected(true);
        // Only tabs 0, 1 and 4 have labels. Each label sits under a different view id inside its
        // container, so the ids here must match the tab layout.
        fileTabText = tabViews[0].findViewById(R.id.tab_text);
        historyTabText = tabViews[1].findViewById(R.id.history_text);
        profileTabText = tabViews[4].findViewById(R.id.profile_text);
    }

    /**
     * Opens the system details page for this package, where the user can grant permissions. Any
     * failure to launch it is printed and otherwise ignored.
     */
    private void openAppSettings() {
        Intent intent = new Intent();
        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        try {
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Logs out, closes the top overlay and then opens the login page at index 0.
     */
    private void resetToFiles() {
        logout();
        FragmentManager fragmentManager = getSupportFragmentManager();
        // popBackStack is only queued. The add from openLogin is queued after it, so the pop
        // runs first.
        fragmentManager.popBackStack();
        openLogin(0);
    }

    /**
     * Asks, in one system request, for whichever of camera, storage read, storage write and phone
     * state are not yet granted; nothing is asked when all are granted. permissionPending is
     * cleared in both cases, so from then on onResume can show the settings prompt.
     */
    public void requestAllPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if (!hasPermission(Manifest.permission.CAMERA)) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (!hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(Manifest.permission.READ_PHONE_STATE)) {
            permissions.add(Manifest.permission.READ_PHONE_STATE);
        }
        if (permissions.size() != 0) {
            requestPermissions(permissions);
        }
        permissionPending = false;
    }

    /**
     * The list is turned into the array ActivityCompat expects; the answer comes back through
     * onRequestPermissionsResult with PERMISSION_REQUEST_CODE.
     */
    private void requestPermissions(ArrayList<String> permissions) {
        ActivityCompat.requestPermissions(this,
                permissions.toArray(new String[permissions.size()]),
                PERMISSION_REQUEST_CODE);
    }

    public boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first result is read, which belongs to the first permission in the order
        // requestAllPermissions built. An empty result array, as on a cancelled request, shows
        // nothing.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            CommonUtils.showToast(this, "Permission Denied", Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sets the glyph a tab shows while it is selected; resetTabIcon sets the other glyph. Tabs 2
     * and 3 have no icon change. Each tab's icon has its own view id, so the lookup differs for
     * each case.
     */
    private void setTabIcon(int tabIndex) {
        switch (tabIndex) {
            case 0:
                final IconView fileIconView = tabViews[tabIndex].findViewById(R.id.tab_icon);
                fileIconView.setText(R.string.icon_tab_cards);
                break;
            case 1:
                final IconView historyIconView = tabViews[tabIndex].findViewById(R.id.history_icon);
                historyIconView.setText(R.string.icon_tab_history);
                break;
            case 4:
                final IconView profileIconView = tabViews[tabIndex].findViewById(R.id.profile_icon);
                profileIconView.setText(R.string.icon_tab_profile);
                break;
        }
    }

    /**
     * Does nothing when the tab is already current. Otherwise the old tab is reset before
     * currentTab changes, since resetTabIcon needs the old index. The new page is then shown.
     */
    private void switchTab(int tabIndex) {
        if (currentTab != tabIndex) {
            resetTabIcon(currentTab);
            tabViews[currentTab].setSelected(false);
            currentTab = tabIndex;
            setTabIcon(tabIndex);
            tabViews[tabIndex].setSelected(true);
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            // The page is replaced without a back-stack entry, so Back never returns to the
            // previous tab. Overlays in dialog_container are left in place.
            fragmentTransaction.replace(R.id.fragment_container, getFragment(tabIndex));
            fragmentTransaction.commit();
        }
    }

    /**
     * Shows a dialog that cannot be cancelled or dismissed by an outside touch. Allow requests the
     * permissions directly. Back opens an exit warning whose only button requests them as well, so
     * both paths end in requestAllPermissions.
     */
    private void showPermissionDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.permission_alert, null);
        AlertDialog permissionDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        view.findViewById(R.id.permission_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                permissionDialog.dismiss();
                showExitDialog();
            }
        });

        view.findViewById(R.id.permission_allow).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestAllPermissions();
                permissionDialog.dismiss();
            }
        });
        permissionDialog.setCanceledOnTouchOutside(false);
        permissionDialog.setCancelable(false);
        permissionDialog.show();
    }

    /**
     * Each call builds a new dialog and overwrites settingsDialog. A tap anywhere on its view
     * opens the app settings and closes the dialog.
     */
    private void showSettingsDialog() {
        View view = LayoutInflater.from(this).inflate(R.layout.permission_settings, null);
        settingsDialog = new AlertDialog.Builder(this)
                .setView(view)
                .create();
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAppSettings();
                settingsDialog.dismiss();
            }
        });
        settingsDialog.setCanceledOnTouchOutside(false);
        settingsDialog.setCancelable(false);
        settingsDialog.show();
        // These window settings are applied after show(), once the dialog's window has been set
        // up. The transparent background leaves only the custom view visible, and the width fills
        // the screen.
        Window window = settingsDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The warning cannot be cancelled, so its single confirm button, which re-runs
     * requestAllPermissions, is the only way out.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_warning);
        builder.setMessage(R.string.permission_hint);

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestAllPermissions();
                dialog.dismiss();
            }
        };

        builder.setPositiveButton(R.string.sure, listener);
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Restores the glyph a tab shows when it is not selected, using the same view ids as
     * setTabIcon.
     */
    private void resetTabIcon(int tabIndex) {
        switch (tabIndex) {
            case 0:
                final IconView fileIconView = tabViews[tabIndex].findViewById(R.id.tab_icon);
                fileIconView.setText(R.string.icon_tab_files);
                break;
            case 1:
                final IconView historyIconView = tabViews[tabIndex].findViewById(R.id.history_icon);
                historyIconView.setText(R.string.icon_tab_search);
                break;
            case 4:
                final IconView profileIconView = tabViews[tabIndex].findViewById(R.id.profile_icon);
                profileIconView.setText(R.string.icon_tab_settings);
                break;
        }
    }

    /**
     * Tab labels keep their current text when a translation comes back empty, while toast texts
     * fall back to string resources. Example: an empty translation for "toastfailed" sets
     * failedToast to the hh_failed_upload resource. This runs at startup and on every language
     * load.
     */
    private void refreshTexts() {
        String text = loginViewModel.translate("tabBarMainFile");
        if (!TextUtils.isEmpty(text)) {
            fileTabText.setText(text);
        }
        text = loginViewModel.translate("tabBarMainHistory");
        if (!TextUtils.isEmpty(text)) {
            historyTabText.setText(text);
        }
        text = loginViewModel.translate("tabBarMainProfile");
        if (!TextUtils.isEmpty(text)) {
            profileTabText.setText(text);
        }
        text = loginViewModel.translate("toastsuccessfully");
        if (TextUtils.isEmpty(text)) {
            successToast = getString(R.string.succeed_to_upload);
        } else {
            successToast = text;
        }
        text = loginViewModel.translate("toastfailed");
        if (TextUtils.isEmpty(text)) {
            failedToast = getString(R.string.hh_failed_upload);
        } else {
            failedToast = text;
        }
        text = loginViewModel.translate("titleFieldnewacclogin");
        if (TextUtils.isEmpty(text)) {
            loginTitle = getString(R.string.pls_login_ccpro);
        } else {
            loginTitle = text;
        }
        text = loginViewModel.translate("noticeAccountExpired");
        if (TextUtils.isEmpty(text)) {
            expiredNotice = getString(R.string.card_invalid);
        } else {
            expiredNotice = text;
        }
        text = loginViewModel.translate("toastsendsuccessfully");
        if (TextUtils.isEmpty(text)) {
            sendSuccessToast = getString(R.string.cc_mail_send_successfully);
        } else {
            sendSuccessToast = text;
        }
        text = loginViewModel.translate("ccLoginTitle");
        if (TextUtils.isEmpty(text)) {
            ccLoginTitle = getString(R.string.cc_login_notice);
        } else {
            ccLoginTitle = text;
        }
    }

    @Override
    public void onClick(View v) {
        // Tabs 0, 1 and 4 switch pages, the camera tab opens its overlay, and the chat tab asks
        // CommonUtils to launch another app by package name without changing the tab.
        switch (v.getId()) {
            case R.id.tab_file:
                switchTab(0);
                break;
            case R.id.tab_history:
                switchTab(1);
                break;
            case R.id.tab_camera:
                enterCamera();
                break;
            case R.id.tab_chat:
                CommonUtils.launchApp(this, "com.salesforce.chatter");
                break;
            case R.id.tab_profile:
                switchTab(4);
                break;
            case R.id.permission_settings_btn:
                openAppSettings();
                break;
        }
    }

    /**
     * Like most openers below, this adds a page to dialog_container with its own back-stack entry,
     * so Back or goBack removes only that page. The search page comes from the cache.
     */
    @Override
    public void openSearchPage() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, getSearchFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openAbout() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, AboutFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * ArrayList.remove drops only the first copy.
     */
    @Override
    public void removeTouchListener(BaseFragment.TouchListener listener) {
        touchListeners.remove(listener);
    }

    @Override
    public void openCropPage(int position, boolean isFront) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, CropFragment.newInstance(position, isFront));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Listeners see every touch before normal dispatch but cannot consume it, because the return
     * value comes only from the superclass. A listener must not add or remove listeners inside
     * onTouch: the list is being iterated, and the ArrayList iterator would throw
     * ConcurrentModificationException.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        for (BaseFragment.TouchListener listener : touchListeners) {
            listener.onTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        LogUtil.logError("onConfigurationChanged " + newConfig);
    }

    @Override
    public void undimWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Restores full opacity only if dimWindow dimmed the window.
        if (params.alpha != 1.0F) {
            params.alpha = 1.0F;
            getWindow().setAttributes(params);
        }
    }

    @Override
    public void openMoreSettings() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, MoreSettingFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openNotifications() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, getNotificationFragment());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * When replaced is true, the fragments in dialog_container are replaced, and they come back
     * when Back pops this entry. Otherwise the language page is stacked on top of them.
     */
    @Override
    public void openLanguages(boolean replaced) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (replaced) {
            fragmentTransaction.replace(R.id.dialog_container, LanguageFragment.newInstance());
        } else {
            fragmentTransaction.add(R.id.dialog_container, LanguageFragment.newInstance());
        }
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Unlike enterCamera, this always adds a new camera page with the given position, even on top
     * of other overlays.
     */
    @Override
    public void openCameraPage(int position) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, CameraFragment.newInstance(position));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openAccount() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, AccountFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openPrivacy(String content) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, PrivacyFragment.newInstance(content));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * When loggedIn is true, the current file cards are copied into a new list for the edit model,
     * and then the files list is cleared and reloaded. Because the copy is a separate list,
     * clearCards cannot empty it. A false value does nothing.
     */
    @Override
    public void reloadAfterLogin(boolean loggedIn) {
        if (loggedIn) {
            ArrayList<CardItem> cards = new ArrayList<>();
            cards.addAll(filesViewModel.getCards());
            editViewModel.moveCardItems(cards);

            refreshViewModels();
            LogUtil.logError("SalesActivity setLogin");
        }
    }

    /**
     * Logs out through the view model, then reloads the files list from empty.
     */
    @Override
    public void logout() {
        loginViewModel.logout();
        refreshViewModels();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // At ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN and above, the cached tab
        // pages are dropped. Search and notification are dropped at any level. Only the references
        // go; fragments still in the manager live on, and the next request builds new instances.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            filesFragment = null;
            historyFragment = null;
            cameraFragment = null;
            profileFragment = null;
        }
        searchFragment = null;
        notificationFragment = null;
        LogUtil.logError("onTrimMemory level = " + level);
    }

    @Override
    public void enterFullScreen() {
        // Goes fullscreen; exitFullScreen clears the flag again.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void openFeedback() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, FeedbackFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Pops the top overlay synchronously so it is gone before the switch. switchTab(1) then
     * replaces the main page, or does nothing if history is already current.
     */
    @Override
    public void showHistoryTab() {
        getSupportFragmentManager().popBackStackImmediate();
        switchTab(1);
    }

    @Override
    public void openCampaigns() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, CampaignFragment.newInstance());
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void dimWindow() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        // Dims the whole window until undimWindow restores it.
        params.alpha = 0.5f;
        getWindow().setAttributes(params);
    }

    /**
     * index goes to the login page as given; resetToFiles passes 0.
     */
    @Override
    public void openLogin(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, LoginFragment.newInstance(index));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openImportCamCard(boolean visible) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        // Replaces every page in dialog_container instead of stacking on them; Back brings the
        // replaced pages back.
        fragmentTransaction.replace(R.id.dialog_container, ImportCamCardFragment.newInstance(visible));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * Builds a separate history page in selection mode and passes total through; the cached
     * history tab instance is not used.
     */
    @Override
    public void openHistorySelect(int total) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, HistoryFragment.newInstance(total, true));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * When on is true, a pop of the top entry is queued first. That pop runs before this add, as
     * in resetToFiles, so the edit page takes the place of the current overlay.
     */
    @Override
    public void openEdit(boolean on, boolean filtering) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        if (on) {
            fragmentManager.popBackStack();
        }
        fragmentTransaction.add(R.id.dialog_container, EditFragment.newInstance(on, filtering));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void openSelect(int total) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, SelectFragment.newInstance(total));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    /**
     * When on is true, the top entry is popped immediately, before the transaction is built, so
     * the sync page replaces the current overlay. isMerge is passed to the sync page, while on
     * only decides whether the pop happens.
     */
    @Override
    public void openSync(boolean on, boolean isMerge) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (on) {
            fragmentManager.popBackStackImmediate();
        }
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.dialog_container, SyncFragment.newInstance(isMerge));
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
    }

    @Override
    public void goBack() {
        onBackPressed();
    }

    @Override
    public void exitFullScreen() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * The same listener added twice is called twice per event.
     */
    @Override
    public void addTouchListener(BaseFragment.TouchListener listener) {
        touchListeners.add(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // onResume shows it again while a permission is still missing
        if (settingsDialog != null) {
            settingsDialog.dismiss();
        }
    }

    /**
     * Once the first-start flow is over, each resume checks camera and both storage permissions
     * and shows a new settings prompt if any is missing; phone state is not checked here. Because
     * onPause dismisses the prompt, coming back from system settings checks again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (!permissionPending) {
            if (!hasPermission(Manifest.permission.CAMERA) ||
                    !hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ||
                    !hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showSettingsDialog();
            }
        }
        LogUtil.logError("sales onResume");
    }

    /**
     * CardDatabase.release runs on every destroy, including recreation after a configuration
     * change.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        CardDatabase.release();
    }

}
