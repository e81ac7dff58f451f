/*
 * One summary row: a result type and how many results of that type arrived.
 */
package com.pelrofen.salesforcecard.sync;

public class SyncItem {
    int type;
    int count;
}
