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

/**
 * Base for pages that forward PageController calls to the hosting activity. When the host does not
 * implement PageController, every forwarded call silently does nothing.
 */
public abstract class BaseFragment extends Fragment implements
        View.OnClickListener, PageController {
    /**
     * Set only in onAttach and cleared in onDetach. Every delegate null-checks it because calls
     * can arrive before attach or after detach.
     */
    public PageController listener;

    public interface TouchListener{
        boolean onTouch(MotionEvent event);
    }

    @Override
    public void setFragmentListener(TouchListener touchListener) {
        if(this.listener != null)
            this.listener.setFragmentListener(touchListener);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Runs after onCreateView, so getView() is non-null here and findView and bindClickById
        // can be used inside initViews.
        initViews();
    }

    public abstract void initViews();

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if(context instanceof PageController)
            listener = (PageController) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot must stay false. The fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(getLayoutId(), container , false);
    }

    public abstract int getLayoutId();

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference so the fragment no longer holds the detached activity.
        listener = null;
    }

    /**
     * getView() is null before onCreateView and after the view is destroyed, which makes this
     * throw a NullPointerException. A wrong T fails with ClassCastException at the call site.
     */
    public <T extends View> T findView(int id){
        return getView().findViewById(id);
    }

    public void bindClickById(int id) {
        // Throws a NullPointerException if the id is not in this fragment's layout.
        getView().findViewById(id).setOnClickListener(this);
    }

    /**
     * Empty default. Subclasses override it to handle views registered through bindClickById.
     */
    @Override
    public void onClick(View v) {

    }

    @Override
    public void setLoading(boolean loading) {
        if(listener != null)
            listener.setLoading(loading);
    }

    @Override
    public void hideLoading() {
        if(listener != null)
            listener.hideLoading();
    }

    @Override
    public void showError() {
        if(listener != null)
            listener.showError();
    }

    @Override
    public void setTabSelected(int pos, boolean selected) {
        if(listener != null)
            listener.setTabSelected(pos, selected);
    }

    @Override
    public void showEmpty() {
        if(listener != null)
            listener.showEmpty();
    }

    @Override
    public void dismissDialog() {
        if(listener != null)
            listener.dismissDialog();
    }

    @Override
    public void onBack() {
        if(listener != null)
            listener.onBack();
    }

    @Override
    public void setEditable(boolean edit) {
        if(listener != null)
            listener.setEditable(edit);
    }

    @Override
    public void setPageIndex(int pageIndex) {
        if(listener != null)
            listener.setPageIndex(pageIndex);
    }

    @Override
    public void refresh() {
        if(listener != null)
            listener.refresh();
    }

    @Override
    public void showToast(String msg) {
        if(listener != null)
            listener.showToast(msg);
    }

    @Override
    public void clearSelection() {
        if(listener != null)
            listener.clearSelection();
    }

    @Override
    public void showDialog() {
        if(listener != null)
            listener.showDialog();
    }

    @Override
    public void hideKeyboard() {
        if(listener != null)
            listener.hideKeyboard();
    }

    @Override
    public void openSearch() {
        if(listener != null)
            listener.openSearch();
    }

    @Override
    public void setSearchVisible(boolean visible) {
        if(listener != null)
            listener.setSearchVisible(visible);
    }

    @Override
    public void selectTab(int pos) {
        if(listener != null)
            listener.selectTab(pos);
    }

    @Override
    public void setFilterState(boolean filtered, boolean last) {
        if(listener != null)
            listener.setFilterState(filtered, last);
    }

    @Override
    public void openHistorySelect(int persent) {
        if(listener != null)
            listener.openHistorySelect(persent);
    }

    @Override
    public void setSortOrder(boolean time, boolean desc) {
        if(listener != null)
            listener.setSortOrder(time, desc);
    }

    @Override
    public void closeSearch() {
        if(listener != null)
            listener.closeSearch();
    }

    @Override
    public void showHistoryTab() {
        if(listener != null)
            listener.showHistoryTab();
    }

    @Override
    public void removeFragmentListener(TouchListener touchListener) {
        if(this.listener != null)
            this.listener.removeFragmentListener(touchListener);
    }

    @Override
    public void loadMore() {
        if(listener != null)
            listener.loadMore();
    }

    @Override
    public void reloadList() {
        if(listener != null)
            listener.reloadList();
    }

    @Override
    public void setSelectedCount(int count) {
        if(listener != null)
            listener.setSelectedCount(count);
    }

    /**
     * Requests any missing contacts permissions.
     *
     * @return true if all contacts permissions are already granted
     */
    public boolean checkContactsPermissions() {
        ArrayList<String> permissions = new ArrayList<>();
        if(!hasPermission(Manifest.permission.READ_CONTACTS))
            permissions.add(Manifest.permission.READ_CONTACTS);
        if(!hasPermission(Manifest.permission.WRITE_CONTACTS))
            permissions.add(Manifest.permission.WRITE_CONTACTS);
        // Only the missing permissions are requested. Returning false tells the caller to wait for
        // the permission result and try again.
        if(permissions.size() != 0) {
            requestPermissionList(permissions);
            return false;
        }

        return true;
    }

    private void requestPermissionList(ArrayList<String> permissions) {
        String[] permission = permissions.toArray(new String[permissions.size()]);
        // The request goes through the activity, so the answer arrives in the activity's
        // onRequestPermissionsResult with request code 11. getActivity() is null once detached.
        ActivityCompat.requestPermissions(getActivity(), permission, 11);
    }

    public boolean hasPermission(String permission) {
        // getContext() is null when the fragment is not attached.
        return ContextCompat.checkSelfPermission(getContext(), permission) == PackageManager.PERMISSION_GRANTED;
    }
}
