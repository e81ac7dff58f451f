package com.pelrofen.salesforcecard.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import okhttp3.Callback;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared holder that fronts SalesDatabase, CrmApi and StoragePaths. It also keeps in-memory lists
 * of form fields, form sets, campaign items and accounts. The getters hand out the live
 * collections, so a caller's changes show up here and later clears show up for the caller.
 */
public class CardDatabase {

    /**
     * Built lazily by getInstance. reset() drops it, and the next instance needs init(Context)
     * before any database, settings or file call, since those collaborators start null.
     */
    private static CardDatabase instance;

    private CrmApi settingsStore;

    private StoragePaths fileCache;

    /**
     * Starts at 1 and changes only through setSequenceId.
     */
    private long sequenceId = 1;

    private String sessionKey;

    /**
     * Filled only from the CountryCode field's pick list, a JSON array of strings.
     */
    private ArrayList<String> pendingCount = new ArrayList<>();

    /**
     * Filled only from the StateCode field's pick list: a JSON object mapping each key to an array
     * of strings.
     */
    private HashMap<String, ArrayList<String>> countryMap = new HashMap<>();

    private HashMap<String, String> stateMap = new HashMap<>();

    private ArrayList<FormField> contactsList = new ArrayList<>();

    private ArrayList<FormField> groupsList = new ArrayList<>();

    private ArrayList<FormField> memberList = new ArrayList<>();

    private ArrayList<FormSet> campaignList = new ArrayList<>();

    private ArrayList<FormSet> leadList = new ArrayList<>();

    private ArrayList<CampaignItem> memberInfoList = new ArrayList<>();

    private ArrayList<Account> accountList = new ArrayList<>();

    private ArrayList<Integer> integerList = new ArrayList<>();

    private long totalCount;

    private boolean hasPendingUpload;

    private boolean syncEnabled;

    private boolean loggedIn;

    private long lastSyncTime;

    /**
     * Start as empty strings, not null.
     */
    private String userName = "";
    private String userEmail = "";

    private SalesDatabase dbHelper;

    private long lastUpdateTime;

    private HashSet<String> removedFieldsB = new HashSet<>();

    private HashSet<String> removedFieldsA = new HashSet<>();

    public static void reset() {
        instance = null;
    }

