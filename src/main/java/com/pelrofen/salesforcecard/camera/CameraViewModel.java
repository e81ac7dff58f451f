/*
 * Scans a captured business card through the BCRSDK recognizer, turns the recognized contact items
 * into a CardItem, and stores finished cards in CardDatabase. recognizeCard runs the SDK with the
 * language codes read from preferences. Its callbacks fill a CardItem through applyContactItems,
 * copy the processed image and its thumbnail, and fold any precise result in through mergeCard.
 * The outcome is posted to one of two live-data signals. Cards the screen keeps are queued with
 * addPendingCard and written by savePendingCards. resetSession or reloadLanguages has to run
 * before recognizeCard, because languageCodes stays null until one of them does.
 */
package com.pelrofen.salesforcecard.camera;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.ThreadUtil;
import com.pelrofen.sdk.BCRSDK;
import com.pelrofen.sdk.ContactInfo;

import java.io.File;
import java.util.ArrayList;

public class CameraViewModel extends ViewModel {
    /**
     * Receives the success flag of an ordinary recognition. recognizeCard posts here when
     * isJustForDate is false.
     */
    private SingleLiveData<Boolean> recognizeResult = new SingleLiveData<>();
    /**
     * Holds a processing flag set by the screen through setProcessing. Nothing else in this class
     * reads or changes it.
     */
    private SingleLiveData<Boolean> processing = new SingleLiveData<>();
    /**
     * Holds a progress percentage set through setProgress. This class only relays the value and
     * does not compute it.
     */
    private SingleLiveData<Integer> progress = new SingleLiveData<>();
    /**
     * Receives the success flag when recognizeCard is called with isJustForDate true, in place of
     * recognizeResult.
     */
    private SingleLiveData<Boolean> precisedResult = new SingleLiveData<>();
    /**
     * Cards queued by addPendingCard that have not been written yet. savePendingCards and
     * resetSession empty it.
     */
    private ArrayList<CardItem> pendingCards = new ArrayList<>();
    /**
     * Cards whose recognition succeeded, in the order recognizeCard finished them. clearRecognized
     * and resetSession empty it.
     */
    private ArrayList<CardItem> recognizedCards = new ArrayList<>();
    /**
     * Maps a stored preference index to an SDK language constant: index 0 is English, index 1 is
     * Korean, and so on up to index 16. The order matters, because loadLanguages and
     * indexOfLanguage both rely on these positions.
     */
    private int[] languageMap = {BCRSDK.ISLangOpt_English, BCRSDK.ISLangOpt_Korean, BCRSDK.ISLangOpt_Japanese,
            BCRSDK.ISLangOpt_Chinese_Simp, BCRSDK.ISLangOpt_Chinese_Trad, BCRSDK.ISLangOpt_German, BCRSDK.ISLangOpt_French,
            BCRSDK.ISLangOpt_Italian, BCRSDK.ISLangOpt_Spanish, BCRSDK.ISLangOpt_Portuguese, BCRSDK.ISLangOpt_Swedish,
            BCRSDK.ISLangOpt_Dutch, BCRSDK.ISLangOpt_Danish, BCRSDK.ISLangOpt_Norwegian, BCRSDK.ISLangOpt_Finnish,
            BCRSDK.ISLangOpt_Hungarian, BCRSDK.ISLangOpt_Russia};
    /**
     * SDK language constants passed to RecognizeCard. It stays null until resetSession or
     * reloadLanguages fills it.
     */
    private int[] languageCodes;

    /**
     * Reads the saved language selection as comma-separated indexes into languageMap. For example,
     * "0,2" gives {ISLangOpt_English, ISLangOpt_Japanese}. An empty or non-numeric entry makes
     * parseInt throw, and an index above 16 throws on the array lookup.
     */
    private int[] loadLanguages(Context context) {
        String[] langs = AppPreferences.getCurLanguage(context).split(",");

        int[] codes = new int[langs.length];
        for (int i = 0; i < langs.length; i++) {
            codes[i] = languageMap[Integer.parseInt(langs[i])];
            LogUtil.logError("getLanguages i = " + i + " --- " + codes[i] + " index = " + langs[i]);
        }

        return codes;
    }

