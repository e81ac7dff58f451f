/*
 * A plain record of one campaign's fields, kept in CardDatabase's campaign list. Its toString
 * prints every field only while LogUtil.enabled is set, and an empty string otherwise, so the
 * record stays out of logs by default.
 */
package com.pelrofen.salesforcecard.model;

import androidx.annotation.NonNull;

import com.pelrofen.salesforcecard.util.LogUtil;

public class CampaignItem {

    public String optionalStatus;

    public long utm;

    public long ctm;

    public String name;

    public String orgId;

    public String userId;

    public String campaignId;

    public String status;

    public String type;

    public boolean isActive;

    public String defaultStatus;

    public boolean isDefault;

    @NonNull
    @Override
    public String toString() {
        // The flag is read on every call, so switching LogUtil.enabled at runtime changes the
        // output at once.
        if (LogUtil.enabled) {
            return "isActive = " + isActive + " orgId = " + orgId + " userId= " + userId + " name = " + name
                    + " optionalStatus = " + optionalStatus + " utm = " + utm + " ctm = " + ctm + " status = " + status
                    + " type = " + type + " campaignId = " + campaignId + " defaultStatus = " + defaultStatus + " isDefault = " + isDefault
                    ;
        } else {
            return "";
        }
    }

}
