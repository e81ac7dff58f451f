/*
 * A mutable record of one scanned card. It holds the parsed contact fields, the front and back
 * image references, the ids linking it to Salesforce and to the user and org, and its sync state
 * and failure message. CardDatabase uploads it singly via uploadVcard or in lists via the Gmail
 * and Outlook uploads. toString prints a subset of the fields, but only while LogUtil.enabled is
 * set.
 */
package com.pelrofen.salesforcecard.model;

import androidx.annotation.NonNull;

import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;

import java.util.HashMap;

public class CardItem {

    public String leadSource;

    public String assistantPhone;

    public String mailingCity;
    public String mailingProvince;
    public String mailingCountry;
    public String mailingPostCode;
    public String mailingStreet;

    public String firstName;
    public String lastName;
    public String headChar;
    public String date;
    /**
     * time and backTime are separate long values, and toString prints both next to date.
     */
    public long time;
    public long backTime;
    public String phone;
    public String workPhone;

    public String cid;

    public String salutation;

    public String department;

    /**
     * Starts as an empty map, so values can be put without a null check unless the field is
     * reassigned.
     */
    public HashMap<String, String> customFields = new HashMap<>();

    public String pinyinName;

    public boolean isFavorite;

    public String accountId;

    public String campaignId;

    public String campaignStatus;

    public String title;

    public String email;

    public long id;

    /**
     * The *Pos arrays default to null and are never set here. toString passes each through
     * CommonUtils.intArrayToString.
     */
    public int[] fullNamePos;
    public int[] companyPos;
    public int[] departmentPos;
    public int[] titlePos;
    public int[] addressPos;
    public int[] nickNamePos;
    public int[] phonePos;
    public int[] homePhonePos;
    public int[] workPhonePos;
    public int[] assistantPhonePos;
    public int[] otherPhonePos;
    public int[] faxPos;
    public int[] websitePos;
    public int[] emailPos;

    public String cardImage;

    public String cardImageBack;

    public String homePhone;

    public String otherPhone;

    public String fax;

    public String website;

    /**
     * A long value distinct from time and backTime; toString does not print it.
     */
    public long createTime;

    public String sourceName;

    public String company;


    public String address;

    public String nickName;

    public boolean isDeleted;

    public String city;
    public String name;
    /**
     * Not printed by toString, unlike pinyinName.
     */
    public String sortKey;
    public String middleName;

    public String jobTitle;

    public String country;
    public String province;
    public String postcode;
    public String street;

    public String mailingAddress;
    public String mailingNote;

    public String contactTag;
    public String contactGroup;

    public String contactSource;
    public String contactOwner;
    public String fullName;
    public String firstNameValue;

    public String userId;
    public String orgId;
    public String sfId;
    public String vcardId;
    /**
     * "Lead" or "Contact".
     */
    public String cardType;
    /**
     * 0 unconfirmed, 1 edited and waiting to sync, 2 synced, 3 sync failed.
     */
    public long state;
    /**
     * Stored alongside state, which has a value for a failed sync.
     */
    public String failMessage;
    /**
     * Edited after a sync, so the next upload updates the Salesforce record.
     */
    public boolean isEdit;
    public String imageId;
    public String imageBackId;
    public String otherCountry;
    public String otherCity;
    public String otherProvince;
    public String otherStreet;
    public String otherPostCode;
    /**
     * Defaults to false; nothing in this class reads or sets it.
     */
    public boolean loaded;

    @NonNull
    @Override
    public String toString() {
        // Returns an empty string unless LogUtil.enabled is set, which keeps names, phones and
        // emails out of the output. The "name" label prints name and "firstName" prints
        // firstNameValue, not firstName. Company, address, mailing and several other fields are
        // not printed.
        if (LogUtil.enabled) {
            // name is printed under the "name" label, and firstNameValue under the "firstName"
            // label. Position arrays are printed two per line, with "\n" before each pair starting
            // at fullNamePos.
            return "name = " + name + " firstName = " + firstNameValue + " lastName = " + lastName + " headChar = " + headChar
                    + " date = " + date + " time = " + time + " backTime = " + backTime + " phone = "
                    + phone + " email = " + email + " pinyin = " + pinyinName + " department = " + department
                    + " workPhone = " + workPhone + " accountId =" + accountId
                    + " campaignId = " + campaignId + " campaignStatus = " + campaignStatus + " cid = " + cid
                    + "\n fullNamePos = " + CommonUtils.intArrayToString(fullNamePos)
                    + " companyPos = " + CommonUtils.intArrayToString(companyPos)
                    + "\n departmentPos = " + CommonUtils.intArrayToString(departmentPos)
                    + " titlePos = " + CommonUtils.intArrayToString(titlePos)
                    + "\n addressPos = " + CommonUtils.intArrayToString(addressPos)
                    + " nickNamePos = " + CommonUtils.intArrayToString(nickNamePos)
                    + "\n phonePos = " + CommonUtils.intArrayToString(phonePos)
                    + " homePhonePos = " + CommonUtils.intArrayToString(homePhonePos)
                    + "\n workPhonePos = " + CommonUtils.intArrayToString(workPhonePos)
                    + " assistantPhonePos = " + CommonUtils.intArrayToString(assistantPhonePos)
                    + "\n otherPhonePos = " + CommonUtils.intArrayToString(otherPhonePos)
                    + " faxPos = " + CommonUtils.intArrayToString(faxPos)
                    + "\n websitePos = " + CommonUtils.intArrayToString(websitePos)
                    + " emailPos = " + CommonUtils.intArrayToString(emailPos)
                    ;
        } else {
            return "";
        }
    }
}
