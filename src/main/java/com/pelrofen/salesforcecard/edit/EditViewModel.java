/*
 * Backs a card edit screen by holding its observable UI signals (progress, finish, load done, an
 * Account result) and the working lists of cards and campaign tags, and by moving card data
 * between CardItem objects and CardDatabase. A card is filled from its database row by loadCard,
 * which reads on a worker thread and then posts loadDone; edits can be merged into an existing
 * card with copyChangedFields and written back with updateCardInDatabase. moveCardItems reassigns
 * cards that have no userId to the current user, moving their image files and updating their rows.
 * Every database access goes through the CardDatabase singleton, and every update runs
 * asynchronously on a worker thread.
 */
package com.pelrofen.salesforcecard.edit;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.Account;
import com.pelrofen.salesforcecard.model.CampaignItem;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A ViewModel keeps the card and tag lists and the observable fields across configuration changes
 * of the screen that owns it.
 */
public class EditViewModel extends ViewModel {
    /**
     * These four signals are changed through their setters with setValue, except loadDone, which
     * loadCard changes with postValue from a worker thread.
     */
    private SingleLiveData<Boolean> showProgress = new SingleLiveData<>();
    private SingleLiveData<Boolean> finishState = new SingleLiveData<>();
    private SingleLiveData<Boolean> loadDone = new SingleLiveData<>();
    private SingleLiveData<Account> resultData = new SingleLiveData<>();
    /**
     * The cards and tags lists are created once and never reassigned, so a reference obtained from
     * getCards or getTags stays current after setCards, setTags, clearCards or clearTags.
     */
    private ArrayList<CardItem> cards = new ArrayList<>();
    private ArrayList<CampaignItem> tags = new ArrayList<>();

    public SingleLiveData<Account> getResultData() {
        return resultData;
    }

    public void setResultData(Account resultData) {
        this.resultData.setValue(resultData);
    }

    public ArrayList<CampaignItem> getTags() {
        return tags;
    }

    public void setTags(ArrayList<CampaignItem> tags) {
        // Copies the elements into the existing list instead of keeping the argument. If the
        // argument is the very list returned by getTags, clear empties it first and addAll then
        // adds nothing.
        this.tags.clear();
        this.tags.addAll(tags);
    }

    public SingleLiveData<Boolean> getFinishState() {
        return finishState;
    }

    public void setFinishState(boolean state) {
        finishState.setValue(state);
    }

    public void addTag(CampaignItem item) {
        // Appends without checking for an equal tag, so the same item can appear twice.
        tags.add(item);
    }

    public ArrayList<CardItem> getCards() {
        return cards;
    }

    public void setCards(ArrayList<CardItem> cards) {
        // Same in-place copy as setTags. Passing the list from getCards back in would leave it
        // empty.
        this.cards.clear();
        this.cards.addAll(cards);
    }

    public void addCard(CardItem item) {
        // Appends without a duplicate check, like addTag.
        cards.add(item);
    }

    public SingleLiveData<Boolean> getShowProgress() {
        return showProgress;
    }

    public void setShowProgress(boolean state) {
        this.showProgress.setValue(state);
    }

    public void clearTags() {
        tags.clear();
    }

    public void clearCards() {
        cards.clear();
    }

    public String getFrontImagePath(long time) {
        // Builds the full-size image path for a timestamp in the database's image directory. For
        // example, time 12345 gives "<imageDir>/12345.png". moveCardItems passes both card.time
        // and card.backTime here, so each of a card's two timestamps has its own file.
        return CardDatabase.getInstance().getImageDir() + File.separator + time + ".png";
    }

    public String getBackImagePath(long time) {
        // Despite the name, this path is in the thumbnail directory: time 12345 gives
        // "<thumbnailDir>/12345.png". Each timestamp gets a thumbnail alongside the image from
        // getFrontImagePath.
        return CardDatabase.getInstance().getThumbnailDir() + File.separator + time + ".png";
    }

