/*
 * Lets the user pick business cards from a list and import them, with progress and results passed
 * through view models scoped to the activity. Setup asks ProfileViewModel for the card list,
 * copies each result into allCards and renders it through CardAdapter, which reads allCards and
 * selectedCards directly. Row taps, Import All and Select All edit selectedCards, and the import
 * button sends the chosen vcardIds back to ProfileViewModel. Imported cards arrive on the
 * lead-list observer, which passes them to FilesViewModel and CameraViewModel and resets the
 * upload status. The progress bar is shown before each request and hidden by whichever observer
 * answers.
 */
package com.pelrofen.salesforcecard.profile;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class ImportCamCardFragment extends BaseFragment {
    private TextView titleView;
    private TextView logoutButton;
    private TextView loginTitle;
    private TextView loginSubtitle;
    private TextView importAllButton;
    private TextView importSelectedButton;
    private TextView selectAllButton;
    private RecyclerView recyclerView;
    private View emptyView;
    private View bottomBar;
    private ProgressBar progressBar;
    private TextView selectAllText;
    private TextView importButton;
    private CardAdapter adapter;
    /**
     * Read from the "isFirst" argument. When true, the list and bottom bar start hidden behind the
     * empty view until one of the import buttons is tapped.
     */
    private boolean firstLaunch;
    /**
     * Backing list for the adapter. It is refilled in place on each card-list update, so the
     * adapter keeps reading the same object.
     */
    private ArrayList<CardItem> allCards = new ArrayList<>();
    /**
     * Cards chosen for import, in tap order. Each row decides its selected look by calling
     * contains on this list.
     */
    private ArrayList<CardItem> selectedCards = new ArrayList<>();
    private boolean isNameFirst;
    private LoginViewModel loginViewModel;
    private CameraViewModel cameraViewModel;
    private FilesViewModel filesViewModel;
    private ProfileViewModel profileViewModel;

    @Override
    public int getLayoutId() {
        return R.layout.frag_import_cam_card;
    }

    @Override
    public void initViews() {
        // Back arrow, bottom control and import button reach onClick through bindClickById. The
        // other buttons set this fragment as their listener directly.
        bindClickById(R.id.tv_back);
        bindClickById(R.id.imf_bottom);
        bindClickById(R.id.import_button);
        titleView = findView(R.id.text_view);
        logoutButton = findView(R.id.tv_go_setting);
        logoutButton.setOnClickListener(this);
        loginTitle = findView(R.id.login_title);
        loginSubtitle = findView(R.id.login_subtitle);
        importAllButton = findView(R.id.import_all);
        importAllButton.setOnClickListener(this);
        importSelectedButton = findView(R.id.import_selected);
        importSelectedButton.setOnClickListener(this);
        selectAllButton = findView(R.id.select_all);
        selectAllButton.setOnClickListener(this);
        progressBar = findView(R.id.progress_bar);
        // Shown from the start because the card list is requested at the end of setup. The
        // card-list or status observer hides it.
        progressBar.setVisibility(View.VISIBLE);
        emptyView = findView(R.id.empty_view);
        bottomBar = findView(R.id.bottom_bar);
        selectAllText = findView(R.id.select_all_text);
        importButton = findView(R.id.label);
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new CardAdapter(requireActivity());
        recyclerView.setAdapter(adapter);

        // A name style of 0 puts the last name on the main line of each row, as the other lists
        // do. Any other value puts the first name there.
        isNameFirst = AppPreferences.getNameStyle(getActivity()) != 0;
        // Set by newInstance. It decides whether the empty view or the list shows first.
        firstLaunch = getArguments().getBoolean("isFirst");
        titleView.setText(R.string.title_import_contacts);
        if(firstLaunch) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.INVISIBLE);
            bottomBar.setVisibility(View.INVISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }

        // All four view models come from the activity's ViewModelProvider, so they are shared with
        // other fragments of the same activity.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);
        filesViewModel = new ViewModelProvider(requireActivity()).get(FilesViewModel.class);
        profileViewModel = new ViewModelProvider(requireActivity()).get(ProfileViewModel.class);

        // Copies each new list into allCards instead of swapping the reference, because the
        // adapter reads that field. A full refresh follows, since rows may differ at any position.
        profileViewModel.getCardListData().observe(getViewLifecycleOwner(), new Observer<ArrayList<CardItem>>() {
            @Override
            public void onChanged(ArrayList<CardItem> cards) {
                allCards.clear();
                allCards.addAll(cards);
                adapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }
        });
        // The status text is split on commas and only the second piece is shown. For example,
        // "err,Timeout,retry" shows "Timeout", and text with no comma shows nothing. The bar is
        // hidden either way.
        profileViewModel.getStatusLiveData().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(String statusStr) {
                if(!TextUtils.isEmpty(statusStr)) {
                    String[] strArray = statusStr.split(",");
                    if(strArray.length >= 2) {
                        CommonUtils.showToast(getContext(), strArray[1], Toast.LENGTH_LONG);
                    }
                }
                progressBar.setVisibility(View.GONE);
            }
        });
        // Receives the imported cards. It adds them to the files list and pushes that list to its
        // observers, then stores each card through CameraViewModel and finally resets the upload
        // status to 0.
        profileViewModel.getLeadListData().observe(getViewLifecycleOwner(), new Observer<ArrayList<CardItem>>() {
            @Override
            public void onChanged(ArrayList<CardItem> cards) {
                //导入成功
                filesViewModel.addAllCards(cards);
                filesViewModel.notifyCards();
                for(CardItem card : cards) {
                    cameraViewModel.saveToDatabase(card);
                }
                progressBar.setVisibility(View.GONE);
                loginViewModel.setUploadStatus(0);
            }
        });
        // Requests the card list that the first observer above receives.
        profileViewModel.queryVcfList();

        applyLocalizedTexts();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Clears the stored token expiry before leaving the screen.
            case R.id.tv_go_setting:
                loginViewModel.clearTokenExpiry();
                goBack();
                break;
            case R.id.tv_back:
            case R.id.imf_bottom:
                goBack();
                break;
            // Selects every loaded card, recolors the bar and reveals the list. It then redraws so
            // that each row shows as selected.
            case R.id.import_all:
                titleView.setText(R.string.title_import_contacts);
                selectedCards.clear();
                selectedCards.addAll(allCards);
                updateButtonColors(true);
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                adapter.notifyDataSetChanged();
                break;
            // Reveals the list but leaves selectedCards as it is. Only the bar colors are set to
            // the none-selected look.
            case R.id.import_selected:
                titleView.setText(R.string.title_import_contacts);
                emptyView.setVisibility(View.GONE);
                recyclerView.setVisibility(View.VISIBLE);
                bottomBar.setVisibility(View.VISIBLE);
                updateButtonColors(false);
                break;
            case R.id.select_all:
                toggleSelectAll();
                break;
            case R.id.import_button:
                // Shown here and hidden by whichever of the lead-list or status observers fires
                // next.
                progressBar.setVisibility(View.VISIBLE);
                importSelected();
                break;
        }
    }

    /**
     * Compares sizes only. If as many cards are selected as are loaded, everything is cleared;
     * otherwise every loaded card is selected. With no cards loaded, both sizes are 0, so it
     * clears and shows the none-selected colors.
     */
    private void toggleSelectAll() {
        if (allCards.size() == selectedCards.size()) {
            selectedCards.clear();
            updateButtonColors(false);
        } else {
            selectedCards.clear();
            selectedCards.addAll(allCards);
            updateButtonColors(true);
        }
        adapter.notifyDataSetChanged();
    }

    /**
     * White text means at least one card is selected, and the primary color means none. The row
     * click handler passes selectedCards.size() > 0 here.
     */
    private void updateButtonColors(boolean selected) {
        if (selected) {
            selectAllText.setTextColor(getResources().getColor(R.color.colorWhite));
            importButton.setTextColor(getResources().getColor(R.color.colorWhite));
        } else {
            selectAllText.setTextColor(getResources().getColor(R.color.colorPrimary));
            importButton.setTextColor(getResources().getColor(R.color.colorPrimary));
        }
    }

    /**
     * Only the vcardId of each selected card is sent, in the order the cards were selected.
     */
    private void importSelected() {
        //导入选中项
        ArrayList<String> items = new ArrayList<>();
        for(CardItem card : selectedCards) {
            items.add(card.vcardId);
        }
        profileViewModel.queryVcfInfo(items);
    }

    /**
     * Stores the flag under "isFirst", the key initViews reads back.
     */
    public static ImportCamCardFragment newInstance(boolean firstLaunch) {
        ImportCamCardFragment fragment = new ImportCamCardFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFirst", firstLaunch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Reads allCards and selectedCards of the enclosing fragment, so any change to those lists
     * needs a notify call before it shows on screen.
     */
    class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {
        private Context context;

        public CardAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_card, parent, false);
            return new CardViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            CardItem item = allCards.get(position);
            if (isNameFirst) {
                holder.bindText(holder.nameText, item.firstName);
                holder.bindText(holder.subText, item.lastName);
            } else {
                holder.bindText(holder.nameText, item.lastName);
                holder.bindText(holder.subText, item.firstName);
            }
            holder.bindText(holder.companyText, item.company);
            holder.bindText(holder.positionText, item.title);
            holder.bindText(holder.emailText, item.email);

            // ProfileViewModel builds the image address from the card's imageId. Glide loads it
            // into the avatar using the activity context held by the adapter.
            String url = profileViewModel.getCardImageUrl(item.imageId);
            Glide.with(context).load(url).into(holder.avatarView);
            LogUtil.logError("url = " + url);

            // Label and color are set on every bind because a recycled holder still shows the
            // previous row's state.
            if(selectedCards.contains(item)) {
                holder.selectText.setText(R.string.selected);
                holder.selectText.setTextColor(getResources().getColor(R.color.colorAccent));
            } else {
                holder.selectText.setText(R.string.select);
                holder.selectText.setTextColor(getResources().getColor(R.color.light_black));
            }
            // The listener captures this row's item, so a tap toggles that card. It updates the
            // label in place without notifying the adapter, then recolors the bottom bar by
            // whether anything is still selected.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //点击后就选中或取消的逻辑
                    if(selectedCards.contains(item)) {
                        selectedCards.remove(item);
                        holder.selectText.setText(R.string.select);
                        holder.selectText.setTextColor(getResources().getColor(R.color.light_black));
                    } else {
                        selectedCards.add(item);
                        holder.selectText.setText(R.string.selected);
                        holder.selectText.setTextColor(getResources().getColor(R.color.colorAccent));
                    }
                    if(selectedCards.size() > 0) {
                        updateButtonColors(true);
                    } else {
                        updateButtonColors(false);
                    }
                }
            });
        }

        @Override
        public int getItemCount() {
            return allCards.size();
        }
    }

    /**
     * Looks up each row view once when the holder is created. bindText passes text through
     * CommonUtils.safeString before showing it.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView avatarView;
        public TextView nameText;
        public TextView subText;
        public TextView companyText;
        public TextView positionText;
        public TextView emailText;
        public TextView selectText;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            avatarView = itemView.findViewById(R.id.avatar_view);
            nameText = itemView.findViewById(R.id.name_text);
            subText = itemView.findViewById(R.id.sub_text);
            companyText = itemView.findViewById(R.id.text_view);
            positionText = itemView.findViewById(R.id.position_text);
            emailText = itemView.findViewById(R.id.email_text);
            selectText = itemView.findViewById(R.id.select_text);
        }

        public void bindText(TextView textView, String text) {
            textView.setText(CommonUtils.safeString(text));
        }
    }

    /**
     * Each translated string replaces the layout's text only when it is non-empty, so a missing
     * key leaves the default text in place.
     */
    private void applyLocalizedTexts() {
        String logout = loginViewModel.translate("textLogout");
        if (!TextUtils.isEmpty(logout)) {
            logoutButton.setText(logout);
        }
        String title = loginViewModel.translate("ccLoginTitle");
        if (!TextUtils.isEmpty(title)) {
            loginTitle.setText(title);
        }
        String subtitle = loginViewModel.translate("ccLoginSupportingText");
        if (!TextUtils.isEmpty(subtitle)) {
            loginSubtitle.setText(subtitle);
        }
        String importAll = loginViewModel.translate("btnImportAll");
        if (!TextUtils.isEmpty(importAll)) {
            importAllButton.setText(importAll);
        }
        String importSelected = loginViewModel.translate("btnSelImport");
        if (!TextUtils.isEmpty(importSelected)) {
            importSelectedButton.setText(importSelected);
        }
        String selectAll = loginViewModel.translate("textSelAll");
        if (!TextUtils.isEmpty(selectAll)) {
            selectAllButton.setText(selectAll);
        }
        String importBtn = loginViewModel.translate("btnImport");
        if (!TextUtils.isEmpty(importBtn)) {
            importButton.setText(importBtn);
        }
    }
}
