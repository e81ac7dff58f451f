/*
 * Holds one form field definition as plain public fields: flags, ordering numbers, pick-list data
 * and a label per language. Most of its field names also appear as columns of the forms table that
 * SalesDatabase creates.
 */
package com.pelrofen.salesforcecard.model;

import androidx.annotation.NonNull;

import com.pelrofen.salesforcecard.util.LogUtil;

public class FormField {
    public String cardType;
    public boolean isDefault;
    public boolean isRequire;
    public String name;
    public String label;
    public long fieldSequence;
    public String sfId;
    public long blockNumber;
    public long version;
    public boolean isAddable;
    public boolean isActive;
    public String addressType;
    public String pickListValue;
    public String defaultPickValue;
    public String orgId;
    public String type;
    public String labelJa;
    public String labelEn;
    public String labelZhTw;
    public String labelDe;
    public String labelFr;
    public String labelKo;
    public String labelZhCn;

    @NonNull
    @Override
    public String toString() {
        // When LogUtil.enabled is false this returns an empty string without building anything.
        // When logging is on, labelZhCn is the only one of the seven per-language labels that gets
        // printed.
        if (LogUtil.enabled) {
            return "cardType = " + cardType
                    + " isDefault = " + isDefault
                    + " is_require = " + isRequire
                    + " name = " + name
                    + " field_sequence = " + fieldSequence
                    + " sfId = " + sfId
                    + " block_number = " + blockNumber
                    + " version = " + version
                    + " addAble = " + isAddable
                    + " is_active = " + isActive
                    + " org_id = " + orgId
                    + " type = " + type
                    + " label = " + label
                    + " cn = " + labelZhCn
                    + " addressType = " + addressType
                    + " pickListValue = " + pickListValue
                    + " defaultPickValue = " + defaultPickValue;
        }
        return "";
    }
}