    public SingleLiveData<Boolean> getLoadDone() {
        return loadDone;
    }

    public void loadCard(CardItem item) {
        // The database read runs off the calling thread. For that reason the result is signalled
        // with postValue rather than set directly, and observers should read item only after
        // loadDone fires.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // A card already marked loaded is not queried again. loadDone is still posted, so
                // the observer always hears back.
                if (!item.loaded) {
                    loadCardItem(item);
                }
                // Posted TRUE even when loadCardItem failed, because loadCardItem catches its own
                // exceptions. In that case item.loaded stays false.
                loadDone.postValue(Boolean.TRUE);
            }
        });
    }

    // Only the new value decides; the old value is not consulted.
    public boolean hasValue(String newValue, String oldValue) {
        // For example, newValue "" with oldValue "Ann" returns false, so copyChangedFields keeps
        // "Ann". newValue "Bo" returns true whatever oldValue holds, even when it equals "Bo".
        return !TextUtils.isEmpty(newValue);
    }

    /**
     * The file moves happen on the calling thread, but each row update is queued on a worker
     * thread, so the method returns before the rows are written. Only cards whose userId is null
     * or empty are touched.
     */
    public void moveCardItems(ArrayList<CardItem> cards) {
        for (CardItem c : cards) {
            if (!TextUtils.isEmpty(c.userId)) {
                // A card that already has a userId is left as it is, files and row both.
                continue;
            }
            ContentValues values = new ContentValues();
            // The id is copied into a final local, and a fresh ContentValues is made for each
            // card, so every queued Runnable captures its own card's id and values.
            final long id = c.id;
            // A time of 0 or below means this side has no image, so no files are moved. The source
            // is the data and preview directories for user id 1L. For time 12345,
            // "<userDataDir(1)>/12345.png" goes to getFrontImagePath(12345) and the preview file
            // goes to getBackImagePath(12345).
            if (c.time > 0) {
                String frontSrc = CardDatabase.getInstance().getUserDataDir(1L) + File.separator + c.time + ".png";
                String backSrc = CardDatabase.getInstance().getUserPreviewDir(1L) + File.separator + c.time + ".png";
                CommonUtils.moveFile(frontSrc, getFrontImagePath(c.time));
                CommonUtils.moveFile(backSrc, getBackImagePath(c.time));
            }
            // The same move is repeated for the second timestamp, with the same 0-or-below skip.
            if (c.backTime > 0) {
                String frontSrc = CardDatabase.getInstance().getUserDataDir(1L) + File.separator + c.backTime + ".png";
                String backSrc = CardDatabase.getInstance().getUserPreviewDir(1L) + File.separator + c.backTime + ".png";
                CommonUtils.moveFile(frontSrc, getFrontImagePath(c.backTime));
                CommonUtils.moveFile(backSrc, getBackImagePath(c.backTime));
            }
            // The two timestamps and the current user's ids are written back, so the card moves
            // to the user once.
            values.put("time", c.time);
            values.put("backTime", c.backTime);
            // The user and org ids are read from the singleton now, on the calling thread, and not
            // when the Runnable runs.
            values.put("userId", CardDatabase.getInstance().getUserId());
            values.put("orgId", CardDatabase.getInstance().getOrgId());
            LogUtil.logError("moveCardItem " + c);
            ThreadUtil.runOnWorkerThread(new Runnable() {
                @Override
                public void run() {
                    // Updates the single row whose _id matches, with only the four columns put
                    // above.
                    CardDatabase.getInstance().update(values, "_id=?", new String[]{String.valueOf(id)});
                }
            });
        }
    }

    /**
     * Merges newCard into oldCard in place, and newCard is not changed. A field is copied only
     * when its new value is non-empty, so blanks in newCard never erase data. Fields not handled
     * here stay as oldCard had them. These include date, time, backTime, state, cardType, sfId,
     * the other* address parts, imageId, cid, the *Pos arrays and customFields.
     */
    public void copyChangedFields(CardItem newCard, CardItem oldCard) {

        if (hasValue(newCard.name, oldCard.name)) {
            // pinyinName travels with name without its own check. If newCard has name "Li" and an
            // empty pinyinName, oldCard gets "Li" and an empty pinyinName.
            oldCard.name = newCard.name;
            oldCard.pinyinName = newCard.pinyinName;
        }

        if (hasValue(newCard.firstName, oldCard.firstName)) {
            oldCard.firstName = newCard.firstName;
        }

        if (hasValue(newCard.middleName, oldCard.middleName)) {
            oldCard.middleName = newCard.middleName;
        }

        if (hasValue(newCard.lastName, oldCard.lastName)) {
            oldCard.lastName = newCard.lastName;
            // headChar likewise follows lastName unchecked, so it is replaced whenever lastName
            // is, even with an empty value.
            oldCard.headChar = newCard.headChar;
        }

        if (hasValue(newCard.title, oldCard.title)) {
            oldCard.title = newCard.title;
        }

        if (hasValue(newCard.company, oldCard.company)) {
            oldCard.company = newCard.company;
        }

        if (hasValue(newCard.phone, oldCard.phone)) {
            oldCard.phone = newCard.phone;
        }

        if (hasValue(newCard.email, oldCard.email)) {
            oldCard.email = newCard.email;
        }

        if (hasValue(newCard.workPhone, oldCard.workPhone)) {
            oldCard.workPhone = newCard.workPhone;
        }

        if (hasValue(newCard.homePhone, oldCard.homePhone)) {
            oldCard.homePhone = newCard.homePhone;
        }

        if (hasValue(newCard.assistantPhone, oldCard.assistantPhone)) {
            oldCard.assistantPhone = newCard.assistantPhone;
        }

        if (hasValue(newCard.address, oldCard.address)) {
            oldCard.address = newCard.address;
        }

        if (hasValue(newCard.website, oldCard.website)) {
            oldCard.website = newCard.website;
        }

        if (hasValue(newCard.nickName, oldCard.nickName)) {
            oldCard.nickName = newCard.nickName;
        }

        if (hasValue(newCard.salutation, oldCard.salutation)) {
            oldCard.salutation = newCard.salutation;
        }

        if (hasValue(newCard.leadSource, oldCard.leadSource)) {
            oldCard.leadSource = newCard.leadSource;
        }

        if (hasValue(newCard.otherPhone, oldCard.otherPhone)) {
            oldCard.otherPhone = newCard.otherPhone;
        }

        if (hasValue(newCard.fax, oldCard.fax)) {
            oldCard.fax = newCard.fax;
        }

        if (hasValue(newCard.country, oldCard.country)) {
            oldCard.country = newCard.country;
        }

        if (hasValue(newCard.province, oldCard.province)) {
            oldCard.province = newCard.province;
        }

        if (hasValue(newCard.city, oldCard.city)) {
            oldCard.city = newCard.city;
        }

        if (hasValue(newCard.street, oldCard.street)) {
            oldCard.street = newCard.street;
        }

        if (hasValue(newCard.postcode, oldCard.postcode)) {
            oldCard.postcode = newCard.postcode;
        }

        if (hasValue(newCard.mailingCountry, oldCard.mailingCountry)) {
            oldCard.mailingCountry = newCard.mailingCountry;
        }

        if (hasValue(newCard.mailingProvince, oldCard.mailingProvince)) {
            oldCard.mailingProvince = newCard.mailingProvince;
        }

        if (hasValue(newCard.mailingCity, oldCard.mailingCity)) {
            oldCard.mailingCity = newCard.mailingCity;
        }

        if (hasValue(newCard.mailingStreet, oldCard.mailingStreet)) {
            oldCard.mailingStreet = newCard.mailingStreet;
        }

        if (hasValue(newCard.mailingPostCode, oldCard.mailingPostCode)) {
            oldCard.mailingPostCode = newCard.mailingPostCode;
        }

        if (hasValue(newCard.department, oldCard.department)) {
            oldCard.department = newCard.department;
        }

        // The account and campaign links follow the same rule, so an edit can set them but never
        // clear them.
        if (hasValue(newCard.accountId, oldCard.accountId)) {
            oldCard.accountId = newCard.accountId;
        }

        if (hasValue(newCard.campaignId, oldCard.campaignId)) {
            oldCard.campaignId = newCard.campaignId;
        }

        if (hasValue(newCard.campaignStatus, oldCard.campaignStatus)) {
            oldCard.campaignStatus = newCard.campaignStatus;
        }


    }

    /**
     * Reads the row with _id equal to card.id into card, synchronously; loadCard calls it on a
     * worker thread. Any exception is caught and only printed, so the caller cannot tell success
     * from failure except through card.loaded.
     */
    public void loadCardItem(CardItem card) {
        // If query returns null, the first getColumnIndexOrThrow throws a NullPointerException,
        // which the outer catch absorbs. The null check in finally keeps close from failing in
        // that case.
        Cursor cursor = CardDatabase.getInstance().query(null, "_id=?",
                new String[]{String.valueOf(card.id)}, null);
        try {
            // Every fixed column index is resolved before any field is assigned. A column missing
            // from the cursor throws IllegalArgumentException here and leaves card completely
            // unchanged.
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int pinyinNameIndex = cursor.getColumnIndexOrThrow("pinyinName");
            int firstNameIndex = cursor.getColumnIndexOrThrow("firstName");
            int headNameIndex = cursor.getColumnIndexOrThrow("headChar");
            int lastNameIndex = cursor.getColumnIndexOrThrow("lastName");
            int titleIndex = cursor.getColumnIndexOrThrow("title");
            int companyIndex = cursor.getColumnIndexOrThrow("company");
            int dateIndex = cursor.getColumnIndexOrThrow("date");
            int timeIndex = cursor.getColumnIndexOrThrow("time");
            int backTimeIndex = cursor.getColumnIndexOrThrow("backTime");
            int stateIndex = cursor.getColumnIndexOrThrow("state");
            int phoneIndex = cursor.getColumnIndexOrThrow("phone");
            int emailIndex = cursor.getColumnIndexOrThrow("email");
            int typeIndex = cursor.getColumnIndexOrThrow("cardType");
            int vcardIdIndex = cursor.getColumnIndexOrThrow("vcardId");
            int sfIdIndex = cursor.getColumnIndexOrThrow("sfId");
            int workPhoneIndex = cursor.getColumnIndexOrThrow("workPhone");
            int homePhoneIndex = cursor.getColumnIndexOrThrow("homePhone");
            int assistantPhoneIndex = cursor.getColumnIndexOrThrow("assistantPhone");
            int addressIndex = cursor.getColumnIndexOrThrow("address");
            int websiteIndex = cursor.getColumnIndexOrThrow("website");
            int nickNameIndex = cursor.getColumnIndexOrThrow("nickName");
            int salutationIndex = cursor.getColumnIndexOrThrow("salutation");
            int leadSourceIndex = cursor.getColumnIndexOrThrow("leadSource");
            int otherPhoneIndex = cursor.getColumnIndexOrThrow("otherPhone");
            int faxIndex = cursor.getColumnIndexOrThrow("fax");
            int countryIndex = cursor.getColumnIndexOrThrow("country");
            int provinceIndex = cursor.getColumnIndexOrThrow("province");
            int cityIndex = cursor.getColumnIndexOrThrow("city");
            int streetIndex = cursor.getColumnIndexOrThrow("street");
            int postCodeIndex = cursor.getColumnIndexOrThrow("postcode");

            int mailingCountryIndex = cursor.getColumnIndexOrThrow("mailingCountry");
            int mailingProvinceIndex = cursor.getColumnIndexOrThrow("mailingProvince");
            int mailingCityIndex = cursor.getColumnIndexOrThrow("mailingCity");
            int mailingStreetIndex = cursor.getColumnIndexOrThrow("mailingStreet");
            int otherCountryIndex = cursor.getColumnIndexOrThrow("otherCountry");
            int otherCityIndex = cursor.getColumnIndexOrThrow("otherCity");
            int otherProvinceIndex = cursor.getColumnIndexOrThrow("otherProvince");
            int otherStreetIndex = cursor.getColumnIndexOrThrow("otherStreet");
            int otherPostCodeIndex = cursor.getColumnIndexOrThrow("otherPostCode");
            int mailingPostCodeIndex = cursor.getColumnIndexOrThrow("mailingPostCode");

            int departmentIndex = cursor.getColumnIndexOrThrow("department");
            int accountIdIndex = cursor.getColumnIndexOrThrow("accountId");
            int campaignIdIndex = cursor.getColumnIndexOrThrow("campaignId");
            int campaignStatusIndex = cursor.getColumnIndexOrThrow("campaignStatus");
            int imageIdIndex = cursor.getColumnIndexOrThrow("imageId");
            int cidIndex = cursor.getColumnIndexOrThrow("cid");
            int editIndex = cursor.getColumnIndexOrThrow("isEdit");
            int failIndex = cursor.getColumnIndexOrThrow("failMessage");

            int fullNamePos = cursor.getColumnIndexOrThrow("fullNamePos");
            int companyPos = cursor.getColumnIndexOrThrow("companyPos");
            int departmentPos = cursor.getColumnIndexOrThrow("departmentPos");
            int titlePos = cursor.getColumnIndexOrThrow("titlePos");
            int addressPos = cursor.getColumnIndexOrThrow("addressPos");
            int nickNamePos = cursor.getColumnIndexOrThrow("nickNamePos");
            int phonePos = cursor.getColumnIndexOrThrow("phonePos");
            int homePhonePos = cursor.getColumnIndexOrThrow("homePhonePos");
            int workPhonePos = cursor.getColumnIndexOrThrow("workPhonePos");
            int assistantPhonePos = cursor.getColumnIndexOrThrow("assistantPhonePos");
            int otherPhonePos = cursor.getColumnIndexOrThrow("otherPhonePos");
            int faxPos = cursor.getColumnIndexOrThrow("faxPos");
            int websitePos = cursor.getColumnIndexOrThrow("websitePos");
            int emailPos = cursor.getColumnIndexOrThrow("emailPos");


            // On a fresh cursor this moves to the first row, and at most that one row is read. An
            // empty result skips the block, leaving card untouched and loaded false.
            if (cursor.moveToNext()) {
                card.name = cursor.getString(nameIndex);
                card.pinyinName = cursor.getString(pinyinNameIndex);
                card.firstName = cursor.getString(firstNameIndex);
                // middleName is the one index resolved inline. If that column were absent, the
                // throw would come after name, pinyinName and firstName were already assigned,
                // leaving card partly filled and not marked loaded.
                card.middleName = cursor.getString(cursor.getColumnIndexOrThrow("middleName"));
                card.lastName = cursor.getString(lastNameIndex);
                card.headChar = cursor.getString(headNameIndex);
                card.title = cursor.getString(titleIndex);
                card.company = cursor.getString(companyIndex);
                card.date = cursor.getString(dateIndex);
                card.time = cursor.getLong(timeIndex);
                card.backTime = cursor.getLong(backTimeIndex);
                card.state = cursor.getLong(stateIndex);
                card.phone = cursor.getString(phoneIndex);
                card.email = cursor.getString(emailIndex);
                card.cardType = cursor.getString(typeIndex);
                card.vcardId = cursor.getString(vcardIdIndex);
                card.sfId = cursor.getString(sfIdIndex);
                card.workPhone = cursor.getString(workPhoneIndex);
                card.homePhone = cursor.getString(homePhoneIndex);
                card.assistantPhone = cursor.getString(assistantPhoneIndex);
                card.address = cursor.getString(addressIndex);
                card.website = cursor.getString(websiteIndex);
                card.nickName = cursor.getString(nickNameIndex);
                card.salutation = cursor.getString(salutationIndex);
                card.leadSource = cursor.getString(leadSourceIndex);
                card.otherPhone = cursor.getString(otherPhoneIndex);
                card.fax = cursor.getString(faxIndex);
                card.country = cursor.getString(countryIndex);
                card.province = cursor.getString(provinceIndex);
                card.city = cursor.getString(cityIndex);
                card.street = cursor.getString(streetIndex);
                card.postcode = cursor.getString(postCodeIndex);

                card.mailingCountry = cursor.getString(mailingCountryIndex);
                card.mailingProvince = cursor.getString(mailingProvinceIndex);
                card.mailingCity = cursor.getString(mailingCityIndex);
                card.mailingStreet = cursor.getString(mailingStreetIndex);
                card.otherCountry = cursor.getString(otherCountryIndex);
                card.otherCity = cursor.getString(otherCityIndex);
                card.otherProvince = cursor.getString(otherProvinceIndex);
                card.otherStreet = cursor.getString(otherStreetIndex);
                card.otherPostCode = cursor.getString(otherPostCodeIndex);
                card.mailingPostCode = cursor.getString(mailingPostCodeIndex);

                card.department = cursor.getString(departmentIndex);
                card.accountId = cursor.getString(accountIdIndex);
                card.campaignId = cursor.getString(campaignIdIndex);
                card.campaignStatus = cursor.getString(campaignStatusIndex);
                card.imageId = cursor.getString(imageIdIndex);
                card.cid = cursor.getString(cidIndex);
                // Only a stored 1 counts as edited, so 0 or 2 both give false.
                // updateCardInDatabase writes 1 or 0 to match.
                card.isEdit = cursor.getLong(editIndex) == 1;
                // loaded is set before the remaining fields. Because the custom-field block
                // catches its own errors, a failure there still leaves the card marked loaded with
                // customFields partly filled.
                card.loaded = true;

                // orgId and userId come from the current session rather than from the row, so a
                // loaded card carries the current user's ids. updateCardInDatabase later writes
                // them back.
                card.orgId = CardDatabase.getInstance().getOrgId();
                card.userId = CardDatabase.getInstance().getUserId();
                card.failMessage = cursor.getString(failIndex);

                // The position arrays are stored as strings and decoded with parsePos.
                // updateCardInDatabase encodes them with intArrayToString, which must stay
                // compatible.
                card.fullNamePos = CommonUtils.parsePos(cursor.getString(fullNamePos));
                card.companyPos = CommonUtils.parsePos(cursor.getString(companyPos));
                card.departmentPos = CommonUtils.parsePos(cursor.getString(departmentPos));
                card.titlePos = CommonUtils.parsePos(cursor.getString(titlePos));
                card.addressPos = CommonUtils.parsePos(cursor.getString(addressPos));
                card.nickNamePos = CommonUtils.parsePos(cursor.getString(nickNamePos));
                card.phonePos = CommonUtils.parsePos(cursor.getString(phonePos));
                card.homePhonePos = CommonUtils.parsePos(cursor.getString(homePhonePos));
                card.workPhonePos = CommonUtils.parsePos(cursor.getString(workPhonePos));
                card.assistantPhonePos = CommonUtils.parsePos(cursor.getString(assistantPhonePos));
                card.otherPhonePos = CommonUtils.parsePos(cursor.getString(otherPhonePos));
                card.faxPos = CommonUtils.parsePos(cursor.getString(faxPos));
                card.websitePos = CommonUtils.parsePos(cursor.getString(websitePos));
                card.emailPos = CommonUtils.parsePos(cursor.getString(emailPos));
                try {
                    // Only the exact string "Contact" selects the contact field names. null or any
                    // other type, including "contact", uses the lead field names.
                    boolean isContactType = "Contact".equals(card.cardType);
                    // The map is cleared first so values from an earlier load or from the other
                    // card type do not remain.
                    card.customFields.clear();
                    List<String> list = isContactType ? CardDatabase.getInstance().getContactFieldNames() : CardDatabase.getInstance().getLeadFieldNames();
                    for (String key : list) {
                        // getColumnIndex returns -1 instead of throwing, so a configured field
                        // name with no matching column is simply skipped, unlike the fixed columns
                        // above.
                        int index = cursor.getColumnIndex(key);
                        LogUtil.logError("loadCardItem name = " + key + " index = " + index);
                        if (index != -1) {
                            card.customFields.put(key, cursor.getString(index));
                            LogUtil.logError("loadCardItem name = " + key + " value = " + card.customFields.get(key));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                LogUtil.logError("loadCardItem " + card);
            }
        } catch (Exception e) {
            // Swallowed after printing. card keeps whatever was assigned before the failure.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closing in finally releases the cursor on success, on an empty result and on
                // every caught exception.
                cursor.close();
            }
        }
    }

    /**
     * Builds ContentValues covering the card's stored fields, plus the current session's userId
     * and orgId, then updates the row matching card.id on a worker thread. It writes the other*
     * address parts and the positions that copyChangedFields never touches, so whatever the card
     * holds for them is written back.
     */
    public void updateCardInDatabase(CardItem card) {
        ContentValues values = new ContentValues();
        // The id is copied into a final local for the Runnable. values is filled now, on the
        // calling thread, so changes made to card after this method returns are not part of this
        // write.
        final long id = card.id;
        CommonUtils.putValue(values, "userId", CardDatabase.getInstance().getUserId());
        CommonUtils.putValue(values, "orgId", CardDatabase.getInstance().getOrgId());
        CommonUtils.putValue(values, "name", card.name);
        CommonUtils.putValue(values, "firstName", card.firstName);
        CommonUtils.putValue(values, "middleName", card.middleName);
        CommonUtils.putValue(values, "lastName", card.lastName);
        CommonUtils.putValue(values, "pinyinName", card.pinyinName);
        CommonUtils.putValue(values, "headChar", card.headChar);
        CommonUtils.putValue(values, "title", card.title);
        CommonUtils.putValue(values, "company", card.company);
        CommonUtils.putValue(values, "date", card.date);
        CommonUtils.putValue(values, "phone", card.phone);
        CommonUtils.putValue(values, "email", card.email);
        // Numeric columns are put directly rather than through CommonUtils.putValue.
        values.put("time", card.time);
        values.put("backTime", card.backTime);
        values.put("state", card.state);
        // Stored as 1 or 0, the form loadCardItem reads back with == 1.
        values.put("isEdit", card.isEdit ? 1 : 0);
        CommonUtils.putValue(values, "sfId", card.sfId);
        CommonUtils.putValue(values, "vcardId", card.vcardId);
        CommonUtils.putValue(values, "cardType", card.cardType);

        CommonUtils.putValue(values, "workPhone", card.workPhone);
        CommonUtils.putValue(values, "homePhone", card.homePhone);
        CommonUtils.putValue(values, "assistantPhone", card.assistantPhone);
        CommonUtils.putValue(values, "address", card.address);
        CommonUtils.putValue(values, "website", card.website);
        CommonUtils.putValue(values, "nickName", card.nickName);
        CommonUtils.putValue(values, "salutation", card.salutation);
        CommonUtils.putValue(values, "leadSource", card.leadSource);
        CommonUtils.putValue(values, "otherPhone", card.otherPhone);
        CommonUtils.putValue(values, "fax", card.fax);

        CommonUtils.putValue(values, "country", card.country);
        CommonUtils.putValue(values, "province", card.province);
        CommonUtils.putValue(values, "city", card.city);
        CommonUtils.putValue(values, "street", card.street);
        CommonUtils.putValue(values, "postcode", card.postcode);

        CommonUtils.putValue(values, "mailingCountry", card.mailingCountry);
        CommonUtils.putValue(values, "mailingProvince", card.mailingProvince);
        CommonUtils.putValue(values, "mailingCity", card.mailingCity);
        CommonUtils.putValue(values, "mailingStreet", card.mailingStreet);

        CommonUtils.putValue(values, "otherCountry", card.otherCountry);
        CommonUtils.putValue(values, "otherCity", card.otherCity);
        CommonUtils.putValue(values, "otherProvince", card.otherProvince);
        CommonUtils.putValue(values, "otherStreet", card.otherStreet);
        CommonUtils.putValue(values, "otherPostCode", card.otherPostCode);

        CommonUtils.putValue(values, "mailingPostCode", card.mailingPostCode);
        CommonUtils.putValue(values, "department", card.department);
        CommonUtils.putValue(values, "accountId", card.accountId);
        CommonUtils.putValue(values, "campaignId", card.campaignId);
        CommonUtils.putValue(values, "campaignStatus", card.campaignStatus);

        CommonUtils.putValue(values, "cid", card.cid);
        CommonUtils.putValue(values, "failMessage", card.failMessage);
        // Each position array is encoded with intArrayToString, the counterpart of the parsePos
        // decoding in loadCardItem.
        CommonUtils.putValue(values, "fullNamePos", CommonUtils.intArrayToString(card.fullNamePos));
        CommonUtils.putValue(values, "companyPos", CommonUtils.intArrayToString(card.companyPos));
        CommonUtils.putValue(values, "departmentPos", CommonUtils.intArrayToString(card.departmentPos));

        CommonUtils.putValue(values, "titlePos", CommonUtils.intArrayToString(card.titlePos));
        CommonUtils.putValue(values, "addressPos", CommonUtils.intArrayToString(card.addressPos));
        CommonUtils.putValue(values, "nickNamePos", CommonUtils.intArrayToString(card.nickNamePos));
        CommonUtils.putValue(values, "phonePos", CommonUtils.intArrayToString(card.phonePos));
        CommonUtils.putValue(values, "homePhonePos", CommonUtils.intArrayToString(card.homePhonePos));

        CommonUtils.putValue(values, "workPhonePos", CommonUtils.intArrayToString(card.workPhonePos));
        CommonUtils.putValue(values, "assistantPhonePos", CommonUtils.intArrayToString(card.assistantPhonePos));
        CommonUtils.putValue(values, "otherPhonePos", CommonUtils.intArrayToString(card.otherPhonePos));
        CommonUtils.putValue(values, "faxPos", CommonUtils.intArrayToString(card.faxPos));
        CommonUtils.putValue(values, "websitePos", CommonUtils.intArrayToString(card.websitePos));
        CommonUtils.putValue(values, "emailPos", CommonUtils.intArrayToString(card.emailPos));

        // The field list is chosen the same way as in loadCardItem, exact "Contact" or else lead.
        // A key missing from customFields gives null from get, and that null is what goes to
        // putValue.
        boolean isContactType = "Contact".equals(card.cardType);
        List<String> list = isContactType ? CardDatabase.getInstance().getContactFieldNames() : CardDatabase.getInstance().getLeadFieldNames();
        for (String key : list) {
            CommonUtils.putValue(values, key, card.customFields.get(key));
            LogUtil.logError("updateCardInDatabase name = " + key + " value = " + card.customFields.get(key));
        }


        LogUtil.logError("updateCardInDatabase " + card);
        // The write is queued, so a read of the same row right after this call may still see the
        // old values.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                CardDatabase.getInstance().update(values, "_id=?", new String[]{String.valueOf(id)});
            }
        });
    }
}
