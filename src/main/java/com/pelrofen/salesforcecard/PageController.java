package com.pelrofen.salesforcecard;

/**
 * What a page asks of the screen that hosts it: opening the other pages, going back, logging out,
 * dimming the window or making it full screen. Touch listeners are added and removed through it.
 */
public interface PageController {

    public void openCropPage(int index, boolean isFront);

    public void openCameraPage(int type);

    public void removeTouchListener(BaseFragment.TouchListener listener);

    public void addTouchListener(BaseFragment.TouchListener listener);

    public void enterFullScreen();

    public void openFeedback();

    public void openImportCamCard(boolean firstLaunch);

    public void undimWindow();

    public void openLogin(int type);

    public void openHistorySelect(int index);

    public void reloadAfterLogin(boolean loggedIn);

    public void openSearchPage();

    public void openMoreSettings();

    public void openAccount();

    public void dimWindow();

    public void openPrivacy(String privacyName);

    public void openNotifications();

    public void logout();

    public void openLanguages(boolean replace);

    public void openCampaigns();

    public void openAbout();

    public void goBack();

    public void openEdit(boolean isSelect, boolean isEdit);

    public void showHistoryTab();

    public void openSync(boolean popFirst, boolean isMerge);

    public void openSelect(int type);

    public void exitFullScreen();
}
