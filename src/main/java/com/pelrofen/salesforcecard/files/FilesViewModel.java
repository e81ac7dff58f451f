/*
 * Holds the list of cards for the files screen and publishes it through a SingleLiveData.
 * loadCards reads the current org and user's cards with state 0 or 1 on a worker thread, then
 * replaces the list on the main thread and publishes it; while the list is non-empty it
 * republishes instead of querying, so callers clear it to force a read. The add, update and remove
 * methods change only the in-memory list and publish nothing until notifyCards, while deleteCard
 * touches only the database.
 */
package com.pelrofen.salesforcecard.files;

import android.database.Cursor;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.io.File;
import java.util.ArrayList;

public class FilesViewModel extends ViewModel {

    private SingleLiveData<ArrayList<CardItem>> cardsLiveData;
    private ArrayList<CardItem> cardList;

    /**
     * Skips the card when one with the same id is already held.
     */
    public void addCard(CardItem card) {
        if (!containsCard(card)) {
            cardList.add(card);
        }
    }

    public FilesViewModel() {
        cardsLiveData = new SingleLiveData<>();
        cardList = new ArrayList<>();
    }

    /**
     * Appends every card without the id check that addCard makes.
     */
    public void addAllCards(ArrayList<CardItem> other) {
        cardList.addAll(other);
    }

    public void clearCards() {
        cardList.clear();
    }

    /**
     * Deletes the row by _id on a worker thread and returns at once; the held list and the
     * LiveData are not touched.
     */
    public void deleteCard(long cardId) {
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                CardDatabase.getInstance().delete("_id=?", new String[]{String.valueOf(cardId)});
            }
        });
    }

    /**
     * Returns the held list itself; the fragment's showCards copies it before sorting.
     */
    public ArrayList<CardItem> getCards() {
        return cardList;
    }

    public SingleLiveData<ArrayList<CardItem>> getCardsLiveData() {
        return cardsLiveData;
    }

    /**
     * Time 12345 gives <image dir>/12345.png.
     */
    public String getCardImagePath(long time) {
        return CardDatabase.getInstance().getImageDir()
                + File.separator
                + time + ".png";
    }

    /**
     * Matches by id only, with a linear scan.
     */
    public boolean containsCard(CardItem card) {
        for (CardItem item : cardList) {
            if (item.id == card.id) {
                return true;
            }
        }
        return false;
    }

    public void loadCards() {
        // A non-empty list counts as loaded and is posted again without a query.
        if (cardList.size() > 0) {
            cardsLiveData.postValue(cardList);
            return;
        }
        ThreadUtil.runOnWorkerThread(new Runnable() {
            @Override
            public void run() {
                // Only states 0 and 1 for the current orgId and userId; the placeholders are bound
                // in the order of selectionArgs.
                String where = "orgId=? and userId=? and (state=? or state=?)";
                String[] selectionArgs = new String[]{
                        CardDatabase.getInstance().getOrgId(),
                        CardDatabase.getInstance().getUserId(),
                        String.valueOf(0L),
                        String.valueOf(1L)
                };
                Cursor cursor = CardDatabase.getInstance().query(null,
                        where,
                        selectionArgs, null);
                try {
                    int idIndex = cursor.getColumnIndexOrThrow("_id");
                    int nameIndex = cursor.getColumnIndexOrThrow("name");
                    int pinyinNameIndex = cursor.getColumnIndexOrThrow("pinyinName");
                    int firstNameIndex = cursor.getColumnIndexOrThrow("firstName");
                    int headIndex = cursor.getColumnIndexOrThrow("headChar");
                    int lastNameIndex = cursor.getColumnIndexOrThrow("lastName");
                    int titleIndex = cursor.getColumnIndexOrThrow("title");
                    int companyIndex = cursor.getColumnIndexOrThrow("company");
                    int dateIndex = cursor.getColumnIndexOrThrow("date");
                    int timeIndex = cursor.getColumnIndexOrThrow("time");
                    int backTimeIndex = cursor.getColumnIndexOrThrow("backTime");
                    int stateIndex = cursor.getColumnIndexOrThrow("state");
                    int phoneIndex = cursor.getColumnIndexOrThrow("phone");
                    int emailIndex = cursor.getColumnIndexOrThrow("email");
                    int vcardIndex = cursor.getColumnIndexOrThrow("vcardId");

                    // The rows go into a list of their own; the shared list is replaced only on the
                    // main thread, after all columns resolved, so a failed lookup leaves the
                    // previous contents intact.
                    ArrayList<CardItem> loaded = new ArrayList<>();
                    while (cursor.moveToNext()) {
                        CardItem item = new CardItem();
                        item.id = cursor.getLong(idIndex);
                        item.name = cursor.getString(nameIndex);
                        item.pinyinName = cursor.getString(pinyinNameIndex);
                        item.firstName = cursor.getString(firstNameIndex);
                        item.lastName = cursor.getString(lastNameIndex);
                        item.headChar = cursor.getString(headIndex);
                        item.title = cursor.getString(titleIndex);
                        item.company = cursor.getString(companyIndex);
                        item.date = cursor.getString(dateIndex);
                        item.time = cursor.getLong(timeIndex);
                        item.backTime = cursor.getLong(backTimeIndex);
                        item.state = cursor.getLong(stateIndex);
                        item.phone = cursor.getString(phoneIndex);
                        item.email = cursor.getString(emailIndex);
                        item.vcardId = cursor.getString(vcardIndex);

                        CardDatabase.getInstance().getOrgId();
                        // userId comes from the database singleton rather than from a column.
                        item.userId = CardDatabase.getInstance().getUserId();
                        loaded.add(item);

                        LogUtil.logError(item.toString());

                    }
                    // The main thread fills the list, so no screen reads it while it changes, and
                    // observers receive the same list instance that is held here.
                    new ThreadUtil().runOnMainThread(new Runnable() {
                        @Override
                        public void run() {
                            cardList.clear();
                            cardList.addAll(loaded);
                            cardsLiveData.setValue(cardList);
                        }
                    });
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
     * Replaces the card with the same id. Files lists only states 0 and 1, so a synced (2) or
     * failed (3) card leaves the list.
     */
    public void updateCard(CardItem card) {
        // Starts at the end, so a card not already held is appended. The loop runs backwards so
        // removals do not shift unvisited indexes, and with duplicate ids the lowest removed index
        // wins. Updating the card at index 1 of three with state 0 puts it back at 1; with state 2
        // it is only removed.
        int index = cardList.size();
        for (int i = cardList.size() - 1; i >= 0; i--) {
            if (cardList.get(i).id == card.id) {
                cardList.remove(i);
                index = i;
            }
        }
        if (card.state != 2L && card.state != 3L) {
            cardList.add(index, card);
        }
    }

    /**
     * Uses ArrayList.remove(Object), which matches by the card's equals rather than by id, and
     * removes only the first match.
     */
    public void removeCard(CardItem card) {
        cardList.remove(card);
    }

    public void notifyCards() {
        // This publishes with setValue, at once; loadCards publishes through the main looper.
        cardsLiveData.setValue(cardList);
    }
}
