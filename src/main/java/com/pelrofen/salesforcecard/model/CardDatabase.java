/*
 * A process-wide singleton that holds the session's in-memory state and fronts three
 * collaborators. SalesDatabase stores card, form, form set, account, campaign, language and user
 * rows. CrmApi keeps the stored settings and tokens and sends requests that report through OkHttp
 * callbacks. StoragePaths provides the image directories and saves files. Callers fetch the object
 * with getInstance and must call init(Context) before any delegating method. Form fields, form
 * sets, campaigns, accounts, field names and language ids live in lists that are filled with add
 * methods and emptied with clear methods. Their getters return those live lists.
 */
package com.pelrofen.salesforcecard.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

public class CardDatabase {

    /**
     * Built lazily by getInstance. release() drops it, and the next instance needs init(Context)
     * before any database, settings or file call, since those collaborators start null.
     */
    private static CardDatabase instance;

    /**
     * Backs the user, URL, client and Salesforce or Cc access-token settings, and sends every
     * network request. It stays null until init runs.
     */
    private CrmApi settingsStore;

    /**
     * Rooted at the app's external files directory, passed in by init.
     */
    private StoragePaths fileCache;

    /**
     * Starts at 1 and changes only through setCurrentUserId.
     */
    private long currentUserId = 1;

    /**
     * Unlike the Cc access token, which goes to settingsStore, this value lives only in this
     * object and is gone after release().
     */
    private String refreshTokenCc;

    /**
     * Filled only by parseCountryCode from the pick-list JSON of a contact field named
     * CountryCode.
     */
    private ArrayList<String> countryCodes = new ArrayList<>();

    /**
     * Maps a key to its list of states, parsed from the StateCode field. getPickListValues returns
     * this map.
     */
    private HashMap<String, ArrayList<String>> countryMap = new HashMap<>();

    private HashMap<String, String> translations = new HashMap<>();

    /**
     * Holds the contact form fields. Fields named CountryCode or StateCode never land here, since
     * addContactField parses them instead.
     */
    private ArrayList<FormField> contactsList = new ArrayList<>();

    private ArrayList<FormField> leadFields = new ArrayList<>();

    private ArrayList<FormField> accountFields = new ArrayList<>();

    private ArrayList<FormSet> contactFormSets = new ArrayList<>();

    private ArrayList<FormSet> leadFormSets = new ArrayList<>();

    private ArrayList<CampaignItem> campaigns = new ArrayList<>();

    private ArrayList<Account> accountList = new ArrayList<>();

    private ArrayList<Integer> languageIds = new ArrayList<>();

    private long totalCount;

    private boolean accountCreatable;

    private boolean campaignAccessible;

    private boolean loggedIn;

    /**
     * Read and written only through getRemainCount and setRemainCount.
     */
    private long lastSyncTime;

    /**
     * These start as empty strings, not null, and are never written through to settingsStore, so
     * release() resets them to "".
     */
    private String accessTokenGm = "";
    private String refreshTokenGm = "";

    private SalesDatabase dbHelper;

    /**
     * Exposed as getExpireTimeCc and setExpireTimeCc.
     */
    private long lastUpdateTime;

    private ArrayList<String> contactFieldNames = new ArrayList<>();

    private ArrayList<String> leadFieldNames = new ArrayList<>();

    private String accessTokenOl = "";
    private String refreshTokenOl = "";

    /**
     * Example: fields at (block 1, seq 5) and (block 2, seq 0) sort block 1 first, while (2, 3)
     * and (2, 1) sort by sequence, giving 1 then 3. Collections.sort is stable, so exact ties keep
     * their insertion order.
     */
    public static final Comparator<FormField> FIELD_ORDER = new Comparator<FormField>() {
        @Override
        public int compare(FormField f1, FormField f2) {
            // By block number, then by field sequence within a block, as the edit forms order them.
            return f1.blockNumber != f2.blockNumber ? Long.compare(f1.blockNumber, f2.blockNumber)
                    : Long.compare(f1.fieldSequence, f2.fieldSequence);
        }
    };

