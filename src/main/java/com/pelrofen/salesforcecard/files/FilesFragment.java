/*
 * Shows the signed-in user's stored cards as a list with sticky group headers, pull-to-refresh, a
 * sort menu and, on first launch, a tappable agreement line. initViews wires the views, takes
 * FilesViewModel, EditViewModel and LoginViewModel from the activity, and observes the card
 * LiveData. Each publication goes through showCards, which copies the cards into the fragment's
 * own list, resets the order to date and redraws. The field sortMode is shared by the comparator,
 * the header titles and the select page. Tapping a row puts that card alone into EditViewModel and
 * opens the edit page.
 */
package com.pelrofen.salesforcecard.files;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.edit.EditViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.ui.Decoration;
import com.pelrofen.salesforcecard.ui.DropDownPopup;
import com.pelrofen.salesforcecard.ui.StickyDecoration;
import com.pelrofen.salesforcecard.ui.SwipeRefreshLayout;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class FilesFragment extends BaseFragment {
    private TextView titleView;
    private TextView searchHintView;
    private TextView guidedTitleView;
    private TextView guidedSubtitleView;
    private TextView selectButton;
    private TextView sortButton;
    private RecyclerView recyclerView;
    private CardAdapter cardAdapter;
    private ThreadUtil threadHelper;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ProgressBar progressBar;
    private TextView refreshHintView;
    private ImageView refreshArrowView;
    private View emptyView;
    private DropDownPopup dropDownPopup;
    /**
     * The adapter's own copy of the cards, refilled by showCards and sorted in place by sortCards;
     * row positions, click tags and header titles all index into it.
     */
    private ArrayList<CardItem> cards = new ArrayList<>();
    /**
     * Current order: 0 by time, 1 by head character, any other value by state; the header titles
     * and openSelect read it too.
     */
    private int sortMode = 0;
    private FilesViewModel filesViewModel;
    private EditViewModel editViewModel;
    /**
     * These six strings are set by loadLocalizedTexts, from a translated value when one exists and
     * from resources otherwise, and must be set before the first row, header or title is drawn.
     */
    private String unconfirmedText;
    private String notSyncedText;
    private String momentText;
    private String thisWeekText;
    private String moreThanText;
    private String filesText;
    private View sortView;
    private View selectView;
    private LoginViewModel loginViewModel;
    /**
     * True when AppPreferences.getNameStyle returns 0; decides which name part the row shows
     * first.
     */
    private boolean lastNameFirst;

    /**
     * Holds the views of one item_more_contacts row; bindText routes every text through
     * CommonUtils.safeString before setting it.
     */
    static class CardViewHolder extends RecyclerView.ViewHolder {
        public ImageView thumbnailView;
        public TextView primaryNameView;
        public TextView secondaryNameView;
        public TextView titleView;
        public TextView companyView;
        public TextView dateView;
        public TextView statusView;

        public CardViewHolder(@NonNull View itemView) {
            super(itemView);
            thumbnailView = itemView.findViewById(R.id.thumb_iv);
            primaryNameView = itemView.findViewById(R.id.item_name);
            secondaryNameView = itemView.findViewById(R.id.autofill_name_pinyin2_tv);
            titleView = itemView.findViewById(R.id.tv_guided_title);
            companyView = itemView.findViewById(R.id.autofill_company_tv);
            dateView = itemView.findViewById(R.id.item_date);
            statusView = itemView.findViewById(R.id.tv_sync_state);
        }

        public void bindText(TextView view, String text) {
            view.setText(CommonUtils.safeString(text));
        }
    }

    /**
     * An inner class, so it reads the fragment's cards, name order, status strings and
     * filesViewModel directly and keeps no list of its own; getItemCount follows the fragment's
     * list.
     */
    class CardAdapter extends RecyclerView.Adapter<CardViewHolder> {

        private Context context;

        public CardAdapter(Context context) {
            this.context = context;
        }

        @Override
        public void onBindViewHolder(@NonNull CardViewHolder holder, int position) {
            CardItem item = cards.get(position);
            // The primary view gets the last name and the secondary view the first name, or the
            // other way round when lastNameFirst is false.
            if (lastNameFirst) {
                holder.bindText(holder.primaryNameView, item.lastName);
                holder.bindText(holder.secondaryNameView, item.firstName);
            } else {
                holder.bindText(holder.primaryNameView, item.firstName);
                holder.bindText(holder.secondaryNameView, item.lastName);
            }
            holder.bindText(holder.titleView, item.title);
            holder.bindText(holder.companyView, item.company);
            holder.bindText(holder.dateView, item.date);
            // Any state other than 0 shows the not-synced text.
            holder.statusView.setText(item.state == 0L ? unconfirmedText : notSyncedText);
            // The thumbnail is found by the card's time value: time 12345 loads <image
            // dir>/12345.png.
            String imagePath = filesViewModel.getCardImagePath(item.time);
            Glide.with(context).load(imagePath).into(holder.thumbnailView);
            // The shared click listener reads this tag to find the card, so each rebind, including
            // those after sorting, refreshes it to the row's current position.
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(itemClickListener);
        }

        @NonNull
        @Override
        public CardViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_more_contacts, parent, false);
            return new CardViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return cards.size();
        }
    }

    /**
     * One listener for all rows: it replaces EditViewModel's cards with the tapped card alone and
     * opens the edit page, passing true as the second argument only for state 0.
     */
    private View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            // Clearing first leaves EditViewModel holding just this card, whatever an earlier tap
            // put there.
            editViewModel.clearCards();
            CardItem card = cards.get(position);
            editViewModel.addCard(card);
            if (card.state == 0L) {
                openEdit(false, true);
            } else {
                openEdit(false, false);
            }
            LogUtil.logError("click position = " + position);
        }
    };

    /**
     * Stores isFirst in the arguments; setupAgreementText reads that bundle without a null check,
     * so the fragment needs to be created through this method.
     */
    public static FilesFragment newInstance(boolean isFirst) {
        FilesFragment fragment = new FilesFragment();
        Bundle args = new Bundle();
        args.putBoolean("isFirst", isFirst);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Builds the pull-to-refresh header in its idle state, arrow shown and spinner hidden; its
     * views are kept in fields because the pull listener in initViews changes them.
     */
    private View createHeaderView() {
        View headerView = LayoutInflater.from(getContext()).inflate(R.layout.recycle_view_refresh_header, null);
        progressBar = headerView.findViewById(R.id.progress_bar);
        refreshHintView = headerView.findViewById(R.id.tv_hint);
        refreshHintView.setText(R.string.cs_645_pull_refresh);
        refreshArrowView = headerView.findViewById(R.id.iv_arrow);
        refreshArrowView.setVisibility(View.VISIBLE);
        refreshArrowView.setImageResource(R.drawable.ic_refresh_arrow);
        progressBar.setVisibility(View.GONE);
        return headerView;
    }

    /**
     * Setting the field to null after dismissing stops the sort-item handlers, which check it,
     * from acting on a stale popup.
     */
    private void dismissDropDown() {
        if (dropDownPopup != null && dropDownPopup.isShowing()) {
            dropDownPopup.dismiss();
        }
        dropDownPopup = null;
    }

    /**
     * When isFirst is set, shows prefix, agreement link, middle text and privacy link as one
     * string, each link red and tappable; otherwise hides the view. Translated strings replace all
     * four parts only when all three keys are non-empty.
     */
    private void setupAgreementText() {
        TextView markView = findView(R.id.tv_agreement);
        Bundle bundle = getArguments();
        boolean isFirst = bundle.getBoolean("isFirst", false);
        if (isFirst) {
            String textPrefix = getString(R.string.dialog_authorizing_agreement_supporting_text);
            String textMiddle = getString(R.string.tc_print_and);
            String textAgreement = getString(R.string.cs_515_user_agreement);
            String textPrivacy = getString(R.string.cs_505_privacy_policy);
            int prefixLength = textPrefix.length();
            int middleLength = textMiddle.length();
            int agreementLength = textAgreement.length();
            int privacyLength = textPrivacy.length();
            String configText = loginViewModel.translate("dialogAuthorizingAagreementSupportingText");
            String configAgreement = loginViewModel.translate("textCondition");
            String configPrivacy = loginViewModel.translate("textPrivacyPolicy");

            if (!TextUtils.isEmpty(configText) && !TextUtils.isEmpty(configAgreement) && !TextUtils.isEmpty(configPrivacy)) {
                // The configured text holds placeholders in braces for the two links
                textPrefix = configText.substring(0, configText.indexOf('{'));
                // The middle runs from after the first '}' up to the last '{'. For "Accept {a} and
                // {b}", '{' is at 7, '}' at 9 and the last '{' at 15, so the prefix is "Accept "
                // and the middle " and "; the text inside the braces and anything after the last
                // '}' are dropped, and the link words come from configAgreement and configPrivacy.
                textMiddle = configText.substring(configText.indexOf('}') + 1, configText.lastIndexOf('{'));
                prefixLength = textPrefix.length();
                middleLength = textMiddle.length();
                agreementLength = configAgreement.length();
                privacyLength = configPrivacy.length();
                textAgreement = configAgreement;
                textPrivacy = configPrivacy;
            }
            // Span offsets below are sums of the part lengths in this order. With "Read " (5),
            // "Terms" (5), " and " (5) and "Privacy" (7), the agreement covers 5 to 10 and the
            // privacy link 15 to 22.
            SpannableString spannableString = new SpannableString(textPrefix + textAgreement + textMiddle + textPrivacy);
            ForegroundColorSpan colorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_red));
            int agreementEnd = agreementLength + prefixLength;
            spannableString.setSpan(colorSpan, prefixLength, agreementEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ClickableSpan agreementClickSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openPrivacy("agreement");
                }
            };
            // Same range as the colour span, prefixLength to agreementEnd, so the red text and the
            // tap area coincide.
            int startPos = textPrefix.length();
            int endPos = textPrefix.length() + textAgreement.length();
            spannableString.setSpan(agreementClickSpan, startPos, endPos, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ForegroundColorSpan privacyColorSpan = new ForegroundColorSpan(getResources().getColor(R.color.text_red));
            int privacyStart = agreementEnd + middleLength;
            int privacyEnd = privacyLength + privacyStart;
            spannableString.setSpan(privacyColorSpan, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            ClickableSpan privacyClickSpan = new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    openPrivacy("pravicy");
                }
            };
            spannableString.setSpan(privacyClickSpan, privacyStart, privacyEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
            markView.setText(spannableString);
            // Without LinkMovementMethod the TextView does not pass taps on to the ClickableSpans.
            markView.setMovementMethod(LinkMovementMethod.getInstance());
            markView.setVisibility(View.VISIBLE);
        } else {
            markView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the sort menu under the anchor. The window is dimmed first and undimmed in the dismiss
     * listener, so every way of closing the popup restores it.
     */
    private void showDropDownMenu(View view) {
        dimWindow();
        DropDownPopup.Builder builder = new DropDownPopup.Builder(getActivity());
        builder.setAnchorView(view);
        builder.setGravity(Gravity.BOTTOM);
        builder.setOutsideTouchable(true);
        builder.setFocusable(false);
        builder.setShowArrow(true);
        builder.setContentView(R.layout.dropdown_menu_arrange);
        // 135 dp converted with the current display density.
        int width = CommonUtils.dpToPx(135.0F, getResources().getDisplayMetrics());
        builder.setWidth(width);
        builder.setAnimated(true);
        builder.setOnDismissListener(new DropDownPopup.OnDismissListener() {
            @Override
            public void onDismiss(DropDownPopup popup) {
                undimWindow();
            }
        });
        // The label views exist only after build, so the translated labels are applied here and
        // replace the layout text only when non-empty.
        dropDownPopup = builder.build();

        TextView createDateText = dropDownPopup.findViewById(R.id.item_date);
        String createDateConfig = loginViewModel.translate("dropDownCreateDate");
        if (!TextUtils.isEmpty(createDateConfig)) {
            createDateText.setText(createDateConfig);
        }
        TextView nameText = dropDownPopup.findViewById(R.id.item_name);
        String nameConfig = loginViewModel.translate("dropDownName");
        if (!TextUtils.isEmpty(nameConfig)) {
            nameText.setText(nameConfig);
        }
        TextView statusText = dropDownPopup.findViewById(R.id.item_status);
        String statusConfig = loginViewModel.translate("dropDownStatus");
        if (!TextUtils.isEmpty(statusConfig)) {
            statusText.setText(statusConfig);
        }
        // Each entry dismisses the popup, sorts with its mode (date 0, name 1, status 2) and
        // redraws all rows, which also regroups the sticky headers.
        dropDownPopup.findViewById(R.id.ll_date).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropDownPopup != null) {
                    dropDownPopup.dismiss();
                    sortCards(0);
                    cardAdapter.notifyDataSetChanged();
                }
            }
        });
        dropDownPopup.findViewById(R.id.ll_name).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropDownPopup != null) {
                    dropDownPopup.dismiss();
                    sortCards(1);
                    cardAdapter.notifyDataSetChanged();
                }
            }
        });
        dropDownPopup.findViewById(R.id.ll_status).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dropDownPopup != null) {
                    dropDownPopup.dismiss();
                    sortCards(2);
                    cardAdapter.notifyDataSetChanged();
                }
            }
        });
        dropDownPopup.show();
    }

    /**
     * The first five values replace layout text only when a translation exists; the last six
     * fields are always assigned, falling back to a string resource, because rows, headers and the
     * title read them.
     */
    private void loadLocalizedTexts() {
        String searchHintConfig = loginViewModel.translate("searchIptPlaceholder");
        if (!TextUtils.isEmpty(searchHintConfig)) {
            searchHintView.setText(searchHintConfig);
        }
        String guidedTitleConfig = loginViewModel.translate("homePageGuidedTitle");
        if (!TextUtils.isEmpty(guidedTitleConfig)) {
            guidedTitleView.setText(guidedTitleConfig);
        }
        String guidedSubtitleConfig = loginViewModel.translate("homePageGuidedSupportingText");
        if (!TextUtils.isEmpty(guidedSubtitleConfig)) {
            guidedSubtitleView.setText(guidedSubtitleConfig);
        }
        String selectConfig = loginViewModel.translate("textBtnSelect");
        if (!TextUtils.isEmpty(selectConfig)) {
            selectButton.setText(selectConfig);
        }
        String sortConfig = loginViewModel.translate("icoTextBtnSort");
        if (!TextUtils.isEmpty(sortConfig)) {
            sortButton.setText(sortConfig);
        }
        String filesTextConfig = loginViewModel.translate("textFiles");
        if (TextUtils.isEmpty(filesTextConfig)) {
            filesText = getString(R.string.textFiles_cs_645_capture_copy);
        } else {
            filesText = filesTextConfig;
        }
        String momentTextConfig = loginViewModel.translate("textMoment");
        if (TextUtils.isEmpty(momentTextConfig)) {
            momentText = getString(R.string.common_moment_123);
        } else {
            momentText = momentTextConfig;
        }
        String thisWeekTextConfig = loginViewModel.translate("textThisWeek");
        if (TextUtils.isEmpty(thisWeekTextConfig)) {
            thisWeekText = getString(R.string.textThisWeek_cs_645_capture_copy);
        } else {
            thisWeekText = thisWeekTextConfig;
        }
        String moreThanTextConfig = loginViewModel.translate("textMoreThan");
        if (TextUtils.isEmpty(moreThanTextConfig)) {
            moreThanText = getString(R.string.cs_379_09);
        } else {
            moreThanText = moreThanTextConfig;
        }
        String unconfirmedTextConfig = loginViewModel.translate("Unconfirmed");
        if (TextUtils.isEmpty(unconfirmedTextConfig)) {
            unconfirmedText = getString(R.string.cs_645_status_unconfirmed);
        } else {
            unconfirmedText = unconfirmedTextConfig;
        }

        String notSyncedTextConfig = loginViewModel.translate("NotSynchronized");
        if (TextUtils.isEmpty(notSyncedTextConfig)) {
            notSyncedText = getString(R.string.cs_645_status_not_synced);
        } else {
            notSyncedText = notSyncedTextConfig;
        }
    }

    /**
     * The order of steps matters: threadHelper must exist before the refresh listener or observer
     * runs, LoginViewModel must be initialized before loadLocalizedTexts, and filesViewModel must
     * exist before the adapter binds, since binding asks it for image paths.
     */
    @Override
    public void initViews() {
        recyclerView = findView(R.id.recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        sortView = findView(R.id.ll_sort);
        sortView.setOnClickListener(this);
        selectView = findView(R.id.ll_select);
        selectView.setOnClickListener(this);
        bindClickById(R.id.btn_back);
        bindClickById(R.id.tv_cancel);
        titleView = findView(R.id.tv_title);
        searchHintView = findView(R.id.tv_search_hint);
        guidedTitleView = findView(R.id.tv_guided_title);
        guidedSubtitleView = findView(R.id.tv_guided_subtitle);
        selectButton = findView(R.id.tv_select);
        sortButton = findView(R.id.tv_sort);
        emptyView = findView(R.id.placeholder);
        swipeRefreshLayout = findView(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setHeaderViewBackgroundColor(Color.WHITE);
        swipeRefreshLayout.setHeaderView(createHeaderView());
        swipeRefreshLayout.setTargetScrollWithLayout(true);
        swipeRefreshLayout.setOnPullRefreshListener(new SwipeRefreshLayout.OnPullRefreshListener() {
            @Override
            public void onRefresh() {
                refreshHintView.setText(R.string.cs_645_loading);
                refreshArrowView.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
                // The cards are read again from SQLite and the observer redraws the list. The
                // loading state shows for one second and then the header closes.
                filesViewModel.clearCards();
                filesViewModel.loadCards();
                // The timer closes the header after one second whether or not the load has
                // finished.
                threadHelper.getMainHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                        progressBar.setVisibility(View.GONE);
                    }
                }, 1000L);
            }

            @Override
            public void onPullDistance(int distance) {
            }

            @Override
            public void onPullEnable(boolean enablePull) {
                // When enablePull is true the arrow turns 180 degrees and the release hint shows;
                // otherwise the pull hint shows with the arrow at rest.
                refreshHintView.setText(enablePull ? R.string.cs_645_release_refresh : R.string.cs_645_pull_refresh);
                refreshArrowView.setVisibility(View.VISIBLE);
                refreshArrowView.setRotation(enablePull ? 180f : 0f);
            }
        });

        threadHelper = new ThreadUtil();

        // Taken from the activity, so this fragment shares the instance with other fragments of
        // the same activity.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        loginViewModel.initialize(requireActivity().getApplicationContext());

        loadLocalizedTexts();
        cardAdapter = new CardAdapter(requireActivity());
        filesViewModel = new ViewModelProvider(requireActivity())
                .get(FilesViewModel.class);
        // Each publication is handed to showCards on the main thread; the observer is bound to the
        // view lifecycle, so it stops when the view is destroyed.
        filesViewModel.getCardsLiveData().observe(getViewLifecycleOwner(), new Observer<ArrayList<CardItem>>() {
            @Override
            public void onChanged(ArrayList<CardItem> cards) {
                threadHelper.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        showCards(cards);
                        LogUtil.logError("loadCardList observe");
                    }
                });
            }
        });
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        // Starts the first load; with a non-empty list already held by the shared ViewModel it
        // republishes that list instead of querying.
        filesViewModel.loadCards();

        int order = AppPreferences.getNameStyle(getActivity());
        lastNameFirst = (order == 0);

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Returns the group title of a row from sortMode, or null for positions outside the list.
        StickyDecoration.Builder builder = StickyDecoration.Builder.of(new Decoration.TitleProvider() {
            @Override
            public String getTitle(int position) {
                if (cards.size() <= position || position <= -1) {
                    return null;
                }
                if (sortMode == 0) {
                    long syncTime = cards.get(position).time;
                    // Three hours is 10,800,000 ms: a card whose time is two hours ago gets the
                    // moment text, one from earlier this week the this-week text, anything older
                    // the more-than text.
                    if (System.currentTimeMillis() - syncTime < 3 * 60 * 60 * 1000L) {
                        return momentText;
                    }
                    long lastDate = CommonUtils.getWeekStartTime();
                    if (syncTime > lastDate) {
                        return thisWeekText;
                    }
                    return moreThanText;
                } else if (sortMode == 1) {
                    String title = cards.get(position).headChar;
                    // Empty, null or non-letter head characters all fall under "#", the same test
                    // sortCards uses to place them after the letters.
                    boolean isletter = (title != null && title.length() > 0) && Character.isLetter(title.codePointAt(0));
                    if (isletter) {
                        return title;
                    } else {
                        return "#";
                    }
                } else {
                    long status = cards.get(position).state;
                    return (status == 0L) ? unconfirmedText : notSyncedText;
                }
            }
        });
        builder.setBackgroundColor(Color.WHITE);
        builder.setRightMargin(CommonUtils.dpToPx(12.0F, dm));
        builder.setHeaderHeight(CommonUtils.dpToPx(20.0F, dm));
        builder.setTextColor(0xFF969FA2);
        builder.setTextSize(CommonUtils.spToPx(13.0F, dm));
        builder.setTextLeftMargin(CommonUtils.dpToPx(12.0F, dm));
        recyclerView.addItemDecoration(builder.build());
        recyclerView.setAdapter(cardAdapter);

        // Runs last; it needs loginViewModel and the isFirst argument.
        setupAgreementText();
    }

    /**
     * Copies the given list, so later changes to it do not reach the rows; the title gets the
     * count, e.g. "Files(3)" for three cards, and the placeholder shows only when the list is
     * empty.
     */
    public void showCards(ArrayList<CardItem> cards) {
        this.cards.clear();
        this.cards.addAll(cards);
        if (this.cards.size() > 0) {
            titleView.setText(filesText + "(" + this.cards.size() + ")");
        } else {
            titleView.setText(filesText);
        }
        if (this.cards.size() > 0) {
            emptyView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.VISIBLE);
        }
        // Every publication resets to date order, so a name or status order chosen in the menu
        // lasts only until the next load.
        sortCards(0);
        cardAdapter.notifyDataSetChanged();
    }

    /**
     * Sorts cards in place; the caller redraws.
     */
    public void sortCards(final int mode) {
        // Set even when there is nothing to sort, so headers and openSelect follow the chosen
        // mode.
        this.sortMode = mode;
        if (cards.size() > 1) {
            Collections.sort(cards, new Comparator<CardItem>() {
                @Override
                public int compare(CardItem lhs, CardItem rhs) {
                    if (mode == 0) {
                        // rhs is passed first, reversing the order CommonUtils.compare gives for
                        // the times; the same reversed time comparison breaks ties in the other
                        // modes.
                        return CommonUtils.compare(rhs.time, lhs.time);
                    }
                    if (mode == 1) {
                        // A head character counts as a letter when its first code point is a
                        // letter; cards with letters come first, then the rest among themselves by
                        // time.
                        boolean lIsLetter = (lhs.headChar != null && lhs.headChar.length() > 0)
                                && Character.isLetter(lhs.headChar.codePointAt(0));
                        boolean rIsLetter = (rhs.headChar != null && rhs.headChar.length() > 0)
                                && Character.isLetter(rhs.headChar.codePointAt(0));
                        if (lIsLetter && !rIsLetter) {
                            return -1;
                        } else if (!lIsLetter && rIsLetter) {
                            return 1;
                        }

                        if (!lIsLetter && !rIsLetter) {
                            return CommonUtils.compare(rhs.time, lhs.time);
                        }

                        // String.compareTo orders by UTF-16 code units, so case matters: "Z" sorts
                        // before "a".
                        if (!lhs.headChar.equals(rhs.headChar)) {
                            return lhs.headChar.compareTo(rhs.headChar);
                        }

                        return CommonUtils.compare(rhs.time, lhs.time);
                    }

                    // Any mode other than 0 and 1 lands here: lower state first, e.g. state 0
                    // before 1, and equal states by time.
                    if (lhs.state == rhs.state) {
                        return CommonUtils.compare(rhs.time, lhs.time);
                    }

                    // The difference of the states is narrowed to int; its sign decides the order.
                    return (int) (lhs.state - rhs.state);
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Back opens the search page, cancel opens notifications, select opens the select page
        // with the current sortMode, and sort shows the drop-down under the tapped view.
        int id = v.getId();
        if (R.id.btn_back == id) {
            openSearchPage();
        } else if (R.id.tv_cancel == id) {
            openNotifications();
        } else if (R.id.ll_select == id) {
            openSelect(sortMode);
        } else if (R.id.ll_sort == id) {
            showDropDownMenu(v);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closing the popup here keeps it from outliving the paused screen; its dismiss listener
        // also undims the window.
        dismissDropDown();
    }

    @Override
    public int getLayoutId() {
        return R.layout.page_files;
    }
}
