/*
 * Gives screen fragments a common base: the layout comes from the subclass's getLayoutId, and
 * initViews runs once the activity is created. Navigation and window requests go through the
 * PageController methods to the hosting activity, held in listener. listener is set in onAttach
 * when the host implements PageController and cleared in onDetach, and every forwarding method
 * checks it for null, so calls made while detached do nothing. Subclasses can also check and
 * request contacts permissions here.
 */
package com.pelrofen.salesforcecard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;

public abstract class BaseFragment extends Fragment implements
        View.OnClickListener, PageController {
    /**
     * The host activity when it implements PageController, otherwise null; it is also null before
     * onAttach and after onDetach.
     */
    public PageController listener;

    /**
     * Callers register these through addTouchListener and removeTouchListener, which only forward
     * to the host, so how events reach them depends on the host's implementation.
     */
    public interface TouchListener{
        boolean onTouch(MotionEvent event);
    }

    @Override
    public void removeTouchListener(TouchListener touchListener) {
        if(this.listener != null)
            this.listener.removeTouchListener(touchListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // By this point onCreateView has returned the inflated layout, so initViews can use
        // findView and bindClickById; before that getView() returns null and both would throw a
        // NullPointerException.
        initViews();
    }

    public abstract void initViews();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement PageController leaves listener null, which turns every
        // forwarding method below into a no-op.
        if(context instanceof PageController)
            listener = (PageController) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself; passing true would add it twice.
        return inflater.inflate(getLayoutId(), container , false);
    }

    public abstract int getLayoutId();

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps later calls from reaching an activity the fragment no
        // longer belongs to.
        listener = null;
    }

    /**
     * The return type is inferred from the assignment target, so a wrong target type fails with a
     * ClassCastException at the call site. It works only while the fragment's view exists.
     */
    public <T extends View> T findView(int id){
        return getView().findViewById(id);
    }

    public void bindClickById(int id) {
        // Clicks go to this fragment's onClick, which is empty here, so a subclass must override
        // onClick to react to them.
        getView().findViewById(id).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void reloadAfterLogin(boolean loggedIn) {
        if(listener != null)
            listener.reloadAfterLogin(loggedIn);
    }

    @Override
    public void openSearchPage() {
        if(listener != null)
            listener.openSearchPage();
    }

    @Override
    public void openAbout() {
        if(listener != null)
            listener.openAbout();
    }

    @Override
    public void openCropPage(int index, boolean isFront) {
        if(listener != null)
            listener.openCropPage(index, isFront);
    }

    @Override
    public void openCampaigns() {
        if(listener != null)
            listener.openCampaigns();
    }

    @Override
    public void dimWindow() {
        if(listener != null)
            listener.dimWindow();
    }

    @Override
    public void undimWindow() {
        if(listener != null)
            listener.undimWindow();
    }

    @Override
    public void openLanguages(boolean replace) {
        if(listener != null)
            listener.openLanguages(replace);
    }

    @Override
    public void openLogin(int type) {
        if(listener != null)
            listener.openLogin(type);
    }

    @Override
    public void openMoreSettings() {
        if(listener != null)
            listener.openMoreSettings();
    }

    @Override
    public void openPrivacy(String privacyName) {
        if(listener != null)
            listener.openPrivacy(privacyName);
    }

    @Override
    public void openNotifications() {
        if(listener != null)
            listener.openNotifications();
    }

    @Override
    public void openAccount() {
        if(listener != null)
            listener.openAccount();
    }

    @Override
    public void logout() {
        if(listener != null)
            listener.logout();
    }

    @Override
    public void enterFullScreen() {
        if(listener != null)
            listener.enterFullScreen();
    }

    @Override
    public void openImportCamCard(boolean firstLaunch) {
        if(listener != null)
            listener.openImportCamCard(firstLaunch);
    }

    @Override
    public void openCameraPage(int type) {
        if(listener != null)
            listener.openCameraPage(type);
    }

    @Override
    public void openEdit(boolean isSelect, boolean isEdit) {
        if(listener != null)
            listener.openEdit(isSelect, isEdit);
    }

    @Override
    public void openHistorySelect(int index) {
        if(listener != null)
            listener.openHistorySelect(index);
    }

    @Override
    public void openSync(boolean popFirst, boolean isMerge) {
        if(listener != null)
            listener.openSync(popFirst, isMerge);
    }

    @Override
    public void openFeedback() {
        if(listener != null)
            listener.openFeedback();
    }

    @Override
    public void showHistoryTab() {
        if(listener != null)
            listener.showHistoryTab();
    }

    @Override
    public void addTouchListener(TouchListener touchListener) {
        if(this.listener != null)
            this.listener.addTouchListener(touchListener);
    }

    @Override
    public void goBack() {
        if(listener != null)
            listener.goBack();
    }

    @Override
    public void exitFullScreen() {
        if(listener != null)
            listener.exitFullScreen();
    }

    @Override
    public void openSelect(int type) {
        if(listener != null)
            listener.openSelect(type);
    }

    /**
     * Requests any missing contacts permissions.
     *
     * @return true if all contacts permissions are already granted
     */
    public boolean checkContactsPermissions() {
        // Only the permissions still missing are requested. For example, if READ_CONTACTS is
        // granted and WRITE_CONTACTS is not, the list is just WRITE_CONTACTS, one request is made,
        // and the method returns false.
        ArrayList<String> permissions = new ArrayList<>();
        if(!hasPermission(Manifest.permission.READ_CONTACTS))
            permissions.add(Manifest.permission.READ_CONTACTS);
        if(!hasPermission(Manifest.permission.WRITE_CONTACTS))
            permissions.add(Manifest.permission.WRITE_CONTACTS);
        if(permissions.size() != 0) {
            requestPermissionList(permissions);
            // False means a request is now pending; the caller learns the outcome later through
            // the permission result callback, not from this return value.
            return false;
        }

        return true;
    }

    private void requestPermissionList(ArrayList<String> permissions) {
        String[] permission = permissions.toArray(new String[permissions.size()]);
        // ActivityCompat sends the result to the activity's permission result callback under
        // request code 11, not to this fragment.
        ActivityCompat.requestPermissions(getActivity(), permission, 11);
    }

    public boolean hasPermission(String permission) {
        // Needs the fragment to be attached, since getContext() returns null otherwise.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
