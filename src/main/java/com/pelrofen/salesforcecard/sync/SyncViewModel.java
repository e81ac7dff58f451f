/*
 * Holds the cards chosen for sync, shared through the activity. setItems replaces the contents of
 * one list instance, which getItems returns directly.
 */
package com.pelrofen.salesforcecard.sync;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardItem;

import java.util.ArrayList;

public class SyncViewModel extends ViewModel {
    private ArrayList<CardItem> items = new ArrayList<>();

    public ArrayList<CardItem> getItems() {
        return items;
    }

    public void setItems(ArrayList<CardItem> newItems) {
        items.clear();
        items.addAll(newItems);
    }
}
