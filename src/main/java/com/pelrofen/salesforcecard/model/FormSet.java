/*
 * Groups an object name and block number with a list of addable field names. toString prints them
 * only while LogUtil.enabled is set, shows an empty string in place of a null list, and otherwise
 * returns an empty string.
 */
package com.pelrofen.salesforcecard.model;

import androidx.annotation.NonNull;

import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.ArrayList;

public class FormSet {
    public String objectName;
    public long blockNumber;
    public ArrayList<String> addableFields;

    @NonNull
    @Override
    public String toString() {
        if (LogUtil.enabled) {
            return "objectName = " + objectName
                    + " blockNumber = " + blockNumber
                    + " addableFields = " + ((addableFields != null) ? addableFields : "");
        }
        return "";
    }
}
