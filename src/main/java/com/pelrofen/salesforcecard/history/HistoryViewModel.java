/*
 * Holds the card lists for the history screens. loadCards queries the card database on a worker
 * thread for one state of the current org and user, and maps each row to a CardItem. It posts the
 * list to the synced holder when the state is 2 and to the pending holder for any other state, and
 * screens read both holders through the getters. deleteCard removes one row by id on a worker
 * thread. getImagePath builds the path of a card's image file from its id.
 */
package com.pelrofen.salesforcecard.history;

import android.database.Cursor;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;

public class HistoryViewModel extends ViewModel {
    /**
     * Only loadCards(2) fills this list.
     */
    private SingleLiveData<ArrayList<CardItem>> syncedCards = new SingleLiveData<>();
    /**
     * loadCards fills this list for every state value other than 2.
     */
    private SingleLiveData<ArrayList<CardItem>> pendingCards = new SingleLiveData<>();

    public HistoryViewModel() {
    }

    /**
     * Runs asynchronously and reports nothing back. Lists that were already posted keep the
     * deleted card until loadCards runs again, which the worker thread runs after the delete.
     */
    public void deleteCard(final long itemId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                CardDatabase.getInstance().delete("_id=?",
                        new String[]{String.valueOf(itemId)});
            }
        });
    }

    public SingleLiveData<ArrayList<CardItem>> getPendingCards() {
        return pendingCards;
    }

    /**
     * Joins the database image directory, the separator and "<id>.png", so id 42 gives a path
     * ending in "42.png". Nothing checks that the file exists.
     */
    public String getImagePath(long itemId) {
        return CardDatabase.getInstance().getImageDir() + File.separator + itemId + ".png";
    }

    public SingleLiveData<ArrayList<CardItem>> getSyncedCards() {
        return syncedCards;
    }

    public void loadCards(final long cardState) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // The null projection returns every column. Org and user come from the database's
                // current values, so cards of other accounts are left out.
                Cursor data = CardDatabase.getInstance().query(null, "orgId=? and userId=? and state=?",
                        new String[]{CardDatabase.getInstance().getOrgId(), CardDatabase.getInstance().getUserId(), String.valueOf(cardState)}, null);
                try {
                    // Each getColumnIndexOrThrow throws IllegalArgumentException when its column
                    // is absent. The catch below takes it, and no list is posted for that call.
                    int idColumn = data.getColumnIndexOrThrow("_id");
                    int nameColumn = data.getColumnIndexOrThrow("name");
                    int nameSpellColumn = data.getColumnIndexOrThrow("pinyinName");
                    int firstNameColumn = data.getColumnIndexOrThrow("firstName");
                    int firstSortNameColumn = data.getColumnIndexOrThrow("headChar");
                    int lastNameColumn = data.getColumnIndexOrThrow("lastName");
                    int titleColumn = data.getColumnIndexOrThrow("title");
                    int companyColumn = data.getColumnIndexOrThrow("company");
                    int dateColumn = data.getColumnIndexOrThrow("date");
                    int timeColumn = data.getColumnIndexOrThrow("time");
                    int backTimeColumn = data.getColumnIndexOrThrow("backTime");
                    int stateColumn = data.getColumnIndexOrThrow("state");
                    int phoneColumn = data.getColumnIndexOrThrow("phone");
                    int emailColumn = data.getColumnIndexOrThrow("email");
                    int cardTypeColumn = data.getColumnIndexOrThrow("cardType");
                    int vcardIdColumn = data.getColumnIndexOrThrow("vcardId");
                    int isModifyColumn = data.getColumnIndexOrThrow("isEdit");
                    int failMessageColumn = data.getColumnIndexOrThrow("failMessage");
                    ArrayList<CardItem> items = new ArrayList<>();
                    // The cursor starts before the first row, so a query with no matches still
                    // posts an empty list.
                    while (data.moveToNext()) {
                        CardItem item = new CardItem();
                        item.id = (data.getLong(idColumn));
                        item.name = (data.getString(nameColumn));
                        item.pinyinName = (data.getString(nameSpellColumn));
                        item.firstName = (data.getString(firstNameColumn));
                        item.lastName = (data.getString(lastNameColumn));
                        item.headChar = (data.getString(firstSortNameColumn));
                        item.title = (data.getString(titleColumn));
                        item.company = (data.getString(companyColumn));
                        item.date = (data.getString(dateColumn));
                        item.time = (data.getLong(timeColumn));
                        item.backTime = (data.getLong(backTimeColumn));
                        item.state = (data.getLong(stateColumn));
                        item.phone = (data.getString(phoneColumn));
                        item.email = (data.getString(emailColumn));
                        item.cardType = (data.getString(cardTypeColumn));
                        item.vcardId = (data.getString(vcardIdColumn));
                        // Only a stored 1 counts as edited; 0 or any other number gives false.
                        item.isEdit = (1 == data.getLong(isModifyColumn));
                        item.failMessage = (data.getString(failMessageColumn));
                        items.add(item);
                        LogUtil.logError(item.toString());
                    }
                    // State 2 goes to syncedCards, and every other state value, whatever it is,
                    // goes to pendingCards.
                    if (cardState == 2) {
                        syncedCards.postValue(items);
                    } else {
                        pendingCards.postValue(items);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The cursor is closed whether the mapping succeeds or fails. The null check
                    // covers a query that returned no cursor.
                    if (data != null) {
                        data.close();
                    }
                }
            }
        });
    }
}
