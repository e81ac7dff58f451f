/*
 * Wraps an SQLite database named sales_db that has seven tables: cards, users, languages, forms,
 * form_set, campaign_data and account_data. Each table gets its own insert, query and delete
 * calls, and users and cards also get update; every one of these funnels into four generic table
 * methods. The nested helper builds the schema and upgrades older files to version 3. When the
 * helper is constructed, it reads each table's current MAX(_id) into an in-memory counter. The
 * next*Id methods then hand out ids one above the largest _id seen, without touching the database.
 * Failed writes and deletes are printed and turned into 0 rows, while query errors reach the
 * caller.
 */
package com.pelrofen.salesforcecard.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;

import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

public class SalesDatabase {
    /**
     * Each SalesDatabase owns one helper, and every call asks it for the writable database, which
     * SQLiteOpenHelper opens once and then reuses.
     */
    private SalesDbHelper helper;

    /**
     * The helper constructor already opens the file and queries every table's max id. So creating
     * a SalesDatabase runs any pending onCreate or onUpgrade right here.
     */
    public SalesDatabase(Context context) {
        helper = new SalesDbHelper(context);
    }

    public void insertUsers(ContentValues values) {
        insertTable("users", values);
    }

    /**
     * Returns the number of rows changed, or 0 if the update threw.
     */
    public int updateUsers(ContentValues values, String whereClause, String[] whereArgs) {
        return updateTable("users", values, whereClause, whereArgs);
    }

    public Cursor queryUsers(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("users", projection, selection, selectionArgs, sortOrder);
    }

    public int deleteLanguages(String selection, String[] selectionArgs) {
        return deleteTable("languages", selection, selectionArgs);
    }

    public void insertLanguages(ContentValues values) {
        insertTable("languages", values);
    }

    public Cursor queryLanguages(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("languages", projection, selection, selectionArgs, sortOrder);
    }

    public int deleteFormSet(String selection, String[] selectionArgs) {
        return deleteTable("form_set", selection, selectionArgs);
    }

    public void insertFormSet(ContentValues values) {
        insertTable("form_set", values);
    }

    public Cursor queryFormSet(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("form_set", projection, selection, selectionArgs, sortOrder);
    }

    public int deleteForms(String selection, String[] selectionArgs) {
        return deleteTable("forms", selection, selectionArgs);
    }

    public void insertForms(ContentValues values) {
        insertTable("forms", values);
    }

    public Cursor queryForms(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("forms", projection, selection, selectionArgs, sortOrder);
    }

    public int deleteCards(String selection, String[] selectionArgs) {
        return deleteTable("cards", selection, selectionArgs);
    }

    public void insertCards(ContentValues values) {
        insertTable("cards", values);
    }

    public int updateCards(ContentValues values, String selection, String[] selectionArgs) {
        return updateTable("cards", values, selection, selectionArgs);
    }

    public Cursor queryCards(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("cards", projection, selection, selectionArgs, sortOrder);
    }

    public int deleteCampaignData(String selection, String[] selectionArgs) {
        return deleteTable("campaign_data", selection, selectionArgs);
    }

    public void insertCampaignData(ContentValues values) {
        insertTable("campaign_data", values);
    }

    public Cursor queryCampaignData(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("campaign_data", projection, selection, selectionArgs, sortOrder);
    }

    public void insertAccountData(ContentValues values) {
        insertTable("account_data", values);
    }

    public int deleteAccountData(String selection, String[] selectionArgs) {
        return deleteTable("account_data", selection, selectionArgs);
    }

    public Cursor queryAccountData(String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return queryTable("account_data", projection, selection, selectionArgs, sortOrder);
    }

