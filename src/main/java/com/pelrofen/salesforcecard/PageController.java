package com.pelrofen.salesforcecard;

/**
 * Operations a screen offers to its content: tab selection, search, loading and progress, dialogs,
 * toasts, list refresh and paging, selection, filter and sort state. Touch listeners are added and
 * removed through it.
 */
public interface PageController {

    public void setTabSelected(int tabId, boolean selected);

    public void selectTab(int tabId);

    public void setFragmentListener(BaseFragment.TouchListener listener);

    public void removeFragmentListener(BaseFragment.TouchListener listener);

    public void openSearch();

    public void closeSearch();

    public void setSearchVisible(boolean visible);

    public void onBack();

    public void setPageIndex(int index);

    public void openHistorySelect(int progress);

    public void setLoading(boolean loading);

    public void hideLoading();

    public void refresh();

    public void showDialog();

    public void dismissDialog();

    public void showToast(String text);

    public void clearSelection();

    public void hideKeyboard();

    public void setEditable(boolean editable);

    public void showEmpty();

    public void showError();

    public void loadMore();

    public void setFilterState(boolean filterVisible, boolean filterActive);

    public void showHistoryTab();

    public void setSortOrder(boolean order, boolean visible);

    public void setSelectedCount(int count);

    public void reloadList();
}