    /**
     * A caller still holding the old object keeps using it. getInstance then hands out a fresh one
     * with empty lists, currentUserId 1 and empty in-memory tokens.
     */
    public static void release() {
        instance = null;
    }

    /**
     * Goes through getInstance, so it creates an instance if none exists. It returns null until
     * init has run on that instance.
     */
    public static CrmApi getService() {
        return getInstance().settingsStore;
    }

    /**
     * Sorts the live list in place, so any caller holding it from getLeadFields sees the new
     * order.
     */
    public void sortLeadFields() {
        Collections.sort(leadFields, FIELD_ORDER);
    }

    public void sortContactFields() {
        Collections.sort(contactsList, FIELD_ORDER);
    }

    public String getAccessTokenOl() {
        return accessTokenOl;
    }

    public void setAccessTokenOl(String token) {
        accessTokenOl = token;
    }

    public String getRefreshTokenOl() {
        return refreshTokenOl;
    }

    public void setRefreshTokenOl(String token) {
        refreshTokenOl = token;
    }

    /**
     * The list is cleared before parsing. If the JSON fails partway, the stack trace is printed
     * and the list keeps only the entries read before the failure. Example: ["US","JP"] gives two
     * codes, and an unparsable string leaves the list empty.
     */
    private void parseCountryCode(String json) {
        countryCodes.clear();
        try {
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                countryCodes.add(list.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call replaces the whole map. Example: {"US":["CA","NY"],"XX":[]} stores only US with
     * two states, because empty or non-array values are skipped.
     */
    private void parseStateCode(String json) {
        countryMap.clear();
        try {
            JSONObject all = new JSONObject(json);
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                JSONArray states = all.optJSONArray(key);
                if (states != null && states.length() > 0) {
                    ArrayList<String> list = new ArrayList<>();
                    for (int i = 0; i < states.length(); i++) {
                        list.add(states.getString(i));
                    }
                    countryMap.put(key, list);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static CardDatabase getInstance() {
        // Creates the object only. None of the collaborators exist until init is called.
        if (instance == null) {
            instance = new CardDatabase();
        }
        return instance;
    }

    public void delete(String selection, String[] args) {
        // The delegating methods from here on dereference dbHelper, settingsStore or fileCache
        // directly, so each throws NullPointerException if init has not run on this instance.
        dbHelper.deleteCards( selection, args);
    }

    public void setUserName(String userName) {
        settingsStore.setUserName(userName);
    }

    public String getAccessTokenCc() {
        return settingsStore.getCcAccessToken();
    }

    public void setInstanceUrl(String instanceUrl) {
        settingsStore.setBaseUrl(instanceUrl);
    }

    public void deleteFormFields(String selection, String[] selectionArgs) {
        dbHelper.deleteForms(selection, selectionArgs);
    }

    public void setUseSandbox(boolean sandbox) {
        settingsStore.setDevelopment(sandbox);
    }

    public void deleteFormSets(String selection, String[] selectionArgs) {
        dbHelper.deleteFormSet(selection, selectionArgs);
    }

    public void setLoaded(boolean b) {
    }

    public void deleteLanguages(String selection, String[] selectionArgs) {
        dbHelper.deleteLanguages(selection, selectionArgs);
    }

    public String getTokenType() {
        return settingsStore.getTokenType();
    }

    /**
     * Adds a column through dbHelper.addCardColumn. The field name lists are not touched.
     */
    public void addVcardColumn(String field) {
        dbHelper.addCardColumn(field);
    }

    public void setRefreshTokenSf(String refreshToken) {
        settingsStore.setSfRefreshToken(refreshToken);
    }

    /**
     * The lead field names are kept in leadFieldNames, the contact field names in
     * contactFieldNames.
     */
    public void addLeadFieldName(String field) {
        leadFieldNames.add(field);
    }

    public void setAccessTokenSf(String accessToken) {
        settingsStore.setSfToken(accessToken);
    }

    public void addContactFieldName(String field) {
        contactFieldNames.add(field);
    }

    public void setTokenType(String tokenType) {
        settingsStore.setTokenType(tokenType);
    }

    /**
     * The next*Id methods return the next id from dbHelper for accounts, campaigns, cards,
     * forms, form sets, languages and users. getCurrentLanguageId returns the current language
     * id instead.
     */
    public long nextAccountRowId() {
        return dbHelper.nextAccountId();
    }

    public void setClientSecret(String clientSecret) {
        settingsStore.setClientSecret(clientSecret);
    }

    public long nextCampaignRowId() {
        return dbHelper.nextCampaignId();
    }

    public void setClientId(String clientId) {
        settingsStore.setClientId(clientId);
    }

    public long nextId() {
        return dbHelper.nextCardId();
    }

    public void setRedirectUrl(String redirectUri) {
        settingsStore.setRedirectUri(redirectUri);
    }

    public long nextFormRowId() {
        return dbHelper.nextFormId();
    }

    public void setLanguage(String language) {
        settingsStore.setAppCode(language);
    }

    public long nextFormSetRowId() {
        return dbHelper.nextFormSetId();
    }

    public void setUserId(String userId) {
        settingsStore.setUserId(userId);
    }

    public long nextLanguageRowId() {
        return dbHelper.nextLanguageId();
    }

    public void setAccessTokenCc(String accessToken) {
        settingsStore.setCcAccessToken(accessToken);
    }

    public long nextUserRowId() {
        return dbHelper.nextUserId();
    }

    public long getCurrentLanguageId() {
        return dbHelper.currentLanguageId();
    }

    /**
     * Updates card rows. updateUser below targets user rows.
     */
    public void update(ContentValues values, String selection, String[] whereArgs) {
        dbHelper.updateCards(values, selection, whereArgs);
    }

    public void setUserEmail(String userEmail) {
        settingsStore.setUserEmail(userEmail);
    }

    public void updateUser(ContentValues values, String selection, String[] whereArgs) {
        dbHelper.updateUsers(values, selection, whereArgs);
    }

    public void setOrgId(String orgId) {
        settingsStore.setOrgId(orgId);
    }

    /**
     * deleteAccounts and deleteCampaigns delete account and campaign data.
     */
    public void deleteAccounts(String selection, String[] whereArgs) {
        dbHelper.deleteAccountData(selection, whereArgs);
    }

    public void deleteCampaigns(String selection, String[] whereArgs) {
        dbHelper.deleteCampaignData(selection, whereArgs);
    }

    public String getRefreshTokenCc() {
        return refreshTokenCc;
    }

    public void setRefreshTokenCc(String refreshTokenCc) {
        this.refreshTokenCc = refreshTokenCc;
    }

    /**
     * Returns the live list, so removeStandardContactFields and clearContactFieldNames change what
     * a caller already holds.
     */
    public ArrayList<String> getContactFieldNames() {
        return contactFieldNames;
    }

    public long getCurrentUserId() {
        return currentUserId;
    }

    public void setCurrentUserId(long currentUserId) {
        this.currentUserId = currentUserId;
    }

    public ArrayList<String> getLeadFieldNames() {
        return leadFieldNames;
    }

    public String getInstanceUrl() {
        return settingsStore.getBaseUrl();
    }

    public String getAccessTokenSf() {
        return settingsStore.getSfToken();
    }

    public String getRefreshTokenSf() {
        return settingsStore.getSfRefreshToken();
    }

    public String getOrgId() {
        return settingsStore.getOrgId();
    }

    public String getUserId() {
        return settingsStore.getUserId();
    }

    public String getClientId() {
        return settingsStore.getClientId();
    }

    public String getClientSecret() {
        return settingsStore.getClientSecret();
    }

    public String getRedirectUri() {
        return settingsStore.getRedirectUri();
    }

    public String getLanguage() {
        return settingsStore.getAppCode();
    }

    public ArrayList<String> getCountryCodes() {
        return countryCodes;
    }

    public HashMap<String, ArrayList<String>> getPickListValues() {
        return countryMap;
    }

    /**
     * Returns null for a key that was never put or was removed by clearTranslations.
     */
    public String getTranslation(String key) {
        return translations.get(key);
    }

    public void putTranslation(String key, String value) {
        translations.put(key, value);
    }

    public void clearTranslations() {
        translations.clear();
    }

    public ArrayList<FormField> getContactFields() {
        return contactsList;
    }

    public void addContactField(FormField field) {
        // The name match ignores case, so "countrycode" is parsed too. A null name makes both
        // checks false and the field is added to the list. Each CountryCode or StateCode field
        // replaces the previously parsed values.
        if ("CountryCode".equalsIgnoreCase(field.name)) {
            parseCountryCode(field.pickListValue);
        } else if ("StateCode".equalsIgnoreCase(field.name)) {
            parseStateCode(field.pickListValue);
        } else {
            contactsList.add(field);
        }
    }

    public void clearContactFields() {
        contactsList.clear();
    }

    public ArrayList<FormField> getLeadFields() {
        return leadFields;
    }

    /**
     * Unlike addContactField, nothing is filtered, so even a lead field named CountryCode is kept
     * as a field.
     */
    public void addLeadField(FormField field) {
        leadFields.add(field);
    }

    public void clearLeadFields() {
        leadFields.clear();
    }

    public ArrayList<FormField> getAccountFields() {
        return accountFields;
    }

    public void addAccountField(FormField field) {
        accountFields.add(field);
    }

    public void clearAccountFields() {
        accountFields.clear();
    }

    public ArrayList<FormSet> getLeadFormSets() {
        return leadFormSets;
    }

    public void addLeadFormSet(FormSet formSet) {
        leadFormSets.add(formSet);
    }

    public void clearLeadFormSets() {
        leadFormSets.clear();
    }

    public ArrayList<CampaignItem> getCampaigns() {
        return campaigns;
    }

    public void addCampaign(CampaignItem campaign) {
        campaigns.add(campaign);
    }

    public void clearCampaigns() {
        campaigns.clear();
    }

    public ArrayList<FormSet> getContactFormSets() {
        return contactFormSets;
    }

    public void addContactFormSet(FormSet formSet) {
        contactFormSets.add(formSet);
    }

    public void clearContactFormSets() {
        contactFormSets.clear();
    }

    public void clearContactFieldNames() {
        contactFieldNames.clear();
    }

    public void clearLeadFieldNames() {
        leadFieldNames.clear();
    }

    public ArrayList<Account> getAccounts() {
        return accountList;
    }

    public void addAccount(Account account) {
        accountList.add(account);
    }

    public void clearAccounts() {
        accountList.clear();
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long total) {
        this.totalCount = total;
    }

    public boolean isAccountCreatable() {
        return accountCreatable;
    }

    public void setAccountCreatable(boolean accountCreatable) {
        this.accountCreatable = accountCreatable;
    }

    public boolean isCampaignAccessible() {
        return campaignAccessible;
    }

    public void setCampaignAccessible(boolean enabled) {
        campaignAccessible = enabled;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public void setLogin(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public long getRemainCount() {
        // Returns whatever setRemainCount last stored, or 0 on a fresh instance.
        return lastSyncTime;
    }

    public void setRemainCount(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getAccessTokenGm() {
        return accessTokenGm;
    }

    public void setAccessTokenGm(String accessTokenGm) {
        this.accessTokenGm = accessTokenGm;
    }

    public String getRefreshTokenGm() {
        return refreshTokenGm;
    }

    public void setRefreshTokenGm(String refreshTokenGm) {
        this.refreshTokenGm = refreshTokenGm;
    }

    public boolean hasVcardColumn(String column) {
        return dbHelper.hasCardColumn(column);
    }

    public void init(Context ctx) {
        // Each collaborator is built only if missing, so a second init with another Context keeps
        // the first ones until release().
        if (fileCache == null) {
            fileCache = new StoragePaths(ctx.getExternalFilesDir(null).getAbsolutePath());
        }
        if (dbHelper == null) {
            dbHelper = new SalesDatabase(ctx);
        }
        if (settingsStore == null) {
            settingsStore = new CrmApi(ctx);
        }
    }

    /**
     * Removes these names from contactFieldNames, not leadFieldNames. Matching is
     * case-sensitive, so "Phone" leaves "phone" in place.
     */
    public void removeStandardContactFields() {
        String[] fields = {"department",
                "mobile", "Phone",
                "email", "firstName",
                "mailingProvince", "Salutation",
                "LeadSource", "mailingStreet",
                "mailingCity", "mailingCountry",
                "fax", "assistantPhone", "otherPhone",
                "nickName", "mailingPostCode",
                "middleName", "lastName", "homePhone",
                "jobtitle"};
        // ArrayList.remove drops only the first match, so a name added twice leaves one copy
        // behind.
        for (String field : fields) {
            contactFieldNames.remove(field);
        }
    }

    /**
     * Removes these names from leadFieldNames. As above, the match is case-sensitive.
     */
    public void removeStandardLeadFields() {
        String[] fields = {"postcode",
                "Salutation",
                "LeadSource", "country",
                "street", "city",
                "middleName", "province",
                "lastName", "jobtitle",
                "department", "company",
                "mobile", "Phone",
                "email", "fax",
                "firstName", "website",
                "nickName", "otherPhone"};
        for (String field : fields) {
            leadFieldNames.remove(field);
        }
    }

    public long getExpireTimeCc() {
        return lastUpdateTime;
    }

    public void setExpireTimeCc(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    // apis

    public void downloadImage(String imageId, Callback callback) {
        settingsStore.downloadImage(imageId, callback);
    }

    public String getUserDataDir(long userId) {
        return fileCache.getUserDataDir(userId);
    }

    public void downloadVcard(String type, Callback callback) {
        settingsStore.downloadVcard(type, callback);
    }

    public String getUserPreviewDir(long userId) {
        return fileCache.getUserPreviewDir(userId);
    }

    public void sendFeedback(String type, String content, String email, Callback callback) {
        settingsStore.submitFeedback(type, content, email, callback);
    }

    public void requestUserInfo(Callback callback) {
        settingsStore.getUserInfo(callback);
    }

    public void requestUserPermission(Callback callback) {
        settingsStore.getUserPermission(callback);
    }

    public void requestUserAgreement(String type, Callback callback) {
        settingsStore.getUserAgreement(type, callback);
    }

    public void updateCount(long count, Callback callback) {
        settingsStore.updateCount(count, callback);
    }

    public void searchAccount(String company, String email, String website, String keyword, Callback callback) {
        settingsStore.searchAccount(company, email, website, keyword, callback);
    }

    public void uploadAccount(Account account, Callback callback) {
        settingsStore.uploadAccount(account, callback);
    }

    public void uploadCrashLog(String log, Callback callback) {
        settingsStore.uploadLog(log, callback);
    }

    public void login(Callback callback) {
        settingsStore.login(callback);
    }

    public void uploadGmailVcard(ArrayList<CardItem> list, String code, Callback callback) {
        settingsStore.uploadGmailContacts(list, code, callback);
    }

    public void uploadVcard(CardItem card, Callback callback) {
        settingsStore.uploadCard(card, callback);
    }

    /**
     * Takes the access token as an argument rather than reading one stored here.
     */
    public void queryVcfInfo(String accessToken, ArrayList<String> fileNames, Callback callback) {
        settingsStore.queryVcfInfo(accessToken, fileNames, callback);
    }

    public void queryVcfList(String accessToken, Callback callback) {
        settingsStore.queryVcfList(accessToken, callback);
    }

    public void requestQuote(String email, Callback callback) {
        settingsStore.requestQuote(email, callback);
    }

    public void uploadImage(String sfId, String image, String name, boolean postResult, Callback callback) {
        settingsStore.uploadImage(sfId, image, name, postResult, callback);
    }

    public void requestLanguageSetting(Callback callback) {
        settingsStore.getLanguageSetting(callback);
    }

    /**
     * Exchanges a code via settingsStore.getAccessToken. requestToken below uses
     * getSalesforceToken instead.
     */
    public void requestCcToken(String code, Callback callback) {
        settingsStore.getAccessToken(code, callback);
    }

    public void enqueueDownload(String url, Callback callback) {
        settingsStore.getByUrl(url, callback);
    }

    public void requestClientInfo(Callback callback) {
        settingsStore.getClient(callback);
    }

    public void searchCampaign(String keyword, Callback callback) {
        settingsStore.searchCampaign(keyword, callback);
    }

    public void requestToken(String code, Callback callback) {
        settingsStore.getSalesforceToken(code, callback);
    }

    /**
     * The insert methods hand the ContentValues unchanged to dbHelper and return nothing, so no
     * row id reaches the caller. The next*Id methods are the way to obtain ids.
     */
    public void insertAccount(ContentValues values) {
        dbHelper.insertAccountData(values);
    }

    public void insertCampaign(ContentValues values) {
        dbHelper.insertCampaignData(values);
    }

    public void insertCard(ContentValues values) {
        dbHelper.insertCards(values);
    }

    public void insertForm(ContentValues values) {
        dbHelper.insertForms(values);
    }

    public void insertFormSet(ContentValues values) {
        dbHelper.insertFormSet(values);
    }

    public void insertLanguage(ContentValues values) {
        dbHelper.insertLanguages(values);
    }

    public void insertUser(ContentValues values) {
        dbHelper.insertUsers(values);
    }

    public String saveBitmap(Bitmap bitmap) {
        // Returns the string that savePreviewImage produces for the saved bitmap.
        return fileCache.savePreviewImage(bitmap);
    }

    public String getImageDir() {
        return fileCache.getDataDir();
    }

    public String getThumbnailDir() {
        return fileCache.getPreviewDir();
    }

    /**
     * Calls fileCache.prepareUserDirs for the user. Nothing here deletes a file.
     */
    public void switchUser(long userId) {
        // currentUserId is not changed here. That needs a separate setCurrentUserId call.
        fileCache.prepareUserDirs(userId);
    }

    public void uploadOutlookVcard(ArrayList<CardItem> list, String code, Callback callback) {
        settingsStore.uploadOutlookContacts(list, code, callback);
    }

    /**
     * The query methods return the raw Cursor from dbHelper for accounts, campaigns, cards, forms,
     * form sets, languages and users. The caller owns and closes it.
     */
    public Cursor queryAccounts(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryAccountData(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryCampaigns(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryCampaignData(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor query(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryCards(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryFormFields(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryForms(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryFormSets(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryFormSet(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryLanguages(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryLanguages(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryUsers(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryUsers(projection, selection, selectionArgs, sortOrder);
    }

    public ArrayList<Integer> getLanguageIds() {
        return languageIds;
    }

    /**
     * Duplicates are allowed; the list keeps every id added until clearLanguageIds.
     */
    public void addLanguageId(Integer integer) {
        languageIds.add(integer);
    }

    public void clearLanguageIds() {
        languageIds.clear();
    }
}