    /**
     * A null selection updates every row, as with SQLiteDatabase.update. Any exception, such as an
     * unknown column in values, is printed and reported as 0 rows, which callers cannot tell apart
     * from a selection that matched nothing.
     */
    public int updateTable(String tableName, ContentValues values, String selection, String[] selectionArgs) {
        int row = 0;
        try {
            row = helper.getWritableDatabase().update(tableName, values, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * A null selection deletes every row of the table. Errors are printed and give 0, the same
     * value as a delete that matched nothing.
     */
    public int deleteTable(String tableName, String selection, String[] selectionArgs) {
        int row = 0;
        try {
            row = helper.getWritableDatabase().delete(tableName, selection, selectionArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Unlike the write methods, this one catches no exceptions, so an invalid column or selection
     * fails at the caller. The returned cursor belongs to the caller, who has to close it.
     * Group-by and having are always passed as null.
     */
    public Cursor queryTable(String tableName, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(tableName);
        SQLiteDatabase db = helper.getWritableDatabase();
        return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
    }

    /**
     * The row id that SQLiteDatabase.insert returns (-1 on failure) is dropped, so a failed insert
     * is silent to the caller. With a null nullColumnHack, an empty ContentValues cannot be
     * inserted.
     */
    public void insertTable(String tableName, ContentValues values) {
        try {
            helper.getWritableDatabase().insert(tableName, null, values);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The next*Id methods only advance counters held in memory and never write a row. An id that
     * is handed out but never stored is therefore skipped. Each SalesDatabase has its own helper
     * and so its own set of counters.
     */
    public long nextAccountId() {
        return helper.nextAccountId();
    }

    public long nextCampaignId() {
        return helper.nextCampaignId();
    }

    public long nextCardId() {
        return helper.nextCardId();
    }

    public long nextFormId() {
        return helper.nextFormId();
    }

    public long nextFormSetId() {
        return helper.nextFormSetId();
    }

    public long nextLanguageId() {
        return helper.nextLanguageId();
    }

    public long nextUserId() {
        return helper.nextUserId();
    }

    /**
     * Returns the last language id that was handed out or read at startup, without advancing it.
     */
    public long currentLanguageId() {
        return helper.currentLanguageId();
    }

    /**
     * Reads the largest _id of one table to seed an id counter. MAX over an empty table still
     * returns one row holding NULL, so the exception below fires only when no row comes back at
     * all.
     */
    static long queryMaxId(SQLiteDatabase db, String tableName) {
        // The table name is spliced into the SQL text; the callers below pass only fixed table
        // names.
        Cursor cursor = db.rawQuery("SELECT MAX(_id) FROM " + tableName, null);
        long maxId = -1;
        if (cursor != null && cursor.moveToNext()) {
            maxId = cursor.getLong(0);
        }
        // The cursor is closed before the -1 check so that the exception below does not leave it
        // open.
        if (cursor != null) {
            cursor.close();
        }
        if (maxId == -1) {
            throw new RuntimeException("Error: could not query max id in " +
                    tableName);
        }
        return maxId;
    }

    /**
     * Creates and upgrades the schema and keeps one counter per table holding the highest _id
     * handed out so far; -1 means the counter has not been read yet.
     */
    static class SalesDbHelper extends SQLiteOpenHelper {
        private long maxCardId = -1;
        private long maxUserId = -1;
        private long maxLanguageId = -1;
        private long maxFormId = -1;
        private long maxFormSetId = -1;
        private long maxCampaignId = -1;
        private long maxAccountId = -1;

        /**
         * The first database access in this constructor opens the file: hasTable in debug builds,
         * otherwise the first getWritableDatabase call. On a new install that access runs
         * onCreate, which already fills the counters, so the -1 checks below skip a second query.
         * On an existing file, the checks read each table's MAX(_id).
         */
        public SalesDbHelper(Context context) {
            super(context, "sales_db", null, 3);
            // Outside debug builds, hasTable always reports true, so this creation pass runs only
            // in debug builds and only when cards is missing. IF NOT EXISTS keeps it from failing
            // on tables that already exist.
            boolean hasCardTable = hasTable("cards");
            if (!hasCardTable) {
                createCardsTable(getWritableDatabase(), true);
                createUsersTable(getWritableDatabase(), true);
                createLanguagesTable(getWritableDatabase(), true);
                createFormsTable(getWritableDatabase(), true);
                createFormSetTable(getWritableDatabase(), true);
                createCampaignDataTable(getWritableDatabase(), true);
                createAccountDataTable(getWritableDatabase(), true);
            }
            // On an existing file, each of these reads throws from queryMaxId if its table returns
            // no row, which aborts construction of the helper.
            if (maxCardId == -1) {
                maxCardId = queryMaxCardId(getWritableDatabase());
            }
            if (maxUserId == -1) {
                maxUserId = queryMaxUserId(getWritableDatabase());
            }
            if (maxLanguageId == -1) {
                maxLanguageId = queryMaxLanguageId(getWritableDatabase());
            }
            if (maxFormId == -1) {
                maxFormId = queryMaxFormId(getWritableDatabase());
            }
            if (maxFormSetId == -1) {
                maxFormSetId = queryMaxFormSetId(getWritableDatabase());
            }
            if (maxCampaignId == -1) {
                maxCampaignId = queryMaxCampaignId(getWritableDatabase());
            }
            if (maxAccountId == -1) {
                maxAccountId = queryMaxAccountId(getWritableDatabase());
            }
        }

        // create cards table
        private void createCardsTable(SQLiteDatabase db, boolean withTry) {
            // withTry adds IF NOT EXISTS so that creating an existing table is a no-op; onCreate
            // passes false because its file is new. Databases that were upgraded only get the
            // columns that onUpgrade adds, so this column list and those ALTER TABLE steps have to
            // match.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "cards" + " ("
                            + "_id" + " INTEGER PRIMARY KEY,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "sfId" + " TEXT,"
                            + "vcardId" + " TEXT,"
                            + "cardType" + " TEXT,"
                            + "name" + " TEXT,"
                            + "firstName" + " TEXT,"
                            + "middleName" + " TEXT,"
                            + "lastName" + " TEXT,"
                            + "pinyinName" + " TEXT,"
                            + "headChar" + " TEXT,"
                            + "email" + " TEXT,"
                            + "phone" + " TEXT,"
                            + "workPhone" + " TEXT,"
                            + "homePhone" + " TEXT,"
                            + "assistantPhone" + " TEXT,"
                            + "company" + " TEXT,"
                            + "address" + " TEXT,"
                            + "website" + " TEXT,"
                            + "nickName" + " TEXT,"
                            + "salutation" + " TEXT,"
                            + "leadSource" + " TEXT,"
                            + "otherPhone" + " TEXT,"
                            + "fax" + " TEXT,"
                            + "country" + " TEXT,"
                            + "province" + " TEXT,"
                            + "city" + " TEXT,"
                            + "street" + " TEXT,"
                            + "postcode" + " TEXT,"
                            + "mailingCountry" + " TEXT,"
                            + "mailingProvince" + " TEXT,"
                            + "mailingCity" + " TEXT,"
                            + "mailingStreet" + " TEXT,"
                            + "otherCountry" + " TEXT,"
                            + "otherCity" + " TEXT,"
                            + "otherProvince" + " TEXT,"
                            + "otherStreet" + " TEXT,"
                            + "otherPostCode" + " TEXT,"
                            + "mailingPostCode" + " TEXT,"
                            + "title" + " TEXT,"
                            + "department" + " TEXT,"
                            + "state" + " INTEGER,"
                            + "failMessage" + " TEXT,"
                            + "date" + " TEXT,"
                            + "time" + " INTEGER,"
                            + "backTime" + " INTEGER,"
                            + "isEdit" + " INTEGER,"
                            + "accountId" + " TEXT,"
                            + "campaignId" + " TEXT,"
                            + "campaignStatus" + " TEXT,"
                            + "imageId" + " TEXT,"
                            + "imageBackId" + " TEXT,"
                            + "cid" + " TEXT,"
                            + "fullNamePos" + " TEXT,"
                            + "companyPos" + " TEXT,"
                            + "departmentPos" + " TEXT,"
                            + "titlePos" + " TEXT,"
                            + "addressPos" + " TEXT,"
                            + "nickNamePos" + " TEXT,"
                            + "phonePos" + " TEXT,"
                            + "homePhonePos" + " TEXT,"
                            + "workPhonePos" + " TEXT,"
                            + "assistantPhonePos" + " TEXT,"
                            + "otherPhonePos" + " TEXT,"
                            + "faxPos" + " TEXT,"
                            + "websitePos" + " TEXT,"
                            + "emailPos" + " TEXT"
                            + ");"
            );
        }

        // create users table
        private void createUsersTable(SQLiteDatabase db, boolean withTry) {
            // No column here carries NOT NULL or UNIQUE, so several rows can share the same
            // userId.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "users" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "accessTokenSF" + " TEXT,"
                            + "refreshTokenSF" + " TEXT,"
                            + "instanceUrlSf" + " TEXT,"
                            + "accessTokenCC" + " TEXT,"
                            + "refreshTokenCC" + " TEXT,"
                            + "expireTimeCC" + " INTEGER,"
                            + "tokenTypeSF" + " TEXT,"
                            + "accessTokenGM" + " TEXT,"
                            + "refreshTokenGM" + " TEXT,"
                            + "accessTokenOL" + " TEXT,"
                            + "refreshTokenOL" + " TEXT,"
                            + "remainCount" + " INTEGER,"
                            + "totalCount" + " INTEGER,"
                            + "accountCreatable" + " INTEGER,"
                            + "campaignAccessible" + " INTEGER,"
                            + "isLogin" + " INTEGER"
                            + ");"
            );
        }

        // create languages table
        private void createLanguagesTable(SQLiteDatabase db, boolean withTry) {
            // Each row holds one name plus one text column per language code: ja, en, zh_tw,
            // zh_cn, fr, ko and de.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "languages" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "name" + " TEXT,"
                            + "ja" + " TEXT,"
                            + "en" + " TEXT,"
                            + "zh_tw" + " TEXT,"
                            + "zh_cn" + " TEXT,"
                            + "fr" + " TEXT,"
                            + "ko" + " TEXT,"
                            + "de" + " TEXT,"
                            + "type" + " TEXT,"
                            + "comment" + " TEXT"
                            + ");"
            );
        }

        // create forms table
        private void createFormsTable(SQLiteDatabase db, boolean withTry) {
            // Flags such as isDefault and isActive are INTEGER columns because SQLite has no
            // boolean type. defaultPickValue is also added to older files by the version-1 upgrade
            // step.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "forms" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "cardType" + " TEXT,"
                            + "isDefault" + " INTEGER,"
                            + "isRequire" + " INTEGER,"
                            + "name" + " TEXT,"
                            + "label" + " TEXT,"
                            + "fieldSequence" + " INTEGER,"
                            + "sfId" + " TEXT,"
                            + "blockNumber" + " INTEGER,"
                            + "version" + " INTEGER,"
                            + "isAddable" + " INTEGER,"
                            + "isActive" + " INTEGER,"
                            + "addressType" + " TEXT,"
                            + "pickListValue" + " TEXT,"
                            + "defaultPickValue" + " TEXT,"
                            + "type" + " TEXT,"
                            + "ja" + " TEXT,"
                            + "en" + " TEXT,"
                            + "zh_tw" + " TEXT,"
                            + "zh_cn" + " TEXT,"
                            + "fr" + " TEXT,"
                            + "ko" + " TEXT,"
                            + "de" + " TEXT"
                            + ");"
            );
        }

        // create form_set table
        private void createFormSetTable(SQLiteDatabase db, boolean withTry) {
            // addableFields is a single TEXT column, so whoever writes a list of field names here
            // has to encode it into one string.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "form_set" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "objectName" + " TEXT,"
                            + "blockNumber" + " INTEGER,"
                            + "addableFields" + " TEXT"
                            + ");"
            );
        }

        // create campaign_data table
        private void createCampaignDataTable(SQLiteDatabase db, boolean withTry) {
            // is_default and defaultStatus are the same columns that the version-1 upgrade step
            // adds to older databases.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "campaign_data" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "campaignId" + " TEXT,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "is_active" + " INTEGER,"
                            + "is_default" + " INTEGER,"
                            + "name" + " TEXT,"
                            + "optionalStatus" + " TEXT,"
                            + "utm" + " INTEGER,"
                            + "ctm" + " INTEGER,"
                            + "status" + " TEXT,"
                            + "defaultStatus" + " TEXT,"
                            + "type" + " TEXT"
                            + ");"
            );
        }

        // create account_data table
        private void createAccountDataTable(SQLiteDatabase db, boolean withTry) {
            // _id is the only key; sf_account_id is a plain TEXT column with no uniqueness rule.
            db.execSQL(
                    "CREATE TABLE " + (withTry ? " IF NOT EXISTS " : "") +
                            "account_data" + " ("
                            + "_id INTEGER PRIMARY KEY,"
                            + "userId" + " TEXT,"
                            + "orgId" + " TEXT,"
                            + "billingStreet" + " TEXT,"
                            + "billingProvince" + " TEXT,"
                            + "website" + " TEXT,"
                            + "fax" + " TEXT,"
                            + "billingPostCode" + " TEXT,"
                            + "name" + " TEXT,"
                            + "shippingStreet" + " TEXT,"
                            + "shippingProvince" + " TEXT,"
                            + "shippingCountry" + " TEXT,"
                            + "shippingCity" + " TEXT,"
                            + "shippingPostlCode" + " TEXT,"
                            + "billingCity" + " TEXT,"
                            + "phone" + " TEXT,"
                            + "billingCountry" + " TEXT,"
                            + "sf_account_id" + " TEXT,"
                            + "headChar" + " TEXT"
                            + ");"
            );
        }

        /**
         * Each of these wrappers only names one fixed table for queryMaxId.
         */
        private long queryMaxAccountId(SQLiteDatabase db) {
            return queryMaxId(db, "account_data");
        }

        private long queryMaxCampaignId(SQLiteDatabase db) {
            return queryMaxId(db, "campaign_data");
        }

        private long queryMaxFormId(SQLiteDatabase db) {
            return queryMaxId(db, "forms");
        }

        private long queryMaxFormSetId(SQLiteDatabase db) {
            return queryMaxId(db, "form_set");
        }

        private long queryMaxCardId(SQLiteDatabase db) {
            return queryMaxId(db, "cards");
        }

        private long queryMaxLanguageId(SQLiteDatabase db) {
            return queryMaxId(db, "languages");
        }

        private long queryMaxUserId(SQLiteDatabase db) {
            return queryMaxId(db, "users");
        }

        /**
         * In debug builds, this checks sqlite_master for a table with the given name and opens the
         * database as a side effect. Any other build skips the query and returns true.
         */
        private boolean hasTable(String tableName) {
            if (CommonUtils.isDebug) {
                Cursor cursor = getReadableDatabase().query(true, "sqlite_master", new String[]{"tbl_name"}, "tbl_name = ?", new String[]{tableName}, null, null, null, null, null);
                try {
                    return cursor.getCount() > 0;
                } finally {
                    cursor.close();
                }
            }
            return true;
        }

        /**
         * Each next*Id method refuses to run until its counter has been seeded (0 or more). It
         * then increments first, so the first id handed out is one above the stored maximum.
         */
        public long nextAccountId() {
            if (this.maxAccountId < 0) {
                throw new RuntimeException("Error: max language item id was not initialized");
            }
            maxAccountId++;
            return maxAccountId;
        }

        public long nextCampaignId() {
            if (this.maxCampaignId < 0) {
                throw new RuntimeException("Error: max language item id was not initialized");
            }
            maxCampaignId++;
            return maxCampaignId;
        }

        /**
         * For example, if cards holds _id values 3 and 8, the counter starts at 8 and the first
         * two calls return 9 and 10.
         */
        public long nextCardId() {
            if (this.maxCardId < 0) {
                throw new RuntimeException("Error: max card item id was not initialized");
            }
            maxCardId++;
            return maxCardId;
        }

        public long nextFormId() {
            if (this.maxFormId < 0) {
                throw new RuntimeException("Error: max language item id was not initialized");
            }
            maxFormId++;
            return maxFormId;
        }

        public long nextFormSetId() {
            if (this.maxFormSetId < 0) {
                throw new RuntimeException("Error: max language item id was not initialized");
            }
            maxFormSetId++;
            return maxFormSetId;
        }

        public long nextLanguageId() {
            if (this.maxLanguageId < 0) {
                throw new RuntimeException("Error: max language item id was not initialized");
            }
            maxLanguageId++;
            return maxLanguageId;
        }

        public long nextUserId() {
            if (this.maxUserId < 0) {
                throw new RuntimeException("Error: max user item id was not initialized");
            }
            maxUserId++;
            return maxUserId;
        }

        public long currentLanguageId() {
            return maxLanguageId;
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            createCardsTable(db, false);
            createUsersTable(db, false);
            createLanguagesTable(db, false);
            createFormsTable(db, false);
            createFormSetTable(db, false);
            createCampaignDataTable(db, false);
            createAccountDataTable(db, false);

            // The counters are seeded here from the new tables, so the constructor's -1 checks
            // find them already set and skip their own queries.
            maxCardId = queryMaxCardId(db);
            maxUserId = queryMaxUserId(db);
            maxLanguageId = queryMaxLanguageId(db);
            maxFormId = queryMaxFormId(db);
            maxFormSetId = queryMaxFormSetId(db);
            maxCampaignId = queryMaxCampaignId(db);
            maxAccountId = queryMaxAccountId(db);

            LogUtil.logError("onCreate" + " mMaxCardId = " + maxCardId
                    + " mMaxUserId = " + maxUserId
                    + " mMaxLanguageId = " + maxLanguageId
                    + " mMaxFormId = " + maxFormId
                    + " mMaxFormSetId = " + maxFormSetId
                    + " mMaxCampaignId = " + maxCampaignId
                    + " mMaxAccountId = " + maxAccountId);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    // Each block sits in a single try. If one ALTER fails, for instance on a
                    // column that already exists, the rest of that block is skipped, but the next
                    // block still runs.
                    try {
                    db.execSQL("ALTER TABLE cards ADD COLUMN cid TEXT;");
                    db.execSQL("ALTER TABLE forms ADD COLUMN defaultPickValue TEXT;");
                    db.execSQL("ALTER TABLE campaign_data ADD COLUMN is_default INTEGER;");
                    db.execSQL("ALTER TABLE campaign_data ADD COLUMN defaultStatus TEXT;");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                case 2:
                    try {
                    db.execSQL("ALTER TABLE cards ADD COLUMN failMessage TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN fullNamePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN companyPos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN departmentPos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN titlePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN addressPos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN nickNamePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN phonePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN homePhonePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN workPhonePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN assistantPhonePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN otherPhonePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN faxPos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN websitePos TEXT;");
                    db.execSQL("ALTER TABLE cards ADD COLUMN emailPos TEXT;");
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Any other starting version gets no schema changes.
                default:
                    break;
            }
        }
    }

    public void addCardColumn(String columnName){
        addColumn("cards", columnName);
    }

    /**
     * The new column is always TEXT. Both names are spliced into the SQL, so they must be valid
     * identifiers. If the column already exists, SQLite raises an error that is printed and
     * ignored, so a repeated call leaves the table unchanged.
     */
    public void addColumn(String tableName, String columnName){
        try {
            helper.getWritableDatabase().execSQL("ALTER TABLE " + tableName
                    + " ADD COLUMN " + columnName + " TEXT" + ";");
        }catch (Exception e) {
            e.printStackTrace();
        }

    }

    public boolean hasCardColumn(String column){
        return hasColumn("cards", column);
    }

    /**
     * A LIMIT 0 query returns no rows but still carries the table's column names, which
     * getColumnIndex searches and where -1 means absent. A missing table makes rawQuery throw; the
     * error is printed and the method reports false.
     */
    public boolean hasColumn(String table, String column){
        Cursor cursor = null;
        try {
            String csql = "SELECT * FROM " + table + " LIMIT 0";
            cursor = helper.getWritableDatabase().rawQuery(csql, null);
            if (cursor != null && cursor.getColumnIndex(column) != -1) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null && !cursor.isClosed()) cursor.close();
        }
        return false;
    }
}