    /**
     * Copies each recognized contact item onto item, choosing the field by the item's type code
     * and the subclass it is cast to. Single-value fields such as email, website, nickname,
     * mobile, home, fax and assistant are overwritten, so the last item of that kind wins.
     * Company, department, title and the address parts are appended with a space between values,
     * and their positions are combined through CommonUtils.mergePositions.
     */
    private void applyContactItems(ArrayList<ContactInfo.ContactItem> contactItems, CardItem item) {
        for (ContactInfo.ContactItem contactItem : contactItems) {
            switch (contactItem.type) {
                case 1:

                    String name = ((ContactInfo.NameItem) contactItem).getValue();
                    // An empty name leaves all name fields untouched, so an earlier name item is
                    // not erased by a blank one.
                    if (!TextUtils.isEmpty(name)) {
                        item.name = name;

                        item.firstName = ((ContactInfo.NameItem) contactItem).getFirstName();
                        item.middleName = ((ContactInfo.NameItem) contactItem).getMiddleName();
                        item.lastName = ((ContactInfo.NameItem) contactItem).getLastName();

                        // The pinyin form is built from the full name, while headChar is taken
                        // from the last name alone.
                        item.pinyinName = CommonUtils.getPinyin(item.name);
                        item.headChar = CommonUtils.getHeadChar(item.lastName);

                        item.fullNamePos = ((ContactInfo.NameItem) contactItem).fullNamePos;
                    }

                    LogUtil.logError("name = " + name);

                    break;
                case 2:

                    item.email = ((ContactInfo.EmailItem) contactItem).getValue();
                    item.emailPos = ((ContactInfo.EmailItem) contactItem).itemPosition;

                    LogUtil.logError("email subtype = " + ((ContactInfo.EmailItem) contactItem).getSubType() + " - " + ((ContactInfo.EmailItem) contactItem).getValue());

                    break;
                case 3:

                    // sub types: 2 mobile, 1 home, 3 work, 4 fax, 19 assistant, 7 other
                    if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_MOBILE) {
                        item.phone = ((ContactInfo.PhoneItem) contactItem).getValue();

                        item.phonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                    } else if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_HOME) {
                        item.homePhone = ((ContactInfo.PhoneItem) contactItem).getValue();

                        item.homePhonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                    } else if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_WORK) {
                        // Work numbers fill two slots. The first non-empty one goes to workPhone
                        // and the second to otherPhone if that is still empty; any further work
                        // numbers are dropped.
                        String value = ((ContactInfo.PhoneItem) contactItem).getValue();
                        if (!TextUtils.isEmpty(value)) {
                            if (TextUtils.isEmpty(item.workPhone)) {
                                item.workPhone = value;

                                item.workPhonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                            } else if (TextUtils.isEmpty(item.otherPhone)) {
                                item.otherPhone = value;

                                item.otherPhonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                            }
                        }
                    } else if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_FAX_WORK) {
                        item.fax = ((ContactInfo.PhoneItem) contactItem).getValue();

                        item.faxPos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                    } else if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_ASSISTANT) {
                        item.assistantPhone = ((ContactInfo.PhoneItem) contactItem).getValue();

                        item.assistantPhonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                    } else if (((ContactInfo.PhoneItem) contactItem).getSubType() == Phone.TYPE_OTHER) {
                        item.otherPhone = ((ContactInfo.PhoneItem) contactItem).getValue();

                        item.otherPhonePos = ((ContactInfo.PhoneItem) contactItem).itemPosition;
                    }

                    LogUtil.logError("phone subtype = " + ((ContactInfo.PhoneItem) contactItem).getSubType() + " - " + ((ContactInfo.PhoneItem) contactItem).getValue());

                    break;
                case 5:

                    // When a card yields several address items, each non-empty part is appended.
                    // For example, streets "1 Main St" and "Suite 4" become "1 Main St Suite 4".
                    String address = ((ContactInfo.AddressItem) contactItem).getAddress();
                    if (!TextUtils.isEmpty(address)) {
                        if (TextUtils.isEmpty(item.address)) {
                            item.address = address;
                        } else {
                            item.address += (" " + address);
                        }
                    }

                    String country = ((ContactInfo.AddressItem) contactItem).getCountry();
                    if (!TextUtils.isEmpty(country)) {
                        if (TextUtils.isEmpty(item.country)) {
                            item.country = country;
                        } else {
                            item.country += (" " + country);
                        }
                    }

                    String province = ((ContactInfo.AddressItem) contactItem).getProvince();
                    if (!TextUtils.isEmpty(province)) {
                        if (TextUtils.isEmpty(item.province)) {
                            item.province = province;
                        } else {
                            item.province += (" " + province);
                        }
                    }

                    String city = ((ContactInfo.AddressItem) contactItem).getCity();
                    if (!TextUtils.isEmpty(city)) {
                        if (TextUtils.isEmpty(item.city)) {
                            item.city = city;
                        } else {
                            item.city += (" " + city);
                        }
                    }

                    String street = ((ContactInfo.AddressItem) contactItem).getStreet();
                    if (!TextUtils.isEmpty(street)) {
                        if (TextUtils.isEmpty(item.street)) {
                            item.street = street;
                        } else {
                            item.street += (" " + street);
                        }
                    }

                    String postCode = ((ContactInfo.AddressItem) contactItem).getPostCode();
                    if (!TextUtils.isEmpty(postCode)) {
                        if (TextUtils.isEmpty(item.postcode)) {
                            item.postcode = postCode;
                        } else {
                            item.postcode += (" " + postCode);
                        }
                    }

                    // The mailing fields are recopied after every address item, so they always
                    // mirror the combined address so far.
                    item.mailingCountry = item.country;
                    item.mailingProvince = item.province;
                    item.mailingCity = item.city;
                    item.mailingStreet = item.street;
                    item.mailingPostCode = item.postcode;

                    // The address position is merged for every address item, even one whose text
                    // parts were all empty.
                    item.addressPos = CommonUtils.mergePositions(item.addressPos, ((ContactInfo.AddressItem) contactItem).itemPosition);

                    LogUtil.logError("address = " + address);

                    break;
                case 6:

                    item.website = ((ContactInfo.WebItem) contactItem).getValue();

                    item.websitePos = ((ContactInfo.WebItem) contactItem).itemPosition;

                    LogUtil.logError("website = " + item.website);

                    break;
                case 4:

                    String company = ((ContactInfo.CompanyItem) contactItem).getCompany();
                    // Company, department and title each update their position only when their own
                    // text is non-empty, so the positions stay paired with the text they mark.
                    if (!TextUtils.isEmpty(company)) {
                        if (TextUtils.isEmpty(item.company)) {
                            item.company = company;
                        } else {
                            item.company += (" " + company);
                        }

                        item.companyPos = CommonUtils.mergePositions(item.companyPos, ((ContactInfo.CompanyItem) contactItem).companyPos);
                    }

                    String department = ((ContactInfo.CompanyItem) contactItem).getDepartment();
                    if (!TextUtils.isEmpty(department)) {
                        if (TextUtils.isEmpty(item.department)) {
                            item.department = department;
                        } else {
                            item.department += (" " + department);
                        }

                        item.departmentPos = CommonUtils.mergePositions(item.departmentPos, ((ContactInfo.CompanyItem) contactItem).departmentPos);
                    }

                    String title = ((ContactInfo.CompanyItem) contactItem).getTitle();
                    if (!TextUtils.isEmpty(title)) {
                        if (TextUtils.isEmpty(item.title)) {
                            item.title = title;
                        } else {
                            item.title += (" " + title);
                        }

                        item.titlePos = CommonUtils.mergePositions(item.titlePos, ((ContactInfo.CompanyItem) contactItem).titlePos);
                    }

                    LogUtil.logError("company = " + company + " department = " + department + " title = " + title);

                    break;
                case 11:

                    item.nickName = ((ContactInfo.NickNameItem) contactItem).getValue();

                    item.nickNamePos = ((ContactInfo.NickNameItem) contactItem).itemPosition;

                    LogUtil.logError("nickName = " + item.nickName);

                    break;
            }
        }
    }

    /**
     * Queues a card without saving it. getLastCard and savePendingCards read this queue later.
     */
    public void addPendingCard(CardItem item) {
        pendingCards.add(item);
    }

    /**
     * Flattens every CardItem field into ContentValues, with position arrays turned into strings,
     * and queues the insert on a worker thread. The method returns before the row is written.
     */
    public void saveToDatabase(CardItem cardItem) {
        final ContentValues contentValues = new ContentValues();

        CommonUtils.putValue(contentValues, "userId", CardDatabase.getInstance().getUserId());
        CommonUtils.putValue(contentValues, "orgId", CardDatabase.getInstance().getOrgId());

        CommonUtils.putValue(contentValues, "name", cardItem.name);
        CommonUtils.putValue(contentValues, "firstName", cardItem.firstName);
        CommonUtils.putValue(contentValues, "middleName", cardItem.middleName);
        CommonUtils.putValue(contentValues, "lastName", cardItem.lastName);
        CommonUtils.putValue(contentValues, "pinyinName", cardItem.pinyinName);
        CommonUtils.putValue(contentValues, "headChar", cardItem.headChar);
        CommonUtils.putValue(contentValues, "title", cardItem.title);
        CommonUtils.putValue(contentValues, "company", cardItem.company);
        CommonUtils.putValue(contentValues, "date", cardItem.date);
        CommonUtils.putValue(contentValues, "phone", cardItem.phone);
        CommonUtils.putValue(contentValues, "email", cardItem.email);
        CommonUtils.putValue(contentValues, "cardType", cardItem.cardType);

        // The id is taken and written back to cardItem on the calling thread, so the caller sees
        // cardItem.id set as soon as this method returns.
        long id = CardDatabase.getInstance().nextId();
        cardItem.id = id;
        contentValues.put("_id", id);

        // These three fields are put directly rather than through CommonUtils.putValue.
        contentValues.put("time", cardItem.time);
        contentValues.put("backTime", cardItem.backTime);
        contentValues.put("state", cardItem.state);

        CommonUtils.putValue(contentValues, "workPhone", cardItem.workPhone);
        CommonUtils.putValue(contentValues, "homePhone", cardItem.homePhone);
        CommonUtils.putValue(contentValues, "assistantPhone", cardItem.assistantPhone);
        CommonUtils.putValue(contentValues, "address", cardItem.address);
        CommonUtils.putValue(contentValues, "website", cardItem.website);
        CommonUtils.putValue(contentValues, "nickName", cardItem.nickName);
        CommonUtils.putValue(contentValues, "fax", cardItem.fax);
        CommonUtils.putValue(contentValues, "otherPhone", cardItem.otherPhone);

        CommonUtils.putValue(contentValues, "country", cardItem.country);
        CommonUtils.putValue(contentValues, "province", cardItem.province);
        CommonUtils.putValue(contentValues, "city", cardItem.city);
        CommonUtils.putValue(contentValues, "street", cardItem.street);
        CommonUtils.putValue(contentValues, "postcode", cardItem.postcode);

        CommonUtils.putValue(contentValues, "mailingCountry", cardItem.mailingCountry);
        CommonUtils.putValue(contentValues, "mailingProvince", cardItem.mailingProvince);
        CommonUtils.putValue(contentValues, "mailingCity", cardItem.mailingCity);
        CommonUtils.putValue(contentValues, "mailingStreet", cardItem.mailingStreet);
        CommonUtils.putValue(contentValues, "mailingPostCode", cardItem.mailingPostCode);
        CommonUtils.putValue(contentValues, "department", cardItem.department);

        CommonUtils.putValue(contentValues, "cid", cardItem.cid);

        CommonUtils.putValue(contentValues, "fullNamePos", CommonUtils.intArrayToString(cardItem.fullNamePos));
        CommonUtils.putValue(contentValues, "companyPos", CommonUtils.intArrayToString(cardItem.companyPos));
        CommonUtils.putValue(contentValues, "departmentPos", CommonUtils.intArrayToString(cardItem.departmentPos));
        CommonUtils.putValue(contentValues, "titlePos", CommonUtils.intArrayToString(cardItem.titlePos));
        CommonUtils.putValue(contentValues, "addressPos", CommonUtils.intArrayToString(cardItem.addressPos));
        CommonUtils.putValue(contentValues, "nickNamePos", CommonUtils.intArrayToString(cardItem.nickNamePos));
        CommonUtils.putValue(contentValues, "phonePos", CommonUtils.intArrayToString(cardItem.phonePos));
        CommonUtils.putValue(contentValues, "homePhonePos", CommonUtils.intArrayToString(cardItem.homePhonePos));
        CommonUtils.putValue(contentValues, "workPhonePos", CommonUtils.intArrayToString(cardItem.workPhonePos));
        CommonUtils.putValue(contentValues, "assistantPhonePos", CommonUtils.intArrayToString(cardItem.assistantPhonePos));
        CommonUtils.putValue(contentValues, "otherPhonePos", CommonUtils.intArrayToString(cardItem.otherPhonePos));
        CommonUtils.putValue(contentValues, "faxPos", CommonUtils.intArrayToString(cardItem.faxPos));
        CommonUtils.putValue(contentValues, "websitePos", CommonUtils.intArrayToString(cardItem.websitePos));
        CommonUtils.putValue(contentValues, "emailPos", CommonUtils.intArrayToString(cardItem.emailPos));

        // contentValues is final so the Runnable can capture it. It is built completely before the
        // task is queued, and nothing touches it afterwards.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                CardDatabase.getInstance().insertCard(contentValues);
            }
        });

        LogUtil.logError("addItemToDatabase " + cardItem);
    }

    public void clearRecognized() {
        recognizedCards.clear();
    }

    public ArrayList<CardItem> getPendingCards() {
        return pendingCards;
    }

    public SingleLiveData<Boolean> getPrecisedResult() {
        return precisedResult;
    }

    /**
     * The image for a capture is named by its millisecond timestamp. For example, key 1234 gives
     * "<imageDir>/1234.png". getThumbnailPath uses the same key in another directory, so the two
     * files of one capture share a name.
     */
    public String getImagePath(long key) {
        return CardDatabase.getInstance().getImageDir() + File.separator + key + ".png";
    }

    public SingleLiveData<Integer> getProgress() {
        return progress;
    }

    /**
     * Reverse lookup of languageMap. It returns the position of languageCode, or -1 if the
     * constant is not in the map.
     */
    public int indexOfLanguage(int languageCode) {
        for (int i = 0; i < languageMap.length; i++) {
            if (languageMap[i] == languageCode) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Requires at least one pending card; on an empty list, get(-1) throws
     * IndexOutOfBoundsException.
     */
    public CardItem getLastCard() {
        return pendingCards.get(pendingCards.size() - 1);
    }

    public String getThumbnailPath(long key) {
        return CardDatabase.getInstance().getThumbnailDir() + File.separator + key + ".png";
    }

    public SingleLiveData<Boolean> getRecognizeResult() {
        return recognizeResult;
    }

    public SingleLiveData<Boolean> getProcessing() {
        return processing;
    }

    public ArrayList<CardItem> getRecognizedCards() {
        return recognizedCards;
    }

    /**
     * Saves each queued card in order and then empties the queue. The inserts have only been
     * handed to worker threads when this returns.
     */
    public void savePendingCards() {
        if (pendingCards.size() > 0) {
            for (CardItem item : pendingCards) {
                saveToDatabase(item);
            }

            pendingCards.clear();
        }
    }

    /**
     * Prepares a new capture session. It initialises the database, reloads languageCodes from
     * preferences, and drops both the pending and the recognized cards.
     */
    public void resetSession(Context context) {
        CardDatabase.getInstance().init(context);
        languageCodes = loadLanguages(context);
        pendingCards.clear();
        recognizedCards.clear();
    }

    /**
     * Returns true exactly when value is non-null and non-empty. Only the first argument affects
     * the result.
     */
    public boolean hasValue(String value, String value1) {
        if (TextUtils.isEmpty(value)) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Copies every non-empty field of source over target. Fields that are empty in source keep
     * target's value. For fields that carry positions, the two position arrays are combined, with
     * source passed first. The address parts and mailing fields are copied without positions, and
     * backTime is copied only when it is positive.
     */
    public void mergeCard(CardItem source, CardItem target) {
        if (hasValue(source.name, target.name)) {
            target.name = source.name;
            target.pinyinName = source.pinyinName;

            target.fullNamePos = CommonUtils.mergePositions(source.fullNamePos, target.fullNamePos);
        }
        if (hasValue(source.firstName, target.firstName)) {
            target.firstName = source.firstName;
        }
        if (hasValue(source.middleName, target.middleName)) {
            target.middleName = source.middleName;
        }
        if (hasValue(source.lastName, target.lastName)) {
            target.lastName = source.lastName;
            target.headChar = source.headChar;
        }
        if (hasValue(source.title, target.title)) {
            target.title = source.title;

            target.titlePos = CommonUtils.mergePositions(source.titlePos, target.titlePos);
        }
        if (hasValue(source.company, target.company)) {
            target.company = source.company;

            target.companyPos = CommonUtils.mergePositions(source.companyPos, target.companyPos);
        }
        if (hasValue(source.phone, target.phone)) {
            target.phone = source.phone;

            target.phonePos = CommonUtils.mergePositions(source.phonePos, target.phonePos);
        }
        if (hasValue(source.email, target.email)) {
            target.email = source.email;

            target.emailPos = CommonUtils.mergePositions(source.emailPos, target.emailPos);
        }
        if (hasValue(source.workPhone, target.workPhone)) {
            target.workPhone = source.workPhone;

            target.workPhonePos = CommonUtils.mergePositions(source.workPhonePos, target.workPhonePos);
        }
        if (hasValue(source.homePhone, target.homePhone)) {
            target.homePhone = source.homePhone;

            target.homePhonePos = CommonUtils.mergePositions(source.homePhonePos, target.homePhonePos);
        }
        if (hasValue(source.otherPhone, target.otherPhone)) {
            target.otherPhone = source.otherPhone;

            target.otherPhonePos = CommonUtils.mergePositions(source.otherPhonePos, target.otherPhonePos);
        }
        if (hasValue(source.assistantPhone, target.assistantPhone)) {
            target.assistantPhone = source.assistantPhone;

            target.assistantPhonePos = CommonUtils.mergePositions(source.assistantPhonePos, target.assistantPhonePos);
        }
        if (hasValue(source.fax, target.fax)) {
            target.fax = source.fax;

            target.faxPos = CommonUtils.mergePositions(source.faxPos, target.faxPos);
        }
        if (hasValue(source.address, target.address)) {
            target.address = source.address;

            target.addressPos = CommonUtils.mergePositions(source.addressPos, target.addressPos);
        }

        if (hasValue(source.website, target.website)) {
            target.website = source.website;

            target.websitePos = CommonUtils.mergePositions(source.websitePos, target.websitePos);
        }
        if (hasValue(source.nickName, target.nickName)) {
            target.nickName = source.nickName;

            target.nickNamePos = CommonUtils.mergePositions(source.nickNamePos, target.nickNamePos);
        }
        if (hasValue(source.country, target.country)) {
            target.country = source.country;
        }
        if (hasValue(source.province, target.province)) {
            target.province = source.province;
        }
        if (hasValue(source.city, target.city)) {
            target.city = source.city;
        }
        if (hasValue(source.street, target.street)) {
            target.street = source.street;
        }
        if (hasValue(source.postcode, target.postcode)) {
            target.postcode = source.postcode;
        }

        if (hasValue(source.mailingCountry, target.mailingCountry)) {
            target.mailingCountry = source.mailingCountry;
        }
        if (hasValue(source.mailingProvince, target.mailingProvince)) {
            target.mailingProvince = source.mailingProvince;
        }
        if (hasValue(source.mailingCity, target.mailingCity)) {
            target.mailingCity = source.mailingCity;
        }
        if (hasValue(source.mailingStreet, target.mailingStreet)) {
            target.mailingStreet = source.mailingStreet;
        }
        if (hasValue(source.mailingPostCode, target.mailingPostCode)) {
            target.mailingPostCode = source.mailingPostCode;
        }
        if (hasValue(source.department, target.department)) {
            target.department = source.department;

            target.departmentPos = CommonUtils.mergePositions(source.departmentPos, target.departmentPos);
        }

        if (source.backTime > 0) {
            target.backTime = source.backTime;
        }
    }

    /**
     * Runs recognition on cardImagePath and reports success to precisedResult when isJustForDate
     * is true, and to recognizeResult otherwise. Success needs RecognizeCard to return 0, and also
     * needs onImageProcessed to have stamped the time for the side being scanned. A successful
     * card is also added to recognizedCards.
     */
    public void recognizeCard(String cardImagePath, String sourceImagePath, final boolean isFront, final boolean isJustForDate) {
        final CardItem item = new CardItem();
        // A separate card for the precise result, so that result can be merged into item field by
        // field instead of being appended onto item's values.
        final CardItem detectedItem = new CardItem();
        // Starts at -1 so that an exception thrown by the SDK leaves the recognition marked as
        // failed.
        int ret = -1;
        int type;

        // Every recognized card starts as a "Lead"; recognition does not change this field.
        item.cardType = "Lead";

        LogUtil.startTimer();

        try {
            // The detected type is only logged; it does not affect recognition or the result.
            type = BCRSDK.getInstance().DetectImagePathType(cardImagePath);
            LogUtil.logError("type = " + type);

            ret = BCRSDK.getInstance().RecognizeCard(cardImagePath, languageCodes, true, true, new BCRSDK.ResultCallback() {

                @Override
                public boolean onRecognize(int result, ContactInfo contactInfo) {
                    // A negative result code means recognition failed, so there is nothing to apply.
                    if (result >= 0) {
                        ArrayList<ContactInfo.ContactItem> contactItems = contactInfo.items;
                        applyContactItems(contactItems, item);
                    }

                    LogUtil.logError("onRecognize " + result);
                    return true;
                }

                @Override
                public boolean onImageProcessed(int ret, String processedPath) {
                    // Both a non-negative code and a non-empty path are needed before the capture
                    // is stamped and its files are copied.
                    if (ret >= 0 && !TextUtils.isEmpty(processedPath)) {
                        long time = System.currentTimeMillis();
                        // the front side sets the capture time and date, the back side only its own time
                        if (isFront) {
                            item.time = time;
                            item.date = (CommonUtils.formatDate(time));
                        } else {
                            item.backTime = time;
                        }
                        // state is reset to 0 only when an image was processed.
                        item.state = 0;

                        if (processedPath != null) {
                            // The one timestamp names both copies, so getImagePath(time) and
                            // getThumbnailPath(time) point to matching files.
                            CommonUtils.copyFile(processedPath, getImagePath(time));
                        }

                        if (sourceImagePath != null) {
                            CommonUtils.copyFile(sourceImagePath, getThumbnailPath(time));
                        }
                    }

                    LogUtil.logError("recognize onImageProcessed code = " + ret + " path = " + processedPath);

                    return true;
                }

                @Override
                public boolean onReceivePrecisedResult(int ret, ContactInfo contactInfo) {
                    if (ret >= 0) {
                        ArrayList<ContactInfo.ContactItem> contactItems = contactInfo.items;
                        // Fills detectedItem first, then overwrites item with its non-empty fields
                        // through mergeCard.
                        applyContactItems(contactItems, detectedItem);
                        mergeCard(detectedItem, item);
                    }

                    LogUtil.logError("onReceivePrecisedResult " + ret);
                    return false;
                }
            });
        } catch (Exception e) {
            LogUtil.logError("recognize e = " + e);
        }

        LogUtil.logElapsedTime("recognize diff ");

        // Example: a front scan returning 0 whose onImageProcessed set item.time counts as
        // success. A back scan returning 0 whose processed path was empty leaves backTime at 0 and
        // counts as failure.
        boolean success = ret == 0;

        // The time check is read after RecognizeCard returns, so only image processing finished by
        // then counts.
        if (isFront) {
            success = success && item.time != 0;
        } else {
            success = success && item.backTime != 0;
        }

        if (success) {
            recognizedCards.add(item);
        }

        if (isJustForDate) {
            precisedResult.postValue(success);
        } else {
            recognizeResult.postValue(success);
        }

        LogUtil.logError("recognize result = " + ret + " cardItem = " + item);
    }

    /**
     * A null bitmap returns null without calling the database. Otherwise the path comes from
     * CardDatabase.saveBitmap.
     */
    public String saveBitmap(Bitmap bitmap) {
        return bitmap == null ? null : CardDatabase.getInstance().saveBitmap(bitmap);
    }

    public void setProgress(int percentage) {
        progress.setValue(percentage);
    }

    public void setProcessing(boolean flag) {
        processing.setValue(flag);
    }

    /**
     * Rereads the language selection without resetting the session. Use it when the preference
     * changes during a session.
     */
    public void reloadLanguages(Context context) {
        languageCodes = loadLanguages(context);
    }
}
