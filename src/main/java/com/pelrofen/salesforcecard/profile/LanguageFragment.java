/*
 * Lets the user choose between one and five input languages, each identified by its index into the
 * languages string array. The current choice is read from preferences as comma-separated indices
 * and split into selected and unselected lists. Both lists are shown in one RecyclerView with a
 * header above each group. Tapping a row moves its index to the other list, re-sorts both lists,
 * redraws and saves the selection to preferences, after which CameraViewModel reloads its
 * languages.
 */
package com.pelrofen.salesforcecard.profile;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class LanguageFragment extends BaseFragment {
    private RecyclerView languageList;
    private LanguageAdapter adapter;
    private TextView titleView;
    /**
     * Both lists hold indices into languageNames. getItemCount assumes that together they cover
     * every index exactly once.
     */
    private ArrayList<Integer> selectedLanguages = new ArrayList<>();
    private ArrayList<Integer> unselectedLanguages = new ArrayList<>();
    private String[] languageNames;
    private LoginViewModel loginViewModel;

    @Override
    public int getLayoutId() {
        return R.layout.frag_language;
    }

    @Override
    public void initViews() {
        bindClickById(R.id.tv_back);
        bindClickById(R.id.imf_bottom);
        languageList = findView(R.id.recycler_view);
        titleView = findView(R.id.text_view);

        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        languageNames = getResources().getStringArray(R.array.languages);
        String curLanguageStr = AppPreferences.getCurLanguage(getContext());
        // The stored value is indices joined by commas, such as "0,3". Each piece must parse as an
        // integer, or Integer.valueOf throws.
        String[] splits = curLanguageStr.split(",");
        selectedLanguages.clear();
        for(int i = 0; i < splits.length; i++) {
            selectedLanguages.add(Integer.valueOf(splits[i]));
        }
        unselectedLanguages.clear();
        // Starts from every index and drops the selected ones. For example, with 6 languages and
        // "0,3" stored, this leaves 1, 2, 4 and 5.
        for(int i = 0; i < languageNames.length; i++) {
            unselectedLanguages.add(i);
        }
        unselectedLanguages.removeAll(selectedLanguages);
        adapter = new LanguageAdapter();
        languageList.setLayoutManager(new LinearLayoutManager(getContext()));
        languageList.setAdapter(adapter);

        applyLocalizedTitle();
    }

    private void applyLocalizedTitle() {
        String title = loginViewModel.translate("titleFieldInputLanguages");
        if (!TextUtils.isEmpty(title)) {
            titleView.setText(title);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.imf_bottom || v.getId() == R.id.tv_back) {
            goBack();
        }
    }

    public static LanguageFragment newInstance() {
        return new LanguageFragment();
    }

    /**
     * Row order is: a header, the selected languages, a second header, then the unselected
     * languages. getItemViewType maps each position to one of those four kinds.
     */
    class LanguageAdapter extends RecyclerView.Adapter<LanguageViewHolder> {

        public LanguageAdapter() {
        }

        @Override
        public LanguageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Types 0 and 1 are the two headers, 2 is a selected row, and 3 (the fallback) is an
            // unselected row.
            int layoutId;
            if (viewType == 0) {
                layoutId = R.layout.item_select;
            } else if (viewType == 2) {
                layoutId = R.layout.item_selected;
            } else if (viewType == 1) {
                layoutId = R.layout.item_more;
            } else {
                layoutId = R.layout.item_unselected;
            }
            View view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
            return new LanguageViewHolder(view);
        }

        @Override
        public void onBindViewHolder(LanguageViewHolder holder, int position) {
            int itemViewType = getItemViewType(position);
            if (itemViewType == 2) { //选中项
                // Position 1 is the first selected language, so it maps to index 0.
                int index = position - 1; //减去第一个选择器标题
                holder.labelView.setText(languageNames[selectedLanguages.get(index)]);
                holder.checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //至少要用一种语言
                        if(selectedLanguages.size() <= 1) {
                            // Uses the translated warning when present, otherwise the bundled
                            // string resource.
                            String toast = loginViewModel.translate("titleFieldLanguagesMIN");
                            if(TextUtils.isEmpty(toast)) {
                                CommonUtils.showToastRes(v.getContext(), R.string.titleFieldLanguagesMIN, Toast.LENGTH_SHORT);
                            } else {
                                CommonUtils.showToast(v.getContext(), toast, Toast.LENGTH_SHORT);
                            }
                            return;
                        }

                        Integer language = selectedLanguages.get(index);
                        // index is an int, so List.remove(int) removes by position, not by value.
                        selectedLanguages.remove(index);
                        unselectedLanguages.add(language);

                        class IntegerComparator implements Comparator<Integer> {

                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        }
                        // Both lists are kept ascending, so rows follow the array order. The
                        // indices are small array positions, so o1 - o2 cannot overflow.
                        Comparator<Integer> comparator = new IntegerComparator();
                        if(selectedLanguages.size() > 1) {
                            Collections.sort(selectedLanguages, comparator);
                        }
                        if(unselectedLanguages.size() > 1) {
                            Collections.sort(unselectedLanguages, comparator);
                        }
                        // Every row after the moved one shifts position, so the whole list is
                        // redrawn before the choice is saved.
                        adapter.notifyDataSetChanged();

                        saveLanguages();
                    }
                });
            } else if(itemViewType == 3) {//未选择项
                // Skips the first header, the selected rows and the second header. With two
                // languages selected, position 4 maps to unselected index 0.
                int index = position - selectedLanguages.size() - 2; //两个标题
                holder.labelView.setText(languageNames[unselectedLanguages.get(index)]);
                holder.checkView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //最多五种语言
                        if(selectedLanguages.size() >= 5) {
                            // Same fallback as the minimum warning: translated text if present,
                            // else the string resource.
                            String toast = loginViewModel.translate("titleFieldLanguagesMAX");
                            if(TextUtils.isEmpty(toast)) {
                                CommonUtils.showToastRes(v.getContext(), R.string.titleFieldLanguagesMAX, Toast.LENGTH_SHORT);
                            } else {
                                CommonUtils.showToast(v.getContext(), toast, Toast.LENGTH_SHORT);
                            }
                            return;
                        }
                        //未选项移动到已选列表中
                        Integer language = unselectedLanguages.get(index);
                        // Removes by position. The moved index then joins the selected list and
                        // both lists are re-sorted below.
                        unselectedLanguages.remove(index);
                        selectedLanguages.add(language);

                        class IntegerComparator implements Comparator<Integer> {

                            @Override
                            public int compare(Integer o1, Integer o2) {
                                return o1 - o2;
                            }
                        }
                        Comparator<Integer> comparator = new IntegerComparator();
                        if(selectedLanguages.size() > 1) {
                            Collections.sort(selectedLanguages, comparator);
                        }
                        if(unselectedLanguages.size() > 1) {
                            Collections.sort(unselectedLanguages, comparator);
                        }
                        adapter.notifyDataSetChanged();

                        saveLanguages();
                    }
                });
            } else if(itemViewType == 0) { //第一个标题
                // Header rows only swap in translated texts. If a translation is empty, the
                // layout's own text stays.
                TextView titleLabel = holder.itemView.findViewById(R.id.label);
                String translate = loginViewModel.translate("titleFieldInputLanguages");
                if(!TextUtils.isEmpty(translate)) {
                    titleLabel.setText(translate);
                }
                TextView subtitleView = holder.itemView.findViewById(R.id.text_view);
                String translate2 = loginViewModel.translate("titleFieldLanguagesSelect");
                if(!TextUtils.isEmpty(translate2)) {
                    subtitleView.setText(translate2);
                }
            } else if(itemViewType == 1) {//第二个标题
                TextView subTitleView = holder.itemView.findViewById(R.id.subtitle);
                String translate = loginViewModel.translate("titleFieldMoreSelect");
                if(!TextUtils.isEmpty(translate)) {
                    subTitleView.setText(translate);
                }
            }
        }

        @Override
        public int getItemCount() {
            // One row per language plus the two headers. With 6 languages that is 8 rows, whatever
            // the split.
            return languageNames != null ? languageNames.length + 2 : 0;
        }

        @Override
        public int getItemViewType(int position) {
            // Example with 2 selected: position 0 is the header, 1 and 2 are selected, 3 is the
            // second header, and 4 onward are unselected.
            if (position == 0) return 0; //title
            else if (position <= selectedLanguages.size()) return 2; //已选
            else if (position == selectedLanguages.size() + 1) return 1; //more
            else return 3; //未选
        }


    }

    static class LanguageViewHolder extends RecyclerView.ViewHolder {

        public View checkView;
        public TextView labelView;

        public LanguageViewHolder(@NonNull View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.label);
            // Header rows use this same holder, so these lookups also run on the header layouts.
            checkView = itemView.findViewById(R.id.select_all_text);
        }
    }

    /**
     * Joins the selected indices with commas and drops the trailing comma, so [0, 3] becomes
     * "0,3". An empty list would save an empty string.
     */
    private void saveLanguages() {
        StringBuilder builder = new StringBuilder();
        for(Integer language : selectedLanguages) {
            builder.append((language) + ",");
        }
        if(builder.length() > 0) {
            //删除末尾的逗号
            builder.deleteCharAt(builder.length()-1);
        }
        String languageStr = builder.toString();
        AppPreferences.setCurLanguage(getContext(), languageStr);

        //更新显示语言
        CameraViewModel cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        cameraViewModel.reloadLanguages(getActivity());
        LogUtil.logError("saveLanguages --- " + languageStr);
    }
}
