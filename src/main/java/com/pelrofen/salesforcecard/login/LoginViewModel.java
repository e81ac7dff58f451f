/*
 * Android ViewModel that handles sign-in, session restore and data sync. It sends requests through
 * the CardDatabase singleton, parses the JSON replies, and mirrors the results (form fields, form
 * sets, campaigns, accounts, cards and translations) into both CardDatabase's in-memory lists and
 * its tables. A fresh sign-in runs fetchToken, then login, then loadUser or addUserToDatabase,
 * then fetchUserInfo, fetchUserPermission and downloadVcard. restoreSession instead rebuilds the
 * session from the users table and the cached tables. Outcomes reach observers through the
 * LiveData fields, and initialize must run before any method that touches the database field.
 */
package com.pelrofen.salesforcecard.login;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.Account;
import com.pelrofen.salesforcecard.model.CampaignItem;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.FormField;
import com.pelrofen.salesforcecard.model.FormSet;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.AppPreferences;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginViewModel extends ViewModel {
    /**
     * CardDatabase singleton assigned by initialize. It is null until then, so every method that
     * reads it throws NullPointerException if initialize has not run yet.
     */
    private CardDatabase database;
    /**
     * Set to true by switchLanguage once loadLanguages has rebuilt the translation map for the
     * newly chosen language. Unlike the other outputs it is a plain MutableLiveData, so observers
     * see the last value again on re-subscription.
     */
    private MutableLiveData<Boolean> languageLoaded = new MutableLiveData<>();
    /**
     * Outcome of the sign-in chain. It receives false from fetchToken, login or downloadVcard on
     * their failure paths, and true only when downloadVcard applies a reply with notifyResult set.
     * restoreSession's background download passes notifyResult false and never posts here.
     */
    private SingleLiveData<Boolean> vcardDownloaded = new SingleLiveData<>();
    /**
     * Posted true as the last step of restoreSession after the cached lists are reloaded. This
     * happens whether or not a user is logged in, and also after a cursor error has been caught
     * and printed.
     */
    private SingleLiveData<Boolean> loginFinished = new SingleLiveData<>();
    /**
     * Posted by fetchCcToken: true only when the reply parsed and the new token and expiry were
     * stored, false on a non-200 status or a parse error. A network failure posts nothing.
     */
    private SingleLiveData<Boolean> ccTokenReady = new SingleLiveData<>();
    /**
     * Posted true by uploadAccount only when the body code is 200, after the new id has been
     * written into the Account. Every other outcome posts nothing.
     */
    private SingleLiveData<Boolean> accountUploaded = new SingleLiveData<>();
    /**
     * Per-card result of uploadVcard, published through postUploadResult. 0 is a new Lead, 1 an
     * edited Lead, 2 a new card of any other type, 3 an edited card of any other type, and 4 every
     * failure path.
     */
    private SingleLiveData<Integer> uploadResult = new SingleLiveData<>();
    private SingleLiveData<Boolean> feedbackSent = new SingleLiveData<>();
    private SingleLiveData<Boolean> clientReady = new SingleLiveData<>();
    /**
     * Status channel shared by many calls. 0 or 1 come from updateSyncStatus and the bulk uploads.
     * 2 comes from a 1004 code in fetchUserInfo or either account search. 3 is a 1003 code from a
     * bulk upload, 4 an HTTP 200 from requestQuote, and 5 or 6 come from uploadVcard error codes.
     */
    private SingleLiveData<Integer> uploadStatus = new SingleLiveData<>();
    /**
     * At most three accounts from accountSearch, posted only when at least one hit came back.
     */
    private SingleLiveData<ArrayList<Account>> accountSearchResults = new SingleLiveData<>();
    /**
     * Every hit from accountSearchString, posted even when the list is empty.
     */
    private SingleLiveData<ArrayList<Account>> accountSearchStringResults = new SingleLiveData<>();
    /**
     * Active campaigns from campaignSearch. These items are built for display only and are not
     * added to the cached campaign list.
     */
    private SingleLiveData<ArrayList<CampaignItem>> campaignSearchResults = new SingleLiveData<>();
    /**
     * Last timestamp handed to a downloaded card, shared by the lead and contact loops of
     * downloadVcard. Each card takes max(now, lastCardTime + 2): with now at 1000 and lastCardTime
     * at 1000, the next card gets 1002 and its back image 1003, and the card after that gets 1004
     * even if the clock has not moved.
     */
    private long lastCardTime;
    /**
     * Held only in this ViewModel and passed to uploadGmailVcards. It is not written to the users
     * table by this code, and null or empty counts as absent in hasGmailToken.
     */
    private String gmailToken;
    /**
     * Same role as gmailToken, for uploadOutlookVcards and hasOutlookToken.
     */
    private String outlookToken;
    /**
     * Filled by fetchClientInfo. Both product and sandbox stay null until a reply with the product
     * key has parsed.
     */
    private String product;
    private String sandbox;
    /**
     * Message from the most recent uploadVcard reply whose body code was not 200. A later
     * successful upload does not clear it.
     */
    private String errorMessage;
    /**
     * List owned by this ViewModel. setPendingContacts refills it in place, so a reference taken
     * from getPendingContacts stays the same object and sees later replacements.
     */
    private ArrayList<CardItem> pendingContacts = new ArrayList<>();

    /**
     * Must run before anything else. It sets the database field, hands CardDatabase the context,
     * then applies the interface language saved in AppPreferences so the first translation lookups
     * use it.
     */
    public void initialize(Context context) {
        database = CardDatabase.getInstance();
        database.init(context);
        database.setLanguage(AppPreferences.getInterfaceLanguage(context));
    }

    public MutableLiveData<Boolean> getLanguageLoaded() {
        return languageLoaded;
    }

    public SingleLiveData<Boolean> getVcardDownloaded() {
        return vcardDownloaded;
    }

    public SingleLiveData<Boolean> getLoginFinished() {
        return loginFinished;
    }

    public SingleLiveData<Boolean> getCcTokenReady() {
        return ccTokenReady;
    }

    public SingleLiveData<Boolean> getAccountUploaded() {
        return accountUploaded;
    }

    public SingleLiveData<Integer> getUploadResult() {
        return uploadResult;
    }

    public SingleLiveData<Boolean> getFeedbackSent() {
        return feedbackSent;
    }

    public SingleLiveData<Boolean> getClientReady() {
        return clientReady;
    }

    public SingleLiveData<Integer> getUploadStatus() {
        return uploadStatus;
    }

    public SingleLiveData<ArrayList<Account>> getAccountSearchResults() {
        return accountSearchResults;
    }

    public SingleLiveData<ArrayList<Account>> getAccountSearchStringResults() {
        return accountSearchStringResults;
    }

    public SingleLiveData<ArrayList<CampaignItem>> getCampaignSearchResults() {
        return campaignSearchResults;
    }

    /**
     * A current language id of zero or less takes the network path, which rebuilds the language
     * table and translations from the server. Otherwise translations are rebuilt from the cached
     * language table for the current language, with no request.
     */
    public void refreshLanguages() {
        if (database.getCurrentLanguageId() <= 0) {
            fetchLanguageSettings();
        } else {
            loadLanguages(database.getLanguage());
        }
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Uses setValue, the main-thread form in LiveData, so this must be called on the main thread.
     * The network callbacks in this class use postValue instead.
     */
    public void setUploadStatus(int status) {
        uploadStatus.setValue(status);
    }

    /**
     * Stores the choice first, so the getLanguage calls made during the rebuild already return it.
     * The rebuild is handed to ThreadUtil, and the finish is signalled with postValue, which
     * LiveData accepts from any thread.
     */
    public void switchLanguage(final String language) {
        database.setLanguage(language);
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                loadLanguages(language);
                languageLoaded.postValue(true);
            }
        });
    }

    /**
     * Maps each row's name column to the column named by language; with language "fr", every name
     * maps to its fr text. An unknown language makes getColumnIndexOrThrow throw before
     * clearTranslations runs, so the previous map is kept. The exception is printed, not rethrown.
     */
    public void loadLanguages(String language) {
        final String[] fromColumn = new String[]{"name", language};
        Cursor cursor = database.queryLanguages(null, null, null, null);
        try {
            int nameIndex = cursor.getColumnIndexOrThrow(fromColumn[0]);
            int translatedIndex = cursor.getColumnIndexOrThrow(fromColumn[1]);
            // Cleared only after both column lookups succeeded, so a bad column name never leaves
            // the map empty.
            database.clearTranslations();
            while (cursor.moveToNext()) {
                String name = cursor.getString(nameIndex);
                String translated = cursor.getString(translatedIndex);
                database.putTranslation(name, translated);
                LogUtil.logError("loadLanguage name = " + name + " " + translated);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public ArrayList<Account> getAccounts() {
        return database.getAccounts();
    }

    public ArrayList<FormField> getContactFields() {
        return database.getContactFields();
    }

    public ArrayList<CampaignItem> getCampaigns() {
        return database.getCampaigns();
    }

    public ArrayList<FormField> getLeadFields() {
        return database.getLeadFields();
    }

    public ArrayList<FormField> getAccountFields() {
        return database.getAccountFields();
    }

    public ArrayList<FormSet> getLeadFormSets() {
        return database.getLeadFormSets();
    }

    public ArrayList<FormSet> getContactFormSets() {
        return database.getContactFormSets();
    }

    public ArrayList<String> getCountryCodes() {
        return database.getCountryCodes();
    }

    public HashMap<String, ArrayList<String>> getPickListValues() {
        return database.getPickListValues();
    }

    /**
     * Returns the text stored by loadLanguages, fetchLanguageSettings or the page_conf branch of
     * downloadVcard for this key.
     */
    public String translate(String key) {
        return database.getTranslation(key);
    }

    /**
     * Requests language settings. On HTTP 200 it may replace the form fields and form sets, then
     * rewrites the language rows and the in-memory translations. Network failures and bad bodies
     * are only logged, so callers get no signal either way.
     */
    public void fetchLanguageSettings() {
        database.requestLanguageSetting(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getLanguageSetting onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so both branches can log it. An OkHttp
                // response body can be consumed only once, so it is kept in this local.
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        try {
                            // Form settings from this reply are applied only while logged out; a
                            // logged-in user keeps the fields that downloadVcard loaded. The inner
                            // try lets a missing or malformed form block fail without skipping the
                            // translations below.
                            if (!database.isLogin()) {
                                // Load sf form field
                                JSONArray formField = bodyJson.getJSONArray("camcard_form_setting");
                                // form_set holds its array as a JSON string under data, so that
                                // string is parsed a second time into a JSONArray.
                                String formSetData = bodyJson.getJSONObject("form_set").optString("data");
                                JSONArray formSet = new JSONArray(formSetData);
                                saveFormSettings(formField, formSet);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // getJSONArray throws when the key is missing, so a reply without
                        // translations reaches the catch before clearTranslations and keeps the
                        // old map.
                        JSONArray translations = bodyJson.getJSONArray("camcard_language_setting");
                        database.clearTranslations();
                        for (int index = 0; index < translations.length(); index++) {
                            JSONObject translation = translations.getJSONObject(index);
                            String name = translation.optString("name");
                            String ja = translation.optString("ja");
                            String en = translation.optString("en");
                            String zh_tw = translation.optString("zh_tw");
                            String zh_cn = translation.optString("zh_cn");
                            String fr = translation.optString("fr");
                            String ko = translation.optString("ko");
                            String de = translation.optString("de");
                            String type = translation.optString("type");
                            String comment = translation.optString("comment");
                            // Each entry becomes one language-table row with all seven language
                            // columns plus type and comment. The in-memory map only takes the
                            // column for the current language.
                            ContentValues values = new ContentValues();
                            CommonUtils.putValue(values, "name", name);
                            CommonUtils.putValue(values, "ja", ja);
                            CommonUtils.putValue(values, "en", en);
                            CommonUtils.putValue(values, "zh_tw", zh_tw);
                            CommonUtils.putValue(values, "zh_cn", zh_cn);
                            CommonUtils.putValue(values, "fr", fr);
                            CommonUtils.putValue(values, "ko", ko);
                            CommonUtils.putValue(values, "de", de);
                            CommonUtils.putValue(values, "type", type);
                            CommonUtils.putValue(values, "comment", comment);
                            addLanguageToDatabase(values);
                            // Reads the column for the current language back out of the row just
                            // built. A language with no column here gets null from
                            // ContentValues.get, and that null is what is stored for the name.
                            String key = (String) values.get(database.getLanguage());
                            database.putTranslation(name, key);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("getLanguageSetting onResponse --- " + " " + response);
                LogUtil.logError("getLanguageSetting onResponse --- " + " " + body);
            }
        });
    }

    /**
     * Rebuilds the in-memory form fields from the settings array and the form sets from the second
     * array. Unlike downloadVcard it inserts no form or form set rows; its only table change is
     * through addMissingVcardColumns. A null settings array leaves everything untouched, and any
     * exception stops the rebuild where it happened.
     */
    public void saveFormSettings(JSONArray formSettings, JSONArray formSets) {
        if (formSettings == null) {
            return;
        }
        try {
            database.clearLeadFields();
            database.clearContactFields();
            database.clearAccountFields();
            database.clearLeadFieldNames();
            database.clearContactFieldNames();
            // Only entries with is_active exactly 1 are kept. optInt gives 0 for a missing key, so
            // 0, a missing flag or any other number drops the field.
            for (int index = 0; index < formSettings.length(); index++) {
                JSONObject setting = formSettings.getJSONObject(index);
                int isActive = setting.optInt("is_active");
                if (isActive == 1) {
                    FormField formField = new FormField();
                    formField.isActive = isActive == 1;
                    formField.cardType = setting.optString("cardType"); // Lead Contact...
                    formField.isDefault = setting.optInt("isDefault") == 1;
                    formField.isRequire = setting.optInt("is_require") == 1;
                    formField.label = setting.optString("label");
                    formField.name = setting.optString("name");
                    try {
                        // getJSONObject throws when field_conf is absent; the catch then keeps the
                        // top-level name and leaves the labels unset. When field_conf is present,
                        // its name replaces the top-level one.
                        JSONObject fieldConf = setting.getJSONObject("field_conf");
                        formField.name = fieldConf.optString("name");
                        formField.labelEn = fieldConf.optString("en");
                        formField.labelJa = fieldConf.optString("ja");
                        formField.labelZhTw = fieldConf.optString("zh_tw");
                        formField.labelFr = fieldConf.optString("fr");
                        formField.labelKo = fieldConf.optString("ko");
                        formField.labelDe = fieldConf.optString("de");
                        formField.labelZhCn = fieldConf.optString("zh_cn");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    formField.fieldSequence = setting.optInt("field_sequence");
                    formField.sfId = setting.optString("sfId");
                    formField.blockNumber = setting.optInt("block_number");
                    formField.version = setting.optInt("version");
                    formField.isAddable = setting.optInt("addAble") == 1;
                    formField.orgId = setting.optString("org_id");
                    formField.type = setting.optString("type");
                    formField.addressType = setting.optString("addressType");
                    formField.pickListValue = setting.optString("picklist_value");
                    formField.defaultPickValue = setting.optString("default_value");
                    // Lead and Contact fields also record their names, which later become custom
                    // columns and the keys of customFields. Account fields get no name entry, and
                    // any other cardType is dropped.
                    if ("Lead".equals(formField.cardType)) {
                        database.addLeadField(formField);
                        database.addLeadFieldName(formField.name);
                    } else if ("Contact".equals(formField.cardType)) {
                        database.addContactField(formField);
                        database.addContactFieldName(formField.name);
                    } else if ("Account".equals(formField.cardType)) {
                        database.addAccountField(formField);
                    }
                    LogUtil.logError("getFormField formField = " + formField);
                }
            }
            // The sort and removeStandard calls run after every field is added, so they see the
            // full lists. addMissingVcardColumns then reads the name lists just rebuilt.
            database.sortLeadFields();
            database.sortContactFields();
            database.removeStandardContactFields();
            database.removeStandardLeadFields();
            addMissingVcardColumns();
            // Load sf form set
            if (formSets == null) {
                return;
            }
            database.clearLeadFormSets();
            database.clearContactFormSets();
            for (int index = 0; index < formSets.length(); index++) {
                JSONObject formSetItem = formSets.getJSONObject(index);
                FormSet formSet = new FormSet();
                formSet.objectName = formSetItem.optString("objectName");
                formSet.blockNumber = formSetItem.optInt("blockNumber");
                formSet.addableFields = new ArrayList<>();
                // getJSONArray throws when addableFields is missing. The outer catch then ends the
                // whole loop, keeping the form sets added before that entry.
                JSONArray fields = formSetItem.getJSONArray("addableFields");
                for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                    formSet.addableFields.add(fields.optString(fieldIndex));
                }
                // Only Lead and Contact form sets are kept; other object names are built and
                // discarded.
                if ("Lead".equals(formSet.objectName)) {
                    database.addLeadFormSet(formSet);
                } else if ("Contact".equals(formSet.objectName)) {
                    database.addContactFormSet(formSet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gives the card table a column for each lead and contact field name that lacks one, so
     * addVcardToDatabase can store custom values under those names. Both name lists are read
     * inside the runnable, so it sees what they hold when it runs, not when it was queued.
     */
    public void addMissingVcardColumns() {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                ArrayList<String> fieldNames = database.getLeadFieldNames();
                for (String name : fieldNames) {
                    if (!database.hasVcardColumn(name)) {
                        database.addVcardColumn(name);
                    }
                }
                fieldNames = database.getContactFieldNames();
                for (String name : fieldNames) {
                    if (!database.hasVcardColumn(name)) {
                        database.addVcardColumn(name);
                    }
                }
            }
        });
    }

    /**
     * Deletes cached rows for one org and user only. The values travel as selection arguments
     * bound to the ? placeholders, so quotes in an id cannot change the SQL.
     */
    public void deleteAccounts(final String orgId, final String userId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteAccounts("orgId=? and userId=?", new String[]{orgId, userId});
            }
        });
    }

    public void deleteCampaigns(final String orgId, final String userId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteCampaigns("orgId=? and userId=?", new String[]{orgId, userId});
            }
        });
    }

    /**
     * Matches every card row of this org and user with state 2, the state given to cards that have
     * an sfId. Rows with state 3 stay. The selection has no cardType test, so contact rows with
     * state 2 match as well.
     */
    public void deleteLeads(final String orgId, final String userId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.delete("orgId=? and userId=? and state=?", new String[]{orgId, userId, String.valueOf(2L)});
            }
        });
    }

    public void deleteFormFields(final String orgId, final String userId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteFormFields("orgId=? and userId=?", new String[]{orgId, userId});
            }
        });
    }

    public void deleteFormSets(final String orgId, final String userId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteFormSets("orgId=? and userId=?", new String[]{orgId, userId});
            }
        });
    }

    /**
     * Copies into the held list rather than keeping the caller's list, so later changes to the
     * argument do not leak in. A null argument throws from addAll after the old contents are
     * already cleared.
     */
    public void setPendingContacts(ArrayList<CardItem> contacts) {
        pendingContacts.clear();
        pendingContacts.addAll(contacts);
    }

    public ArrayList<CardItem> getPendingContacts() {
        return pendingContacts;
    }

    public void postUploadResult(final Integer result) {
        // One main-thread setValue per result: postValue would merge results that arrive together.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Handler posts run in order on the main looper, so observers see results in the
                // order the callbacks arrived.
                uploadResult.setValue(result);
            }
        });
    }

    /**
     * Fetches the sync payload and applies its sections in order: language ids, form fields, form
     * sets, campaigns, accounts, leads, contacts and page translations. A list section replaces
     * the cached copy only when the reply holds a non-empty array, so an absent section keeps old
     * data. isAll sends "0" instead of "1" and also deletes state-2 cards first. notifyResult
     * decides whether vcardDownloaded hears the outcome.
     */
    public void downloadVcard(final boolean isAll, final boolean notifyResult) {
        database.downloadVcard(isAll ? "0" : "1", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("downloadVcard onFailure --- " + " " + e);
                if (notifyResult) {
                    vcardDownloaded.postValue(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("downloadVcard onResponse --- " + " " + response);
                LogUtil.logError("downloadVcard onResponse --- " + " " + body);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // Any exception while applying the sections jumps to the catch that posts
                        // false, but the sections already applied stay in place.
                        final JSONObject bodyJson = new JSONObject(body);
                        JSONObject data = bodyJson.getJSONObject("data");
                        JSONArray companies = data.optJSONArray("company");
                        if (companies != null && companies.length() > 0) {
                            JSONObject company = companies.optJSONObject(0);
                            if (company != null) {
                                // Builds up to three language ids in order, skipping zero,
                                // negative and repeated values. For example, 5, 5, 7 gives [5, 7],
                                // and 0, 4, 4 gives [4].
                                int firstLanguage = company.optInt("firstLanguage_for_android");
                                int secondLanguage = company.optInt("secondLanguage_for_android");
                                int thirdLanguage = company.optInt("otherLanguage_for_android");
                                // Runs whenever a company object is present, so a company with all
                                // three values at zero leaves the id list empty.
                                database.clearLanguageIds();
                                if (firstLanguage > 0) {
                                    database.addLanguageId(firstLanguage);
                                }
                                if (secondLanguage > 0 && !(database.getLanguageIds().contains(secondLanguage))) {
                                    database.addLanguageId(secondLanguage);
                                }
                                if (thirdLanguage > 0 && !(database.getLanguageIds().contains(thirdLanguage))) {
                                    database.addLanguageId(thirdLanguage);
                                }
                                LogUtil.logError("downloadVcard firstLanguage = " + firstLanguage + " secondLanguage = " + secondLanguage + " otherLanguage = " + thirdLanguage);
                            }
                        }
                        JSONArray fields = data.optJSONArray("form_field");
                        if (fields != null && fields.length() > 0) {
                            // Remove saved fields
                            database.clearLeadFields();
                            database.clearContactFields();
                            database.clearAccountFields();
                            database.clearLeadFieldNames();
                            database.clearContactFieldNames();
                            deleteFormFields(database.getOrgId(), database.getUserId());
                            for (int index = 0; index < fields.length(); index++) {
                                JSONObject setting = fields.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                String fieldName = setting.optString("name");
                                // Stored with the row, so an inactive CountryCode or StateCode
                                // field comes back from loadFormFields still marked inactive.
                                boolean isActive = setting.optInt("is_active") == 1;
                                // Country and state fields are kept even when inactive
                                if (!("CountryCode".equalsIgnoreCase(fieldName) || "StateCode".equalsIgnoreCase(fieldName) || isActive)) {
                                    continue;
                                }
                                FormField formField = new FormField();
                                formField.isActive = isActive;
                                formField.cardType = setting.optString("cardType"); // Lead Contact...
                                formField.isDefault = setting.optInt("isDefault") == 1;
                                formField.isRequire = setting.optInt("is_require") == 1;
                                formField.label = setting.optString("label");
                                formField.name = setting.optString("name");
                                // optJSONObject returns null for a missing field_conf, so the
                                // labels stay unset here without the exception that
                                // saveFormSettings relies on.
                                JSONObject fieldConf = setting.optJSONObject("field_conf");
                                if (fieldConf != null) {
                                    formField.name = fieldConf.optString("name");
                                    formField.labelEn = fieldConf.optString("en");
                                    formField.labelJa = fieldConf.optString("ja");
                                    formField.labelZhTw = fieldConf.optString("zh_tw");
                                    formField.labelFr = fieldConf.optString("fr");
                                    formField.labelKo = fieldConf.optString("ko");
                                    formField.labelDe = fieldConf.optString("de");
                                    formField.labelZhCn = fieldConf.optString("zh_cn");
                                }
                                formField.fieldSequence = setting.optInt("field_sequence");
                                formField.sfId = setting.optString("sfId");
                                formField.blockNumber = setting.optInt("block_number");
                                formField.version = setting.optInt("version");
                                formField.isAddable = setting.optInt("addAble") == 1;
                                formField.orgId = setting.optString("org_id");
                                formField.type = setting.optString("type");
                                formField.addressType = setting.optString("addressType");
                                formField.pickListValue = setting.optString("picklist_value");
                                formField.defaultPickValue = setting.optString("default_value");
                                if ("Lead".equals(formField.cardType)) {
                                    database.addLeadField(formField);
                                    database.addLeadFieldName(formField.name);
                                } else if ("Contact".equals(formField.cardType)) {
                                    database.addContactField(formField);
                                    database.addContactFieldName(formField.name);
                                } else if ("Account".equals(formField.cardType)) {
                                    database.addAccountField(formField);
                                }
                                // The row mirrors the object, with booleans stored as 1 or 0,
                                // which loadFormFields turns back with == 1. The org and user
                                // columns are added by addFormToDatabase from the session, not
                                // from org_id in the reply.
                                ContentValues values = new ContentValues();
                                CommonUtils.putValue(values, "cardType", formField.cardType);
                                values.put("isDefault", formField.isDefault ? 1 : 0);
                                values.put("isRequire", formField.isRequire ? 1 : 0);
                                CommonUtils.putValue(values, "name", formField.name);
                                CommonUtils.putValue(values, "label", formField.label);
                                values.put("fieldSequence", formField.fieldSequence);
                                CommonUtils.putValue(values, "sfId", formField.sfId);
                                values.put("blockNumber", formField.blockNumber);
                                values.put("version", formField.version);
                                values.put("isAddable", formField.isAddable ? 1 : 0);
                                values.put("isActive", formField.isActive ? 1 : 0);
                                CommonUtils.putValue(values, "addressType", formField.addressType);
                                CommonUtils.putValue(values, "pickListValue", formField.pickListValue);
                                CommonUtils.putValue(values, "defaultPickValue", formField.defaultPickValue);
                                CommonUtils.putValue(values, "type", formField.type);
                                CommonUtils.putValue(values, "ja", formField.labelJa);
                                CommonUtils.putValue(values, "en", formField.labelEn);
                                CommonUtils.putValue(values, "zh_tw", formField.labelZhTw);
                                CommonUtils.putValue(values, "zh_cn", formField.labelZhCn);
                                CommonUtils.putValue(values, "fr", formField.labelFr);
                                CommonUtils.putValue(values, "ko", formField.labelKo);
                                CommonUtils.putValue(values, "de", formField.labelDe);
                                addFormToDatabase(values);
                                LogUtil.logError("downloadVcard formField = " + formField);
                            }
                            // Same post-processing as saveFormSettings and loadFormFields, so all
                            // three paths leave the field lists in the same order and content.
                            database.sortLeadFields();
                            database.sortContactFields();
                            database.removeStandardContactFields();
                            database.removeStandardLeadFields();
                            addMissingVcardColumns();
                        }
                        JSONArray forms = data.optJSONArray("form_set");
                        if (forms != null && forms.length() > 0) {
                            // Remove saved form sets
                            database.clearLeadFormSets();
                            database.clearContactFormSets();
                            deleteFormSets(database.getOrgId(), database.getUserId());
                            for (int index = 0; index < forms.length(); index++) {
                                JSONObject setting = forms.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                FormSet formSet = new FormSet();
                                formSet.objectName = setting.optString("objectName"); // Lead Contact...
                                formSet.blockNumber = setting.optInt("blockNumber");
                                formSet.addableFields = new ArrayList<>();
                                JSONArray fields2 = setting.optJSONArray("addableFields");
                                if (fields2 != null) {
                                    for (int fieldIndex = 0; fieldIndex < fields2.length(); fieldIndex++) {
                                        formSet.addableFields.add(fields2.optString(fieldIndex));
                                    }
                                }
                                if ("Lead".equals(formSet.objectName)) {
                                    database.addLeadFormSet(formSet);
                                } else if ("Contact".equals(formSet.objectName)) {
                                    database.addContactFormSet(formSet);
                                }
                                ContentValues values = new ContentValues();
                                CommonUtils.putValue(values, "objectName", formSet.objectName);
                                values.put("blockNumber", formSet.blockNumber);
                                // Stores the array as JSON text, which loadFormSets parses back. A
                                // missing array is stored as the text "null"; JSONArray rejects
                                // that when loading, so that form set comes back with no addable
                                // fields.
                                CommonUtils.putValue(values, "addableFields", String.valueOf(fields2));
                                addFormSetToDatabase(values);
                            }
                        }
                        JSONArray campaigns = data.optJSONArray("campaign_data");
                        if (campaigns != null && campaigns.length() > 0) {
                            // Remove saved campaigns
                            database.clearCampaigns();
                            deleteCampaigns(database.getOrgId(), database.getUserId());
                            for (int index = 0; index < campaigns.length(); index++) {
                                JSONObject setting = campaigns.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                // optBoolean accepts a boolean or the string "true"; a numeric 1
                                // reads as false. Only campaigns flagged with a boolean-style true
                                // are kept.
                                boolean isActive = setting.optBoolean("is_active");
                                if (!isActive) {
                                    continue;
                                }
                                CampaignItem campaignItem = new CampaignItem();
                                campaignItem.isActive = isActive;
                                campaignItem.campaignId = setting.optString("sf_campaign_id");
                                campaignItem.orgId = setting.optString("org_id");
                                campaignItem.userId = setting.optString("user_id");
                                campaignItem.name = setting.optString("name");
                                campaignItem.optionalStatus = setting.optString("optionalStatus");
                                campaignItem.utm = setting.optLong("utm");
                                campaignItem.ctm = setting.optLong("ctm");
                                campaignItem.type = setting.optString("type");
                                campaignItem.isDefault = setting.optInt("is_default") == 1;
                                campaignItem.status = setting.optString("defaultStatus");
                                // Both status columns start from defaultStatus, so status and
                                // defaultStatus are equal for every downloaded campaign.
                                campaignItem.defaultStatus = campaignItem.status;
                                database.addCampaign(campaignItem);
                                ContentValues values = new ContentValues();
                                CommonUtils.putValue(values, "campaignId", campaignItem.campaignId);
                                CommonUtils.putValue(values, "name", campaignItem.name);
                                // Flags are stored as 1 or 0 because loadCampaigns reads them back
                                // with == 1.
                                values.put("is_active", campaignItem.isActive ? 1 : 0);
                                values.put("is_default", campaignItem.isDefault ? 1 : 0);
                                CommonUtils.putValue(values, "optionalStatus", campaignItem.optionalStatus);
                                values.put("utm", campaignItem.utm);
                                values.put("ctm", campaignItem.ctm);
                                CommonUtils.putValue(values, "status", campaignItem.status);
                                CommonUtils.putValue(values, "defaultStatus", campaignItem.defaultStatus);
                                CommonUtils.putValue(values, "type", campaignItem.type);
                                addCampaignToDatabase(values);
                                LogUtil.logError("downloadVcard campaign " + campaignItem);
                            }
                        }
                        JSONArray accounts = data.optJSONArray("account_data");
                        if (accounts != null && accounts.length() > 0) {
                            // Remove saved accounts
                            database.clearAccounts();
                            deleteAccounts(database.getOrgId(), database.getUserId());
                            for (int index = 0; index < accounts.length(); index++) {
                                JSONObject setting = accounts.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                Account accountItem = new Account();
                                accountItem.billingStreet = setting.optString("billingStreet");
                                accountItem.billingProvince = setting.optString("billingProvince");
                                accountItem.website = setting.optString("website");
                                accountItem.fax = setting.optString("fax");
                                accountItem.billingPostCode = setting.optString("billingPostCode");
                                accountItem.name = setting.optString("name");
                                setting.optString("user_id");
                                accountItem.shippingStreet = setting.optString("shippingStreet");
                                accountItem.shippingProvince = setting.optString("shippingProvince");
                                accountItem.shippingCountry = setting.optString("shippingCountry");
                                accountItem.shippingCity = setting.optString("shippingCity");
                                accountItem.shippingPostCode = setting.optString("shippingPostlCode");
                                accountItem.billingCity = setting.optString("billingCity");
                                accountItem.phone = setting.optString("phone");
                                accountItem.billingCountry = setting.optString("billingCountry");
                                accountItem.sfAccountId = setting.optString("sf_account_id");
                                accountItem.headChar = CommonUtils.getHeadChar(accountItem.name);
                                // addAccount appends to the in-memory list and queues a row tagged
                                // with the session's org and user.
                                addAccount(accountItem);
                                LogUtil.logError("downloadVcard accountItem = " + accountItem);
                            }
                        }
                        JSONArray contacts = data.optJSONArray("lead_data");
                        // vcardIds already taken in the current loop. A later entry with the same
                        // vcardId is skipped, so the first occurrence wins. The list is cleared
                        // before the contact loop, so a lead and a contact may share an id.
                        ArrayList<String> vcards = new ArrayList<>();
                        if (contacts != null && contacts.length() > 0) {
                            // With isAll, stored state-2 cards are deleted before the leads are
                            // added. Otherwise the new rows are added next to the old ones.
                            if (isAll) {
                                deleteLeads(database.getOrgId(), database.getUserId());
                            }
                            for (int index = 0; index < contacts.length(); index++) {
                                JSONObject setting = contacts.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                CardItem cardItem = new CardItem();
                                cardItem.cardType = "Lead";
                                // The parsed id decides the state set below: an empty result gives
                                // state 3, anything else state 2.
                                cardItem.sfId = CommonUtils.parseId(setting.optString("Id"));
                                cardItem.vcardId = setting.optString("vcardId");
                                if (vcards.contains(cardItem.vcardId)) {
                                    continue;
                                }
                                vcards.add(cardItem.vcardId);
                                cardItem.website = setting.optString("website");
                                cardItem.otherPhone = setting.optString("otherPhone");
                                cardItem.title = setting.optString("jobtitle");
                                cardItem.department = setting.optString("department");
                                cardItem.salutation = setting.optString("Salutation");
                                cardItem.email = setting.optString("email");
                                cardItem.workPhone = setting.optString("Phone"); // Work Phone
                                cardItem.firstName = setting.optString("firstName");
                                cardItem.lastName = setting.optString("lastName");
                                cardItem.middleName = setting.optString("middleName");
                                // Concatenates last, middle and first with no separator: lastName
                                // X, empty middleName and firstName Y give XY. optString returns
                                // "" for a missing key, so an absent part adds nothing.
                                cardItem.name = cardItem.lastName + cardItem.middleName + cardItem.firstName;
                                cardItem.pinyinName = CommonUtils.getPinyin(cardItem.name);
                                // headChar comes from the last name alone, while pinyinName covers
                                // the whole concatenated name.
                                cardItem.headChar = CommonUtils.getHeadChar(cardItem.lastName);
                                cardItem.province = setting.optString("province");
                                cardItem.phone = setting.optString("mobile"); // Mobile Phone
                                cardItem.fax = setting.optString("fax");
                                cardItem.street = setting.optString("street");
                                cardItem.company = setting.optString("company");
                                cardItem.city = setting.optString("city");
                                cardItem.postcode = setting.optString("postcode");
                                cardItem.leadSource = setting.optString("leadSource");
                                cardItem.country = setting.optString("country");
                                cardItem.nickName = setting.optString("nickName");
                                if (TextUtils.isEmpty(cardItem.sfId)) {
                                    cardItem.state = 3L;
                                } else {
                                    cardItem.state = 2L;
                                }
                                try {
                                    JSONObject sfImageFront = setting.optJSONObject("sfImageFront");
                                    JSONObject sfImageBack = setting.optJSONObject("sfImageBack");
                                    // This timestamp is also the image file name, see
                                    // getImagePath, so each card gets its own, two apart to leave
                                    // time + 1 for the back. The image downloads run
                                    // asynchronously, so the card row is saved before its files
                                    // exist.
                                    cardItem.time = lastCardTime = Math.max(System.currentTimeMillis(), lastCardTime + 2);
                                    // Only a present image object sets imageId, and only a back
                                    // image sets backTime. uploadVcard later looks for files only
                                    // where time or backTime is above zero.
                                    if (sfImageFront != null) {
                                        cardItem.imageId = sfImageFront.optString("id");
                                        String imagePath = getImagePath(cardItem.time);
                                        downloadImage(cardItem.imageId, imagePath);
                                    }
                                    if (sfImageBack != null) {
                                        cardItem.imageBackId = sfImageBack.optString("id");
                                        cardItem.backTime = cardItem.time + 1;
                                        String backImagePath = getImagePath(cardItem.backTime);
                                        downloadImage(cardItem.imageBackId, backImagePath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Copies each configured lead field name from the reply into
                                    // customFields, with "" for a missing key. addVcardToDatabase
                                    // then finds a value for every lead custom column.
                                    for (String fName : database.getLeadFieldNames()) {
                                        String value = setting.optString(fName);
                                        cardItem.customFields.put(fName, value);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Each card gets a new row id from addVcardToDatabase. Without
                                // isAll, a card already stored gets a second row rather than an
                                // update.
                                addVcardToDatabase(cardItem);
                            }
                        }
                        contacts = data.optJSONArray("contact_data");
                        if (contacts != null && contacts.length() > 0) {
                            // Cleared so contact duplicates are judged only against other
                            // contacts, not against the leads above.
                            vcards.clear();
                            for (int index = 0; index < contacts.length(); index++) {
                                JSONObject setting = contacts.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                CardItem cardItem = new CardItem();
                                cardItem.cardType = "Contact";
                                cardItem.sfId = CommonUtils.parseId(setting.optString("Id"));
                                cardItem.vcardId = setting.optString("vcardId");
                                if (vcards.contains(cardItem.vcardId)) {
                                    continue;
                                }
                                vcards.add(cardItem.vcardId);
                                cardItem.website = setting.optString("website");
                                cardItem.otherPhone = setting.optString("otherPhone");
                                cardItem.title = setting.optString("jobtitle");
                                cardItem.department = setting.optString("department");
                                cardItem.salutation = setting.optString("Salutation");
                                cardItem.email = setting.optString("email");
                                cardItem.workPhone = setting.optString("Phone"); // Work Phone
                                cardItem.firstName = setting.optString("firstName");
                                cardItem.lastName = setting.optString("lastName");
                                cardItem.middleName = setting.optString("middleName");
                                cardItem.name = cardItem.lastName + cardItem.middleName + cardItem.firstName;
                                cardItem.pinyinName = CommonUtils.getPinyin(cardItem.name);
                                cardItem.headChar = CommonUtils.getHeadChar(cardItem.lastName);
                                cardItem.phone = setting.optString("mobile"); // Mobile Phone
                                cardItem.fax = setting.optString("fax");
                                cardItem.company = setting.optString("company");
                                cardItem.leadSource = setting.optString("leadSource");
                                cardItem.nickName = setting.optString("nickName");
                                cardItem.accountId = setting.optString("accountId");
                                cardItem.mailingProvince = setting.optString("mailingProvince");
                                cardItem.mailingCountry = setting.optString("mailingCountry");
                                cardItem.mailingCity = setting.optString("mailingCity");
                                cardItem.mailingPostCode = setting.optString("mailingPostCode");
                                cardItem.otherProvince = setting.optString("otherProvince");
                                cardItem.otherCountry = setting.optString("otherCountry");
                                cardItem.otherCity = setting.optString("otherCity");
                                cardItem.otherStreet = setting.optString("otherStreet");
                                cardItem.otherPostCode = setting.optString("otherPostCode");
                                cardItem.mailingStreet = setting.optString("mailingStreet");
                                cardItem.homePhone = setting.optString("homePhone");
                                cardItem.assistantPhone = setting.optString("assistantPhone");
                                if (TextUtils.isEmpty(cardItem.sfId)) {
                                    cardItem.state = 3L;
                                } else {
                                    cardItem.state = 2L;
                                }
                                // Joins campaign ids and member statuses into two parallel comma
                                // lists. For example, [{c1, S1}, {c2, S2}] gives "c1,c2" and
                                // "S1,S2", so position i in one matches position i in the other.
                                // Null array entries are skipped.
                                JSONArray crmCampaigns = setting.optJSONArray("campaign");
                                if (crmCampaigns != null && crmCampaigns.length() > 0) {
                                    StringBuilder campaignsIds = new StringBuilder();
                                    StringBuilder campaignsStatus = new StringBuilder();
                                    for (int i = 0; i < crmCampaigns.length(); i++) {
                                        JSONObject crmCampaign = crmCampaigns.optJSONObject(i);
                                        if (crmCampaign == null) {
                                            continue;
                                        }
                                        String campaignId = crmCampaign.optString("campaignId");
                                        String memberStatus = crmCampaign.optString("memberStatus");
                                        if (campaignId != null && memberStatus != null) {
                                            campaignsIds.append(campaignId + ",");
                                            campaignsStatus.append(memberStatus + ",");
                                        }
                                    }
                                    // Strips the trailing comma the loop leaves; a builder that
                                    // stayed empty is left as is.
                                    if (campaignsIds.length() > 0) {
                                        campaignsIds.deleteCharAt(campaignsIds.length() - 1);
                                    }
                                    if (campaignsStatus.length() > 0) {
                                        campaignsStatus.deleteCharAt(campaignsStatus.length() - 1);
                                    }
                                    cardItem.campaignId = campaignsIds.toString();
                                    cardItem.campaignStatus = campaignsStatus.toString();
                                }
                                try {
                                    JSONObject sfImageFront = setting.optJSONObject("sfImageFront");
                                    JSONObject sfImageBack = setting.optJSONObject("sfImageBack");
                                    // Same timestamp rule as for leads. lastCardTime carries over
                                    // from the lead loop, so contacts continue after the last
                                    // lead's time and never reuse its image file names.
                                    cardItem.time = lastCardTime = Math.max(System.currentTimeMillis(), lastCardTime + 2);
                                    if (sfImageFront != null) {
                                        cardItem.imageId = sfImageFront.optString("id");
                                        String imagePath = getImagePath(cardItem.time);
                                        downloadImage(cardItem.imageId, imagePath);
                                    }
                                    if (sfImageBack != null) {
                                        cardItem.imageBackId = sfImageBack.optString("id");
                                        cardItem.backTime = cardItem.time + 1;
                                        String backImagePath = getImagePath(cardItem.backTime);
                                        downloadImage(cardItem.imageBackId, backImagePath);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                try {
                                    // Contacts use the contact field names, matching the column
                                    // set that addVcardToDatabase picks for cardType Contact.
                                    for (String fName : database.getContactFieldNames()) {
                                        String value = setting.optString(fName);
                                        cardItem.customFields.put(fName, value);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                addVcardToDatabase(cardItem);
                            }
                        }
                        // Replaces both the language table and the in-memory translations with the
                        // page configuration. Each row goes through addLanguageToDatabase, as in
                        // fetchLanguageSettings.
                        JSONArray config = data.optJSONArray("page_conf");
                        if (config != null && config.length() > 0) {
                            // Deletes every language row with no org or user filter, since
                            // translations are shared by all users.
                            clearPageConfig();
                            database.clearTranslations();
                            for (int index = 0; index < config.length(); index++) {
                                JSONObject setting = config.optJSONObject(index);
                                if (setting == null) {
                                    continue;
                                }
                                String name = setting.optString("name");
                                String ja = setting.optString("ja");
                                String en = setting.optString("en");
                                String zh_tw = setting.optString("zh_tw");
                                String zh_cn = setting.optString("zh_cn");
                                String fr = setting.optString("fr");
                                String ko = setting.optString("ko");
                                String de = setting.optString("de");
                                String type = setting.optString("type");
                                String comment = setting.optString("comment");
                                ContentValues values = new ContentValues();
                                CommonUtils.putValue(values, "name", name);
                                CommonUtils.putValue(values, "ja", ja);
                                CommonUtils.putValue(values, "en", en);
                                CommonUtils.putValue(values, "zh_tw", zh_tw);
                                CommonUtils.putValue(values, "zh_cn", zh_cn);
                                CommonUtils.putValue(values, "fr", fr);
                                CommonUtils.putValue(values, "ko", ko);
                                CommonUtils.putValue(values, "de", de);
                                CommonUtils.putValue(values, "type", type);
                                CommonUtils.putValue(values, "comment", comment);
                                addLanguageToDatabase(values);
                                String key = (String) values.get(database.getLanguage());
                                database.putTranslation(name, key);
                            }
                        }
                        // Reached only after every section has been applied without an exception.
                        if (notifyResult) {
                            vcardDownloaded.postValue(true);
                        }
                    } catch (Exception e) {
                        LogUtil.logError("downloadVcard e = " + e);
                        if (notifyResult) {
                            vcardDownloaded.postValue(false);
                        }
                    }
                } else {
                    // A non-200 status changes nothing cached and reports false when asked to.
                    if (notifyResult) {
                        vcardDownloaded.postValue(false);
                    }
                }
            }
        });
    }

    /**
     * Fetches an image as an encoded string under data and writes it to filePath with
     * CommonUtils.writeImage. Failures are only logged, so the card row can exist without its
     * file. The path comes from the card timestamp through getImagePath, which is also how
     * uploadVcard finds the file later.
     */
    public void downloadImage(String sfId, final String filePath) {
        database.downloadImage(sfId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("downloadImage onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        String encoded = bodyJson.getString("data");
                        CommonUtils.writeImage(encoded, filePath);
                        LogUtil.logError("downloadImage path = " + filePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("downloadImage response = " + response);
                LogUtil.logError("downloadImage body = " + body);
            }
        });
    }

    /**
     * Exchanges an authorization code for tokens, stores them in CardDatabase, then starts login.
     * A null code, a network failure or a parse error posts false to vcardDownloaded. A non-200
     * status only logs and posts nothing.
     */
    public void fetchToken(String code) {
        if (code == null) {
            vcardDownloaded.postValue(false);
            return;
        }
        database.requestToken(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getToken onFailure " + e);
                vcardDownloaded.postValue(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        String accessToken = bodyJson.optString("access_token");
                        String refreshToken = bodyJson.optString("refresh_token");
                        String id = bodyJson.optString("id");
                        String tokenType = bodyJson.optString("token_type");
                        String instanceUrl = bodyJson.optString("instance_url");
                        // The id ends with ".../orgId/userId"
                        String[] split = id.split("/");
                        // An id ending in ORG/USER gives userId USER and orgId ORG. An id with no
                        // slash splits into one element, so index length - 2 is -1 and the catch
                        // posts false.
                        String userId = split[split.length - 1];
                        String orgId = split[split.length - 2];
                        database.setAccessTokenSf(CommonUtils.safeString(accessToken));
                        database.setRefreshTokenSf(CommonUtils.safeString(refreshToken));
                        database.setUserId(CommonUtils.safeString(userId));
                        database.setOrgId(CommonUtils.safeString(orgId));
                        database.setTokenType(CommonUtils.safeString(tokenType));
                        database.setInstanceUrl(CommonUtils.safeString(instanceUrl));
                        LogUtil.logError("getToken userId = " + userId + " orgId = " + orgId);
                        // The tokens, org and user are stored before login starts, because login's
                        // request and loadUser read them from CardDatabase.
                        ThreadUtil.runOnWorkerThread(new Runnable() {
                            @Override
                            public void run() {
                                login();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                        vcardDownloaded.postValue(false);
                    }
                }
                LogUtil.logError("getToken onResponse " + response);
            }
        });
    }

    /**
     * Reads two permission flags. getBoolean throws when either key is missing or not boolean, and
     * the catch then leaves both unchanged. On success the whole current user row is rewritten
     * from the session values.
     */
    public void fetchUserPermission() {
        database.requestUserPermission(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getUserPermission onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        JSONObject data = bodyJson.getJSONObject("data");
                        boolean accountCreatable = data.getBoolean("accountCreatable");
                        boolean campaignAccessible = data.getBoolean("campaignAccessible");
                        database.setAccountCreatable(accountCreatable);
                        database.setCampaignAccessible(campaignAccessible);
                        updateUserInDatabase(database.getCurrentUserId());
                        LogUtil.logError("getUserPermission accountCreatable = " + accountCreatable + " campaignAccessible = " + campaignAccessible);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    LogUtil.logError("getUserPermission response = " + response);
                    LogUtil.logError("getUserPermission body = " + body);
                }
            }
        });
    }

    /**
     * HTTP 200 still carries an app-level code in the body. Code 200 stores the quota counts and
     * persists them, 1004 posts uploadStatus 2, and any other code changes nothing.
     */
    public void fetchUserInfo() {
        database.requestUserInfo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getUserInfo onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("getUserInfo onResponse --- " + " " + response);
                LogUtil.logError("getUserInfo onResponse --- " + " " + body);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            JSONObject data = bodyJson.getJSONObject("data");
                            // Read as int and widened to long, so a count above the int range
                            // makes getInt fail and the catch keeps the old counts.
                            long remainCount = data.getInt("remain_count");
                            long totalCount = data.getInt("total_count");
                            database.setRemainCount(remainCount);
                            database.setTotalCount(totalCount);
                            updateUserInDatabase(database.getCurrentUserId());
                        } else if (code == 1004) {
                            uploadStatus.postValue(2);
                        }
                        LogUtil.logError("getUserInfo remainCount = " + database.getRemainCount() + " totalCount = " + database.getTotalCount());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps success to 0 and failure to 1 with setValue, so it must run on the main thread. Either
     * way one unit of quota is spent.
     */
    public void updateSyncStatus(boolean succeeded) {
        uploadStatus.setValue(!succeeded ? 1 : 0);
        decrementRemainCount();
    }

    /**
     * Lowers the local count only while it is positive, then reports a change of 1 to the server.
     * For example, 1 becomes 0 and reports, while 0 stays 0 and sends nothing. The new count stays
     * in memory until something calls updateUserInDatabase.
     */
    public void decrementRemainCount() {
        long remainCount = database.getRemainCount();
        if (remainCount > 0) {
            remainCount--;
            database.setRemainCount(remainCount);
            updateRemainCount(1);
        }
    }

    /**
     * Reports count to the server. The reply is logged, and neither outcome changes local state.
     */
    public void updateRemainCount(long count) {
        database.updateCount(count, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("updateCount onFailure --- " + " " + e);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                response.code();
                LogUtil.logError("updateCount response = " + response);
                LogUtil.logError("updateCount body = " + body);
            }
        });
    }

    /**
     * Searches by company, email and website and keeps only the first three hits. Each kept hit
     * replaces any cached account with the same sfAccountId, in the list from getAccounts and in
     * the table. All kept hits are then added back, so the cache holds the fresh copies. Results
     * are posted only when at least one hit came back.
     */
    public void accountSearch(final String company, String email, final String website) {
        database.searchAccount(company, email, website, "", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("accountSearch onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            JSONArray array = bodyJson.getJSONArray("data");
                            ArrayList<Account> accountList = new ArrayList<>();
                            // Keep at most three results
                            int count = array.length() > 3 ? 3 : array.length();
                            ArrayList<Account> accounts = database.getAccounts();
                            for (int index = 0; index < count; index++) {
                                JSONObject setting = array.getJSONObject(index);
                                Account accountItem = new Account();
                                accountItem.billingStreet = setting.optString("billingStreet");
                                accountItem.billingProvince = setting.optString("billingProvince");
                                accountItem.website = setting.optString("website");
                                accountItem.fax = setting.optString("fax");
                                accountItem.billingPostCode = setting.optString("billingPostcode");
                                accountItem.name = setting.optString("name");
                                setting.optString("user_id");
                                accountItem.shippingStreet = setting.optString("shippingStreet");
                                accountItem.shippingProvince = setting.optString("shippingProvince");
                                accountItem.shippingCountry = setting.optString("shippingCountry");
                                accountItem.shippingCity = setting.optString("shippingCity");
                                accountItem.shippingPostCode = setting.optString("shippingPostcode");
                                accountItem.billingCity = setting.optString("billingCity");
                                accountItem.phone = setting.optString("phone");
                                accountItem.billingCountry = setting.optString("billingCountry");
                                accountItem.sfAccountId = setting.optString("sf_account_id");
                                accountItem.headChar = CommonUtils.getHeadChar(accountItem.name);
                                accountList.add(accountItem);
                                // Walks the local list backwards so removing an element does not
                                // skip the one after it. A hit whose sfAccountId is null matches
                                // nothing.
                                for (int localIndex = accounts.size() - 1; localIndex >= 0; localIndex--) {
                                    Account localAccount = accounts.get(localIndex);
                                    if (accountItem.sfAccountId != null && accountItem.sfAccountId.equals(localAccount.sfAccountId)) {
                                        accounts.remove(localAccount);
                                        deleteAccount(database.getOrgId(), database.getUserId(), localAccount.sfAccountId);
                                    }
                                }
                                LogUtil.logError("accountSearch accountItem = " + accountItem);
                            }
                            // The hits are added only after the stale copies are removed, so each
                            // account ends up once in the cache.
                            if (count > 0) {
                                for (int localIndex = 0; localIndex < accountList.size(); localIndex++) {
                                    Account localAccount = accountList.get(localIndex);
                                    addAccount(localAccount);
                                }
                                accountSearchResults.postValue(accountList);
                            }
                        } else if (code == 1004) {
                            uploadStatus.postValue(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("accountSearch response = " + response);
                LogUtil.logError("accountSearch body = " + body);
            }
        });
    }

    /**
     * Keyword-only search through the same endpoint, with the other filters empty. It posts every
     * hit, even an empty list, and leaves the cached accounts untouched.
     */
    public void accountSearchString(final String keyword) {
        database.searchAccount("", "", "", keyword, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("accountSearchString onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            JSONArray array = bodyJson.getJSONArray("data");
                            ArrayList<Account> accountList = new ArrayList<>();
                            for (int index = 0; index < array.length(); index++) {
                                JSONObject setting = array.getJSONObject(index);
                                Account accountItem = new Account();
                                accountItem.billingStreet = setting.optString("billingStreet");
                                accountItem.billingProvince = setting.optString("billingProvince");
                                accountItem.website = setting.optString("website");
                                accountItem.fax = setting.optString("fax");
                                accountItem.billingPostCode = setting.optString("billingPostcode");
                                accountItem.name = setting.optString("name");
                                setting.optString("user_id");
                                accountItem.shippingStreet = setting.optString("shippingStreet");
                                accountItem.shippingProvince = setting.optString("shippingProvince");
                                accountItem.shippingCountry = setting.optString("shippingCountry");
                                accountItem.shippingCity = setting.optString("shippingCity");
                                accountItem.shippingPostCode = setting.optString("shippingPostcode");
                                accountItem.billingCity = setting.optString("billingCity");
                                accountItem.phone = setting.optString("phone");
                                accountItem.billingCountry = setting.optString("billingCountry");
                                accountItem.sfAccountId = setting.optString("sf_account_id");
                                accountItem.headChar = CommonUtils.getHeadChar(accountItem.name);
                                accountList.add(accountItem);
                                LogUtil.logError("accountSearchString accountItem = " + accountItem);
                            }
                            accountSearchStringResults.postValue(accountList);
                        } else if (code == 1004) {
                            uploadStatus.postValue(2);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("accountSearchString response = " + response);
                LogUtil.logError("accountSearchString body = " + body);
            }
        });
    }

    /**
     * Keeps only hits whose is_active reads true under optBoolean, the same rule as downloadVcard.
     * The items carry no org, user or status fields and are not cached. Unlike the account
     * searches, the body code is not checked.
     */
    public void campaignSearch(final String keyword) {
        database.searchCampaign(keyword, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("campaignSearch onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        JSONArray array = bodyJson.getJSONArray("data");
                        ArrayList<CampaignItem> campaignList = new ArrayList<>();
                        for (int index = 0; index < array.length(); index++) {
                            JSONObject setting = array.getJSONObject(index);
                            boolean isActive = setting.optBoolean("is_active");
                            if (!isActive) {
                                continue;
                            }
                            CampaignItem campaignItem = new CampaignItem();
                            campaignItem.isActive = isActive;
                            campaignItem.name = setting.optString("name");
                            campaignItem.campaignId = setting.optString("sf_campaign_id");
                            campaignItem.optionalStatus = setting.optString("optionalStatus");
                            campaignItem.type = setting.optString("type");
                            campaignList.add(campaignItem);
                            LogUtil.logError("campaignSearch campaignItem = " + campaignItem);
                        }
                        campaignSearchResults.postValue(campaignList);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("campaignSearch response = " + response);
                LogUtil.logError("campaignSearch body = " + body);
            }
        });
    }

    /**
     * Order matters here. The logged-out flag is written to the current user's row before
     * resetUser moves the current id to 1; in the reverse order the update would land on row 1
     * instead.
     */
    public void logout() {
        database.setLogin(false);
        updateUserInDatabase(database.getCurrentUserId());
        resetUser();
        // Row 1 serves as the logged-out default: resetUser reads its quota counts, and
        // restoreSession picks it when no row is logged in.
        database.switchUser(1L);
    }

    /**
     * Counts the login as successful only when the status is 200 and the message contains
     * "success". Anything else stores logged-out and posts false. On success it finds or creates
     * the user row, switches to it, and starts the info, permission and download requests. A newly
     * created row gets a download with isAll true; a known user gets one with isAll false.
     */
    public void login() {
        database.login(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("login onFailure --- " + " " + e);
                vcardDownloaded.postValue(false);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("login onResponse --- " + " " + response);
                LogUtil.logError("login onResponse --- " + " " + body);
                boolean isLogin = false;
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        String message = bodyJson.optString("message");
                        // contains rather than equals, so any message with "success" in it, such
                        // as "login success", counts.
                        isLogin = message.contains("success");
                        LogUtil.logError("login message = " + message + " isLogin = " + isLogin);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Stored before the user row work below, so a new row from addUserToDatabase
                // records isLogin 1.
                database.setLogin(isLogin);
                final boolean isSuccess = isLogin;
                if (isSuccess) {
                    ThreadUtil.runOnWorkerThread(new Runnable() {
                        @Override
                        public void run() {
                            boolean downloadAll = false;
                            // loadUser makes the found row current and restores its counts and
                            // flags. When no row matches, addUserToDatabase allocates a new
                            // current id instead.
                            if (loadUser(database.getOrgId(), database.getUserId())) {
                                database.setLogin(true);
                                updateUserInDatabase(database.getCurrentUserId());
                            } else {
                                downloadAll = true;
                                addUserToDatabase();
                            }
                            database.switchUser(database.getCurrentUserId());
                            fetchUserInfo();
                            fetchUserPermission();
                            downloadVcard(downloadAll, true);
                        }
                    });
                } else {
                    vcardDownloaded.postValue(false);
                }
                LogUtil.logError("login postValue " + isSuccess);
            }
        });
    }

    /**
     * Uploads one card. Any HTTP 200 spends one unit of quota before the body is parsed. With body
     * code 200, the first data element's id decides the result: empty gives state 3 and result 4,
     * while non-empty gives state 2, optional image uploads, and a result of 0 to 3 by card type
     * and isEdit. An empty data array leaves the card's earlier state, and that state picks the
     * result.
     */
    public void uploadVcard(final CardItem contact, final boolean uploadImages) {
        database.uploadVcard(contact, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("uploadVcard onFailure --- " + " " + e);
                postUploadResult(4);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("uploadVcard response --- " + " " + response);
                LogUtil.logError("uploadVcard body --- " + " " + body);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        decrementRemainCount();
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            JSONArray array = bodyJson.getJSONArray("data");
                            if (array.length() > 0) {
                                String idField = array.getJSONObject(0).optString("id");
                                // The error text from the first element is kept on the card even
                                // when an id also came back.
                                contact.failMessage = array.getJSONObject(0).optString("ErrorMessage");
                                contact.sfId = CommonUtils.parseId(idField);
                                if (TextUtils.isEmpty(contact.sfId)) {
                                    contact.state = 3L;
                                } else {
                                    contact.state = 2L;
                                    // Images are uploaded only when uploadImages is true and a file
                                    // exists for the front or back timestamp.
                                    if (uploadImages) {
                                        // Files are looked up by timestamp through getImagePath,
                                        // the same names downloadVcard writes. A timestamp of zero
                                        // or less means no file is tried.
                                        if (contact.time > 0) {
                                            String imagePath = getImagePath(contact.time);
                                            String frontSmall = CommonUtils.readImage(imagePath);
                                            if (frontSmall != null) {
                                                // The full id string goes to the image upload, not
                                                // the parsed sfId. Image failures are only logged
                                                // and do not change this card's result.
                                                uploadImage(idField, frontSmall, String.valueOf(contact.time), true);
                                            }
                                        }
                                        if (contact.backTime > 0) {
                                            String imagePath = getImagePath(contact.backTime);
                                            String backSmall = CommonUtils.readImage(imagePath);
                                            if (backSmall != null) {
                                                uploadImage(idField, backSmall, String.valueOf(contact.backTime), true);
                                            }
                                        }
                                    }
                                }
                            }
                            if (contact.state == 2L) {
                                if ("Lead".equals(contact.cardType)) {
                                    if (contact.isEdit) {
                                        postUploadResult(1);
                                    } else {
                                        postUploadResult(0);
                                    }
                                } else {
                                    if (contact.isEdit) {
                                        postUploadResult(3);
                                    } else {
                                        postUploadResult(2);
                                    }
                                }
                            } else {
                                postUploadResult(4);
                            }
                            // Returns so the failure result at the end is not posted as well.
                            return;
                        } else {
                            errorMessage = bodyJson.optString("message");
                            // 401, 403 and 1004 post status 5 and any other code posts 6.
                            // Execution then falls through to the final result 4, so observers get
                            // both signals.
                            if (code == 401 || code == 403 || code == 1004) {
                                uploadStatus.postValue(5);
                            } else {
                                uploadStatus.postValue(6);
                            }
                            LogUtil.logError("uploadVcard code --- " + " " + code);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                postUploadResult(4);
            }
        });
    }

    /**
     * Sends the whole batch in one request with gmailToken. Body code 200 posts 0 and 1003 posts
     * 3; other codes and parse errors post nothing. A network failure or non-200 status posts 1.
     * An HTTP 200 spends one unit of quota for the whole batch, whatever its size.
     */
    public void uploadGmailVcards(final ArrayList<CardItem> contacts) {
        database.uploadGmailVcard(contacts, gmailToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uploadStatus.postValue(1);
                LogUtil.logError("uploadGmailVcard onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("uploadGmailVcard response --- " + " " + response);
                LogUtil.logError("uploadGmailVcard body --- " + " " + body);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        decrementRemainCount();
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            uploadStatus.postValue(0);
                        } else if (code == 1003) {
                            uploadStatus.postValue(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    uploadStatus.postValue(1);
                }
            }
        });
    }

    /**
     * Same contract as uploadGmailVcards, using outlookToken and the outlook upload request.
     */
    public void uploadOutlookVcards(final ArrayList<CardItem> contacts) {
        database.uploadOutlookVcard(contacts, outlookToken, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                uploadStatus.postValue(1);
                LogUtil.logError("uploadOutlookVcard onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                LogUtil.logError("uploadOutlookVcard response --- " + " " + response);
                LogUtil.logError("uploadOutlookVcard body --- " + " " + body);
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        decrementRemainCount();
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            uploadStatus.postValue(0);
                        } else if (code == 1003) {
                            uploadStatus.postValue(3);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    uploadStatus.postValue(1);
                }
            }
        });
    }

    /**
     * postResult is only forwarded to CardDatabase. The reply id is only logged, and no LiveData
     * here is posted.
     */
    public void uploadImage(String sfId, String image, String imageName, final boolean postResult) {
        database.uploadImage(sfId, image, imageName, postResult, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("uploadImage onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        String id = bodyJson.optString("id");
                        LogUtil.logError("uploadImage id = " + id);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("uploadImage response = " + response);
                LogUtil.logError("uploadImage body = " + body);
            }
        });
    }

    /**
     * A timestamp of 1002 gives <imageDir>/1002.png. Fronts and backs share one directory and
     * differ only by timestamp, which is why downloadVcard keeps card times two apart.
     */
    public String getImagePath(long imageName) {
        return database.getImageDir() + File.separator + imageName + ".png";
    }

    /**
     * Keeps memory and table in step: the account joins the in-memory list at once and a row is
     * queued. Its column names are the ones loadAccounts reads, shippingPostlCode included.
     */
    public void addAccount(Account accountItem) {
        database.addAccount(accountItem);
        ContentValues values = new ContentValues();
        CommonUtils.putValue(values, "billingStreet", accountItem.billingStreet);
        CommonUtils.putValue(values, "billingProvince", accountItem.billingProvince);
        CommonUtils.putValue(values, "website", accountItem.website);
        CommonUtils.putValue(values, "fax", accountItem.fax);
        CommonUtils.putValue(values, "billingPostCode", accountItem.billingPostCode);
        CommonUtils.putValue(values, "name", accountItem.name);
        CommonUtils.putValue(values, "shippingStreet", accountItem.shippingStreet);
        CommonUtils.putValue(values, "shippingProvince", accountItem.shippingProvince);
        CommonUtils.putValue(values, "shippingCountry", accountItem.shippingCountry);
        CommonUtils.putValue(values, "shippingCity", accountItem.shippingCity);
        CommonUtils.putValue(values, "shippingPostlCode", accountItem.shippingPostCode);
        CommonUtils.putValue(values, "billingCity", accountItem.billingCity);
        CommonUtils.putValue(values, "phone", accountItem.phone);
        CommonUtils.putValue(values, "billingCountry", accountItem.billingCountry);
        CommonUtils.putValue(values, "sf_account_id", accountItem.sfAccountId);
        CommonUtils.putValue(values, "headChar", accountItem.headChar);
        addAccountToDatabase(values);
    }

    public void setGmailToken(String gmailToken) {
        this.gmailToken = gmailToken;
    }

    public boolean hasGmailToken() {
        return !TextUtils.isEmpty(gmailToken);
    }

    public void setOutlookToken(String outlookToken) {
        this.outlookToken = outlookToken;
    }

    public boolean hasOutlookToken() {
        return !TextUtils.isEmpty(outlookToken);
    }

    /**
     * Builds one card row and gives a fresh id from nextId to both the row and cardItem, so the
     * caller sees the id once this returns. Custom columns follow the current field names for the
     * card's type: Contact uses contact names and every other type uses lead names. A name missing
     * from customFields passes null to CommonUtils.putValue.
     */
    public void addVcardToDatabase(final CardItem cardItem) {
        final ContentValues values = new ContentValues();
        CommonUtils.putValue(values, "userId", database.getUserId());
        CommonUtils.putValue(values, "orgId", database.getOrgId());
        CommonUtils.putValue(values, "name", cardItem.name);
        CommonUtils.putValue(values, "firstName", cardItem.firstName);
        CommonUtils.putValue(values, "middleName", cardItem.middleName);
        CommonUtils.putValue(values, "lastName", cardItem.lastName);
        CommonUtils.putValue(values, "pinyinName", cardItem.pinyinName);
        CommonUtils.putValue(values, "headChar", cardItem.headChar);
        CommonUtils.putValue(values, "title", cardItem.title);
        CommonUtils.putValue(values, "company", cardItem.company);
        CommonUtils.putValue(values, "date", cardItem.date);
        CommonUtils.putValue(values, "phone", cardItem.phone);
        CommonUtils.putValue(values, "email", cardItem.email);
        cardItem.id = database.nextId();
        values.put("_id", cardItem.id);
        values.put("time", cardItem.time);
        values.put("backTime", cardItem.backTime);
        values.put("state", cardItem.state);
        CommonUtils.putValue(values, "sfId", cardItem.sfId);
        CommonUtils.putValue(values, "vcardId", cardItem.vcardId);
        CommonUtils.putValue(values, "cardType", cardItem.cardType);
        CommonUtils.putValue(values, "workPhone", cardItem.workPhone);
        CommonUtils.putValue(values, "homePhone", cardItem.homePhone);
        CommonUtils.putValue(values, "assistantPhone", cardItem.assistantPhone);
        CommonUtils.putValue(values, "address", cardItem.address);
        CommonUtils.putValue(values, "website", cardItem.website);
        CommonUtils.putValue(values, "nickName", cardItem.nickName);
        CommonUtils.putValue(values, "salutation", cardItem.salutation);
        CommonUtils.putValue(values, "leadSource", cardItem.leadSource);
        CommonUtils.putValue(values, "otherPhone", cardItem.otherPhone);
        CommonUtils.putValue(values, "fax", cardItem.fax);
        CommonUtils.putValue(values, "country", cardItem.country);
        CommonUtils.putValue(values, "province", cardItem.province);
        CommonUtils.putValue(values, "city", cardItem.city);
        CommonUtils.putValue(values, "street", cardItem.street);
        CommonUtils.putValue(values, "postcode", cardItem.postcode);
        CommonUtils.putValue(values, "mailingCountry", cardItem.mailingCountry);
        CommonUtils.putValue(values, "mailingProvince", cardItem.mailingProvince);
        CommonUtils.putValue(values, "mailingCity", cardItem.mailingCity);
        CommonUtils.putValue(values, "mailingStreet", cardItem.mailingStreet);
        CommonUtils.putValue(values, "otherCountry", cardItem.otherCountry);
        CommonUtils.putValue(values, "otherCity", cardItem.otherCity);
        CommonUtils.putValue(values, "otherProvince", cardItem.otherProvince);
        CommonUtils.putValue(values, "otherStreet", cardItem.otherStreet);
        CommonUtils.putValue(values, "otherPostCode", cardItem.otherPostCode);
        CommonUtils.putValue(values, "mailingPostCode", cardItem.mailingPostCode);
        CommonUtils.putValue(values, "department", cardItem.department);
        CommonUtils.putValue(values, "accountId", cardItem.accountId);
        CommonUtils.putValue(values, "campaignId", cardItem.campaignId);
        CommonUtils.putValue(values, "campaignStatus", cardItem.campaignStatus);
        CommonUtils.putValue(values, "imageId", cardItem.imageId);
        CommonUtils.putValue(values, "imageBackId", cardItem.imageBackId);
        CommonUtils.putValue(values, "cid", cardItem.cid);
        ArrayList<String> allFields = null;
        if ("Contact".equals(cardItem.cardType)) {
            allFields = database.getContactFieldNames();
        } else {
            allFields = database.getLeadFieldNames();
        }
        for (String fName : allFields) {
            String value = cardItem.customFields.get(fName);
            CommonUtils.putValue(values, fName, value);
        }
        // values is complete and not touched again after this point, so the queued insert reads a
        // finished map.
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertCard(values);
            }
        });
        LogUtil.logError("addItemToDatabase " + cardItem);
    }

    /**
     * Adds _id to the caller's map. fetchLanguageSettings and downloadVcard read the language
     * column from the same map right afterwards, which still works because only _id is added.
     */
    public void addLanguageToDatabase(final ContentValues values) {
        values.put("_id", database.nextLanguageRowId());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertLanguage(values);
            }
        });
        LogUtil.logError("addLanguageToDatabase " + values);
    }

    /**
     * Tags the row with the session's org and user, the columns that loadCampaigns and
     * deleteCampaigns filter on. Row ids come from nextCampaignRowId, not from the table.
     */
    public void addCampaignToDatabase(final ContentValues values) {
        values.put("_id", database.nextCampaignRowId());
        CommonUtils.putValue(values, "userId", database.getUserId());
        CommonUtils.putValue(values, "orgId", database.getOrgId());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertCampaign(values);
            }
        });
        LogUtil.logError("addCampaignToDatabase " + values);
    }

    /**
     * Same tagging as campaigns, so loadAccounts, deleteAccounts and deleteAccount find this row
     * for the current session.
     */
    public void addAccountToDatabase(final ContentValues values) {
        values.put("_id", database.nextAccountRowId());
        CommonUtils.putValue(values, "userId", database.getUserId());
        CommonUtils.putValue(values, "orgId", database.getOrgId());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertAccount(values);
            }
        });
        LogUtil.logError("addCampaignToDatabase " + values);
    }

    /**
     * Tagged with the session's org and user for loadFormFields and deleteFormFields.
     */
    public void addFormToDatabase(final ContentValues values) {
        values.put("_id", database.nextFormRowId());
        CommonUtils.putValue(values, "userId", database.getUserId());
        CommonUtils.putValue(values, "orgId", database.getOrgId());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertForm(values);
            }
        });
        LogUtil.logError("addFormToDatabase " + values);
    }

    /**
     * Tagged with the session's org and user for loadFormSets and deleteFormSets.
     */
    public void addFormSetToDatabase(final ContentValues values) {
        values.put("_id", database.nextFormSetRowId());
        CommonUtils.putValue(values, "userId", database.getUserId());
        CommonUtils.putValue(values, "orgId", database.getOrgId());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertFormSet(values);
            }
        });
        LogUtil.logError("addFormSetToDatabase " + values);
    }

    /**
     * Allocates a new row id and makes it current before the insert is queued, so later
     * updateUserInDatabase calls target this row. Quota counts, permission flags and the
     * accessTokenCC fields are not in the insert; they reach the row through updateUserInDatabase.
     */
    public void addUserToDatabase() {
        final ContentValues values = new ContentValues();
        long curUserId = database.nextUserRowId();
        database.setCurrentUserId(curUserId);
        values.put("_id", curUserId);
        values.put("userId", database.getUserId());
        values.put("orgId", database.getOrgId());
        values.put("accessTokenSF", database.getAccessTokenSf());
        values.put("refreshTokenSF", database.getRefreshTokenSf());
        values.put("instanceUrlSf", database.getInstanceUrl());
        values.put("tokenTypeSF", database.getTokenType());
        values.put("accessTokenGM", database.getAccessTokenGm());
        values.put("refreshTokenGM", database.getRefreshTokenGm());
        values.put("accessTokenOL", database.getAccessTokenOl());
        values.put("refreshTokenOL", database.getRefreshTokenOl());
        values.put("isLogin", database.isLogin() ? 1 : 0);
        LogUtil.logError("addUserToDatabase curUserId = " + curUserId);
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.insertUser(values);
            }
        });
    }

    /**
     * Posts true only when the body code is 200. Network failures, other codes and parse errors
     * are only logged.
     */
    public void sendFeedback(String title, String content, String contact) {
        database.sendFeedback(title, content, contact, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("feedback onFailure --- " + " " + e);

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            feedbackSent.postValue(true);
                        }
                        boolean result = code == 200;
                        LogUtil.logError("feedback code --- " + " " + result);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("feedback onResponse --- " + " " + response);
                LogUtil.logError("feedback onResponse --- " + " " + body);
            }
        });
    }

    /**
     * Posts uploadStatus 4 on any HTTP 200 without parsing the body. A non-200 status or network
     * failure posts nothing.
     */
    public void requestQuote(String quoteText) {
        database.requestQuote(quoteText, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("quote onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    uploadStatus.postValue(4);
                }
                LogUtil.logError("quote onResponse --- " + " " + response);
                LogUtil.logError("quote onResponse --- " + " " + body);
            }
        });
    }

    /**
     * A negative totalCount allows use regardless of remainCount. Otherwise at least one unit must
     * remain: total 10 with remain 0 gives false, total 0 with remain 0 gives false, and total -1
     * gives true.
     */
    public boolean canUseService() {
        long totalCount = database.getTotalCount();
        if (totalCount < 0) {
            return true;
        }
        return database.getRemainCount() > 0;
    }

    public boolean canCreateAccount() {
        return database.isAccountCreatable();
    }

    public boolean isCampaignAccessible() {
        return database.isCampaignAccessible();
    }

    public boolean isLoggedIn() {
        return database.isLogin();
    }

    public void setUseSandbox(boolean enabled) {
        database.setUseSandbox(enabled);
    }

    /**
     * Deletes the stored row of a single account, matched by org, user and sf_account_id.
     * accountSearch uses it to drop stale copies.
     */
    public void deleteAccount(final String orgId, final String userId, final String accountId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteAccounts("orgId=? and userId=? and sf_account_id=?", new String[]{orgId, userId, accountId});
            }
        });

    }

    /**
     * Deletes every language row. The translations map in memory is cleared separately by the
     * caller.
     */
    public void clearPageConfig() {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.deleteLanguages(null, null);
            }
        });

    }

    /**
     * Sets the stored expiry to zero and persists it, so getExpireTime returns 0 until
     * fetchCcToken stores a new one.
     */
    public void clearTokenExpiry() {
        database.setExpireTimeCc(0L);
        updateUserInDatabase(database.getCurrentUserId());
    }

    /**
     * Picks the session from the users table, reloads the cached lists for that org and user, then
     * refreshes from the network if logged in. Everything runs inside one queued runnable, in the
     * order shown.
     */
    public void restoreSession() {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                final Cursor cursor = database.queryUsers(null, null, null, null);
                try {
                    int index = cursor.getColumnIndexOrThrow("_id");
                    int userIndex = cursor.getColumnIndexOrThrow("userId");
                    int orgIndex = cursor.getColumnIndexOrThrow("orgId");
                    int accessTokenSFIndex = cursor.getColumnIndexOrThrow("accessTokenSF");
                    int refreshTokenSFIndex = cursor.getColumnIndexOrThrow("refreshTokenSF");
                    int instanceUrlIndex = cursor.getColumnIndexOrThrow("instanceUrlSf");
                    int tokenTypeIndex = cursor.getColumnIndexOrThrow("tokenTypeSF");
                    int accessTokenGMIndex = cursor.getColumnIndexOrThrow("accessTokenGM");
                    int refreshTokenGMIndex = cursor.getColumnIndexOrThrow("refreshTokenGM");
                    int accessTokenOLIndex = cursor.getColumnIndexOrThrow("accessTokenOL");
                    int refreshTokenOLIndex = cursor.getColumnIndexOrThrow("refreshTokenOL");
                    int remainCountIndex = cursor.getColumnIndexOrThrow("remainCount");
                    int totalCountIndex = cursor.getColumnIndexOrThrow("totalCount");
                    int accountCreatableIndex = cursor.getColumnIndexOrThrow("accountCreatable");
                    int campaignAccessibleIndex = cursor.getColumnIndexOrThrow("campaignAccessible");
                    int isLoginIndex = cursor.getColumnIndexOrThrow("isLogin");
                    int accessTokenCCIndex = cursor.getColumnIndexOrThrow("accessTokenCC");
                    int refreshTokenCCIndex = cursor.getColumnIndexOrThrow("refreshTokenCC");
                    int expireTimeCCIndex = cursor.getColumnIndexOrThrow("expireTimeCC");
                    LogUtil.logError("user count = " + cursor.getCount());
                    // An empty table gets its first row from addUserToDatabase, which also makes
                    // that row current.
                    if (cursor.getCount() <= 0) {
                        addUserToDatabase();
                    } else {
                        while (cursor.moveToNext()) {
                            long curUserId = cursor.getLong(index);
                            String userId = cursor.getString(userIndex);
                            String orgId = cursor.getString(orgIndex);
                            String accessTokenSF = cursor.getString(accessTokenSFIndex);
                            String refreshTokenSF = cursor.getString(refreshTokenSFIndex);
                            String instanceUrl = cursor.getString(instanceUrlIndex);
                            String tokenType = cursor.getString(tokenTypeIndex);
                            String accessTokenGM = cursor.getString(accessTokenGMIndex);
                            String refreshTokenGM = cursor.getString(refreshTokenGMIndex);
                            String accessTokenOL = cursor.getString(accessTokenOLIndex);
                            String refreshTokenOL = cursor.getString(refreshTokenOLIndex);
                            long remainCount = cursor.getLong(remainCountIndex);
                            long totalCount = cursor.getLong(totalCountIndex);
                            boolean accountCreatable = cursor.getLong(accountCreatableIndex) == 1;
                            boolean campaignAccessible = cursor.getLong(campaignAccessibleIndex) == 1;
                            boolean isLogin = cursor.getLong(isLoginIndex) == 1;
                            String accessTokenCC = cursor.getString(accessTokenCCIndex);
                            String refreshTokenCC = cursor.getString(refreshTokenCCIndex);
                            long expireTimeCC = cursor.getLong(expireTimeCCIndex);
                            // Each row with _id 1 or isLogin 1 is applied in cursor order, so a
                            // later match overwrites an earlier one. If row 1 is logged out and
                            // row 3 logged in and comes later, row 3 is the session.
                            if (curUserId == 1 || isLogin) {
                                database.setCurrentUserId(curUserId);
                                database.setRemainCount(remainCount);
                                database.setTotalCount(totalCount);
                                database.setLogin(isLogin);
                                database.setAccountCreatable(accountCreatable);
                                database.setCampaignAccessible(campaignAccessible);
                                database.setAccessTokenCc(CommonUtils.safeString(accessTokenCC));
                                database.setRefreshTokenCc(CommonUtils.safeString(refreshTokenCC));
                                database.setExpireTimeCc(expireTimeCC);
                                database.setAccessTokenSf(CommonUtils.safeString(accessTokenSF));
                                database.setRefreshTokenSf(CommonUtils.safeString(refreshTokenSF));
                                database.setUserId(CommonUtils.safeString(userId));
                                database.setOrgId(CommonUtils.safeString(orgId));
                                database.setTokenType(CommonUtils.safeString(tokenType));
                                database.setInstanceUrl(CommonUtils.safeString(instanceUrl));
                                // These four tokens are set as read, without
                                // CommonUtils.safeString, so a NULL column stays null in
                                // CardDatabase.
                                database.setAccessTokenGm(accessTokenGM);
                                database.setRefreshTokenGm(refreshTokenGM);
                                database.setAccessTokenOl(accessTokenOL);
                                database.setRefreshTokenOl(refreshTokenOL);
                            }
                            LogUtil.logError("curUserId = " + curUserId + " isLogin = " + isLogin + " orgId = " + orgId + " userId = " + userId + " accountCreatable = " + accountCreatable + " campaignAccessible = " + campaignAccessible + " tokenType = " + tokenType);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // The loads below use the orgId and userId just restored. With no logged-in row
                // they use row 1's values, which resetUser sets to empty strings on logout.
                database.switchUser(database.getCurrentUserId());
                fetchUserInfo();
                loadFormFields(database.getOrgId(), database.getUserId());
                loadFormSets(database.getOrgId(), database.getUserId());
                loadCampaigns(database.getOrgId(), database.getUserId());
                loadAccounts(database.getOrgId(), database.getUserId());
                refreshLanguages();
                // Network refresh only for a logged-in session. downloadVcard runs with isAll
                // false and notifyResult false, so it neither deletes cards nor posts to
                // vcardDownloaded.
                if (database.isLogin()) {
                    fetchUserPermission();
                    downloadVcard(false, false);
                }
                database.setLoaded(true);
                loginFinished.postValue(true);
            }
        });
    }

    /**
     * Snapshots every session value at call time, not when the update runs, and writes them to the
     * row with this _id. If no row has that _id, the update matches nothing and the values are not
     * stored.
     */
    public void updateUserInDatabase(final long curUserId) {
        final ContentValues values = new ContentValues();
        values.put("userId", database.getUserId());
        values.put("orgId", database.getOrgId());
        values.put("accessTokenSF", database.getAccessTokenSf());
        values.put("refreshTokenSF", database.getRefreshTokenSf());
        values.put("instanceUrlSf", database.getInstanceUrl());
        values.put("tokenTypeSF", database.getTokenType());
        values.put("accessTokenGM", database.getAccessTokenGm());
        values.put("refreshTokenGM", database.getRefreshTokenGm());
        values.put("accessTokenOL", database.getAccessTokenOl());
        values.put("refreshTokenOL", database.getRefreshTokenOl());
        values.put("remainCount", database.getRemainCount());
        values.put("totalCount", database.getTotalCount());
        values.put("accountCreatable", database.isAccountCreatable() ? 1 : 0);
        values.put("campaignAccessible", database.isCampaignAccessible() ? 1 : 0);
        values.put("isLogin", database.isLogin() ? 1 : 0);
        values.put("accessTokenCC", database.getAccessTokenCc());
        values.put("refreshTokenCC", database.getRefreshTokenCc());
        values.put("expireTimeCC", database.getExpireTimeCc());
        LogUtil.logError("updateUserInDatabase curUserId = " + curUserId + " isLogin = " + database.isLogin());
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                database.updateUser(values, "_id=?", new String[]{String.valueOf(curUserId)});
            }
        });
    }

    /**
     * Clears the session in memory, except the accessTokenCC, refreshTokenCC and expiry values,
     * which keep their current contents. It then reloads only the quota counts from row 1, so the
     * logged-out state shows row 1's quota.
     */
    private void resetUser() {
        database.setCurrentUserId(1);
        database.setRemainCount(0);
        database.setTotalCount(0);
        database.setLogin(false);
        database.setAccountCreatable(false);
        database.setCampaignAccessible(false);
        database.setOrgId("");
        database.setUserId("");
        database.setAccessTokenSf("");
        database.setRefreshTokenSf("");
        database.setInstanceUrl("");
        database.setTokenType("");
        database.setAccessTokenGm("");
        database.setRefreshTokenGm("");
        database.setAccessTokenOl("");
        database.setRefreshTokenOl("");
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                long curUserId = 1;
                final Cursor cursor = database.queryUsers(null, "_id=?", new String[]{String.valueOf(curUserId)}, null);
                try {
                    int remainCountIndex = cursor.getColumnIndexOrThrow("remainCount");
                    int totalCountIndex = cursor.getColumnIndexOrThrow("totalCount");
                    while (cursor.moveToNext()) {
                        long remainCount = cursor.getLong(remainCountIndex);
                        long totalCount = cursor.getLong(totalCountIndex);
                        database.setRemainCount(remainCount);
                        database.setTotalCount(totalCount);
                        LogUtil.logError("getDefaultUser remainCount = " + remainCount + " totalCount = " + totalCount);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
        });
    }

    /**
     * Runs on the caller's thread and returns true after applying the counts and flags of the
     * first row for this org and user. It returns false when none matches or a column is missing.
     * Tokens and the login flag are not read; fetchToken and login have already set them.
     */
    private boolean loadUser(final String orgId, final String userId) {
        boolean result = false;
        final Cursor cursor = database.queryUsers(null, "orgId=? and userId=?", new String[]{orgId, userId}, null);
        try {
            int index = cursor.getColumnIndexOrThrow("_id");
            int remainCountIndex = cursor.getColumnIndexOrThrow("remainCount");
            int totalCountIndex = cursor.getColumnIndexOrThrow("totalCount");
            int accountCreatableIndex = cursor.getColumnIndexOrThrow("accountCreatable");
            int campaignAccessibleIndex = cursor.getColumnIndexOrThrow("campaignAccessible");
            while (cursor.moveToNext()) {
                long curUserId = cursor.getLong(index);
                long remainCount = cursor.getLong(remainCountIndex);
                long totalCount = cursor.getLong(totalCountIndex);
                boolean accountCreatable = cursor.getLong(accountCreatableIndex) == 1;
                boolean campaignAccessible = cursor.getLong(campaignAccessibleIndex) == 1;
                database.setCurrentUserId(curUserId);
                database.setRemainCount(remainCount);
                database.setTotalCount(totalCount);
                database.setAccountCreatable(accountCreatable);
                database.setCampaignAccessible(campaignAccessible);
                result = true;
                LogUtil.logError("getUser curUserId = " + curUserId);
                break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Table counterpart of the form branch of downloadVcard. It rebuilds the field lists from
     * stored rows for this org and user, then applies the same sort and removeStandard steps. A
     * missing column throws before the lists are cleared, so they keep their earlier contents.
     */
    private void loadFormFields(final String orgId, final String userId) {
        final Cursor cursor = database.queryFormFields(null, "orgId=? and userId=?", new String[]{orgId, userId}, null);
        try {
            int cardTypeIndex = cursor.getColumnIndexOrThrow("cardType");
            int defaultIndex = cursor.getColumnIndexOrThrow("isDefault");
            int requireIndex = cursor.getColumnIndexOrThrow("isRequire");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int labelIndex = cursor.getColumnIndexOrThrow("label");
            int fieldSequenceIndex = cursor.getColumnIndexOrThrow("fieldSequence");
            int sfIdIndex = cursor.getColumnIndexOrThrow("sfId");
            int blockNumberIndex = cursor.getColumnIndexOrThrow("blockNumber");
            int versionIndex = cursor.getColumnIndexOrThrow("version");
            int isAddableIndex = cursor.getColumnIndexOrThrow("isAddable");
            int isActiveIndex = cursor.getColumnIndexOrThrow("isActive");
            int addressTypeIndex = cursor.getColumnIndexOrThrow("addressType");
            int pickListValueIndex = cursor.getColumnIndexOrThrow("pickListValue");
            int defaultPickValueIndex = cursor.getColumnIndexOrThrow("defaultPickValue");
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            int jaIndex = cursor.getColumnIndexOrThrow("ja");
            int enIndex = cursor.getColumnIndexOrThrow("en");
            int zhtwIndex = cursor.getColumnIndexOrThrow("zh_tw");
            int zhcnIndex = cursor.getColumnIndexOrThrow("zh_cn");
            int frIndex = cursor.getColumnIndexOrThrow("fr");
            int koIndex = cursor.getColumnIndexOrThrow("ko");
            int deIndex = cursor.getColumnIndexOrThrow("de");
            database.clearLeadFields();
            database.clearContactFields();
            database.clearAccountFields();
            database.clearLeadFieldNames();
            database.clearContactFieldNames();
            while (cursor.moveToNext()) {
                FormField formField = new FormField();
                formField.cardType = cursor.getString(cardTypeIndex); // Lead Contact...
                formField.isDefault = cursor.getLong(defaultIndex) == 1;
                formField.isRequire = cursor.getLong(requireIndex) == 1;
                formField.name = cursor.getString(nameIndex);
                formField.label = cursor.getString(labelIndex);
                formField.fieldSequence = cursor.getLong(fieldSequenceIndex);
                formField.sfId = cursor.getString(sfIdIndex);
                formField.blockNumber = cursor.getLong(blockNumberIndex);
                formField.version = cursor.getLong(versionIndex);
                formField.isAddable = cursor.getLong(isAddableIndex) == 1;
                formField.isActive = cursor.getLong(isActiveIndex) == 1;
                formField.addressType = cursor.getString(addressTypeIndex);
                formField.pickListValue = cursor.getString(pickListValueIndex);
                formField.defaultPickValue = cursor.getString(defaultPickValueIndex);
                // The org comes from the argument rather than a column, since addFormToDatabase
                // stores the session org under orgId.
                formField.orgId = orgId;
                formField.type = cursor.getString(typeIndex);
                formField.labelJa = cursor.getString(jaIndex);
                formField.labelEn = cursor.getString(enIndex);
                formField.labelZhTw = cursor.getString(zhtwIndex);
                formField.labelZhCn = cursor.getString(zhcnIndex);
                formField.labelFr = cursor.getString(frIndex);
                formField.labelKo = cursor.getString(koIndex);
                formField.labelDe = cursor.getString(deIndex);
                if ("Lead".equals(formField.cardType)) {
                    database.addLeadField(formField);
                    database.addLeadFieldName(formField.name);
                    LogUtil.logError("lead " + formField.name);
                } else if ("Contact".equals(formField.cardType)) {
                    database.addContactField(formField);
                    database.addContactFieldName(formField.name);
                    LogUtil.logError("contact " + formField.name);
                } else if ("Account".equals(formField.cardType)) {
                    database.addAccountField(formField);
                }
            }
            database.sortLeadFields();
            database.sortContactFields();
            database.removeStandardContactFields();
            database.removeStandardLeadFields();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private void loadFormSets(final String orgId, final String userId) {
        final Cursor cursor = database.queryFormSets(null, "orgId=? and userId=?", new String[]{orgId, userId}, null);
        try {
            int objectNameIndex = cursor.getColumnIndexOrThrow("objectName");
            int blockNumberIndex = cursor.getColumnIndexOrThrow("blockNumber");
            int addableFieldsIndex = cursor.getColumnIndexOrThrow("addableFields");
            database.clearLeadFormSets();
            database.clearContactFormSets();
            while (cursor.moveToNext()) {
                FormSet formSet = new FormSet();
                formSet.objectName = cursor.getString(objectNameIndex);
                formSet.blockNumber = cursor.getLong(blockNumberIndex);
                formSet.addableFields = new ArrayList<>();
                // The text written by downloadVcard with String.valueOf. Text that does not parse
                // as an array, such as "null", leaves this form set with an empty addable list.
                String addableFields = cursor.getString(addableFieldsIndex);
                try {
                    JSONArray fields = new JSONArray(addableFields);
                    for (int fieldIndex = 0; fieldIndex < fields.length(); fieldIndex++) {
                        formSet.addableFields.add(fields.optString(fieldIndex));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if ("Lead".equals(formSet.objectName)) {
                    database.addLeadFormSet(formSet);
                } else if ("Contact".equals(formSet.objectName)) {
                    database.addContactFormSet(formSet);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the in-memory accounts from stored rows for this org and user. The columns are the
     * ones addAccount writes, and a missing column leaves the old list in place.
     */
    private void loadAccounts(final String orgId, final String userId) {
        final Cursor cursor = database.queryAccounts(null, "orgId=? and userId=?", new String[]{orgId, userId}, null);
        try {
            int billingStreetIndex = cursor.getColumnIndexOrThrow("billingStreet");
            int billingProvinceIndex = cursor.getColumnIndexOrThrow("billingProvince");
            int websiteIndex = cursor.getColumnIndexOrThrow("website");
            int faxIndex = cursor.getColumnIndexOrThrow("fax");
            int billingPostIndex = cursor.getColumnIndexOrThrow("billingPostCode");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int shippingStreetIndex = cursor.getColumnIndexOrThrow("shippingStreet");
            int shippingProvinceIndex = cursor.getColumnIndexOrThrow("shippingProvince");
            int shippingCountryIndex = cursor.getColumnIndexOrThrow("shippingCountry");
            int shippingCityIndex = cursor.getColumnIndexOrThrow("shippingCity");
            int shippingPostCodeIndex = cursor.getColumnIndexOrThrow("shippingPostlCode");
            int billingCityIndex = cursor.getColumnIndexOrThrow("billingCity");
            int phoneIndex = cursor.getColumnIndexOrThrow("phone");
            int billingCountryIndex = cursor.getColumnIndexOrThrow("billingCountry");
            int sfIdIndex = cursor.getColumnIndexOrThrow("sf_account_id");
            int headCharIndex = cursor.getColumnIndexOrThrow("headChar");
            database.clearAccounts();
            while (cursor.moveToNext()) {
                Account accountItem = new Account();
                accountItem.billingStreet = cursor.getString(billingStreetIndex);
                accountItem.billingProvince = cursor.getString(billingProvinceIndex);
                accountItem.website = cursor.getString(websiteIndex);
                accountItem.fax = cursor.getString(faxIndex);
                accountItem.billingPostCode = cursor.getString(billingPostIndex);
                accountItem.name = cursor.getString(nameIndex);
                accountItem.shippingStreet = cursor.getString(shippingStreetIndex);
                accountItem.shippingProvince = cursor.getString(shippingProvinceIndex);
                accountItem.shippingCountry = cursor.getString(shippingCountryIndex);
                accountItem.shippingCity = cursor.getString(shippingCityIndex);
                accountItem.shippingPostCode = cursor.getString(shippingPostCodeIndex);
                accountItem.billingCity = cursor.getString(billingCityIndex);
                accountItem.phone = cursor.getString(phoneIndex);
                accountItem.billingCountry = cursor.getString(billingCountryIndex);
                accountItem.sfAccountId = cursor.getString(sfIdIndex);
                accountItem.headChar = cursor.getString(headCharIndex);
                database.addAccount(accountItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Rebuilds the in-memory campaigns from stored rows. Flags come back with == 1, and org and
     * user come from the arguments because rows store them under orgId and userId.
     */
    private void loadCampaigns(final String orgId, final String userId) {
        final Cursor cursor = database.queryCampaigns(null, "orgId=? and userId=?", new String[]{orgId, userId}, null);
        try {
            int isActiveIndex = cursor.getColumnIndexOrThrow("is_active");
            int isDefaultIndex = cursor.getColumnIndexOrThrow("is_default");
            int campaignIndex = cursor.getColumnIndexOrThrow("campaignId");
            int nameIndex = cursor.getColumnIndexOrThrow("name");
            int optionalStatusIndex = cursor.getColumnIndexOrThrow("optionalStatus");
            int defaultStatusIndex = cursor.getColumnIndexOrThrow("defaultStatus");
            int utmIndex = cursor.getColumnIndexOrThrow("utm");
            int ctmIndex = cursor.getColumnIndexOrThrow("ctm");
            int statusIndex = cursor.getColumnIndexOrThrow("status");
            int typeIndex = cursor.getColumnIndexOrThrow("type");
            database.clearCampaigns();
            while (cursor.moveToNext()) {
                CampaignItem campaignItem = new CampaignItem();
                campaignItem.isActive = cursor.getLong(isActiveIndex) == 1;
                campaignItem.isDefault = cursor.getLong(isDefaultIndex) == 1;
                campaignItem.campaignId = cursor.getString(campaignIndex);
                campaignItem.orgId = orgId;
                campaignItem.userId = userId;
                campaignItem.name = cursor.getString(nameIndex);
                campaignItem.optionalStatus = cursor.getString(optionalStatusIndex);
                campaignItem.utm = cursor.getLong(utmIndex);
                campaignItem.ctm = cursor.getLong(ctmIndex);
                campaignItem.status = cursor.getString(statusIndex);
                campaignItem.defaultStatus = cursor.getString(defaultStatusIndex);
                campaignItem.type = cursor.getString(typeIndex);
                database.addCampaign(campaignItem);
                LogUtil.logError("loadCampaign " + campaignItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * All five getString calls must succeed before clientReady fires. The reply key is read as
     * sanbox. If a later key is missing, the fields assigned before it keep their new values and
     * nothing is posted.
     */
    public void fetchClientInfo() {
        CardDatabase.getInstance().requestClientInfo(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getClient onFailure " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        JSONObject data = bodyJson.getJSONObject("data");
                        product = data.getString("product");
                        sandbox = data.getString("sanbox");
                        database.setClientId(data.getString("clientId"));
                        database.setClientSecret(data.getString("clientSecret"));
                        database.setRedirectUrl(data.getString("redirectUrl"));
                        clientReady.postValue(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("getClient response = " + response);
            }
        });
    }

    /**
     * expire_in is read in seconds and stored as an absolute time in milliseconds: 3600 becomes
     * now + 3,600,000. The tokens and expiry are persisted to the current user row before
     * ccTokenReady is posted.
     */
    public void fetchCcToken(String code) {
        database.requestCcToken(code, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getCCToken e = " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                boolean isSuccess = false;
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        long expireIn = bodyJson.getLong("expire_in");
                        String accessToken = bodyJson.optString("access_token");
                        String refreshToken = bodyJson.optString("refresh_token");
                        // getLong above throws when expire_in is missing, so the catch skips every
                        // assignment and false is posted.
                        long expireTime = System.currentTimeMillis() + 1000L * expireIn;
                        database.setAccessTokenCc(CommonUtils.safeString(accessToken));
                        database.setRefreshTokenCc(CommonUtils.safeString(refreshToken));
                        database.setExpireTimeCc(expireTime);
                        updateUserInDatabase(database.getCurrentUserId());
                        LogUtil.logError("getCCToken expire = " + expireIn);
                        isSuccess = true;
                    } catch (Exception ignored) {
                    }
                }
                ccTokenReady.postValue(isSuccess);
                LogUtil.logError("getCCToken response = " + response);
            }
        });
    }

    public void uploadAccount(final Account account) {
        database.uploadAccount(account, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("uploadAccount onFailure --- " + " " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject bodyJson = new JSONObject(body);
                        int code = bodyJson.getInt("code");
                        if (code == 200) {
                            // Writes the new id into the caller's Account before posting, so an
                            // observer can read it from the same object.
                            account.sfAccountId = bodyJson.getJSONObject("data").getString("id");
                            accountUploaded.postValue(true);
                        }
                        LogUtil.logError("accountSearch code = " + code);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                LogUtil.logError("uploadAccount response = " + response);
                LogUtil.logError("uploadAccount body = " + body);
            }
        });
    }

    public String getProduct() {
        return product;
    }

    public String getSandbox() {
        return sandbox;
    }

    public String getRedirectUri() {
        return database.getRedirectUri();
    }

    /**
     * Absolute expiry in milliseconds set by fetchCcToken, or 0 after clearTokenExpiry.
     */
    public long getExpireTime() {
        return database.getExpireTimeCc();
    }

    /**
     * May be negative; canUseService treats a negative total as unlimited.
     */
    public long getTotalCount() {
        return database.getTotalCount();
    }

    public long getRemainCount() {
        return database.getRemainCount();
    }

    public ArrayList<Integer> getLanguageIds() {
        return database.getLanguageIds();
    }
}
