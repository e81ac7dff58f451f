/*
 * Shows a batch of card records with front and back images and lets the user view, edit and sync
 * them. The screen has a two-page image pager, quick action rows and a form list built from lead
 * or contact field definitions. Definitions, translations, accounts and campaigns come from
 * loginViewModel, the batch from editViewModel and new captures from cameraViewModel. Row edits
 * stay in the adapter's FormItem objects until saveFormValues copies them into currentCard through
 * setFieldValue. Choosing the lead or contact tab rebuilds every row from currentCard, so unsaved
 * row edits are replaced by the card's stored values. The bottom buttons step through the batch by
 * currentIndex and, on the last card, hand it to syncViewModel; cached sheets and dialogs are
 * dropped in onPause.
 */
package com.pelrofen.salesforcecard.edit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.pelrofen.salesforcecard.BaseFragment;
import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.camera.CameraViewModel;
import com.pelrofen.salesforcecard.files.FilesViewModel;
import com.pelrofen.salesforcecard.login.LoginViewModel;
import com.pelrofen.salesforcecard.model.Account;
import com.pelrofen.salesforcecard.model.CampaignItem;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.model.FormField;
import com.pelrofen.salesforcecard.model.FormSet;
import com.pelrofen.salesforcecard.sync.SyncViewModel;
import com.pelrofen.salesforcecard.ui.CardView;
import com.pelrofen.salesforcecard.ui.IconView;
import com.pelrofen.salesforcecard.ui.PageIndicator;
import com.pelrofen.salesforcecard.ui.SwitchButton;
import com.pelrofen.salesforcecard.ui.WheelView;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.KeyboardVisibilityWatcher;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.json.JSONArray;

public class EditFragment extends BaseFragment {
    /**
     * Always shows exactly two pages, front at 0 and back at 1, because refreshPageViews adds one
     * view per side; it is given the adapter again whenever a side's image changes.
     */
    private ViewPager imagePager;
    /**
     * Preview of the front image zoomed to the area of the field being typed in; it replaces the
     * pager, indicator and bottom bar while the keyboard is up.
     */
    private CardView smallCardView;
    private PageIndicator pageIndicator;
    private RecyclerView recyclerView;
    private TextView bannerText;
    private TextView callLabel, messageLabel, mailLabel, addressLabel;
    private TextView nameLabel;
    /**
     * Quick action rows; they show only in view mode, and their clicks are handled by id in
     * onClick.
     */
    private View mobileRow, phoneRow, emailRow, addressRow;
    private TextView callButton, messageButton, mailButton, addressButton;
    /**
     * Lead and contact type tabs; they show only in edit mode, and tapping one rebuilds the whole
     * form for that type.
     */
    private View leadTab, contactTab;
    private IconView leadIcon, contactIcon;
    private TextView leadTypeLabel, contactTypeLabel;
    private TextView primaryButton;
    private TextView nextButton;
    private View bottomBar;
    private CameraViewModel cameraViewModel;
    private EditViewModel editViewModel;
    private LoginViewModel loginViewModel;
    private SyncViewModel syncViewModel;
    private FilesViewModel filesViewModel;
    /**
     * Replaced by a new adapter on every buildLeadForm or buildContactForm. Many fragment methods
     * read and change its row list through getItems, so they need a form to have been built first.
     */
    private FormAdapter formAdapter;
    /**
     * Made once in initViews. Guide views open the camera and crop views show a stored image with
     * a crop button; refreshPageViews picks one view of each pair for each side.
     */
    private View frontGuideView, backGuideView, frontCropView, backCropView;
    private ImagePagerAdapter imageAdapter;
    /**
     * Scratch list filled by refreshPageViews and copied into imageAdapter by setPages.
     */
    private ArrayList<View> pageViews = new ArrayList<>();
    /**
     * Each dialog helper below clears its field when dismissing, so the next show call builds a
     * new sheet or dialog instead of reusing the old one.
     */
    private BottomSheetDialog quotaDialog;
    private AlertDialog exportDialog;
    private AlertDialog emailDialog;
    private BottomSheetDialog typeDialog;
    /**
     * Either "Lead" or "Contact"; only selectLeadTab and selectContactTab set it, and
     * saveFormValues writes it to the card's cardType.
     */
    private String currentType = "Lead";
    private CardItem currentCard;
    /**
     * Index of currentCard in editViewModel.getCards(); set to 0 in initViews and only increased
     * by onNextClick.
     */
    private int currentIndex;
    /**
     * Comes from the isEdit argument and turns true when the primary button is pressed in view
     * mode. A form reads it only when built, so the switch is followed by a rebuild.
     */
    private boolean isEditMode;
    private boolean isSelectMode;
    private String editLabel, saveLabel, saveNextLabel, dataSyncLabel;
    /**
     * Set by the crop buttons just before cropping starts, and read when the crop result arrives
     * to decide which pager page to show.
     */
    private boolean isFrontCrop;
    private KeyboardVisibilityWatcher keyboardWatcher;
    private String accountInfoTitle;
    /**
     * Holds the plain translated title at first; applyLocalizedLabels then replaces it with a
     * spannable that adds the required-marker suffix.
     */
    private CharSequence basicInfoTitle;
    /**
     * Spannable header with the required-marker suffix, used at the top of the contact form;
     * communicationTitleText below is the plain text the lead form uses between blocks.
     */
    private CharSequence communicationTitle;
    private String communicationTitleText;
    private String addressTitle;
    private String contactAddTitle;
    private String mailingAddressTitle;
    private String campaignTitle;
    /**
     * Province lists keyed by a country value, reloaded on every form build. A country without a
     * key has no province list, which validation treats as nothing to check.
     */
    private HashMap<String, ArrayList<String>> provincesByCountry = new HashMap<>();
    /**
     * Allowed country values; when it is non-empty, country and province rows become pick-only and
     * are checked on save.
     */
    private ArrayList<String> countryList;
    /**
     * The province list last shown by showAddressPicker; the pick callback reads the tapped
     * position from it.
     */
    private ArrayList<String> provinceList;
    /**
     * Wheel position of the phone chooser, reset to 0 for each sheet and updated by the wheel
     * listener.
     */
    private int selectedPhoneIndex;
    private int selectedOptionIndex;
    /**
     * Country value that every province check uses. A form build sets it from the last
     * country-like field in row order, and the country picker sets it on each pick.
     */
    private String selectedCountry;
    /**
     * True when the country list is non-empty; enables the region branches in binding and
     * validation.
     */
    private boolean requiresRegionCheck;
    /**
     * When on, a LeadSource value picked from the option sheet is kept in customLeadSource, and
     * getFieldValue returns it in place of the card's own lead source.
     */
    private boolean rememberLeadSource;
    private String customLeadSource;
    private String contactTitle;

    /**
     * Opens a bottom sheet listing the row's options; tapping one writes it to the row's value and
     * input text and closes the sheet. The remember section is made visible only when showRemember
     * is true, which the adapter passes for the LeadSource row alone.
     */
    private void showOptionSheet(SingleFieldHolder holder, FieldItem item, boolean showRemember) {
        // A campaign row without an options string has none, and then no sheet opens.
        if (item.options == null) {
            return;
        }

        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dailog_option_sheet, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
        sheet.setContentView(sheetView);

        RecyclerView list = sheetView.findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(getContext()));

        ArrayList<String> data = new ArrayList<>();

        for (int i = 0; i < item.options.length; i++) {
            data.add(item.options[i]);
        }
        // The adapter marks the option that equals the current value. A pick made while
        // remembering is on is also kept in customLeadSource, so later forms open with it.
        PickerAdapter adapter = new PickerAdapter(data, item.value, new OnItemPickedListener() {
            @Override
            public void onItemPicked(int index) {
                item.value = item.options[index];
                holder.inputText.setText(item.value);
                if (showRemember && rememberLeadSource) {
                    customLeadSource = item.value;
                }
                sheet.dismiss();
            }
        });

        ViewGroup.LayoutParams params = list.getLayoutParams();
        // The list height is capped at ten rows of 46 dp: 4 options give 184 dp, while 14 options
        // give 460 dp and the list scrolls.
        int itemCount = data.size() < 10 ? data.size() : 10;
        int height = itemCount * 46;
        params.height = CommonUtils.dpToPx(height, getResources().getDisplayMetrics());
        list.setLayoutParams(params);
        list.setAdapter(adapter);

        TextView title = sheetView.findViewById(R.id.txt_title);
        String selectText = loginViewModel.translate("textBtnSelect");

        // Without a translated select word the layout's own title text stays.
        if (!TextUtils.isEmpty(selectText)) {
            // Campaign rows from addCampaignItems set titleHidden and show just the select word;
            // other rows add their label after a space.
            if (item.titleHidden) {
                title.setText(selectText);
            } else {
                title.setText(selectText + " " + item.label);
            }
        }