    private void parseCountryCode(String json) {
        // Cleared first, so a parse error leaves only the entries read before it, or none.
        pendingCount.clear();
        try {
            JSONArray list = new JSONArray(json);
            for (int i = 0; i < list.length(); i++) {
                pendingCount.add(list.getString(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void parseStateCode(String json) {
        countryMap.clear();
        try {
            JSONObject all = new JSONObject(json);
            Iterator<String> keys = all.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optJSONArray gives null when the value is missing or not an array. Those keys
                // and empty arrays are skipped, so every stored list has at least one entry.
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
        if (instance == null) {
            instance = new CardDatabase();
        }
        return instance;
    }

    public void deleteRows(String selection, String[] args) {
        dbHelper.deleteCards( selection, args);
    }

    public void setCloudSyncC(String cloudSync) {
        settingsStore.setUserName(cloudSync);
    }

    public String getCloudSyncG() {
        return settingsStore.getUserPhone();
    }

    public void setCloudSyncL(String cloudSync) {
        settingsStore.setBaseUrl(cloudSync);
    }

    public void deleteRowsB(String s, String[] selectionArgs) {
        dbHelper.deleteForms(s, selectionArgs);
    }

    public void setCloudSyncA(boolean b) {
        settingsStore.setDevelopment(b);
    }

    public void deleteRowsC(String s, String[] selectionArgs) {
        dbHelper.deleteFormSet(s, selectionArgs);
    }

    public void setUnused(boolean b) {
    }

    public void deleteRowsD(String s, String[] selectionArgs) {
        dbHelper.deleteLanguages(s, selectionArgs);
    }

    public String getCloudSyncI() {
        return settingsStore.getLoginName();
    }

    /**
     * Adds a column through dbHelper.addCardColumn. The removedFields sets are not touched.
     */
    public void addRemovedField(String field) {
        dbHelper.addCardColumn(field);
    }

    public void setCloudSyncB(String cloudSync) {
        settingsStore.setSfRefreshToken(cloudSync);
    }

    /**
     * addDataSetD, getDataSetD and clearDataSetD work on removedFieldsA. The E variants work on
     * removedFieldsB.
     */
    public void addDataSetD(String field) {
        removedFieldsA.add(field);
    }

    public void setCloudSyncE(String cloudSync) {
        settingsStore.setSfToken(cloudSync);
    }

    public void addDataSetE(String cloudSync) {
        removedFieldsB.add(cloudSync);
    }

    public void setCloudSyncF(String cloudSync) {
        settingsStore.setLoginName(cloudSync);
    }

    /**
     * getCountA to getCountG return the next id from dbHelper for accounts, campaigns, cards,
     * forms, form sets, languages and users, in that order. getCountH returns the current language
     * id instead.
     */
    public long getCountA() {
        return dbHelper.nextAccountId();
    }

    public void setCloudSyncN(String cloudSync) {
        settingsStore.setClientSecret(cloudSync);
    }

    public long getCountB() {
        return dbHelper.nextCampaignId();
    }

    public void setCloudSyncM(String cloudSync) {
        settingsStore.setClientId(cloudSync);
    }

    public long getCountC() {
        return dbHelper.nextCardId();
    }

    public void setCloudSyncI(String cloudSync) {
        settingsStore.setRedirectUri(cloudSync);
    }

    public long getCountD() {
        return dbHelper.nextFormId();
    }

    public void setCloudSyncK(String cloudSync) {
        settingsStore.setAppCode(cloudSync);
    }

    public long getCountE() {
        return dbHelper.nextFormSetId();
    }

    public void setUserId(String cloudSync) {
        settingsStore.setUserId(cloudSync);
    }

    public long getCountF() {
        return dbHelper.nextLanguageId();
    }

    public void setCloudSyncD(String cloudSync) {
        settingsStore.setUserPhone(cloudSync);
    }

    public long getCountG() {
        return dbHelper.nextUserId();
    }

    public long getCountH() {
        return dbHelper.currentLanguageId();
    }

    public void updateContacts(ContentValues values, String selection, String[] whereArgs) {
        dbHelper.updateCards(values, selection, whereArgs);
    }

    public void setCloudSyncJ(String cloudSync) {
        settingsStore.setUserEmail(cloudSync);
    }

    public void updateMembers(ContentValues values, String selection, String[] whereArgs) {
        dbHelper.updateUsers(values, selection, whereArgs);
    }

    public void setCloudSyncH(String cloudSync) {
        settingsStore.setOrgId(cloudSync);
    }

    /**
     * updateRowsA and updateRowsB delete account and campaign data. They do not update rows.
     */
    public void updateRowsA(String selection, String[] whereArgs) {
        dbHelper.deleteAccountData(selection, whereArgs);
    }

    public void updateRowsB(String selection, String[] whereArgs) {
        dbHelper.deleteCampaignData(selection, whereArgs);
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public HashSet<String> getDataSetE() {
        return removedFieldsB;
    }

    public long getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId(long sequenceId) {
        this.sequenceId = sequenceId;
    }

    public HashSet<String> getDataSetD() {
        return removedFieldsA;
    }

    public String getSettingA() {
        return settingsStore.getBaseUrl();
    }

    public String getSfToken() {
        return settingsStore.getSfToken();
    }

    public String getSfRefreshToken() {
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

    public String getAppCode() {
        return settingsStore.getAppCode();
    }

    public ArrayList<String> getStringList() {
        return pendingCount;
    }

    public HashMap<String, ArrayList<String>> getStringListMap() {
        return countryMap;
    }

    /**
     * Returns null for a key that was never put or was cleared.
     */
    public String getMapR(String key) {
        return stateMap.get(key);
    }

    public void putMapR(String key, String value) {
        stateMap.put(key, value);
    }

    public void clearMapR() {
        stateMap.clear();
    }

    public ArrayList<FormField> getContactsList() {
        return contactsList;
    }

    public void addContact(FormField field) {
        // Names are matched ignoring case. CountryCode and StateCode fields are parsed into the
        // country and state tables instead of being added to contactsList.
        if ("CountryCode".equalsIgnoreCase(field.name)) {
            parseCountryCode(field.pickListValue);
        } else if ("StateCode".equalsIgnoreCase(field.name)) {
            parseStateCode(field.pickListValue);
        } else {
            contactsList.add(field);
        }
    }

    public void clearContactsList() {
        contactsList.clear();
    }

    public ArrayList<FormField> getTaskList() {
        return groupsList;
    }

    public void addTask(FormField field) {
        groupsList.add(field);
    }

    public void clearTaskList() {
        groupsList.clear();
    }

    public ArrayList<FormField> getMemberList() {
        return memberList;
    }

    public void addGroup(FormField field) {
        memberList.add(field);
    }

    public void clearGroupList() {
        memberList.clear();
    }

    public ArrayList<FormSet> getLeadList() {
        return leadList;
    }

    public void addLead(FormSet fieldGroup) {
        leadList.add(fieldGroup);
    }

    public void clearLeadList() {
        leadList.clear();
    }

    public ArrayList<CampaignItem> getMemberInfoList() {
        return memberInfoList;
    }

    public void addMemberInfo(CampaignItem info) {
        memberInfoList.add(info);
    }

    public void clearMemberInfoList() {
        memberInfoList.clear();
    }

    public ArrayList<FormSet> getCampaignList() {
        return campaignList;
    }

    public void addMember(FormSet member) {
        campaignList.add(member);
    }

    public void clearMemberList() {
        campaignList.clear();
    }

    public void clearDataSetE() {
        removedFieldsB.clear();
    }

    public void clearDataSetD() {
        removedFieldsA.clear();
    }

    public ArrayList<Account> getAccountList() {
        return accountList;
    }

    public void addAccount(Account account) {
        accountList.add(account);
    }

    public void clearAccountList() {
        accountList.clear();
    }

    public long getTotalCount() {
        return totalCount;
    }

    public void setTotalCount(long total) {
        this.totalCount = total;
    }

    public boolean hasPendingUpload() {
        return hasPendingUpload;
    }

    public void setPendingUpload(boolean b) {
        hasPendingUpload = b;
    }

    public boolean isSyncEnabled() {
        return syncEnabled;
    }

    public void setSyncEnabled(boolean enabled) {
        syncEnabled = enabled;
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public void setLoggedIn(boolean loggedIn) {
        this.loggedIn = loggedIn;
    }

    public long getLastSyncTime() {
        return lastSyncTime;
    }

    public void setLastSyncTime(long lastSyncTime) {
        this.lastSyncTime = lastSyncTime;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public boolean hasRecord(String sort) {
        return dbHelper.hasCardColumn(sort);
    }

    /**
     * Each collaborator is created only once, so repeat calls keep the existing ones. Only the
     * first call's Context is used.
     */
    public void init(Context ctx) {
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
     * Removes these names from removedFieldsB, not removedFieldsA. HashSet matching is
     * case-sensitive, so "Phone" leaves "phone" in place.
     */
    public void removeFieldsA() {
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
        for (String field : fields) {
            removedFieldsB.remove(field);
        }
    }

    /**
     * Removes these names from removedFieldsA. As above, the match is case-sensitive.
     */
    public void removeFieldsB() {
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
            removedFieldsA.remove(field);
        }
    }

    public long getLastUpdateTime() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(long lastUpdateTime) {
        this.lastUpdateTime = lastUpdateTime;
    }

    // apis

    public void sendRequestA(String cardId, Callback callback) {
        settingsStore.downloadImage(cardId, callback);
    }

    public String getFileNameA(long cardId) {
        return fileCache.getUserDataDir(cardId);
    }

    public void sendRequestB(String cardId, Callback callback) {
        settingsStore.downloadVcard(cardId, callback);
    }

    public String getFileNameB(long id) {
        return fileCache.getUserPreviewDir(id);
    }

    /**
     * Passes to settingsStore.submitFeedback.
     */
    public void uploadContact(String formSetCard, String version, String cid, Callback callback) {
        settingsStore.submitFeedback(formSetCard, version, cid, callback);
    }

    public void sendRequestC(Callback callback) {
        settingsStore.getUserInfo(callback);
    }

    public void sendRequestD(Callback callback) {
        settingsStore.getUserPermission(callback);
    }

    public void sendRequestE(String ack, Callback callback) {
        settingsStore.getUserAgreement(ack, callback);
    }

    public void sendRequestF(long userId, Callback callback) {
        settingsStore.updateCount(userId, callback);
    }

    /**
     * Passes to settingsStore.searchAccount.
     */
    public void uploadFile(String count, String userId, String tag, String id, Callback callback) {
        settingsStore.searchAccount(count, userId, tag, id, callback);
    }

    public void sendRequestG(Account account, Callback callback) {
        settingsStore.uploadAccount(account, callback);
    }

    public void sendRequestH(String timestamp, Callback callback) {
        settingsStore.uploadLog(timestamp, callback);
    }

    public void sendRequestI(Callback callback) {
        settingsStore.login(callback);
    }

    public void uploadContacts(ArrayList<CardItem> list, String fileName, Callback callback) {
        settingsStore.uploadGmailContacts(list, fileName, callback);
    }

    public void uploadCard(CardItem card, Callback callback) {
        settingsStore.uploadCard(card, callback);
    }

    public void sendRequestJ(String url, ArrayList<String> cidList, Callback callback) {
        settingsStore.queryVcfInfo(url, cidList, callback);
    }

    public void sendRequestK(String json, Callback callback) {
        settingsStore.queryVcfList(json, callback);
    }

    public void sendRequestL(String url, Callback callback) {
        settingsStore.requestQuote(url, callback);
    }

    /**
     * Passes to settingsStore.uploadImage.
     */
    public void uploadBatch(String count, String tag, String id, boolean key, Callback callback) {
        settingsStore.uploadImage(count, tag, id, key, callback);
    }

    public void sendRequestM(Callback callback) {
        settingsStore.getLanguageSetting(callback);
    }

    public void fetchA(String url, Callback callback) {
        settingsStore.getAccessToken(url, callback);
    }

    public void fetchB(String cloudSync, Callback callback) {
        settingsStore.getByUrl(cloudSync, callback);
    }

    public void fetchC(Callback callback) {
        settingsStore.getClient(callback);
    }

    public void fetchD(String token, Callback callback) {
        settingsStore.searchCampaign(token, callback);
    }

    public void sendRequestN(String code, Callback callback) {
        settingsStore.getSalesforceToken(code, callback);
    }

    public void insertRecordA(ContentValues values) {
        dbHelper.insertAccountData(values);
    }

    public void insertRecordB(ContentValues values) {
        dbHelper.insertCampaignData(values);
    }

    public void insertRecordC(ContentValues values) {
        dbHelper.insertCards(values);
    }

    public void insertRecordD(ContentValues values) {
        dbHelper.insertForms(values);
    }

    public void insertRecordE(ContentValues values) {
        dbHelper.insertFormSet(values);
    }

    public void insertRecordF(ContentValues values) {
        dbHelper.insertLanguages(values);
    }

    public void insertRecordG(ContentValues values) {
        dbHelper.insertUsers(values);
    }

    public String saveBitmap(Bitmap bitmap) {
        return fileCache.savePreviewImage(bitmap);
    }

    public String getFileCacheA() {
        return fileCache.getDataDir();
    }

    public String getFileCacheB() {
        return fileCache.getPreviewDir();
    }

    /**
     * Calls fileCache.prepareUserDirs for the account. Nothing here deletes a file.
     */
    public void deleteFile(long account) {
        fileCache.prepareUserDirs(account);
    }

    public void uploadContactsB(ArrayList<CardItem> list, String fileName, Callback callback) {
        settingsStore.uploadOutlookContacts(list, fileName, callback);
    }

    /**
     * queryA to queryG return the raw Cursor from dbHelper for accounts, campaigns, cards, forms,
     * form sets, languages and users. The caller owns and closes it.
     */
    public Cursor queryA(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryAccountData(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryB(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryCampaignData(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryC(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryCards(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryD(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryForms(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryE(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryFormSet(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryF(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryLanguages(projection, selection, selectionArgs, sortOrder);
    }

    public Cursor queryG(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return dbHelper.queryUsers(projection, selection, selectionArgs, sortOrder);
    }

    public ArrayList<Integer> getIntegerList() {
        return integerList;
    }

    public void addInteger(Integer integer) {
        integerList.add(integer);
    }

    public void clearIntegerList() {
        integerList.clear();
    }
}
