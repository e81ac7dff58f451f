/*
 * Runs a search page over the cards held by the activity-scoped FilesViewModel. initViews copies
 * the cards into allItems and shows the history list first. Each text change filters allItems into
 * filteredItems and swaps the RecyclerView to ResultAdapter; empty text swaps back to
 * HistoryAdapter. Send or Enter also records the query in an in-memory history, and tapping a
 * result hands that single card to EditViewModel before opening Edit. Both adapters read the
 * fragment's lists by the position stored in each row's tag, so a list must not change between
 * binding and a click.
 */
package com.pelrofen.salesforcecard.search;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class SearchFragment extends BaseFragment {
    private FilesViewModel filesViewModel;
    private EditViewModel editViewModel;
    private LoginViewModel loginViewModel;

    /**
     * allItems is a copy of the card list taken in initViews. filteredItems is the subset that
     * ResultAdapter shows, and row positions index into it.
     */
    private ArrayList<CardItem> allItems = new ArrayList<>();
    private ArrayList<CardItem> filteredItems = new ArrayList<>();

    private RecyclerView resultList;
    private ResultAdapter resultAdapter;
    private TextView cancelButton;
    private TextView resultLabel;
    private EditText searchInput;

    /**
     * Set once in initViews from the name-style preference (0 means true). ResultAdapter uses it
     * to choose which name goes in the main name view.
     */
    private boolean lastNameFirst;

    private HistoryAdapter historyAdapter;
    /**
     * Held only by this fragment instance, with the newest query at index 0 and at most ten
     * entries.
     */
    private ArrayList<String> historyList = new ArrayList<>();

    private View.OnClickListener resultClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the filteredItems position stored when the row was bound.
            int position = (int) v.getTag();
            // Clearing first leaves exactly one card, the tapped one, in EditViewModel when Edit
            // opens.
            editViewModel.clearCards();
            CardItem cardItem = filteredItems.get(position);
            editViewModel.addCard(cardItem);
            // A state of 0 marks a card not yet saved from Edit; state 1 is saved there.
            if (cardItem.state == 0) {
                openEdit(false, true);
            } else {
                openEdit(false, false);
            }
            LogUtil.logError("click position = " + position);
        }
    };

    private View.OnClickListener historyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (int) v.getTag();
            String item = historyList.get(position);
            // setText fires afterTextChanged, which filters with this text. Tapping a history
            // entry therefore shows its results directly, without adding it to history again.
            // setSelection puts the cursor at the end of the text.
            searchInput.setText(item);
            searchInput.setSelection(item.length());
            searchInput.requestFocus();
            LogUtil.logError("history click position = " + position + " --- " + item);
        }
    };

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    /**
     * A card is kept if either its name or its detail matches; a card matching only on detail
     * still appears. Setting the adapter, rather than notifying it, switches away from the history
     * list and rebinds every row. If nothing matches, the list is empty but still shows the result
     * heading.
     */
    private void filterItems(String text) {
        filteredItems.clear();
        for (CardItem item : allItems) {
            if (CommonUtils.matchesName(item, text) || CommonUtils.matchesDetail(item, text)) {
                filteredItems.add(item);
            }
        }
        resultList.setAdapter(resultAdapter);
        updateResultLabel(true);
    }

    /**
     * For example, with ten entries where A is newest and J is oldest, adding K drops J and puts K
     * first. A query already present returns early and keeps its old position. No adapter is
     * notified; HistoryAdapter shows the change the next time it is attached.
     */
    private void addToHistory(String text) {
        // Skip text already in the history
        for (String item : historyList) {
            if (text.equals(item)) {
                return;
            }
        }

        // Max limit is 10
        if (historyList.size() >= 10) {
            historyList.remove(historyList.size() - 1);
        }
        historyList.add(0, text);
    }

    /**
     * Translations come from LoginViewModel; an empty one leaves the layout's own hint or button
     * text in place.
     */
    private void updateHints() {
        String hint = loginViewModel.translate("searchIptPlaceholder");
        if (!TextUtils.isEmpty(hint)) {
            searchInput.setHint(hint);
        }

        String cancel = loginViewModel.translate("btnCancel");
        if (!TextUtils.isEmpty(cancel)) {
            cancelButton.setText(cancel);
        }
    }

    /**
     * true shows the result heading and false the history heading. When the translation is empty,
     * each falls back to a string resource.
     */
    private void updateResultLabel(boolean isResultVisible) {
        if (isResultVisible) {
            String resultText = loginViewModel.translate("searchResult");
            if (TextUtils.isEmpty(resultText)) {
                resultLabel.setText(R.string.s_shopping_card_search_result);
            } else {
                resultLabel.setText(resultText);
            }
        } else {
            String historyText = loginViewModel.translate("searchTextHistory");
            if (TextUtils.isEmpty(historyText)) {
                resultLabel.setText(R.string.s_shopping_card_search_history);
            } else {
                resultLabel.setText(historyText);
            }
        }
    }

    @Override
    public void initViews() {
        // Clicks on the search bar reach onClick, which shows the keyboard. fl_fragment_container
        // has no branch there, so its clicks do nothing in onClick.
        bindClickById(R.id.fl_fragment_container);
        bindClickById(R.id.ll_search_bar);

        resultLabel = findView(R.id.tv_search_result_label);

        cancelButton = findView(R.id.tv_search_cancel);
        cancelButton.setOnClickListener(this);

        searchInput = findView(R.id.et_search_title);

        // Read once, so a change to the preference while this page is open is not reflected.
        lastNameFirst = AppPreferences.getNameStyle(getActivity()) == 0;

        // Must come before updateHints and the card copy below, since both use these view models.
        filesViewModel = new ViewModelProvider(requireActivity()).get(FilesViewModel.class);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);

        // Clearing before addAll keeps a repeated call from duplicating cards. filteredItems
        // starts equal to allItems but is not displayed until filterItems runs.
        filteredItems.clear();
        allItems.clear();
        allItems.addAll(filesViewModel.getCards());
        filteredItems.addAll(allItems);

        updateHints();
        updateResultLabel(false);

        // The list starts on the history adapter. resultAdapter is only attached by filterItems.
        resultList = findView(R.id.rv_search_result);
        resultList.setLayoutManager(new LinearLayoutManager(getContext()));
        resultAdapter = new ResultAdapter(requireActivity());
        historyAdapter = new HistoryAdapter();
        resultList.setAdapter(historyAdapter);

        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Trimming makes " ann " search for "ann".
                String text = s.toString().trim();
                // Empty or whitespace-only input shows the recent queries again, as when the page
                // opens.
                if (!TextUtils.isEmpty(text)) {
                    filterItems(text);
                } else {
                    resultList.setAdapter(historyAdapter);
                    updateResultLabel(false);
                }
            }
        });

        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A soft keyboard's Send arrives with a null event and acts at once. A hardware
                // Enter sends both a down and an up event, so acting only on ACTION_UP filters and
                // records history once, while returning true consumes both.
                boolean imeSend = event == null && actionId == EditorInfo.IME_ACTION_SEND;
                // Three cases: a null event with Send acts at once; a non-null event with Send or
                // the Enter key code is consumed; anything else returns false so the system
                // handles it.
                if (imeSend || event != null && (actionId == EditorInfo.IME_ACTION_SEND || event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                    if (imeSend || event.getAction() == KeyEvent.ACTION_UP) {
                        // The text is read from the field again and trimmed, matching the watcher,
                        // so the history stores trimmed queries.
                        String text = searchInput.getText().toString().trim();
                        if (!TextUtils.isEmpty(text)) {
                            filterItems(text);
                            addToHistory(text);
                        }
                    }
                    return true;
                }
                return false;
            }
        });

        CommonUtils.showKeyboard(searchInput);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_search_cancel) {
            // Clearing the text fires the watcher, which switches back to history before goBack
            // runs.
            searchInput.setText("");
            CommonUtils.hideKeyboard(searchInput);
            goBack();
        } else if (id == R.id.ll_search_bar) {
            CommonUtils.showKeyboard(searchInput);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_search;
    }

    static class HistoryViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;

        public HistoryViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(R.id.tv_history_title);
        }
    }

    static class ResultViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbView;
        public TextView nameView;
        public TextView subtitleView;
        public TextView titleView;
        public TextView dateView;
        public TextView companyView;
        public TextView statusView;

        public ResultViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbView = itemView.findViewById(R.id.iv_card_thumb);
            nameView = itemView.findViewById(R.id.tv_card_name);
            subtitleView = itemView.findViewById(R.id.tv_card_subtitle);
            titleView = itemView.findViewById(R.id.tv_card_size);
            dateView = itemView.findViewById(R.id.tv_card_date);
            companyView = itemView.findViewById(R.id.tv_card_owner);
            statusView = itemView.findViewById(R.id.tv_card_status);
        }

        /**
         * Every card field shown as text, except status, passes through CommonUtils.safeString
         * before display.
         */
        public void bindText(TextView textView, String text) {
            textView.setText(CommonUtils.safeString(text));
        }
    }

    class HistoryAdapter extends RecyclerView.Adapter<HistoryViewHolder> {

        @NonNull
        @Override
        public HistoryViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_history_layout, parent, false);
            return new HistoryViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull HistoryViewHolder holder, int position) {
            // Search text
            holder.titleView.setText(historyList.get(position));

            // historyClickListener reads this tag back to find the entry in historyList.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(historyClickListener);
        }

        @Override
        public int getItemCount() {
            return historyList.size();
        }
    }

    class ResultAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        private Context context;

        public ResultAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_file_layout, parent, false);
            return new ResultViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull ResultViewHolder holder, int position) {
            // With lastNameFirst true, a card with first name Ann and last name Lee shows Lee as
            // the name and Ann as the subtitle; otherwise the other way round.
            CardItem item = filteredItems.get(position);

            if (lastNameFirst) {
                holder.bindText(holder.nameView, item.lastName);
                holder.bindText(holder.subtitleView, item.firstName);
            } else {
                holder.bindText(holder.nameView, item.firstName);
                holder.bindText(holder.subtitleView, item.lastName);
            }

            holder.bindText(holder.titleView, item.title);
            holder.bindText(holder.dateView, item.date);
            holder.bindText(holder.companyView, item.company);
            // Only state 2 shows the cloud label; state 0 or 1 shows the local label.
            holder.statusView.setText(item.state == 2 ? R.string.s_shopping_card_cloud : R.string.s_shopping_card_local);

            // The thumbnail path is looked up by the card's time value. Glide loads it into the
            // thumbnail using the activity context given to the constructor.
            String imagePath = filesViewModel.getCardImagePath(item.time);
            Glide.with(context).load(imagePath).into(holder.thumbView);

            // resultClickListener reads this tag back as the index into filteredItems.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(resultClickListener);
        }

        @Override
        public int getItemCount() {
            return filteredItems.size();
        }
    }
}