        if (showRemember) {
            BottomSheetBehavior<FrameLayout> behavior = sheet.getBehavior();
            // Adds 111 dp for the remember section to the peek height, so 14 options peek at 460 +
            // 111 = 571 dp.
            height += 111;
            behavior.setPeekHeight(CommonUtils.dpToPx(height, getResources().getDisplayMetrics()));

            TextView rememberText = sheetView.findViewById(R.id.txt_remember);
            String text = loginViewModel.translate("textRememberOption");

            if (!TextUtils.isEmpty(text)) {
                rememberText.setText(text);
            }

            IconView checkIcon = sheetView.findViewById(R.id.icon_checkbox);
            View rememberLayout = sheetView.findViewById(R.id.r_remember_option);

            rememberLayout.setVisibility(View.VISIBLE);
            checkIcon.setVisibility(View.VISIBLE);
            rememberText.setVisibility(View.VISIBLE);

            rememberLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Toggles only the flag; customLeadSource changes on the next pick made while
                    // the flag is on.
                    rememberLeadSource = !rememberLeadSource;
                    if (rememberLeadSource) {
                        checkIcon.setText(R.string.checked);
                        checkIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
                    } else {
                        checkIcon.setText(R.string.check_off);
                        checkIcon.setTextColor(getResources().getColor(R.color.option_check));
                    }
                }
            });

            // Draws the check icon for the current flag when the sheet opens, since the click
            // listener only runs on taps.
            if (rememberLeadSource) {
                checkIcon.setText(R.string.checked);
                checkIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
            } else {
                checkIcon.setText(R.string.check_off);
                checkIcon.setTextColor(getResources().getColor(R.color.option_check));
            }
        }

        sheet.show();
    }

    /**
     * Asks before taking the first pending camera card as the new back side of currentCard. If any
     * of the four translated texts is empty, all four fall back to app strings together, so the
     * dialog never mixes translated and built-in texts.
     */
    private void showBacksideDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String title = loginViewModel.translate("dialogBacksideUpdate");
        String message = loginViewModel.translate("dialogBacksideUpdaterecognize");
        String okText = loginViewModel.translate("textBtnOkay");
        String cancelText = loginViewModel.translate("btnCancel");
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || TextUtils.isEmpty(okText) || TextUtils.isEmpty(cancelText)) {
            title = getString(R.string.dialog_backside_update);
            message = getString(R.string.dialog_backside_updaterecognize);
            cancelText = getString(R.string.btn_cancel);
            okText = getString(R.string.text_btn_okay);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                arg0.dismiss();
            }
        });
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // OK does nothing but close when there is no pending card. Otherwise the changed
                // fields are copied in and backTime takes the pending card's time, so
                // refreshPageViews now chooses the back crop view.
                if (cameraViewModel.getPendingCards().size() > 0) {
                    CardItem cardItem = cameraViewModel.getPendingCards().get(0);
                    editViewModel.copyChangedFields(cardItem, currentCard);
                    currentCard.backTime = cardItem.time;
                    refreshPageViews();
                    imageAdapter.setPages(pageViews);
                    imagePager.setAdapter(imageAdapter);
                    // The pager is given the adapter again and moved to page 1 so the new back
                    // image is the one on screen.
                    imagePager.setCurrentItem(1);
                    bindCardDetails();
                    // Rebuilds the form for the card's stored type so the copied values show in
                    // rows, then stores the card.
                    updateTabState(currentCard.cardType);
                    editViewModel.updateCardInDatabase(currentCard);
                }
                arg0.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Replaces every account detail row (type 4) with one row per account, placed where the first
     * old detail row stood. Each insert uses the same index, so the order ends up reversed:
     * accounts A, B, C inserted at 7 leave C, B, A at 7 to 9, with A, the only selected one, last.
     */
    private void addContactItems(ArrayList<Account> accounts) {
        ArrayList<FormItem> itemsToRemove = new ArrayList<>();
        ArrayList<FormItem> allItems = formAdapter.getItems();
        int index = -1;

        for (int i = 0; i < allItems.size(); i++) {
            FormItem checkItem = allItems.get(i);

            if (checkItem.type == 4) {
                itemsToRemove.add(checkItem);
                if (index < 0) {
                    index = i;
                }
            }
        }

        // When the list held no detail row, index stays -1 and the accounts are not shown at all.
        allItems.removeAll(itemsToRemove);

        if (index < 0) {
            return;
        }

        for (int j = 0; j < accounts.size(); j++) {
            Account account = accounts.get(j);
            DetailItem detail = new DetailItem();
            detail.accountId = account.sfAccountId;
            detail.label = account.name;
            detail.value = account.name;
            detail.firstDetail = account.phone;
            detail.secondDetail = account.email;

            // The first account starts selected, so saveFormValues takes its accountId unless the
            // user taps another detail row.
            if (j == 0) {
                detail.selected = true;
                detail.showMarker = true;
            }

            // Billing street, city and post code are joined with no separator, and empty parts are
            // skipped.
            StringBuilder address = new StringBuilder();

            if (!TextUtils.isEmpty(account.billingStreet)) {
                address.append(account.billingStreet);
            }

            if (!TextUtils.isEmpty(account.billingCity)) {
                address.append(account.billingCity);
            }

            if (!TextUtils.isEmpty(account.billingPostCode)) {
                address.append(account.billingPostCode);
            }

            detail.thirdDetail = address.toString();
            allItems.add(index, detail);
        }

        formAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the localized labels of the contact fields listed as addable for the block, in
     * contact field order, or null when no contact form set for the block has addable fields. The
     * first matching form set decides; the array is sized by its addable count, and slots not
     * filled by a matching field stay null.
     */
    private String[] getContactOptions(long blockId) {
        ArrayList<FormSet> formSets = loginViewModel.getContactFormSets();
        ArrayList<FormField> formFields = loginViewModel.getContactFields();

        for (int setIndex = 0; setIndex < formSets.size(); setIndex++) {
            FormSet formSet = formSets.get(setIndex);

            if (formSet.blockNumber == blockId && formSet.addableFields != null && formSet.addableFields.size() > 0) {
                String[] options = new String[formSet.addableFields.size()];
                int count = 0;

                for (int fieldIndex = 0; fieldIndex < formFields.size(); fieldIndex++) {
                    FormField formField = formFields.get(fieldIndex);

                    if (formSet.addableFields.contains(formField.sfId)) {
                        String label = getLocalizedLabel(formField);
                        options[count] = label;
                        count++;
                    }
                }

                return options;
            }
        }

        return null;
    }

    /**
     * Empties every province-like row, both province and mailingProvince, in the adapter's list;
     * the caller redraws the list.
     */
    private void clearDependentProvince() {
        ArrayList<FormItem> dataList = formAdapter.getItems();

        for (int i = 0; i < dataList.size(); i++) {
            FormItem formItem = dataList.get(i);

            if (formItem.type == 3) {
                AddressItem addressItem = (AddressItem) formItem;

                if (isProvinceField(addressItem.fieldName)) {
                    addressItem.value = "";
                }
            }
        }
    }

    /**
     * Rebuilds the campaign section from editViewModel.getTags(): rows up to and including the
     * first row with actionType 1, the campaign header, stay; every row after it goes; one
     * pick-list row per tag is appended.
     */
    private void refreshCampaignItems() {
        ArrayList<FormItem> dataList = formAdapter.getItems();
        // With no header row, startIndex stays at the list size, nothing is removed, and the tag
        // rows are appended at the end.
        int startIndex = dataList.size();

        for (int i = 0; i < dataList.size(); i++) {
            FormItem formItem = dataList.get(i);

            if (formItem.actionType == 1) {
                startIndex = i;
                break;
            }
        }

        // Removing from the end keeps the lower indices valid while the loop runs.
        for (int j = dataList.size() - 1; j > startIndex; j--) {
            dataList.remove(j);
        }

        ArrayList<CampaignItem> campaignItems = editViewModel.getTags();

        for (int k = 0; k < campaignItems.size(); k++) {
            CampaignItem campaignItem = campaignItems.get(k);
            FieldItem fieldItem = new FieldItem();
            fieldItem.fieldName = campaignItem.campaignId;
            fieldItem.label = campaignItem.name;

            // An empty status takes the default status, then the first option if still empty, and
            // the result is written back into the tag as well as the row. Status "", default ""
            // and options "Sent,Responded" make both "Sent".
            if (TextUtils.isEmpty(campaignItem.status)) {
                campaignItem.status = campaignItem.defaultStatus;
            }

            fieldItem.value = campaignItem.status;

            if (!TextUtils.isEmpty(campaignItem.optionalStatus)) {
                fieldItem.options = campaignItem.optionalStatus.split(",");

                if (TextUtils.isEmpty(campaignItem.status) && fieldItem.options.length > 0) {
                    fieldItem.value = campaignItem.status = fieldItem.options[0];
                }
            }

            fieldItem.actionType = 3;
            dataList.add(fieldItem);
            LogUtil.logError("updateCampaign --- " + campaignItem);
        }

        formAdapter.notifyDataSetChanged();
    }

    /**
     * Rebuilds the form for the given type by selecting its tab; any value other than "Lead", null
     * included, selects contact. In view mode it then colours the call action by whether any phone
     * row has a value, which must come after the rebuild because collectPhoneItems reads the new
     * adapter.
     */
    private void updateTabState(String tabType) {
        if ("Lead".equals(tabType)) {
            selectLeadTab();
        } else {
            selectContactTab();
        }

        if (!isEditMode) {
            if (collectPhoneItems().size() > 0) {
                callButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape1));
                callLabel.setTextColor(getResources().getColor(R.color.red_back));
            } else {
                callButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape));
                callLabel.setTextColor(getResources().getColor(R.color.text_grey));
            }
        }
    }

    /**
     * Puts one view per side into pageViews: the crop view when that side has a capture time above
     * zero, otherwise the guide view that opens the camera. Callers then pass the list to
     * imageAdapter and set the pager's adapter again.
     */
    private void refreshPageViews() {
        pageViews.clear();

        if (currentCard.time > 0L) {
            pageViews.add(frontCropView);
        } else {
            pageViews.add(frontGuideView);
        }

        if (currentCard.backTime > 0L) {
            pageViews.add(backCropView);
        } else {
            pageViews.add(backGuideView);
        }
    }

    /**
     * Checks rows from top to bottom and stops at the first failure: field rows get their error
     * flag set, the list scrolls to the row and redraws, and false comes back. Address rows are
     * checked only when requiresRegionCheck is on and get no flag; binding draws their text red.
     */
    private boolean validateRequiredFields() {
        ArrayList<FormItem> dataList = formAdapter.getItems();

        for (int i = 0; i < dataList.size(); i++) {
            FormItem formItem = dataList.get(i);
            int itemType = formItem.type;

            if (itemType == 1) {
                FieldItem fieldItem = (FieldItem) formItem;

                // A required field fails on null or an empty trimmed value, since the watchers
                // store trimmed text.
                if (fieldItem.required && TextUtils.isEmpty(fieldItem.value)) {
                    fieldItem.error = true;
                    scrollToItem(i);
                    formAdapter.notifyDataSetChanged();
                    return false;
                }
            } else if (itemType == 2) {
                DualFieldItem dualFieldItem = (DualFieldItem) formItem;

                if (dualFieldItem.firstRequired && TextUtils.isEmpty(dualFieldItem.firstValue)) {
                    dualFieldItem.firstError = true;
                    scrollToItem(i);
                    formAdapter.notifyDataSetChanged();
                    return false;
                }

                if (dualFieldItem.secondRequired && TextUtils.isEmpty(dualFieldItem.secondValue)) {
                    dualFieldItem.secondError = true;
                    scrollToItem(i);
                    formAdapter.notifyDataSetChanged();
                    return false;
                }
            } else if (itemType == 3 && requiresRegionCheck) {
                AddressItem addressItem = (AddressItem) formItem;

                // A country row fails unless its value equals one listed country exactly; a null
                // value fails too.
                if (isCountryField(addressItem.fieldName) && isCustomValue(addressItem.value)) {
                    scrollToItem(i);
                    formAdapter.notifyDataSetChanged();
                    return false;
                }

                // A province passes when the selected country has no province list. It fails when
                // no country is selected, when the value is null, or when the value is missing
                // from that country's list.
                if (isProvinceField(addressItem.fieldName) && !hasNoProvinceList() && isOutsideRegion(addressItem.value)) {
                    scrollToItem(i);
                    formAdapter.notifyDataSetChanged();
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Edit mode shows the type tabs and hides the quick action rows; view mode does the reverse
     * and draws each action active only when its data exists.
     */
    private void updateViewVisibility() {
        if (isEditMode) {
            mobileRow.setVisibility(View.GONE);
            phoneRow.setVisibility(View.GONE);
            emailRow.setVisibility(View.GONE);
            addressRow.setVisibility(View.GONE);
            leadTab.setVisibility(View.VISIBLE);
            leadIcon.setVisibility(View.VISIBLE);
            leadTypeLabel.setVisibility(View.VISIBLE);
            contactTab.setVisibility(View.VISIBLE);
            contactIcon.setVisibility(View.VISIBLE);
            contactTypeLabel.setVisibility(View.VISIBLE);
        } else {
            leadTab.setVisibility(View.GONE);
            leadIcon.setVisibility(View.GONE);
            leadTypeLabel.setVisibility(View.GONE);
            contactTab.setVisibility(View.GONE);
            contactIcon.setVisibility(View.GONE);
            contactTypeLabel.setVisibility(View.GONE);
            mobileRow.setVisibility(View.VISIBLE);
            phoneRow.setVisibility(View.VISIBLE);
            emailRow.setVisibility(View.VISIBLE);
            addressRow.setVisibility(View.VISIBLE);

            // The message and mobile actions both depend on the card's phone; the call action is
            // coloured in updateTabState instead, since it depends on form rows.
            if (TextUtils.isEmpty(currentCard.phone)) {
                messageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape));
                messageLabel.setTextColor(getResources().getColor(R.color.text_grey));
            } else {
                messageButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape1));
                messageLabel.setTextColor(getResources().getColor(R.color.red_back));
            }

            if (TextUtils.isEmpty(currentCard.email)) {
                mailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape));
                mailLabel.setTextColor(getResources().getColor(R.color.text_grey));
            } else {
                mailButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape1));
                mailLabel.setTextColor(getResources().getColor(R.color.red_back));
            }

            // The address action is active when any of country, province, city or street is set,
            // as getAddressText joins them.
            String address = getAddressText();

            if (TextUtils.isEmpty(address)) {
                addressButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape));
                addressLabel.setTextColor(getResources().getColor(R.color.text_grey));
            } else {
                addressButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape1));
                addressLabel.setTextColor(getResources().getColor(R.color.red_back));
            }
        }
    }

    /**
     * Styles the contact tab as chosen, sets currentType and rebuilds the contact form. In select
     * mode it also starts an account search with the card's company, email and website; the
     * results come back through the observer set in initViews and become detail rows.
     */
    private void selectContactTab() {
        leadTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_type_white));
        leadIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
        leadTypeLabel.setTextColor(getResources().getColor(R.color.bluePrimary));
        contactTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_type_blue));
        contactIcon.setTextColor(Color.WHITE);
        contactTypeLabel.setTextColor(Color.WHITE);
        currentType = "Contact";
        buildContactForm();

        if (isSelectMode) {
            loginViewModel.accountSearch(CommonUtils.safeString(currentCard.company), CommonUtils.safeString(currentCard.email), CommonUtils.safeString(currentCard.website));
        }
    }

    /**
     * Points the preview at the card area stored for the field. Bitmap, scale and sample size are
     * copied from the front crop view only while the preview is hidden, so taps while it shows
     * just move the rectangle.
     */
    private void showSmallCardField(String fieldName) {
        if (smallCardView.getVisibility() != View.VISIBLE) {
            CardView cardView = frontCropView.findViewById(R.id.iv_crop);
            smallCardView.setBitmap(cardView.getBitmap());
            smallCardView.setScale(cardView.getScale());
            smallCardView.setSampleSize(cardView.getSampleSize());
        }

        // All name parts share the full-name area and all address parts share one address area;
        // names not listed here leave the previous rectangle in place.
        if ("firstName".equals(fieldName) || "middleName".equals(fieldName) || "lastName".equals(fieldName)) {
            smallCardView.setRect(currentCard.fullNamePos);
        } else if ("company".equals(fieldName)) {
            smallCardView.setRect(currentCard.companyPos);
        } else if ("department".equals(fieldName)) {
            smallCardView.setRect(currentCard.departmentPos);
        } else if ("jobtitle".equals(fieldName)) {
            smallCardView.setRect(currentCard.titlePos);
        } else if ("country".equals(fieldName) || "province".equals(fieldName) || "city".equals(fieldName) || "street".equals(fieldName) || "mailingCountry".equals(fieldName)
                || "mailingProvince".equals(fieldName) || "mailingCity".equals(fieldName) || "mailingStreet".equals(fieldName)) {
            smallCardView.setRect(currentCard.addressPos);
        } else if ("nickName".equals(fieldName)) {
            smallCardView.setRect(currentCard.nickNamePos);
        } else if ("mobile".equals(fieldName)) {
            smallCardView.setRect(currentCard.phonePos);
        } else if ("homePhone".equals(fieldName)) {
            smallCardView.setRect(currentCard.homePhonePos);
        } else if ("Phone".equals(fieldName)) {
            smallCardView.setRect(currentCard.workPhonePos);
        } else if ("assistantPhone".equals(fieldName)) {
            smallCardView.setRect(currentCard.assistantPhonePos);
        } else if ("otherPhone".equals(fieldName)) {
            smallCardView.setRect(currentCard.otherPhonePos);
        } else if ("fax".equals(fieldName)) {
            smallCardView.setRect(currentCard.faxPos);
        } else if ("website".equals(fieldName)) {
            smallCardView.setRect(currentCard.websitePos);
        } else if ("email".equals(fieldName)) {
            smallCardView.setRect(currentCard.emailPos);
        }

        LogUtil.logError("updateSmallCardView name = " + fieldName);
    }

    /**
     * Styles the lead tab as chosen, sets currentType and rebuilds the lead form; unlike the
     * contact tab, no account search starts.
     */
    private void selectLeadTab() {
        leadTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_type_blue));
        leadIcon.setTextColor(Color.WHITE);
        leadTypeLabel.setTextColor(Color.WHITE);
        contactTab.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_type_white));
        contactIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
        contactTypeLabel.setTextColor(getResources().getColor(R.color.bluePrimary));
        currentType = "Lead";
        buildLeadForm();
    }

    /**
     * Reads the translated labels. For screen texts an empty translation keeps the layout text;
     * for stored titles and button labels it falls back to an app string. It must run before any
     * form is built, because the builders read the titles stored here.
     */
    private void applyLocalizedLabels() {
        String messageText = loginViewModel.translate("btnInfoMsg");

        if (!TextUtils.isEmpty(messageText)) {
            messageLabel.setText(messageText);
        }

        String callText = loginViewModel.translate("btnInfoCall");

        if (!TextUtils.isEmpty(callText)) {
            callLabel.setText(callText);
        }

        String mailText = loginViewModel.translate("btnInfoMail");

        if (!TextUtils.isEmpty(mailText)) {
            mailLabel.setText(mailText);
        }

        String addressText = loginViewModel.translate("btnInfoAddr");

        if (!TextUtils.isEmpty(addressText)) {
            addressLabel.setText(addressText);
        }

        String leadText = loginViewModel.translate("Dialogchooselead");

        if (!TextUtils.isEmpty(leadText)) {
            leadTypeLabel.setText(leadText);
        }

        String contactText = loginViewModel.translate("Dialogchoosecontact");

        if (!TextUtils.isEmpty(contactText)) {
            contactTypeLabel.setText(contactText);
        }

        String basicInfo = loginViewModel.translate("cardBasicInfo");

        if (TextUtils.isEmpty(basicInfo)) {
            basicInfoTitle = getString(R.string.card_basic_info);
        } else {
            basicInfoTitle = basicInfo;
        }

        String communicationInfo = loginViewModel.translate("cardCommunication");

        if (TextUtils.isEmpty(communicationInfo)) {
            communicationTitleText = getString(R.string.card_communication);
        } else {
            communicationTitleText = communicationInfo;
        }

        String requiredTip = loginViewModel.translate("toastRequired");

        if (TextUtils.isEmpty(requiredTip)) {
            requiredTip = getString(R.string.toast_require);
        }

        // colour the "*" of the "(*:required)" suffix
        SpannableString basicSpannable;
        // The suffix starts with a space and an opening bracket, so the star sits at textLength +
        // 2: a title "Basic" of length 5 becomes "Basic (*:Required)" and only index 7 is
        // coloured.
        int textLength = basicInfoTitle.length();
        basicSpannable = new SpannableString(basicInfoTitle + " (*:" + requiredTip + ")");
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.text_error));
        basicSpannable.setSpan(span, textLength + 2, textLength + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        basicInfoTitle = basicSpannable;

        SpannableString commSpannable;
        // Only communicationTitle gets the suffix; communicationTitleText stays plain for use
        // inside the lead form.
        textLength = communicationTitleText.length();
        commSpannable = new SpannableString(communicationTitleText + " (*:" + requiredTip + ")");
        span = new ForegroundColorSpan(getResources().getColor(R.color.text_error));
        commSpannable.setSpan(span, textLength + 2, textLength + 3, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        communicationTitle = commSpannable;

        String addText = loginViewModel.translate("titleFieldcontactadd");

        if (TextUtils.isEmpty(addText)) {
            contactAddTitle = getString(R.string.title_field_contact_add);
        } else {
            contactAddTitle = addText;
        }

        String accountInfo = loginViewModel.translate("titleFieldaccountinfo");

        if (TextUtils.isEmpty(accountInfo)) {
            accountInfoTitle = getString(R.string.title_field_account_info);
        } else {
            accountInfoTitle = accountInfo;
        }

        String campaignInfo = loginViewModel.translate("titleFieldcompaigm");

        if (TextUtils.isEmpty(campaignInfo)) {
            campaignTitle = getString(R.string.title_field_campaign);
        } else {
            campaignTitle = campaignInfo;
        }

        String addrInfo = loginViewModel.translate("titleFieldAddrInfo");

        if (TextUtils.isEmpty(addrInfo)) {
            addressTitle = getString(R.string.title_field_addr_info);
        } else {
            addressTitle = addrInfo;
        }

        String mailingAddress = loginViewModel.translate("mailingAddress");

        if (TextUtils.isEmpty(mailingAddress)) {
            mailingAddressTitle = getString(R.string.mailing_address);
        } else {
            mailingAddressTitle = mailingAddress;
        }

        String saveText = loginViewModel.translate("btnSave");

        if (TextUtils.isEmpty(saveText)) {
            saveLabel = getString(R.string.btn_save);
        } else {
            saveLabel = saveText;
        }

        String saveNextText = loginViewModel.translate("btnSaveNext");

        if (TextUtils.isEmpty(saveNextText)) {
            saveNextLabel = getString(R.string.btn_save_next);
        } else {
            saveNextLabel = saveNextText;
        }

        String syncText = loginViewModel.translate("btnDataSync");

        if (TextUtils.isEmpty(syncText)) {
            dataSyncLabel = getString(R.string.btn_data_sync);
        } else {
            dataSyncLabel = syncText;
        }

        String editText = loginViewModel.translate("btnEdit");

        if (TextUtils.isEmpty(editText)) {
            editLabel = getString(R.string.btn_edit);
        } else {
            editLabel = editText;
        }

        String contactTitleText = loginViewModel.translate("titleFieldcontad");

        if (TextUtils.isEmpty(contactTitleText)) {
            contactTitle = getString(R.string.contact_title);
        } else {
            contactTitle = contactTitleText;
        }
    }

    /**
     * Dismisses the sheet if it is showing and always clears the field, so showTypeDialog builds a
     * new one next time.
     */
    private void dismissTypeDialog() {
        if (typeDialog != null && typeDialog.isShowing()) {
            typeDialog.dismiss();
        }

        typeDialog = null;
    }

    /**
     * Writes the name in the order set in preferences, with style 0 putting lastName first and no
     * space between. Only sides with a capture time above zero get an image path, which matches
     * the views refreshPageViews chose.
     */
    private void bindCardDetails() {
        if (AppPreferences.getNameStyle(getActivity()) == 0) {
            nameLabel.setText(currentCard.lastName + currentCard.firstName);
        } else {
            nameLabel.setText(currentCard.firstName + currentCard.lastName);
        }

        if (currentCard.time > 0L) {
            CardView cardView = frontCropView.findViewById(R.id.iv_crop);
            String imagePath = editViewModel.getFrontImagePath(currentCard.time);
            cardView.setPath(imagePath);
            // Only the front view gets the card item, which carries the field areas the preview
            // uses.
            cardView.setCardItem(currentCard);
        }

        if (currentCard.backTime > 0L) {
            CardView cardView = backCropView.findViewById(R.id.iv_crop);
            // The back path is made from backTime through the same getter used for the front.
            String imagePath = editViewModel.getFrontImagePath(currentCard.backTime);
            cardView.setPath(imagePath);
        }
    }

    /**
     * Like the other dismiss helpers, it always clears the field, so showQuotaDialog rebuilds the
     * sheet and reads the counts again.
     */
    private void dismissQuotaDialog() {
        if (quotaDialog != null && quotaDialog.isShowing()) {
            quotaDialog.dismiss();
        }

        quotaDialog = null;
    }

    private void dismissEmailDialog() {
        if (emailDialog != null && emailDialog.isShowing()) {
            emailDialog.dismiss();
        }

        emailDialog = null;
    }

    private void dismissExportDialog() {
        if (exportDialog != null && exportDialog.isShowing()) {
            exportDialog.dismiss();
        }

        exportDialog = null;
    }

    /**
     * Same rule as getContactOptions, using the lead form sets and lead fields.
     */
    private String[] getLeadOptions(long blockId) {
        ArrayList<FormSet> formSets = loginViewModel.getLeadFormSets();
        ArrayList<FormField> formFields = loginViewModel.getLeadFields();

        for (int setIndex = 0; setIndex < formSets.size(); setIndex++) {
            FormSet formSet = formSets.get(setIndex);

            if (formSet.blockNumber == blockId && formSet.addableFields != null && formSet.addableFields.size() > 0) {
                String[] options = new String[formSet.addableFields.size()];
                int count = 0;

                for (int fieldIndex = 0; fieldIndex < formFields.size(); fieldIndex++) {
                    FormField formField = formFields.get(fieldIndex);

                    if (formSet.addableFields.contains(formField.sfId)) {
                        String label = getLocalizedLabel(formField);
                        options[count] = label;
                        count++;
                    }
                }

                return options;
            }
        }

        return null;
    }

    /**
     * Collects rows that are addable, have one of the five phone field names and hold a value;
     * fixed rows that are not addable are left out. The call action uses it for its colour and its
     * copy action.
     */
    private ArrayList<FieldItem> collectPhoneItems() {
        ArrayList<FieldItem> phoneItems = new ArrayList<>();
        ArrayList<FormItem> dataList = formAdapter.getItems();

        for (int i = 0; i < dataList.size(); i++) {
            FormItem formItem = dataList.get(i);

            if (formItem.type == 1) {
                FieldItem fieldItem = (FieldItem) formItem;

                if (fieldItem.insertable && isPhoneField(fieldItem.fieldName) && !TextUtils.isEmpty(fieldItem.value)) {
                    phoneItems.add(fieldItem);
                }
            }
        }

        return phoneItems;
    }

    /**
     * Brings back the pager, indicator and bottom bar; does nothing when the preview is already
     * hidden.
     */
    private void hideSmallCardView() {
        if (smallCardView.getVisibility() == View.VISIBLE) {
            smallCardView.setVisibility(View.GONE);
            imagePager.setVisibility(View.VISIBLE);
            pageIndicator.setVisibility(View.VISIBLE);
            bottomBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds the contact form: sorted fields, the first two in one dual row under the
     * communication title, then one row per field with block-end add rows and a mailing address
     * header, then the account section and the campaign section. It reads indices 0 and 1, so it
     * needs at least two fields; an empty list keeps the current adapter.
     */
    private void buildContactForm() {
        ArrayList<FormField> formFields = loginViewModel.getContactFields();

        if (formFields.size() <= 0) {
            return;
        }

        // Sorts the returned list in place by block number, then by sequence: fields (block 2, seq
        // 1), (1, 3) and (1, 1) end up as (1, 1), (1, 3), (2, 1).
        Collections.sort(formFields, new Comparator<FormField>() {
            @Override
            public int compare(FormField f1, FormField f2) {
                long blockDiff = f1.blockNumber - f2.blockNumber;
                return (int) (blockDiff == 0L ? f1.fieldSequence - f2.fieldSequence : blockDiff);
            }
        });
        // Region data is reloaded on every build, and a non-empty country list turns on the
        // country and province checks.
        countryList = loginViewModel.getCountryCodes();
        provincesByCountry = loginViewModel.getPickListValues();
        requiresRegionCheck = countryList.size() > 0;
        ArrayList<FormItem> formItems = new ArrayList<>();
        FormItem headerItem = new FormItem();
        headerItem.label = communicationTitle;
        formItems.add(headerItem);
        DualFieldItem dualFieldItem = new DualFieldItem();
        dualFieldItem.firstRequired = formFields.get(0).isRequire;
        dualFieldItem.firstField = formFields.get(0).name;
        dualFieldItem.label = getLocalizedLabel(formFields.get(0));
        dualFieldItem.firstValue = getFieldValue(formFields.get(0).name);
        dualFieldItem.secondRequired = formFields.get(1).isRequire;
        dualFieldItem.secondField = formFields.get(1).name;
        dualFieldItem.secondDisplay = getLocalizedLabel(formFields.get(1));
        dualFieldItem.secondValue = getFieldValue(formFields.get(1).name);
        formItems.add(dualFieldItem);
        // Block tracking starts from the second field's block, the one the dual row ends in.
        long blockNumber = formFields.get(1).blockNumber;

        for (int i = 2; i < formFields.size(); i++) {
            FormField formField = formFields.get(i);

            // On entering a new block, the block just finished gets an add row when its form set
            // lists addable fields. The check runs only on a change of block number, so the last
            // block gets no add row.
            if (blockNumber != formField.blockNumber) {
                if (hasContactOptions(blockNumber)) {
                    FormItem addItem = new FormItem();
                    addItem.label = contactAddTitle;
                    addItem.highlight = 1;
                    addItem.insertable = true;
                    addItem.options = getContactOptions(blockNumber);
                    formItems.add(addItem);
                }

                // A block whose first field is an address field gets a header first, always the
                // mailing address title here.
                if (!TextUtils.isEmpty(formField.addressType)) {
                    FormItem mailingHeader = new FormItem();
                    mailingHeader.label = mailingAddressTitle;
                    formItems.add(mailingHeader);
                }

                blockNumber = formField.blockNumber;
            }

            // Checkbox fields become switch rows; "1" from the card or the default pick value
            // means on, anything else off.
            if ("Checkbox".equalsIgnoreCase(formField.type)) {
                CheckboxItem checkboxItem = new CheckboxItem();
                checkboxItem.required = formField.isRequire;
                checkboxItem.fieldName = formField.name;
                checkboxItem.label = getLocalizedLabel(formField);
                checkboxItem.value = getFieldValue(formField.name);

                if (TextUtils.isEmpty(checkboxItem.value) && !TextUtils.isEmpty(formField.defaultPickValue)) {
                    checkboxItem.value = formField.defaultPickValue;
                }

                checkboxItem.checked = "1".equals(checkboxItem.value);
                formItems.add(checkboxItem);
            } else if (TextUtils.isEmpty(formField.addressType)) {
                FieldItem fieldItem = new FieldItem();
                fieldItem.required = formField.isRequire;
                fieldItem.fieldName = formField.name;
                fieldItem.label = getLocalizedLabel(formField);
                fieldItem.value = getFieldValue(formField.name);
                String pickListValue = formField.pickListValue;

                // Pick-list values are split on ";" and the row becomes an option-sheet row
                // (action 3); the default pick value fills an empty stored value.
                if (!TextUtils.isEmpty(pickListValue)) {
                    fieldItem.options = pickListValue.split(";");
                    fieldItem.actionType = 3;

                    if (TextUtils.isEmpty(fieldItem.value) && !TextUtils.isEmpty(formField.defaultPickValue)) {
                        fieldItem.value = formField.defaultPickValue;
                    }
                }

                fieldItem.insertable = formField.isAddable;

                // An addable field becomes a removable row whose options are the block's addable
                // labels; this replaces any pick-list options and action set just above.
                if (fieldItem.insertable) {
                    fieldItem.actionType = 2;
                    fieldItem.options = getContactOptions(blockNumber);
                }

                formItems.add(fieldItem);
            } else {
                // Address fields become address rows. Each country-like field in turn sets
                // selectedCountry, so the last one in row order governs the check of every
                // province row.
                AddressItem addressItem = new AddressItem();
                addressItem.fieldName = formField.name;
                addressItem.label = getLocalizedLabel(formField);
                addressItem.value = getFieldValue(formField.name);
                formItems.add(addressItem);

                if (isCountryField(addressItem.fieldName)) {
                    selectedCountry = addressItem.value;
                }
            }
        }

        // The account header carries addAction, which shows the new-account button in edit mode;
        // one detail row from addPrimaryContactItem follows it.
        FormItem accountHeader = new FormItem();
        accountHeader.label = accountInfoTitle;
        accountHeader.addAction = 1;
        formItems.add(accountHeader);
        addPrimaryContactItem(formItems);
        // The campaign header's actionType 1 marks where the campaign section starts, which
        // refreshCampaignItems and saveFormValues both look for.
        FormItem campaignHeader = new FormItem();
        campaignHeader.label = campaignTitle;
        campaignHeader.actionType = 1;
        formItems.add(campaignHeader);
        addCampaignItems(formItems);
        // A new adapter takes isEditMode at build time; a later mode change reaches the rows only
        // through the next build.
        formAdapter = new FormAdapter();
        formAdapter.setItems(formItems);
        formAdapter.setEditable(isEditMode);
        recyclerView.setAdapter(formAdapter);
    }

    /**
     * Seeds form definitions from two bundled asset files when either the lead or the contact
     * field list is empty. Each file must hold its whole JSON array on the first line, since only
     * that line is read. Any failure is printed and ignored, and both readers are closed either
     * way.
     */
    private void loadFormDefinitions() {
        ArrayList<FormField> leadFields = loginViewModel.getLeadFields();
        ArrayList<FormField> contactFields = loginViewModel.getContactFields();

        if (leadFields.size() <= 0 || contactFields.size() <= 0) {
            BufferedReader fieldReader = null;
            BufferedReader setReader = null;

            try {
                fieldReader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("formfield.txt")));
                JSONArray fieldArray = new JSONArray(fieldReader.readLine());
                setReader = new BufferedReader(new InputStreamReader(getResources().getAssets().open("formset.txt")));
                JSONArray setArray = new JSONArray(setReader.readLine());
                // Fields and sets are saved together, and only after both files have been read.
                loginViewModel.saveFormSettings(fieldArray, setArray);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                CommonUtils.closeQuietly(fieldReader);
                CommonUtils.closeQuietly(setReader);
            }
        }
    }

    /**
     * Builds the lead form like buildContactForm, with these differences: the first header is
     * basicInfoTitle, a block starting with an address field gets addressTitle, a block starting
     * with an addable field gets the plain communication title, and there is no account section.
     */
    private void buildLeadForm() {
        ArrayList<FormField> formFields = loginViewModel.getLeadFields();

        if (formFields.size() <= 0) {
            return;
        }

        Collections.sort(formFields, new Comparator<FormField>() {
            @Override
            public int compare(FormField f1, FormField f2) {
                long blockDiff = f1.blockNumber - f2.blockNumber;
                return (int) (blockDiff == 0L ? f1.fieldSequence - f2.fieldSequence : blockDiff);
            }
        });
        countryList = loginViewModel.getCountryCodes();
        provincesByCountry = loginViewModel.getPickListValues();
        requiresRegionCheck = countryList.size() > 0;
        ArrayList<FormItem> formItems = new ArrayList<>();
        FormItem headerItem = new FormItem();
        headerItem.label = basicInfoTitle;
        formItems.add(headerItem);
        DualFieldItem dualFieldItem = new DualFieldItem();
        dualFieldItem.firstRequired = formFields.get(0).isRequire;
        dualFieldItem.firstField = formFields.get(0).name;
        dualFieldItem.label = getLocalizedLabel(formFields.get(0));
        dualFieldItem.firstValue = getFieldValue(formFields.get(0).name);
        dualFieldItem.secondRequired = formFields.get(1).isRequire;
        dualFieldItem.secondField = formFields.get(1).name;
        dualFieldItem.secondDisplay = getLocalizedLabel(formFields.get(1));
        dualFieldItem.secondValue = getFieldValue(formFields.get(1).name);
        formItems.add(dualFieldItem);
        long blockNumber = formFields.get(1).blockNumber;

        for (int i = 2; i < formFields.size(); i++) {
            FormField formField = formFields.get(i);

            if (blockNumber != formField.blockNumber) {
                // hasLeadOptions rejects block numbers 0 and 1, so those blocks never get an add
                // row.
                if (hasLeadOptions(blockNumber)) {
                    FormItem addItem = new FormItem();
                    addItem.label = contactAddTitle;
                    addItem.highlight = 1;
                    addItem.insertable = true;
                    addItem.options = getLeadOptions(blockNumber);
                    formItems.add(addItem);
                }

                // The address header wins over the communication header when a block's first field
                // is both.
                if (!TextUtils.isEmpty(formField.addressType)) {
                    FormItem addressHeader = new FormItem();
                    addressHeader.label = addressTitle;
                    formItems.add(addressHeader);
                } else if (formField.isAddable) {
                    FormItem communicationHeader = new FormItem();
                    communicationHeader.label = communicationTitleText;
                    formItems.add(communicationHeader);
                }

                blockNumber = formField.blockNumber;
            }

            if ("Checkbox".equalsIgnoreCase(formField.type)) {
                CheckboxItem checkboxItem = new CheckboxItem();
                checkboxItem.required = formField.isRequire;
                checkboxItem.fieldName = formField.name;
                checkboxItem.label = getLocalizedLabel(formField);
                checkboxItem.value = getFieldValue(formField.name);

                if (TextUtils.isEmpty(checkboxItem.value) && !TextUtils.isEmpty(formField.defaultPickValue)) {
                    checkboxItem.value = formField.defaultPickValue;
                }

                checkboxItem.checked = "1".equals(checkboxItem.value);
                formItems.add(checkboxItem);
            } else if (TextUtils.isEmpty(formField.addressType)) {
                FieldItem fieldItem = new FieldItem();
                fieldItem.required = formField.isRequire;
                fieldItem.fieldName = formField.name;
                fieldItem.label = getLocalizedLabel(formField);
                fieldItem.value = getFieldValue(formField.name);
                String pickListValue = formField.pickListValue;

                if (!TextUtils.isEmpty(pickListValue)) {
                    fieldItem.options = pickListValue.split(";");
                    fieldItem.actionType = 3;

                    if (TextUtils.isEmpty(fieldItem.value) && !TextUtils.isEmpty(formField.defaultPickValue)) {
                        fieldItem.value = formField.defaultPickValue;
                    }
                }

                fieldItem.insertable = formField.isAddable;

                if (fieldItem.insertable) {
                    fieldItem.actionType = 2;
                    fieldItem.options = getLeadOptions(blockNumber);
                }

                formItems.add(fieldItem);
            } else {
                AddressItem addressItem = new AddressItem();
                addressItem.fieldName = formField.name;
                addressItem.label = getLocalizedLabel(formField);
                addressItem.value = getFieldValue(formField.name);
                formItems.add(addressItem);

                if (isCountryField(addressItem.fieldName)) {
                    selectedCountry = addressItem.value;
                }
            }
        }

        FormItem campaignHeader = new FormItem();
        campaignHeader.label = campaignTitle;
        campaignHeader.actionType = 1;
        formItems.add(campaignHeader);
        addCampaignItems(formItems);
        formAdapter = new FormAdapter();
        formAdapter.setItems(formItems);
        formAdapter.setEditable(isEditMode);
        recyclerView.setAdapter(formAdapter);
    }

    /**
     * True when any contact form set for the block lists at least one addable field; unlike
     * hasLeadOptions, every block number counts.
     */
    private boolean hasContactOptions(long blockId) {
        ArrayList<FormSet> formSets = loginViewModel.getContactFormSets();

        for (int setIndex = 0; setIndex < formSets.size(); setIndex++) {
            FormSet formSet = formSets.get(setIndex);

            if (formSet.blockNumber == blockId && formSet.addableFields != null && formSet.addableFields.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Matches any name containing "country" in any letter case, so both country and mailingCountry
     * count.
     */
    static boolean isCountryField(String fieldName) {
        return fieldName != null && fieldName.toLowerCase().contains("country");
    }

    /**
     * True unless the value equals a listed country exactly; a null value or a missing list also
     * count as custom.
     */
    private boolean isCustomValue(String value) {
        if (value != null && countryList != null) {
            for (int countryIndex = 0; countryIndex < countryList.size(); countryIndex++) {
                if (value.equals(countryList.get(countryIndex))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True when any lead form set for the block lists at least one addable field; blocks 0 and 1
     * always give false.
     */
    private boolean hasLeadOptions(long blockId) {
        if (blockId <= 1L) {
            return false;
        }

        ArrayList<FormSet> formSets = loginViewModel.getLeadFormSets();

        for (int setIndex = 0; setIndex < formSets.size(); setIndex++) {
            FormSet formSet = formSets.get(setIndex);

            if (formSet.blockNumber == blockId && formSet.addableFields != null && formSet.addableFields.size() > 0) {
                return true;
            }
        }

        return false;
    }

    /**
     * Compares each pair of cards once through CommonUtils.isDuplicate and stops at the first
     * match; 4 cards make 6 pairs.
     */
    private boolean hasDuplicateCards() {
        ArrayList<CardItem> cards = editViewModel.getCards();
        int cardCount = cards.size();

        for (int i = 0; i < cardCount; i++) {
            for (int j = i + 1; j < cardCount; j++) {
                CardItem card = cards.get(i);
                CardItem otherCard = cards.get(j);

                if (CommonUtils.isDuplicate(otherCard, card)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Exactly five names count as phones; fax and other fields do not.
     */
    private boolean isPhoneField(String fieldName) {
        if (fieldName == null) {
            return false;
        }

        if ("mobile".equals(fieldName) || "Phone".equals(fieldName) || "otherPhone".equals(fieldName) || "homePhone".equals(fieldName)
                || "assistantPhone".equals(fieldName)) {
            return true;
        }

        return false;
    }

    /**
     * Matches any name containing "province" in any letter case, so both province and
     * mailingProvince count.
     */
    static boolean isProvinceField(String fieldName) {
        return fieldName != null && fieldName.toLowerCase().contains("province");
    }

    /**
     * False only when the value is in the selected country's province list. A null value, no
     * selected country or a country without a list all give true.
     */
    private boolean isOutsideRegion(String value) {
        if (value != null && selectedCountry != null) {
            ArrayList<String> provinces = provincesByCountry.get(selectedCountry);

            if (provinces == null) {
                return true;
            }

            for (int i = 0; i < provinces.size(); i++) {
                if (value.equals(provinces.get(i))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * True only when a country is selected and has no province list; with no country selected it
     * gives false.
     */
    private boolean hasNoProvinceList() {
        if (selectedCountry == null) {
            return false;
        }

        ArrayList<String> provinces = provincesByCountry.get(selectedCountry);
        return provinces == null;
    }

    /**
     * The two flags go into the arguments bundle under "isSelect" and "isEdit", the keys initViews
     * reads back.
     */
    public static EditFragment newInstance(boolean isSelect, boolean isEdit) {
        EditFragment fragment = new EditFragment();
        Bundle args = new Bundle();
        args.putBoolean("isSelect", isSelect);
        args.putBoolean("isEdit", isEdit);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Writes every row back into currentCard and stores it. Field, dual, address and checkbox rows
     * go through setFieldValue, the selected detail row sets accountId, and field rows after the
     * campaign header build comma-joined campaign ids and statuses instead.
     */
    private void saveFormValues() {
        ArrayList<FormItem> dataList = formAdapter.getItems();
        StringBuilder campaignIdBuilder = new StringBuilder();
        StringBuilder campaignStatusBuilder = new StringBuilder();
        boolean inCampaign = false;

        for (int i = 0; i < dataList.size(); i++) {
            FormItem formItem = dataList.get(i);
            int itemType = formItem.type;

            if (itemType == 1) {
                FieldItem fieldItem = (FieldItem) formItem;

                // Campaign rows keep the campaign id in fieldName. Rows c1/Sent and c2/Responded
                // give "c1,c2," and "Sent,Responded," before the trailing commas are cut.
                if (inCampaign) {
                    campaignIdBuilder.append(fieldItem.fieldName + ",");
                    campaignStatusBuilder.append(fieldItem.value + ",");
                } else {
                    setFieldValue(fieldItem.fieldName, fieldItem.value);
                }

                LogUtil.logError("singleItem.edit = " + fieldItem.value + " name = " + fieldItem.fieldName);
            } else if (itemType == 2) {
                DualFieldItem dualFieldItem = (DualFieldItem) formItem;
                setFieldValue(dualFieldItem.firstField, dualFieldItem.firstValue);
                setFieldValue(dualFieldItem.secondField, dualFieldItem.secondValue);
                LogUtil.logError("singleItem.edit = " + dualFieldItem.firstValue + " name = " + dualFieldItem.firstField);
                LogUtil.logError("singleItem.edit2 = " + dualFieldItem.secondValue + " name = " + dualFieldItem.secondField);
            } else if (itemType == 3) {
                AddressItem addressItem = (AddressItem) formItem;
                setFieldValue(addressItem.fieldName, addressItem.value);
                LogUtil.logError("addressItem.edit = " + addressItem.value + " name = " + addressItem.fieldName);
            } else if (itemType == 4) {
                DetailItem detailItem = (DetailItem) formItem;

                // Only the selected detail row sets accountId. When none is selected, the earlier
                // value stays.
                if (detailItem.selected) {
                    currentCard.accountId = detailItem.accountId;
                }
            } else if (itemType == 5) {
                CheckboxItem checkboxItem = (CheckboxItem) formItem;
                setFieldValue(checkboxItem.fieldName, checkboxItem.value);
            } else if (formItem.actionType == 1) {
                inCampaign = true;
            }
        }

        // Both builders get one comma per campaign row, so they are empty or non-empty together.
        if (campaignIdBuilder.length() > 0) {
            campaignIdBuilder.deleteCharAt(campaignIdBuilder.length() - 1);
            campaignStatusBuilder.deleteCharAt(campaignStatusBuilder.length() - 1);
        }

        // With no campaign rows both become empty strings, which addCampaignItems later treats as
        // a card without saved campaigns.
        currentCard.campaignId = campaignIdBuilder.toString();
        currentCard.campaignStatus = campaignStatusBuilder.toString();
        // The type of the tab on screen at save time becomes the card's type.
        currentCard.cardType = currentType;

        // A card already at status 2 is flagged isEdit before its status is reset to 1.
        if (currentCard.state == 2L) {
            currentCard.isEdit = true;
        }

        currentCard.state = 1L;
        // The card goes to both view models, the files list and the database.
        filesViewModel.updateCard(currentCard);
        editViewModel.updateCardInDatabase(currentCard);
        LogUtil.logError("save --- " + currentCard);
    }

    /**
     * In edit mode it validates, saves, notifies the files list and leaves the screen. In view
     * mode it switches to edit mode in place: the button turns into save, the action rows hide,
     * and updateTabState rebuilds the form with editable rows.
     */
    private void onPrimaryClick() {
        if (isEditMode) {
            if (!validateRequiredFields()) {
                return;
            }

            saveFormValues();
            filesViewModel.notifyCards();
            goBack();
        } else if (currentCard != null) {
            isEditMode = true;
            primaryButton.setText(saveLabel);
            updateViewVisibility();
            updateTabState(currentType);
            currentCard.cardType = currentType;
        }
    }

    /**
     * In edit mode it validates and saves the current card, then either moves to the next card or,
     * on the last one, sends the batch. In view mode it sends the batch at once, checking only
     * login and quota.
     */
    private void onNextClick() {
        if (isEditMode) {
            if (!validateRequiredFields()) {
                return;
            }

            saveFormValues();
            int cardCount = editViewModel.getCards().size();

            // On the last card the batch goes to sync. Quota is checked first, then duplicates.
            // When the user is not logged in, the Salesforce sign-in page is shown instead.
            if (currentIndex >= cardCount - 1) {
                if (loginViewModel.isLoggedIn()) {
                    if (!loginViewModel.canUseService()) {
                        showQuotaDialog();
                    } else if (hasDuplicateCards()) {
                        showDuplicateDialog();
                    } else {
                        // The whole batch from editViewModel goes to sync, not only the current
                        // card.
                        syncViewModel.setItems(editViewModel.getCards());
                        openSync(true, false);
                    }
                } else {
                    openLogin(0);
                }
            } else {
                // Moves to the next card and shows it; the next button turns into the sync label
                // when that card is the last.
                currentIndex++;
                currentCard = editViewModel.getCards().get(currentIndex);

                if (currentIndex >= cardCount - 1) {
                    nextButton.setText(dataSyncLabel);
                } else {
                    nextButton.setText(saveNextLabel);
                }

                refreshPageViews();
                imageAdapter.setPages(pageViews);
                imagePager.setAdapter(imageAdapter);
                // Page 0 shows the new card's front first.
                imagePager.setCurrentItem(0);
                bindCardDetails();
                // The new card is shown under the tab already chosen and takes that type, so every
                // card after the first starts with the type in use.
                updateTabState(currentType);
                currentCard.cardType = currentType;
            }
        } else if (loginViewModel.isLoggedIn()) {
            if (loginViewModel.canUseService()) {
                syncViewModel.setItems(editViewModel.getCards());
                openSync(true, false);
            } else {
                showQuotaDialog();
            }
        } else {
            openLogin(0);
        }
    }

    /**
     * Builds the lead-or-contact sheet once and shows it again until dismissTypeDialog clears the
     * field. Picking a side selects the matching tab, which rebuilds the form, then closes the
     * sheet.
     */
    private void showTypeDialog() {
        if (typeDialog == null) {
            View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_type_cimpaign, null);
            typeDialog = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
            typeDialog.setContentView(sheetView);
            TextView titleLabel = sheetView.findViewById(R.id.txt_title);
            String titleText = loginViewModel.translate("Dialogchooseleadorcontact");

            if (!TextUtils.isEmpty(titleText)) {
                titleLabel.setText(titleText);
            }

            TextView leadLabel = sheetView.findViewById(R.id.txt_type_lead);
            IconView leadCheck = sheetView.findViewById(R.id.icon_select);
            TextView contactLabel = sheetView.findViewById(R.id.txt_type_contact);
            IconView contactCheck = sheetView.findViewById(R.id.icon_select_contact);
            String leadText = loginViewModel.translate("Dialogchooselead");

            if (!TextUtils.isEmpty(leadText)) {
                leadLabel.setText(leadText);
            }

            String contactText = loginViewModel.translate("Dialogchoosecontact");

            if (!TextUtils.isEmpty(contactText)) {
                contactLabel.setText(contactText);
            }

            leadLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    leadLabel.setTextColor(getResources().getColor(R.color.bluePrimary));
                    leadCheck.setVisibility(View.VISIBLE);
                    contactLabel.setTextColor(getResources().getColor(R.color.bluePrimaryND));
                    contactCheck.setVisibility(View.GONE);
                    selectLeadTab();
                    dismissTypeDialog();
                }
            });
            contactLabel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    leadLabel.setTextColor(getResources().getColor(R.color.bluePrimaryND));
                    leadCheck.setVisibility(View.GONE);
                    contactLabel.setTextColor(getResources().getColor(R.color.bluePrimary));
                    contactCheck.setVisibility(View.VISIBLE);
                    selectContactTab();
                    dismissTypeDialog();
                }
            });
        }

        typeDialog.show();
    }

    /**
     * The preview takes the space of the pager, indicator and bottom bar; does nothing when it
     * already shows.
     */
    private void showSmallCardView() {
        if (smallCardView.getVisibility() != View.VISIBLE) {
            smallCardView.setVisibility(View.VISIBLE);
            imagePager.setVisibility(View.GONE);
            pageIndicator.setVisibility(View.GONE);
            bottomBar.setVisibility(View.GONE);
        }
    }

    /**
     * Shown when two cards in the batch match. Both answers hand the whole batch to sync, and only
     * the second openSync flag differs: true for merge, false for keep apart.
     */
    private void showDuplicateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        String title = loginViewModel.translate("dialogDuplicate");
        String message = loginViewModel.translate("dialogmerged");
        String okText = loginViewModel.translate("dialogmerge");
        String cancelText = loginViewModel.translate("dialogDonotmerge");
        // Any empty translation makes all four texts fall back to app strings together.
        if (TextUtils.isEmpty(title) || TextUtils.isEmpty(message) || TextUtils.isEmpty(okText) || TextUtils.isEmpty(cancelText)) {
            title = getString(R.string.dialog_duplicate);
            message = getString(R.string.dialog_merged);
            cancelText = getString(R.string.dialog_do_not_merge);
            okText = getString(R.string.dialog_merge);
        }

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setNegativeButton(cancelText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                syncViewModel.setItems(editViewModel.getCards());
                openSync(true, false);
                arg0.dismiss();
            }
        });
        builder.setPositiveButton(okText, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                syncViewModel.setItems(editViewModel.getCards());
                openSync(true, true);
                arg0.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Builds the quota sheet once and shows it again until dismissQuotaDialog clears the field;
     * the remaining and total counts are read only while building. Logged-in users get price and
     * suggestion buttons, others get login, help and price buttons.
     */
    private void showQuotaDialog() {
        if (quotaDialog == null) {
            View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_card_num, null);
            TextView attemptsLabel = sheetView.findViewById(R.id.attempts_left_desc);
            String attemptsText = loginViewModel.translate("numberAttempts");

            if (!TextUtils.isEmpty(attemptsText)) {
                attemptsLabel.setText(attemptsText);
            }

            TextView infoLabel = sheetView.findViewById(R.id.txt_recharge_tips);
            String infoText = loginViewModel.translate("textNoAttempts");

            if (!TextUtils.isEmpty(infoText)) {
                infoLabel.setText(infoText);
            }

            TextView scanLabel = sheetView.findViewById(R.id.scan_unlimited_quota);
            String scanText = loginViewModel.translate("textScanUnlimited");

            if (!TextUtils.isEmpty(scanText)) {
                scanLabel.setText(scanText);
            }

            TextView syncLabel = sheetView.findViewById(R.id.txt_item_value_right);
            String syncText = loginViewModel.translate("textDataSynchronization");

            if (!TextUtils.isEmpty(syncText)) {
                // replace the "{...}" placeholder with the service name
                int begin = syncText.indexOf('{');
                int end = syncText.indexOf('}');
                String content;

                // A "{...}" placeholder in the translated text is swapped for the fixed service
                // name; a text without one shows as it is. The other three branches cover a
                // placeholder at the start, at the end, or inside. For "Sync to {name}", begin is 8 and end is 13, the last
                // index, so the result is "Sync to " followed by the name.
                if (begin < 0 || end < begin) {
                    content = syncText;
                } else if (begin == 0) {
                    content = "SalesForce" + syncText.substring(end + 1);
                } else if (end == syncText.length() - 1) {
                    content =  syncText.substring(0, begin) + "SalesForce";
                } else {
                    content =  syncText.substring(0, begin) + "SalesForce" + syncText.substring(end + 1);
                }

                syncLabel.setText(content);
            }

            TextView aiLabel = sheetView.findViewById(R.id.scan_ai);
            String aiText = loginViewModel.translate("textAiAssisted");

            if (!TextUtils.isEmpty(aiText)) {
                aiLabel.setText(aiText);
            }

            TextView exportLabel = sheetView.findViewById(R.id.scan_export);
            String exportText = loginViewModel.translate("textExportTo");

            if (!TextUtils.isEmpty(exportText)) {
                exportLabel.setText(exportText);
            }

            TextView firstButton = sheetView.findViewById(R.id.txt_go_recharge);
            TextView secondButton = sheetView.findViewById(R.id.txt_help);
            TextView thirdButton = sheetView.findViewById(R.id.txt_price);

            // For logged-in users the first button opens the quote request and the third button is
            // hidden.
            if (loginViewModel.isLoggedIn()) {
                String rechargeText = loginViewModel.translate("btnPlanPrice");

                if (TextUtils.isEmpty(rechargeText)) {
                    firstButton.setText(getString(R.string.btn_price));
                } else {
                    firstButton.setText(rechargeText);
                }

                String helpText = loginViewModel.translate("btnSuggestions");

                if (!TextUtils.isEmpty(helpText)) {
                    secondButton.setText(helpText);
                }

                thirdButton.setVisibility(View.GONE);
                firstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissQuotaDialog();
                        showEmailDialog();
                    }
                });
                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissQuotaDialog();
                        openFeedback();
                    }
                });
            } else {
                String loginText = loginViewModel.translate("btnHaveAccount");

                if (!TextUtils.isEmpty(loginText)) {
                    firstButton.setText(loginText);
                }

                String helpText = loginViewModel.translate("texHowToUse");

                if (!TextUtils.isEmpty(helpText)) {
                    secondButton.setText(helpText);
                }

                String priceText = loginViewModel.translate("btnPlanPrice");

                if (!TextUtils.isEmpty(priceText)) {
                    thirdButton.setText(priceText);
                }

                firstButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openLogin(0);
                        dismissQuotaDialog();
                    }
                });
                secondButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        CommonUtils.openHelpPage(getActivity());
                        dismissQuotaDialog();
                    }
                });
                thirdButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismissQuotaDialog();
                        showEmailDialog();
                    }
                });
            }

            TextView remainLabel = sheetView.findViewById(R.id.attempts_left_text);
            // Counts show as the remaining number next to "/" and the total, for example "3" and
            // "/10".
            remainLabel.setText(String.valueOf(loginViewModel.getRemainCount()));
            TextView totalLabel = sheetView.findViewById(R.id.total_quota);
            totalLabel.setText("/" + loginViewModel.getTotalCount());
            quotaDialog = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
            quotaDialog.setContentView(sheetView);
            View closeView = sheetView.findViewById(R.id.close_btn);
            closeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissQuotaDialog();
                }
            });
        }

        quotaDialog.show();
    }

    /**
     * Lists the phone rows as "label:value" on a wheel; OK copies the chosen number. The index is
     * reset to 0 for each sheet, so the first row is copied unless the wheel reports another
     * position.
     */
    private void showPhoneChooser(ArrayList<FieldItem> phoneItems) {
        selectedPhoneIndex = 0;
        View sheetView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wheel_view_normal, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
        sheet.setContentView(sheetView);
        TextView cancelButton = sheetView.findViewById(R.id.txt_cancel);
        String cancelText = loginViewModel.translate("btnCancel");

        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }

        TextView saveButton = sheetView.findViewById(R.id.txt_save);
        String saveText = loginViewModel.translate("textBtnOkay");

        if (!TextUtils.isEmpty(saveText)) {
            saveButton.setText(saveText);
        }

        WheelView wheelView = sheetView.findViewById(R.id.wv_datewheel);
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0; i < phoneItems.size(); i++) {
            FieldItem fieldItem = phoneItems.get(i);
            data.add(fieldItem.label + ":" + fieldItem.value);
        }

        wheelView.setData(data);
        wheelView.setOnItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> wheelView, String item, int position) {
                selectedPhoneIndex = position;
            }
        });
        View saveView = sheetView.findViewById(R.id.txt_save);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                FieldItem fieldItem = phoneItems.get(selectedPhoneIndex);
                CommonUtils.copyText(getContext(), fieldItem.value);
                sheet.dismiss();
            }
        });
        View cancelView = sheetView.findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sheet.dismiss();
            }
        });
        sheet.show();
    }

    /**
     * Builds a new email sheet on every call; Send calls requestQuote only with a non-empty
     * trimmed address. The keyboard is raised after 500 ms, and both buttons hide it before
     * closing. Back presses and outside taps do not close it.
     */
    private void showEmailDialog() {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_email_send, null);
        emailDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
        TextView titleText = dialogView.findViewById(R.id.txt_title);
        String titleTextValue = loginViewModel.translate("titlePlanPrice");

        if (!TextUtils.isEmpty(titleTextValue)) {
            titleText.setText(titleTextValue);
        }

        TextView hintText = dialogView.findViewById(R.id.txt_email);
        String hintValue = loginViewModel.translate("texUserEmail");

        if (!TextUtils.isEmpty(hintValue)) {
            hintText.setText(hintValue);
        }

        TextView sendText = dialogView.findViewById(R.id.send_email_txt);
        String sendValue = loginViewModel.translate("btnSendMail");

        if (!TextUtils.isEmpty(sendValue)) {
            sendText.setText(sendValue);
        }

        EditText emailEdit = dialogView.findViewById(R.id.email_edit_txt);
        emailEdit.postDelayed(new Runnable() {
            @Override
            public void run() {
                CommonUtils.showKeyboard(emailEdit);
            }
        }, 500L);
        dialogView.findViewById(R.id.send_email_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                String emailText = emailEdit.getText().toString().trim();
                LogUtil.logError("click email " + emailText);

                if (!TextUtils.isEmpty(emailText)) {
                    loginViewModel.requestQuote(emailText);
                }

                CommonUtils.hideKeyboard(emailEdit);
                dismissEmailDialog();
            }
        });
        dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CommonUtils.hideKeyboard(emailEdit);
                dismissEmailDialog();
            }
        });
        emailDialog.setCanceledOnTouchOutside(false);
        emailDialog.setCancelable(false);
        emailDialog.show();
    }

    /**
     * Builds the export sheet once and shows it again on later calls. The picture and title are
     * set from currentCard on every show, so a reused sheet always shows the current card.
     */
    private void showExportDialog() {
        if (exportDialog == null) {
            View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_export, null);
            exportDialog = new AlertDialog.Builder(getContext()).setView(dialogView).create();
            TextView gmailTitle = dialogView.findViewById(R.id.txt_export_gmail);
            String gmailText = loginViewModel.translate("exportGmailTitle");

            if (!TextUtils.isEmpty(gmailText)) {
                gmailTitle.setText(gmailText);
            }

            TextView gmailSub = dialogView.findViewById(R.id.txt_export_sub_gmail);
            String gmailSubText = loginViewModel.translate("exportGmailSupporting");

            if (!TextUtils.isEmpty(gmailSubText)) {
                gmailSub.setText(gmailSubText);
            }

            TextView outlookTitle = dialogView.findViewById(R.id.txt_export_outlook);
            String outlookText = loginViewModel.translate("exportOutlookTitle");

            if (!TextUtils.isEmpty(outlookText)) {
                outlookTitle.setText(outlookText);
            }

            TextView outlookSub = dialogView.findViewById(R.id.txt_export_sub_outlook);
            String outlookSubText = loginViewModel.translate("exportOutlookSupporting");

            if (!TextUtils.isEmpty(outlookSubText)) {
                outlookSub.setText(outlookSubText);
            }

            TextView contactTitle = dialogView.findViewById(R.id.txt_type_contact);
            String contactText = loginViewModel.translate("exportContactsTitle");

            if (!TextUtils.isEmpty(contactText)) {
                contactTitle.setText(contactText);
            }

            TextView contactSub = dialogView.findViewById(R.id.txt_export_sub_contacts);
            String contactSubText = loginViewModel.translate("exportContactsSupporting");

            if (!TextUtils.isEmpty(contactSubText)) {
                contactSub.setText(contactSubText);
            }

            TextView photoTitle = dialogView.findViewById(R.id.txt_export_photos);
            String photoText = loginViewModel.translate("exportPhotosTitle");

            if (!TextUtils.isEmpty(photoText)) {
                photoTitle.setText(photoText);
            }

            TextView photoSub = dialogView.findViewById(R.id.txt_export_sub_photos);
            String photoSubText = loginViewModel.translate("exportPhotosSupporting");

            if (!TextUtils.isEmpty(photoSubText)) {
                photoSub.setText(photoSubText);
            }

            TextView moreHint = dialogView.findViewById(R.id.more_hint);
            String moreText = loginViewModel.translate("btnMore");

            if (!TextUtils.isEmpty(moreText)) {
                moreHint.setText(moreText);
            }

            dialogView.findViewById(R.id.r_export_gmail_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissExportDialog();
                    ArrayList<CardItem> cards = new ArrayList<>();
                    cards.add(currentCard);

                    // With a stored token the single card uploads at once; otherwise it is kept as
                    // pending and the login page opens with 1, and with 2 for the second service
                    // below.
                    if (loginViewModel.hasGmailToken()) {
                        loginViewModel.uploadGmailVcards(cards);
                    } else {
                        loginViewModel.setPendingContacts(cards);
                        openLogin(1);
                    }
                }
            });
            dialogView.findViewById(R.id.r_export_outlook_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissExportDialog();
                    ArrayList<CardItem> cards = new ArrayList<>();
                    cards.add(currentCard);

                    if (loginViewModel.hasOutlookToken()) {
                        loginViewModel.uploadOutlookVcards(cards);
                    } else {
                        loginViewModel.setPendingContacts(cards);
                        openLogin(2);
                    }
                }
            });
            dialogView.findViewById(R.id.r_export_android_contact).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Saves the name, phone and email to the device contacts only with the
                    // permission and a card, then reports the result.
                    if (checkContactsPermissions() && currentCard != null) {
                        boolean result = CommonUtils.saveToContacts(getContext(), currentCard.lastName + currentCard.firstName, currentCard.phone, currentCard.email);
                        loginViewModel.updateSyncStatus(result);
                    }

                    dismissExportDialog();
                }
            });
            dialogView.findViewById(R.id.r_export_android_photos).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentCard != null) {
                        // The album export saves the front image only.
                        String imagePath = editViewModel.getFrontImagePath(currentCard.time);
                        boolean result = CommonUtils.saveToAlbum(getContext(), imagePath, currentCard.lastName + currentCard.firstName);
                        loginViewModel.updateSyncStatus(result);
                    }

                    dismissExportDialog();
                }
            });
            dialogView.findViewById(R.id.r_more_option).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (currentCard != null) {
                        String imagePath = editViewModel.getFrontImagePath(currentCard.time);
                        CommonUtils.shareImage(getActivity(), imagePath);
                        // Sharing the front image through other apps uses up one count.
                        loginViewModel.decrementRemainCount();
                    }

                    dismissExportDialog();
                }
            });
            dialogView.findViewById(R.id.close_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismissExportDialog();
                }
            });
            exportDialog.setCanceledOnTouchOutside(false);
            exportDialog.setCancelable(false);
        }

        exportDialog.show();
        // Looked up after show, once the dialog's views exist; the clear window background lets
        // the layout's own shape show.
        Window window = exportDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View content = exportDialog.getWindow().getDecorView();
        ImageView imageView = content.findViewById(R.id.iv_pic);
        String imagePath = editViewModel.getFrontImagePath(currentCard.time);
        com.bumptech.glide.Glide.with(getContext()).load(imagePath).into(imageView);
        TextView titleText = content.findViewById(R.id.txt_export_gmailtitle);
        titleText.setText(currentCard.name);
    }

    /**
     * With rememberAndSave false, as the adapter passes, the chosen option replaces the row's
     * label and field name and leaves its value alone. With true it sets the value. Returns without a sheet when
     * the row has no options.
     */
    private void showOptionWheel(SingleFieldHolder holder, FieldItem fieldItem, boolean rememberAndSave) {
        if (fieldItem.options == null) {
            return;
        }

        // Preselects the option equal to what OK would change (the value, or else the row's
        // label), else the first. The listener fires only when the wheel moves, so confirming at
        // once keeps this index and changes nothing.
        selectedOptionIndex = 0;
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_wheel_view_normal, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
        sheet.setContentView(dialogView);
        TextView cancelButton = dialogView.findViewById(R.id.txt_cancel);
        String cancelText = loginViewModel.translate("btnCancel");

        if (!TextUtils.isEmpty(cancelText)) {
            cancelButton.setText(cancelText);
        }

        TextView saveButton = dialogView.findViewById(R.id.txt_save);
        String saveText = loginViewModel.translate("textBtnOkay");

        if (!TextUtils.isEmpty(saveText)) {
            saveButton.setText(saveText);
        }

        WheelView wheelView = dialogView.findViewById(R.id.wv_datewheel);
        ArrayList<String> data = new ArrayList<>();

        for (int i = 0; i < fieldItem.options.length; i++) {
            data.add(fieldItem.options[i]);

            // In value mode the match is against the value, in relabel mode against the label:
            // options "Mobile", "Phone" with label "Phone" preselect index 1.
            if (TextUtils.equals(rememberAndSave ? fieldItem.value : fieldItem.label, fieldItem.options[i])) {
                selectedOptionIndex = i;
            }
        }

        wheelView.setData(data);

        // Seven rows show at most; shorter lists keep the wheel's own count.
        if (data.size() >= 7) {
            wheelView.setVisibleItems(7);
        }

        wheelView.setOnItemSelectedListener(new WheelView.OnWheelItemSelectedListener<String>() {
            @Override
            public void onItemSelected(WheelView<String> wheelView, String item, int position) {
                selectedOptionIndex = position;
            }
        });
        wheelView.setSelectedItemPosition(selectedOptionIndex);
        View saveView = dialogView.findViewById(R.id.txt_save);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (rememberAndSave) {
                    fieldItem.value = fieldItem.options[selectedOptionIndex];
                    holder.inputText.setText(fieldItem.value);
                } else {
                    fieldItem.label = fieldItem.options[selectedOptionIndex];
                    // Relabelling also swaps the field name by matching the label among the
                    // current form's fields, so saving writes to the newly chosen field; a label
                    // with no match gives null.
                    fieldItem.fieldName = findFieldName(fieldItem.label);
                    holder.titleText.setText(fieldItem.label);
                }

                sheet.dismiss();
            }
        });
        View cancelView = dialogView.findViewById(R.id.txt_cancel);
        cancelView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                sheet.dismiss();
            }
        });
        sheet.show();
    }

    /**
     * Opens the country or province list for an address row. A country row with no country list is
     * cleared instead, and a province row whose selected country has no list is cleared without
     * opening a sheet.
     */
    private void showAddressPicker(AddressHolder holder, AddressItem addressItem, boolean isCountryField) {
        if (isCountryField && countryList == null) {
            addressItem.value = "";
            selectedCountry = "";
            formAdapter.notifyDataSetChanged();
            return;
        }

        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dailog_option_sheet, null);
        BottomSheetDialog sheet = new BottomSheetDialog(getContext(), R.style.AppBottomSheetDialogTheme);
        sheet.setContentView(dialogView);
        RecyclerView recyclerView = dialogView.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        ArrayList<String> data = new ArrayList<>();

        if (isCountryField) {
            for (int i = 0; i < countryList.size(); i++) {
                data.add(countryList.get(i));
            }
        } else {
            // Kept in provinceList so the pick callback can read the tapped position.
            provinceList = provincesByCountry.get(selectedCountry);
            if (provinceList == null) {
                addressItem.value = "";
                holder.inputText.setText("");
                holder.inputText.setTextColor(getResources().getColor(R.color.bluePrimaryND));
                return;
            }

            for (int i = 0; i < provinceList.size(); i++) {
                data.add(provinceList.get(i));
            }
        }

        PickerAdapter adapter = new PickerAdapter(data, addressItem.value, new OnItemPickedListener() {
            @Override
            public void onItemPicked(int position) {
                sheet.dismiss();

                if (isCountryField) {
                    addressItem.value = countryList.get(position);
                    selectedCountry = addressItem.value;

                    // A new country clears every province row only when it has no province list;
                    // otherwise old provinces stay and show red when they are not in the new list.
                    if (hasNoProvinceList()) {
                        clearDependentProvince();
                    }

                    // A full redraw recolours province rows against the new country.
                    formAdapter.notifyDataSetChanged();
                } else {
                    addressItem.value = provinceList.get(position);
                    holder.inputText.setText(addressItem.value);
                    holder.inputText.setTextColor(getResources().getColor(R.color.bluePrimaryND));
                }
            }
        });
        ViewGroup.LayoutParams params = recyclerView.getLayoutParams();
        // Same ten-row cap of 46 dp as the option sheet.
        int count = data.size() < 10 ? data.size() : 10;
        params.height = CommonUtils.dpToPx(count * 46, getResources().getDisplayMetrics());
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        TextView titleText = dialogView.findViewById(R.id.txt_title);
        String selectText = loginViewModel.translate("textBtnSelect");
        // Unlike the option sheet, the row label is always added after the select word.
        if (!TextUtils.isEmpty(selectText)) {
            titleText.setText(selectText + " " + addressItem.label);
        }
        sheet.show();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_edit;
    }

    /**
     * Reads the mode flags, binds views and view models and registers observers. When the batch
     * has at least one card it shows the first: labels, buttons, pages, images, form definitions
     * and then the form. With no cards the pages, indicator and form are never made.
     */
    @Override
    public void initViews() {
        bindClickById(R.id.back_btn);
        bindClickById(R.id.btn_cancel);
        bindClickById(R.id.export_btn);
        bindClickById(R.id.close_btn);
        isSelectMode = getArguments().getBoolean("isSelect", false);
        isEditMode = getArguments().getBoolean("isEdit", false);
        nameLabel = findView(R.id.txt_title);
        mobileRow = findView(R.id.ll_mobile);
        mobileRow.setOnClickListener(this);
        phoneRow = findView(R.id.ll_call);
        phoneRow.setOnClickListener(this);
        emailRow = findView(R.id.ll_email);
        emailRow.setOnClickListener(this);
        addressRow = findView(R.id.ll_address);
        addressRow.setOnClickListener(this);
        messageButton = findView(R.id.icon_message);
        callButton = findView(R.id.icon_call);
        mailButton = findView(R.id.icon_mail);
        addressButton = findView(R.id.icon_address);
        leadTab = findView(R.id.r_lead);
        leadTab.setOnClickListener(this);
        leadIcon = findView(R.id.icon_lead);
        leadTypeLabel = findView(R.id.txt_type_lead);
        contactTab = findView(R.id.r_contact);
        contactTab.setOnClickListener(this);
        contactIcon = findView(R.id.icon_contact);
        contactTypeLabel = findView(R.id.txt_type_contact);
        primaryButton = findView(R.id.btn_primary);
        primaryButton.setOnClickListener(this);
        nextButton = findView(R.id.btn_next);
        nextButton.setOnClickListener(this);
        messageLabel = findView(R.id.txt_mobile);
        callLabel = findView(R.id.txt_call);
        mailLabel = findView(R.id.txt_email);
        addressLabel = findView(R.id.txt_address);
        bottomBar = findView(R.id.vis_bottom);
        smallCardView = findView(R.id.card_view);
        recyclerView = findView(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        bannerText = findView(R.id.txt_banner);

        if (CommonUtils.isTablet(getContext())) {
            bannerText.setVisibility(View.GONE);
        } else {
            bannerText.setVisibility(View.VISIBLE);
        }

        // View models come from the activity, so their state is shared with every fragment in the
        // activity that asks for the same class.
        loginViewModel = new ViewModelProvider(requireActivity()).get(LoginViewModel.class);
        syncViewModel = new ViewModelProvider(requireActivity()).get(SyncViewModel.class);
        filesViewModel = new ViewModelProvider(requireActivity()).get(FilesViewModel.class);
        editViewModel = new ViewModelProvider(requireActivity()).get(EditViewModel.class);
        // Fires after a crop: leaves the crop page, copies changed fields from the first pending
        // camera card, rebuilds the pages and shows the side recorded in isFrontCrop. The card is
        // stored even when no pending card exists.
        editViewModel.getShowProgress().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean flag) {
                goBack();

                if (cameraViewModel.getPendingCards().size() > 0) {
                    CardItem itemCache = cameraViewModel.getPendingCards().get(0);
                    editViewModel.copyChangedFields(itemCache, currentCard);
                    refreshPageViews();
                    imageAdapter.setPages(pageViews);
                    imagePager.setAdapter(imageAdapter);
                    imagePager.setCurrentItem(isFrontCrop ? 0 : 1);
                    bindCardDetails();
                    updateTabState(currentCard.cardType);
                }

                editViewModel.updateCardInDatabase(currentCard);
            }
        });
        editViewModel.getResultData().observe(getViewLifecycleOwner(), new Observer<Account>() {
            @Override
            public void onChanged(Account account) {
                // Without a current card the result is ignored. In lead mode only accountId
                // changes.
                if (currentCard != null) {
                    currentCard.accountId = account.sfAccountId;

                    if ("Contact".equals(currentType)) {
                        ArrayList<Account> accounts = new ArrayList<>();
                        accounts.add(account);
                        addContactItems(accounts);
                    }
                }
            }
        });
        // A finished campaign change rebuilds the campaign rows from editViewModel's tags.
        editViewModel.getFinishState().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean flag) {
                refreshCampaignItems();
            }
        });
        cameraViewModel = new ViewModelProvider(requireActivity()).get(CameraViewModel.class);

        // In select mode the pending camera cards become the batch: they go to editViewModel and
        // filesViewModel and are saved before the first card is shown.
        if (isSelectMode) {
            ArrayList<CardItem> cardItems = cameraViewModel.getPendingCards();
            editViewModel.setCards(cardItems);
            filesViewModel.addAllCards(cardItems);
            cameraViewModel.savePendingCards();
            filesViewModel.notifyCards();
        }

        // Progress 2 is a new front image: fields are copied, time takes the pending card's time
        // and page 0 shows it. Progress 3 asks first through showBacksideDialog. Other values only
        // leave the camera page.
        cameraViewModel.getProgress().observe(getViewLifecycleOwner(), new Observer<Integer>() {
            @Override
            public void onChanged(Integer value) {
                goBack();

                if (value.intValue() == 2) {
                    if (cameraViewModel.getPendingCards().size() > 0) {
                        CardItem itemCache = cameraViewModel.getPendingCards().get(0);
                        editViewModel.copyChangedFields(itemCache, currentCard);
                        currentCard.time = itemCache.time;
                        refreshPageViews();
                        imageAdapter.setPages(pageViews);
                        imagePager.setAdapter(imageAdapter);
                        imagePager.setCurrentItem(0);
                        bindCardDetails();
                        updateTabState(currentCard.cardType);
                        editViewModel.updateCardInDatabase(currentCard);
                    }
                } else if (value.intValue() == 3) {
                    showBacksideDialog();
                }
            }
        });
        currentIndex = 0;
        imagePager = findView(R.id.view_pager);
        // Labels must be ready before the button texts below and before any form is built.
        applyLocalizedLabels();
        int cardCount = editViewModel.getCards().size();

        // Everything below needs a card; with none, pages, indicator and form stay unset, which
        // onDestroy allows for.
        if (cardCount > currentIndex) {
            currentCard = editViewModel.getCards().get(currentIndex);
            updateViewVisibility();

            if (isEditMode) {
                primaryButton.setText(saveLabel);
            } else {
                primaryButton.setText(editLabel);
            }

            // A single card makes the next button sync at once; more cards make it save and move
            // on.
            if (cardCount > 1) {
                nextButton.setText(saveNextLabel);
            } else {
                nextButton.setText(dataSyncLabel);
            }

            // Both crop views use the same layout; each crop button records its side in
            // isFrontCrop before opening cropping for currentIndex.
            frontCropView = LayoutInflater.from(getContext()).inflate(R.layout.layout_frontview, null);

            TextView cropButton = frontCropView.findViewById(R.id.btn_crop);
            String cropText = loginViewModel.translate("btnCrop");

            if (!TextUtils.isEmpty(cropText)) {
                cropButton.setText(cropText);
            }

            cropButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    isFrontCrop = true;
                    CommonUtils.hideKeyboard(arg0);
                    openCropPage(currentIndex, true);
                }
            });
            backCropView = LayoutInflater.from(getContext()).inflate(R.layout.layout_frontview, null);
            TextView backCropText = backCropView.findViewById(R.id.btn_crop);
            String backCropValue = loginViewModel.translate("btnCrop");

            if (!TextUtils.isEmpty(backCropValue)) {
                backCropText.setText(backCropValue);
            }
            backCropText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    isFrontCrop = false;
                    CommonUtils.hideKeyboard(arg0);
                    openCropPage(currentIndex, false);
                }
            });
            // Guide views open the camera with 2 for the front and 3 for the back; the progress
            // observer treats 2 as a front result and 3 as a back result.
            frontGuideView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_guide_new, null);
            TextView frontGuideTitle = frontGuideView.findViewById(R.id.txt_label);
            String frontGuideText = loginViewModel.translate("homePageGuidedTitle");

            if (!TextUtils.isEmpty(frontGuideText)) {
                frontGuideTitle.setText(frontGuideText);
            }

            frontGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonUtils.hideKeyboard(view);
                    openCameraPage(2);
                }
            });
            backGuideView = LayoutInflater.from(getContext()).inflate(R.layout.layout_card_guide_new, null);
            TextView backGuideTitle = backGuideView.findViewById(R.id.txt_label);
            String backGuideText = loginViewModel.translate("homePageGuidedTitle");

            if (!TextUtils.isEmpty(backGuideText)) {
                backGuideTitle.setText(backGuideText);
            }

            backGuideView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    CommonUtils.hideKeyboard(view);
                    openCameraPage(3);
                }
            });
            imageAdapter = new ImagePagerAdapter();
            refreshPageViews();
            imageAdapter.setPages(pageViews);
            imagePager.setAdapter(imageAdapter);
            bindCardDetails();
            pageIndicator = findView(R.id.page_indicator);
            // Two markers, one for each page refreshPageViews always adds.
            pageIndicator.setMarkersCount(2);
            pageIndicator.setActiveMarker(0);
            imagePager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int state) {
                    LogUtil.logError("onPageScrollStateChanged " + state);

                }

                @Override
                public void onPageScrolled(int arg0, float arg1, int arg2) {
                    LogUtil.logError("onPageScrolled " + arg0);

                }

                @Override
                public void onPageSelected(int position) {
                    pageIndicator.setActiveMarker(position);
                    LogUtil.logError("onPageSelected " + position);

                }
            });
            // Form definitions must exist before updateTabState builds the form.
            loadFormDefinitions();

            // In select mode the form for the stored type is built and the lead or contact sheet
            // opens, and account search results replace the detail rows while the contact tab is
            // on. Otherwise the card is loaded first and its form is built once loading is done.
            if (isSelectMode) {
                updateTabState(currentCard.cardType);
                showTypeDialog();
                loginViewModel.getAccountSearchResults().observe(getViewLifecycleOwner(), new Observer<ArrayList<Account>>() {
                    @Override
                    public void onChanged(ArrayList<Account> accounts) {
                        if ("Contact".equals(currentType)) {
                            addContactItems(accounts);
                        }
                    }
                });
            } else {
                editViewModel.getLoadDone().observe(getViewLifecycleOwner(), new Observer<Boolean>() {
                    @Override
                    public void onChanged(Boolean flag) {
                        updateTabState(currentCard.cardType);
                    }
                });
                editViewModel.loadCard(currentCard);
            }
        }
    }

    /**
     * A known accountId gives a selected row built from the stored account. Otherwise the card's
     * company is shown with the marker but not selected, so saving leaves accountId as it was. In
     * that case the second line holds the phone rather than an email.
     */
    public void addPrimaryContactItem(ArrayList<FormItem> formItems) {
        DetailItem detailItem = new DetailItem();
        Account account = findAccountRecord(currentCard.accountId);

        if (account != null) {
            detailItem.accountId = account.sfAccountId;
            detailItem.label = account.name;
            detailItem.value = account.name;
            detailItem.firstDetail = account.phone;
            detailItem.secondDetail = account.email;
            detailItem.showMarker = true;
            detailItem.selected = true;
            StringBuilder addressBuilder = new StringBuilder();

            if (!TextUtils.isEmpty(account.billingStreet)) {
                addressBuilder.append(account.billingStreet);
            }

            if (!TextUtils.isEmpty(account.billingCity)) {
                addressBuilder.append(account.billingCity);
            }

            if (!TextUtils.isEmpty(account.billingPostCode)) {
                addressBuilder.append(account.billingPostCode);
            }

            detailItem.thirdDetail = addressBuilder.toString();
        } else {
            detailItem.label = currentCard.company;
            detailItem.value = currentCard.company;
            detailItem.firstDetail = currentCard.phone;
            detailItem.secondDetail = currentCard.workPhone;
            detailItem.thirdDetail = getAddressText();
            detailItem.showMarker = true;
        }

        formItems.add(detailItem);
    }

    /**
     * Looks through the stored accounts for a matching sfAccountId; a null id or no match gives
     * null.
     */
    public Account findAccountRecord(String id) {
        if (id == null) {
            return null;
        }

        ArrayList<Account> accounts = loginViewModel.getAccounts();

        for (int i = 0; i < accounts.size(); i++) {
            Account account = accounts.get(i);

            if (id.equals(account.sfAccountId)) {
                return account;
            }
        }

        return null;
    }

    /**
     * Joins country, province, city and street with no separator; used by the map action, the
     * address action's colour and the fallback detail row.
     */
    public String getAddressText() {
        return CommonUtils.safeString(currentCard.country) +
                CommonUtils.safeString(currentCard.province) +
                CommonUtils.safeString(currentCard.city) +
                CommonUtils.safeString(currentCard.street);
    }

    /**
     * Adds the campaign rows for currentCard and records each shown campaign as a tag in
     * editViewModel after clearing old tags. A card without saved campaigns gets every default
     * campaign; a card with saved campaigns gets one row per listed id.
     */
    public void addCampaignItems(ArrayList<FormItem> formItems) {
        editViewModel.clearTags();

        if (TextUtils.isEmpty(currentCard.campaignId)) {
            ArrayList<CampaignItem> campaignItems = loginViewModel.getCampaigns();

            for (int i = 0; i < campaignItems.size(); i++) {
                CampaignItem campaignItem = campaignItems.get(i);

                if (campaignItem.isDefault) {
                    FieldItem fieldItem = new FieldItem();
                    fieldItem.fieldName = campaignItem.campaignId;
                    fieldItem.label = campaignItem.name;
                    // Default campaigns set the campaign object's status to its default status; an
                    // empty one falls back to the first option.
                    fieldItem.value = campaignItem.status = campaignItem.defaultStatus;

                    fieldItem.titleHidden = true;

                    if (!TextUtils.isEmpty(campaignItem.optionalStatus)) {
                        fieldItem.options = campaignItem.optionalStatus.split(",");

                        if (TextUtils.isEmpty(campaignItem.status) && fieldItem.options.length > 0) {
                            fieldItem.value = campaignItem.status = fieldItem.options[0];
                        }
                    }

                    fieldItem.actionType = 3;
                    formItems.add(fieldItem);
                    editViewModel.addTag(campaignItem);
                }
            }
        } else {
            // Ids and statuses pair by position, and a missing status is empty: ids "a,b" with
            // statuses "x" give a:x and b:"". Ids with no stored campaign are skipped.
            String[] campaignIds = currentCard.campaignId.split(",");
            String[] campaignStatuses = currentCard.campaignStatus.split(",");
            int statusCount = campaignStatuses.length;

            for (int j = 0; j < campaignIds.length; j++) {
                CampaignItem campaignRecord = findCampaignRecord(campaignIds[j]);

                if (campaignRecord != null) {
                    FieldItem fieldItem = new FieldItem();
                    fieldItem.fieldName = campaignRecord.campaignId;
                    fieldItem.label = campaignRecord.name;
                    campaignRecord.status = j < statusCount ? campaignStatuses[j] : "";
                    fieldItem.value = campaignRecord.status;

                    fieldItem.titleHidden = true;

                    if (!TextUtils.isEmpty(campaignRecord.optionalStatus)) {
                        fieldItem.options = campaignRecord.optionalStatus.split(",");
                    }

                    fieldItem.actionType = 3;
                    formItems.add(fieldItem);
                    editViewModel.addTag(campaignRecord);
                }
            }
        }

        LogUtil.logError("getCampaign id = " + currentCard.campaignId + " status = " + currentCard.campaignStatus);
    }

    /**
     * Looks through the stored campaigns for a matching campaignId; a null id or no match gives
     * null.
     */
    public CampaignItem findCampaignRecord(String id) {
        if (id == null) {
            return null;
        }

        ArrayList<CampaignItem> campaignItems = loginViewModel.getCampaigns();

        for (int i = 0; i < campaignItems.size(); i++) {
            CampaignItem campaignItem = campaignItems.get(i);

            if (id.equals(campaignItem.campaignId)) {
                return campaignItem;
            }
        }

        return null;
    }

    /**
     * Picks the label for the interface language code (fr, de, zh_cn, zh_tw, ja, ko) and the
     * English one for any other code. An empty pick falls back to the generic label, so German
     * with an empty labelDe shows label.
     */
    public String getLocalizedLabel(FormField formField) {
        String language = AppPreferences.getInterfaceLanguage(getContext());
        String label = formField.labelEn;

        if ("fr".equals(language)) {
            label = formField.labelFr;
        } else if ("de".equals(language)) {
            label = formField.labelDe;
        } else if ("zh_cn".equals(language)) {
            label = formField.labelZhCn;
        } else if ("zh_tw".equals(language)) {
            label = formField.labelZhTw;
        } else if ("ja".equals(language)) {
            label = formField.labelJa;
        } else if ("ko".equals(language)) {
            label = formField.labelKo;
        }

        if (TextUtils.isEmpty(label)) {
            label = formField.label;
        }

        return label;
    }

    /**
     * The name of the current form's field shown under this label, for rows added or relabelled
     * from the add options.
     */
    private String findFieldName(CharSequence label) {
        for (FormField formField : "Lead".equals(currentType) ? loginViewModel.getLeadFields() : loginViewModel.getContactFields()) {
            if (TextUtils.equals(getLocalizedLabel(formField), label)) {
                return formField.name;
            }
        }

        return null;
    }

    /**
     * Maps form field names to card fields; some differ, such as mobile to phone, Phone to
     * workPhone and jobtitle to title. Other names read customFields. It must stay in step with
     * setFieldValue so saved rows read back into the same rows.
     */
    public String getFieldValue(String fieldName) {
        if ("lastName".equals(fieldName)) {
            return currentCard.lastName;
        } else if ("firstName".equals(fieldName)) {
            return currentCard.firstName;
        } else if ("middleName".equals(fieldName)) {
            return currentCard.middleName;
        } else if ("nickName".equals(fieldName)) {
            return currentCard.nickName;
        } else if ("Salutation".equals(fieldName)) {
            return currentCard.salutation;
        } else if ("department".equals(fieldName)) {
            return currentCard.department;
        } else if ("jobtitle".equals(fieldName)) {
            return currentCard.title;
        } else if ("company".equals(fieldName)) {
            return currentCard.company;
        } else if ("LeadSource".equals(fieldName)) {
            // A remembered lead source wins over the card's own, so new forms open with the last
            // remembered pick.
            if (rememberLeadSource && !TextUtils.isEmpty(customLeadSource)) {
                return customLeadSource;
            } else {
                return currentCard.leadSource;
            }
        } else if ("website".equals(fieldName)) {
            return currentCard.website;
        } else if ("mobile".equals(fieldName)) {
            return currentCard.phone;
        } else if ("Phone".equals(fieldName)) {
            return currentCard.workPhone;
        } else if ("otherPhone".equals(fieldName)) {
            return currentCard.otherPhone;
        } else if ("email".equals(fieldName)) {
            return currentCard.email;
        } else if ("fax".equals(fieldName)) {
            return currentCard.fax;
        } else if ("country".equals(fieldName)) {
            return currentCard.country;
        } else if ("province".equals(fieldName)) {
            return currentCard.province;
        } else if ("city".equals(fieldName)) {
            return currentCard.city;
        } else if ("street".equals(fieldName)) {
            return currentCard.street;
        } else if ("postcode".equals(fieldName)) {
            return currentCard.postcode;
        } else if ("homePhone".equals(fieldName)) {
            return currentCard.homePhone;
        } else if ("assistantPhone".equals(fieldName)) {
            return currentCard.assistantPhone;
        } else if ("mailingCountry".equals(fieldName)) {
            return currentCard.mailingCountry;
        } else if ("mailingProvince".equals(fieldName)) {
            return currentCard.mailingProvince;
        } else if ("mailingCity".equals(fieldName)) {
            return currentCard.mailingCity;
        } else if ("mailingStreet".equals(fieldName)) {
            return currentCard.mailingStreet;
        } else if ("mailingPostCode".equals(fieldName)) {
            return currentCard.mailingPostCode;
        } else {
            return currentCard.customFields.get(fieldName);
        }
    }

    /**
     * Brings a row into view. Rows at or above the first visible one, or below the last, are
     * scrolled to directly; a visible row is moved up by its top offset so it lands at the top.
     * With first visible 3 and target 5, the third child's top is the distance.
     */
    public void scrollToItem(int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
        int lastVisibleItem = layoutManager.findLastVisibleItemPosition();

        if (position <= firstVisibleItem) {
            recyclerView.scrollToPosition(position);
        } else if (position <= lastVisibleItem) {
            View targetView = recyclerView.getChildAt(position - firstVisibleItem);

            int distance = targetView.getTop();

            recyclerView.scrollBy(0, distance);
        } else {
            recyclerView.scrollToPosition(position);
        }
    }

    @Override
    public void onActivityResult(int arg0, int arg1, @Nullable Intent arg2) {
        super.onActivityResult(arg0, arg1, arg2);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_next:
                onNextClick();
                break;
            case R.id.back_btn:
            case R.id.close_btn:
            case R.id.btn_cancel:
                goBack();
                break;
            case R.id.export_btn:
                // Export needs a usable service; otherwise the quota sheet opens instead.
                if (loginViewModel.canUseService()) {
                    showExportDialog();
                } else {
                    showQuotaDialog();
                }

                break;
            case R.id.btn_primary:
                onPrimaryClick();
                break;
            case R.id.r_lead:
                selectLeadTab();
                break;
            case R.id.r_contact:
                selectContactTab();
                break;
            case R.id.ll_address:
                CommonUtils.openMap(getContext(), getAddressText());
                break;
            case R.id.ll_email:
                CommonUtils.composeEmail(getContext(), currentCard.email, "");
                break;
            case R.id.ll_call:
                // Several phones open a chooser, one is copied straight away, and none does
                // nothing.
                ArrayList<FieldItem> phoneItems = collectPhoneItems();

                if (phoneItems.size() > 1) {
                    showPhoneChooser(phoneItems);
                } else if (phoneItems.size() == 1) {
                    CommonUtils.copyText(getContext(), phoneItems.get(0).value);
                }

                break;
            case R.id.ll_mobile:
                // The mobile row dials the card's phone field, not a form row.
                CommonUtils.dialPhone(getContext(), currentCard.phone, "");
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the bitmaps held by the front, back and preview card views. With no cards the
        // page views were never made.
        CardView frontCardView = frontCropView == null ? null : frontCropView.findViewById(R.id.iv_crop);

        if (frontCardView != null) {
            frontCardView.recycleBitmap();
        }

        CardView backCardView = backCropView == null ? null : backCropView.findViewById(R.id.iv_crop);

        if (backCardView != null) {
            backCardView.recycleBitmap();
        }

        if (smallCardView != null) {
            smallCardView.recycleBitmap();
        }
    }

    /**
     * Drops every cached sheet and dialog so none outlives the pause, and stops keyboard tracking;
     * onResume starts a new watcher.
     */
    @Override
    public void onPause() {
        super.onPause();
        dismissQuotaDialog();
        dismissEmailDialog();
        dismissExportDialog();
        dismissTypeDialog();

        if (keyboardWatcher != null) {
            keyboardWatcher.detach();
            keyboardWatcher = null;
        }

        LogUtil.logError("edit onPause");
    }

    /**
     * The watcher swaps the pager for the field preview while the keyboard shows, and back when it
     * hides.
     */
    @Override
    public void onResume() {
        super.onResume();
        keyboardWatcher = new KeyboardVisibilityWatcher(getActivity());
        keyboardWatcher.setListener(new KeyboardVisibilityWatcher.KeyboardListener() {
            @Override
            public void onKeyboardShown(int height) {
                showSmallCardView();
                LogUtil.logError("keyBoardShow " + height);
            }

            @Override
            public void onKeyboardHidden(int height) {
                hideSmallCardView();
                LogUtil.logError("keyBoardHide " + height);
            }
        });

        LogUtil.logError("edit onResume");
    }

    /**
     * Trims non-empty values and stores them in the card field for the name; other names go into
     * customFields. Names and targets mirror getFieldValue.
     */
    public void setFieldValue(String fieldName, String value) {
        if (!TextUtils.isEmpty(value)) {
            value = value.trim();
        }

        if ("lastName".equals(fieldName)) {
            currentCard.lastName = value;
        } else if ("firstName".equals(fieldName)) {
            currentCard.firstName = value;
        } else if ("middleName".equals(fieldName)) {
            currentCard.middleName = value;
        } else if ("nickName".equals(fieldName)) {
            currentCard.nickName = value;
        } else if ("Salutation".equals(fieldName)) {
            currentCard.salutation = value;
        } else if ("department".equals(fieldName)) {
            currentCard.department = value;
        } else if ("jobtitle".equals(fieldName)) {
            currentCard.title = value;
        } else if ("company".equals(fieldName)) {
            currentCard.company = value;
        } else if ("LeadSource".equals(fieldName)) {
            currentCard.leadSource = value;
        } else if ("website".equals(fieldName)) {
            currentCard.website = value;
        } else if ("mobile".equals(fieldName)) {
            currentCard.phone = value;
        } else if ("Phone".equals(fieldName)) {
            currentCard.workPhone = value;
        } else if ("otherPhone".equals(fieldName)) {
            currentCard.otherPhone = value;
        } else if ("email".equals(fieldName)) {
            currentCard.email = value;
        } else if ("fax".equals(fieldName)) {
            currentCard.fax = value;
        } else if ("country".equals(fieldName)) {
            currentCard.country = value;
        } else if ("province".equals(fieldName)) {
            currentCard.province = value;
        } else if ("city".equals(fieldName)) {
            currentCard.city = value;
        } else if ("street".equals(fieldName)) {
            currentCard.street = value;
        } else if ("postcode".equals(fieldName)) {
            currentCard.postcode = value;
        } else if ("homePhone".equals(fieldName)) {
            currentCard.homePhone = value;
        } else if ("assistantPhone".equals(fieldName)) {
            currentCard.assistantPhone = value;
        } else if ("mailingCountry".equals(fieldName)) {
            currentCard.mailingCountry = value;
        } else if ("mailingProvince".equals(fieldName)) {
            currentCard.mailingProvince = value;
        } else if ("mailingCity".equals(fieldName)) {
            currentCard.mailingCity = value;
        } else if ("mailingStreet".equals(fieldName)) {
            currentCard.mailingStreet = value;
        } else if ("mailingPostCode".equals(fieldName)) {
            currentCard.mailingPostCode = value;
        } else {
            currentCard.customFields.put(fieldName, value);
        }
    }

    /**
     * Base holder for every form row; header rows use it as it is and the other row types extend
     * it.
     */
    static class BaseHolder extends RecyclerView.ViewHolder {
        public TextView titleText;
        public IconView actionIcon;
        public TextView addButton;

        public BaseHolder(@NonNull View view) {
            super(view);
            titleText = view.findViewById(R.id.txt_item_title);
            actionIcon = view.findViewById(R.id.action_icon);
            addButton = view.findViewById(R.id.tv_add_new);
        }
    }

    /**
     * lookupOverlay covers the input on pick-list rows to take taps; pickerButton opens the
     * relabel wheel on addable rows.
     */
    static class SingleFieldHolder extends BaseHolder {
        public EditText inputText;
        public View lookupOverlay;
        public View pickerButton;
        public IconView pickerIcon;
        public View requiredMarker;

        public SingleFieldHolder(@NonNull View view) {
            super(view);
            requiredMarker = view.findViewById(R.id.required_mark);
            inputText = view.findViewById(R.id.txt_item_value);
            pickerIcon = view.findViewById(R.id.go_icon);
            lookupOverlay = view.findViewById(R.id.picklist_layout);
            pickerButton = view.findViewById(R.id.go_layout);
        }
    }

    /**
     * Holder for the two-field row; secondValueText shows the second field's label and turns red
     * on its error.
     */
    static class DualFieldHolder extends BaseHolder {
        public EditText firstInput;
        public EditText secondInput;
        public View requiredMarker;
        public View secondRequiredMarker;
        public TextView secondValueText;

        public DualFieldHolder(@NonNull View view) {
            super(view);
            requiredMarker = view.findViewById(R.id.required_mark);
            firstInput = view.findViewById(R.id.txt_item_value);
            secondValueText = view.findViewById(R.id.txt_item_value_right);
            secondRequiredMarker = view.findViewById(R.id.required_mark_right);
            secondInput = view.findViewById(R.id.txt_item_value_input_right);
        }
    }

    /**
     * pickerView takes taps on country and province rows when the region check is on.
     */
    static class AddressHolder extends BaseHolder {
        public EditText inputText;
        public View pickerView;
        public View requiredMarker;

        public AddressHolder(@NonNull View view) {
            super(view);
            requiredMarker = view.findViewById(R.id.required_mark);
            inputText = view.findViewById(R.id.txt_item_value);
            pickerView = view.findViewById(R.id.picklist_layout);
        }
    }

    /**
     * Detail rows show up to three lines, each hidden together with its icon when empty.
     */
    static class DetailHolder extends BaseHolder {
        public TextView firstDetailText;
        public IconView firstDetailIcon;
        public TextView secondDetailText;
        public IconView secondDetailIcon;
        public TextView thirdDetailText;
        public IconView thirdDetailIcon;
        public View selectedMarker;
        public TextView valueText;

        public DetailHolder(@NonNull View view) {
            super(view);
            selectedMarker = view.findViewById(R.id.selected_mark);
            valueText = view.findViewById(R.id.txt_item_name);

            firstDetailText = view.findViewById(R.id.txt_call);
            secondDetailText = view.findViewById(R.id.txt_detail_email);
            thirdDetailText = view.findViewById(R.id.txt_detail_address);
            firstDetailIcon = view.findViewById(R.id.icon_call);
            secondDetailIcon = view.findViewById(R.id.icon_detail_mail);
            thirdDetailIcon = view.findViewById(R.id.icon_detail_address);
        }
    }

    /**
     * Holder for checkbox rows, shown as a switch.
     */
    static class SwitchHolder extends BaseHolder {
        public View requiredMarker;
        public SwitchButton switchButton;

        public SwitchHolder(@NonNull View view) {
            super(view);
            requiredMarker = view.findViewById(R.id.required_mark);
            switchButton = view.findViewById(R.id.switch_option);
        }
    }

    /**
     * Row of a picker sheet: a label and a check mark for the current value.
     */
    static class PickerRowHolder extends RecyclerView.ViewHolder {
        public View checkMark;
        public TextView labelText;

        public PickerRowHolder(@NonNull View view) {
            super(view);
            labelText = view.findViewById(R.id.txt_item_title);
            checkMark = view.findViewById(R.id.icon_checkbox);
        }
    }

    /**
     * Owns the form rows; the fragment reads and changes them through getItems and redraws with
     * notifyDataSetChanged. editable decides whether inputs are enabled and action listeners are
     * set.
     */
    class FormAdapter extends RecyclerView.Adapter<EditFragment.BaseHolder> {
        private boolean editable;
        private ArrayList<FormItem> items = new ArrayList<>();

        /**
         * Adds a removable row at the add row's own index, which pushes the add row down. The new
         * row takes the first option as its label and field and starts with no value.
         */
        private void insertItem(FormItem formItem, int index) {
            FieldItem fieldItem = new FieldItem();
            String[] options = formItem.options;

            if (options != null && options.length > 0) {
                fieldItem.label = options[0];
                fieldItem.fieldName = findFieldName(fieldItem.label);
                fieldItem.options = options;
            }

            fieldItem.value = null;
            fieldItem.insertable = true;
            fieldItem.actionType = 2;
            items.add(index, fieldItem);
            notifyDataSetChanged();
        }

        /**
         * Clears selection and marker on every detail row, then marks the tapped one, so at most
         * one row is selected when saveFormValues reads them.
         */
        private void selectContactItem(DetailHolder holder, DetailItem currentItem) {
            for (int i = 0; i < items.size(); i++) {
                FormItem formItem = items.get(i);

                if (formItem.type == 4) {
                    DetailItem detailItem = (DetailItem) formItem;
                    detailItem.showMarker = false;
                    detailItem.selected = false;
                }
            }

            currentItem.showMarker = true;
            currentItem.selected = true;
            holder.selectedMarker.setVisibility(View.VISIBLE);
            notifyDataSetChanged();
        }

        /**
         * Drops the row at the given index and redraws the list.
         */
        private void removeItem(FieldItem fieldItem, int index) {
            items.remove(index);
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        /**
         * A row's type number doubles as its view type for onCreateViewHolder.
         */
        @Override
        public int getItemViewType(int position) {
            FormItem formItem = items.get(position);
            return formItem.type;
        }

        public ArrayList<FormItem> getItems() {
            return items;
        }

        /**
         * Binds a row by its type. Holders are reused across rows, which is why visibilities,
         * colours and enabled states are set in both cases of each check.
         */
        @Override
        public void onBindViewHolder(@NonNull EditFragment.BaseHolder holder, int position) {
            int viewType = getItemViewType(position);

            if (viewType == 1) {
                SingleFieldHolder singleHolder = (SingleFieldHolder) holder;
                FieldItem fieldItem = (FieldItem) items.get(position);
                singleHolder.requiredMarker.setVisibility(fieldItem.required ? View.VISIBLE : View.INVISIBLE);
                singleHolder.titleText.setText(fieldItem.label);
                // Inputs are disabled in view mode, and pick-list rows disable theirs again below.
                singleHolder.inputText.setEnabled(editable);

                if (fieldItem.error) {
                    singleHolder.titleText.setTextColor(Color.RED);
                } else {
                    singleHolder.titleText.setTextColor(getResources().getColor(R.color.text_grey));
                }

                if (editable) {
                    // Writes the trimmed text to the row and clears its error while the user
                    // types.
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = s.toString().trim();
                            fieldItem.value = text;
                            fieldItem.error = false;
                            singleHolder.titleText.setTextColor(getResources().getColor(R.color.text_grey));
                            LogUtil.logError("afterTextChanged text = " + text + " name = " + fieldItem.fieldName);
                        }

                        @Override
                        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }

                        @Override
                        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }
                    };
                    // The watcher is attached only while the field has focus, so the setText calls
                    // made during binding do not write into the row.
                    singleHolder.inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                singleHolder.inputText.addTextChangedListener(textWatcher);
                            } else {
                                singleHolder.inputText.removeTextChangedListener(textWatcher);
                            }

                            LogUtil.logError("onFocusChange hasFocus = " + hasFocus);
                        }
                    });
                    // On touch release the preview jumps to the field's area; returning false
                    // leaves the touch to the EditText.
                    singleHolder.inputText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                showSmallCardField(fieldItem.fieldName);
                                showSmallCardView();
                            }

                            LogUtil.logError("setOnTouchListener " + motionEvent.getAction());
                            return false;
                        }
                    });
                }

                if (TextUtils.isEmpty(fieldItem.value)) {
                    singleHolder.inputText.setText("");
                } else {
                    singleHolder.inputText.setText(fieldItem.value);
                }

                // Addable rows show a picker that relabels the row with another addable field.
                if (fieldItem.insertable) {
                    singleHolder.pickerIcon.setVisibility(View.VISIBLE);
                    singleHolder.pickerButton.setVisibility(View.VISIBLE);
                    singleHolder.pickerButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            showOptionWheel(singleHolder, fieldItem, false);
                        }
                    });
                } else {
                    singleHolder.pickerIcon.setVisibility(View.INVISIBLE);
                    singleHolder.pickerButton.setVisibility(View.GONE);
                }

                // Hidden first; only pick-list rows show it again below.
                singleHolder.lookupOverlay.setVisibility(View.GONE);

                // action types: 1 add, 2 removable, 3 pick list
                if (editable && fieldItem.actionType != 0) {
                    if (fieldItem.actionType == 1) {
                        singleHolder.actionIcon.setText(R.string.add_icon);
                        singleHolder.actionIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
                        singleHolder.actionIcon.setVisibility(View.VISIBLE);
                    } else if (fieldItem.actionType == 2) {
                        singleHolder.actionIcon.setText(R.string.icon_delete2);
                        singleHolder.actionIcon.setTextColor(Color.RED);
                        singleHolder.actionIcon.setVisibility(View.VISIBLE);
                        singleHolder.actionIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                removeItem(fieldItem, position);
                            }
                        });
                    } else if (fieldItem.actionType == 3) {
                        singleHolder.actionIcon.setText(R.string.arrow_left);
                        singleHolder.actionIcon.setTextColor(getResources().getColor(R.color.text_grey));
                        singleHolder.actionIcon.setVisibility(View.VISIBLE);
                        // Pick-list rows cannot be typed in; the overlay takes taps and opens the
                        // option sheet, which offers remembering only for LeadSource.
                        singleHolder.inputText.setEnabled(false);
                        singleHolder.lookupOverlay.setVisibility(View.VISIBLE);

                        View.OnClickListener pickerListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showOptionSheet(singleHolder, fieldItem, "LeadSource".equals(fieldItem.fieldName));
                            }
                        };

                        singleHolder.actionIcon.setOnClickListener(pickerListener);
                        singleHolder.lookupOverlay.setOnClickListener(pickerListener);
                    }
                } else {
                    singleHolder.actionIcon.setVisibility(View.GONE);
                }
            } else if (viewType == 2) {
                DualFieldHolder dualHolder = (DualFieldHolder) holder;
                DualFieldItem dualFieldItem = (DualFieldItem) items.get(position);
                dualHolder.requiredMarker.setVisibility(dualFieldItem.firstRequired ? View.VISIBLE : View.INVISIBLE);
                dualHolder.titleText.setText(dualFieldItem.label);
                dualHolder.secondRequiredMarker.setVisibility(dualFieldItem.secondRequired ? View.VISIBLE : View.INVISIBLE);
                dualHolder.secondValueText.setText(dualFieldItem.secondDisplay);
                dualHolder.firstInput.setEnabled(editable);
                dualHolder.secondInput.setEnabled(editable);

                // An error on the first field colours the row title; an error on the second
                // colours the second label.
                if (dualFieldItem.firstError) {
                    dualHolder.titleText.setTextColor(Color.RED);
                } else {
                    dualHolder.titleText.setTextColor(getResources().getColor(R.color.text_grey));
                }

                if (editable) {
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = s.toString().trim();
                            dualFieldItem.firstValue = text;
                            dualFieldItem.firstError = false;
                            dualHolder.titleText.setTextColor(getResources().getColor(R.color.text_grey));
                        }

                        @Override
                        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }

                        @Override
                        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }
                    };
                    // Same focus-bound watcher as the single field, here for the first input.
                    dualHolder.firstInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dualHolder.firstInput.addTextChangedListener(textWatcher);
                            } else {
                                dualHolder.firstInput.removeTextChangedListener(textWatcher);
                            }
                        }
                    });
                    dualHolder.firstInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                showSmallCardField(dualFieldItem.firstField);
                                showSmallCardView();
                            }

                            return false;
                        }
                    });
                }

                if (TextUtils.isEmpty(dualFieldItem.firstValue)) {
                    dualHolder.firstInput.setText("");
                } else {
                    dualHolder.firstInput.setText(dualFieldItem.firstValue);
                }

                if (dualFieldItem.secondError) {
                    dualHolder.secondValueText.setTextColor(Color.RED);
                } else {
                    dualHolder.secondValueText.setTextColor(getResources().getColor(R.color.text_grey));
                }

                if (editable) {
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = s.toString().trim();
                            dualFieldItem.secondValue = text;
                            dualFieldItem.secondError = false;
                            dualHolder.secondValueText.setTextColor(getResources().getColor(R.color.text_grey));
                        }

                        @Override
                        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }

                        @Override
                        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }
                    };
                    // Same focus-bound watcher, here for the second input.
                    dualHolder.secondInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                dualHolder.secondInput.addTextChangedListener(textWatcher);
                            } else {
                                dualHolder.secondInput.removeTextChangedListener(textWatcher);
                            }
                        }
                    });
                    dualHolder.secondInput.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                showSmallCardField(dualFieldItem.secondField);
                                showSmallCardView();
                            }

                            return false;
                        }
                    });
                }

                if (TextUtils.isEmpty(dualFieldItem.secondValue)) {
                    dualHolder.secondInput.setText("");
                } else {
                    dualHolder.secondInput.setText(dualFieldItem.secondValue);
                }
            } else if (viewType == 3) {
                AddressHolder addressHolder = (AddressHolder) holder;
                AddressItem addressItem = (AddressItem) items.get(position);
                addressHolder.titleText.setText(addressItem.label);

                if (editable) {
                    TextWatcher textWatcher = new TextWatcher() {
                        @Override
                        public void afterTextChanged(Editable s) {
                            String text = s.toString().trim();
                            addressItem.value = text;
                        }

                        @Override
                        public void beforeTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }

                        @Override
                        public void onTextChanged(CharSequence p1, int p2, int p3, int p4) {

                        }
                    };
                    addressHolder.inputText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                        @Override
                        public void onFocusChange(View v, boolean hasFocus) {
                            if (hasFocus) {
                                addressHolder.inputText.addTextChangedListener(textWatcher);
                            } else {
                                addressHolder.inputText.removeTextChangedListener(textWatcher);
                            }
                        }
                    });
                    addressHolder.inputText.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent motionEvent) {
                            if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                                showSmallCardField(addressItem.fieldName);
                                showSmallCardView();
                            }

                            return false;
                        }
                    });
                }

                if (TextUtils.isEmpty(addressItem.value)) {
                    addressHolder.inputText.setText("");
                } else {
                    addressHolder.inputText.setText(addressItem.value);
                }

                // Resets the reused holder first; the region branch below turns pickers and
                // markers on for country and province rows.
                addressHolder.inputText.setEnabled(editable);
                addressHolder.requiredMarker.setVisibility(View.INVISIBLE);
                addressHolder.actionIcon.setVisibility(View.INVISIBLE);
                addressHolder.pickerView.setVisibility(View.INVISIBLE);
                addressHolder.actionIcon.setOnClickListener(null);
                addressHolder.pickerView.setOnClickListener(null);
                addressHolder.inputText.setTextColor(getResources().getColor(R.color.bluePrimaryND));
                boolean isCountryField = isCountryField(addressItem.fieldName);
                boolean isProvinceField = isProvinceField(addressItem.fieldName);

                // With the region check on, country and province rows become pick-only: marked
                // required, input disabled, arrow and picker shown.
                if (requiresRegionCheck && (isCountryField || isProvinceField)) {
                    addressHolder.requiredMarker.setVisibility(View.VISIBLE);
                    addressHolder.actionIcon.setText(R.string.arrow_left);
                    addressHolder.actionIcon.setTextColor(getResources().getColor(R.color.text_grey));
                    addressHolder.actionIcon.setVisibility(View.VISIBLE);
                    addressHolder.inputText.setEnabled(false);
                    addressHolder.pickerView.setVisibility(View.VISIBLE);

                    // A country not in the list shows in the error colour, as does a province
                    // outside the selected country's list below.
                    if (isCountryField && isCustomValue(addressItem.value)) {
                        addressHolder.inputText.setTextColor(getResources().getColor(R.color.text_error));
                    }

                    if (isProvinceField) {
                        if (isOutsideRegion(addressItem.value)) {
                            addressHolder.inputText.setTextColor(getResources().getColor(R.color.text_error));
                        }

                        // The required marker hides when the selected country has no province
                        // list, which matches validation passing in that case.
                        if (hasNoProvinceList()) {
                            addressHolder.requiredMarker.setVisibility(View.INVISIBLE);
                        }
                    }

                    // Pickers open only in edit mode; in view mode the arrow shows but the
                    // listeners stay cleared.
                    if (editable) {
                        View.OnClickListener pickerListener = new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                showAddressPicker(addressHolder, addressItem, isCountryField);
                            }
                        };

                        addressHolder.actionIcon.setOnClickListener(pickerListener);
                        addressHolder.pickerView.setOnClickListener(pickerListener);
                    }
                }
            } else if (viewType == 4) {
                DetailHolder detailHolder = (DetailHolder) holder;
                DetailItem detailItem = (DetailItem) items.get(position);
                detailHolder.titleText.setText(detailItem.label);
                // The marker follows showMarker, while the title background follows selected;
                // addPrimaryContactItem can set the marker without selection.
                detailHolder.selectedMarker.setVisibility(detailItem.showMarker ? View.VISIBLE : View.GONE);
                detailHolder.valueText.setText(detailItem.value);

                if (TextUtils.isEmpty(detailItem.firstDetail)) {
                    detailHolder.firstDetailText.setVisibility(View.GONE);
                    detailHolder.firstDetailIcon.setVisibility(View.GONE);
                } else {
                    detailHolder.firstDetailText.setText(detailItem.firstDetail);
                    detailHolder.firstDetailText.setVisibility(View.VISIBLE);
                    detailHolder.firstDetailIcon.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(detailItem.secondDetail)) {
                    detailHolder.secondDetailText.setVisibility(View.GONE);
                    detailHolder.secondDetailIcon.setVisibility(View.GONE);
                } else {
                    detailHolder.secondDetailText.setText(detailItem.secondDetail);
                    detailHolder.secondDetailText.setVisibility(View.VISIBLE);
                    detailHolder.secondDetailIcon.setVisibility(View.VISIBLE);
                }

                if (TextUtils.isEmpty(detailItem.thirdDetail)) {
                    detailHolder.thirdDetailText.setVisibility(View.GONE);
                    detailHolder.thirdDetailIcon.setVisibility(View.GONE);
                } else {
                    detailHolder.thirdDetailText.setText(detailItem.thirdDetail);
                    detailHolder.thirdDetailText.setVisibility(View.VISIBLE);
                    detailHolder.thirdDetailIcon.setVisibility(View.VISIBLE);
                }

                // Tapping the title selects this row and clears every other detail row.
                detailHolder.titleText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        selectContactItem(detailHolder, detailItem);
                    }
                });

                if (detailItem.selected) {
                    detailHolder.titleText.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape2));
                } else {
                    detailHolder.titleText.setBackgroundDrawable(getResources().getDrawable(R.drawable.find_indicator_shape3));
                }
            } else if (viewType == 5) {
                SwitchHolder switchHolder = (SwitchHolder) holder;
                CheckboxItem checkboxItem = (CheckboxItem) items.get(position);
                switchHolder.requiredMarker.setVisibility(checkboxItem.required ? View.VISIBLE : View.INVISIBLE);
                switchHolder.titleText.setText(checkboxItem.label);
                switchHolder.switchButton.setChecked(checkboxItem.checked);
                switchHolder.switchButton.setEnabled(editable);
                // Turning the switch stores "1" or "0", the values the form builders read as on or
                // off.
                switchHolder.switchButton.setOnCheckedChangeListener(new SwitchButton.OnSwitchCheckedListener() {
                    @Override
                    public void onCheckedChanged(SwitchButton button, boolean isChecked) {
                        checkboxItem.checked = isChecked;
                        checkboxItem.value = isChecked ? "1" : "0";
                    }
                });
            } else {
                FormItem formItem = items.get(position);
                holder.titleText.setText(formItem.label);

                // Add rows use highlight 1 and show in the primary colour; headers use 0 and show
                // grey.
                if (formItem.highlight == 0) {
                    holder.titleText.setTextColor(getResources().getColor(R.color.text_grey));
                } else {
                    holder.titleText.setTextColor(getResources().getColor(R.color.bluePrimary));
                }

                // Only the campaign header has actionType 1 among plain rows; its add icon opens
                // the campaign selector when allowed.
                if (editable && formItem.actionType != 0) {
                    if (formItem.actionType == 1) {
                        holder.actionIcon.setText(R.string.add_icon);
                        holder.actionIcon.setTextColor(getResources().getColor(R.color.bluePrimary));
                        holder.actionIcon.setVisibility(View.VISIBLE);
                        holder.actionIcon.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // With campaign access the selector opens. Otherwise a logged-out
                                // user goes to the Salesforce sign-in page and a logged-in user gets the page opened
                                // with contactTitle.
                                if (loginViewModel.isCampaignAccessible()) {
                                    openCampaigns();
                                } else {
                                    if (!loginViewModel.isLoggedIn()) {
                                        openLogin(0);
                                    } else {
                                        CommonUtils.openPage(v.getContext(), contactTitle, 1);
                                    }
                                }
                            }
                        });
                    }
                } else {
                    holder.actionIcon.setVisibility(View.GONE);
                }

                // Tapping an add row inserts a new addable row at its position, pushing the add
                // row down.
                if (editable && formItem.insertable) {
                    holder.titleText.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            insertItem(formItem, position);
                        }
                    });
                } else {
                    holder.titleText.setOnClickListener(null);
                }

                // Only the account header has addAction set; it shows the new-account button in
                // edit mode.
                if (editable && formItem.addAction != 0) {
                    String addText = loginViewModel.translate("titleFieldNeworc");

                    if (!TextUtils.isEmpty(addText)) {
                        holder.addButton.setText(addText);
                    }

                    holder.addButton.setVisibility(View.VISIBLE);
                    holder.addButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            openAccount();
                        }
                    });
                } else {
                    holder.addButton.setVisibility(View.GONE);
                }
            }
        }

        // view types: 1 single field, 2 two fields, 3 address, 4 contact detail, 5 checkbox, other: title
        @Override
        @NonNull
        public EditFragment.BaseHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == 1) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_field_item, parent, false);
                return new SingleFieldHolder(itemView);
            } else if (viewType == 2) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_two_field, parent, false);
                return new DualFieldHolder(itemView);
            } else if (viewType == 3) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_two_filed_two_right, parent, false);
                return new AddressHolder(itemView);
            } else if (viewType == 4) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_detail_item, parent, false);
                return new DetailHolder(itemView);
            } else if (viewType == 5) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_switch_item, parent, false);
                return new SwitchHolder(itemView);
            } else {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.form_field_title, parent, false);
                return new EditFragment.BaseHolder(itemView);
            }
        }

        public void setEditable(boolean flag) {
            editable = flag;
        }

        /**
         * Copies the given rows into the adapter's own list; later changes go through getItems.
         */
        public void setItems(ArrayList<FormItem> formItems) {
            items.clear();
            items.addAll(formItems);
        }
    }

    public interface OnItemPickedListener {
        void onItemPicked(int position);
    }

    /**
     * Rows for a bottom-sheet list; the row equal to selectedValue shows a check mark and a tap
     * reports its position to the listener.
     */
    static class PickerAdapter extends RecyclerView.Adapter<PickerRowHolder> {
        private ArrayList<String> items;
        private OnItemPickedListener listener;
        private String selectedValue;

        public PickerAdapter(ArrayList<String> items, String selectedValue, OnItemPickedListener listener) {
            this.items = items;
            this.selectedValue = selectedValue;
            this.listener = listener;
        }

        @Override
        public void onBindViewHolder(@NonNull PickerRowHolder holder, int position) {
            String itemText = items.get(position);
            holder.labelText.setText(itemText == null ? "" : itemText);

            // Null rows show empty text and are never marked.
            if (itemText != null && itemText.equals(selectedValue)) {
                holder.checkMark.setVisibility(View.VISIBLE);
            } else {
                holder.checkMark.setVisibility(View.GONE);
            }

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemPicked(position);
                    }
                }
            });
        }

        @Override
        @NonNull
        public PickerRowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.option_wheel_item, parent, false);
            return new PickerRowHolder(itemView);
        }

        @Override
        public int getItemCount() {
            return items != null ? items.size() : 0;
        }
    }

    /**
     * A form row: a section title or "+ add" row as it is (type 0), or one of the subclasses below.
     */
    static class FormItem {
        /**
         * Set by each subclass constructor: 1 field, 2 two fields, 3 address, 4 detail, 5
         * checkbox; plain rows keep 0.
         */
        int type;
        CharSequence label;
        /**
         * 0 none, 1 add (the campaign header), 2 removable, 3 pick list.
         */
        int actionType;
        /**
         * Nonzero draws the title in the primary colour, as on add rows.
         */
        int highlight;
        /**
         * On a plain row, tapping inserts a new row; on a field row, it marks an addable field
         * that can be relabelled.
         */
        boolean insertable;
        /**
         * Pick-list values, campaign statuses, or addable labels, by row kind.
         */
        String[] options;
        /**
         * Nonzero shows the new-account button, as on the account header.
         */
        int addAction;
    }

    /**
     * fieldName keys setFieldValue, or holds the campaign id in the campaign section; error is set
     * by validation and cleared by typing; titleHidden limits the option sheet title to the select
     * word.
     */
    static class FieldItem extends FormItem {
        String fieldName, value;
        boolean required, error, titleHidden;

        FieldItem() {
            type = 1;
        }
    }

    /**
     * label is the first field's label and secondDisplay the second's; each side has its own
     * required and error flags.
     */
    static class DualFieldItem extends FormItem {
        boolean firstRequired, secondRequired, firstError, secondError;
        String firstField, firstValue, secondField, secondDisplay, secondValue;

        DualFieldItem() {
            type = 2;
        }
    }

    /**
     * Address row whose value may be checked against the country or province lists.
     */
    static class AddressItem extends FormItem {
        String fieldName, value;

        AddressItem() {
            type = 3;
        }
    }

    /**
     * accountId is what saveFormValues stores when selected; showMarker only drives the marker
     * view; the three details are phone, second line and address.
     */
    static class DetailItem extends FormItem {
        String accountId, value, firstDetail, secondDetail, thirdDetail;
        boolean selected, showMarker;

        DetailItem() {
            type = 4;
        }
    }

    /**
     * value holds "1" or "0" and is what gets saved; checked drives the switch.
     */
    static class CheckboxItem extends FormItem {
        boolean required, checked;
        String fieldName, value;

        CheckboxItem() {
            type = 5;
        }
    }

    /**
     * Shows the given page views. The same views come back after every setAdapter, so a view may
     * still sit in the pager's old layout when it is added again.
     */
    static class ImagePagerAdapter extends androidx.viewpager.widget.PagerAdapter {
        private final ArrayList<View> pages = new ArrayList<>();

        /**
         * Copies the views and tells the pager to redraw; callers also set the pager's adapter
         * again.
         */
        void setPages(ArrayList<View> views) {
            pages.clear();
            pages.addAll(views);
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
            // Each page object is its own view.
            return view == object;
        }

        @NonNull
        @Override
        public Object instantiateItem(@NonNull ViewGroup container, int position) {
            View page = pages.get(position);

            // A view still attached to the pager's old layout is detached first, since Android
            // does not allow a view to have two parents.
            if (page.getParent() != null) {
                ((ViewGroup) page.getParent()).removeView(page);
            }

            container.addView(page);
            return page;
        }

        @Override
        public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
            container.removeView((View) object);
        }
    }
}
