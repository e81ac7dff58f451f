/*
 * Carries one account's name, contact details and separate billing and shipping addresses, filled
 * field by field by callers. CrmApi.uploadAccount sends every field except sfAccountId and
 * headChar. toString is for logging only.
 */
package com.pelrofen.salesforcecard.model;

import androidx.annotation.NonNull;

import com.pelrofen.salesforcecard.util.LogUtil;

/**
 * Plain holder for one Salesforce account.
 */
public class Account {

    public String name;
    public String phone;
    public String fax;
    public String website;
    public String email;

    public String billingStreet;
    public String billingCity;
    public String billingProvince;
    public String billingCountry;
    public String billingPostCode;

    public String shippingStreet;
    public String shippingCity;
    public String shippingProvince;
    public String shippingCountry;
    public String shippingPostCode;

    /**
     * Not included in the body built by CrmApi.uploadAccount.
     */
    public String sfAccountId;

    public String headChar;

    @NonNull
    @Override
    public String toString() {
        // Empty unless LogUtil.enabled, like the other models.
        if (LogUtil.enabled) {
            // Every field is printed, null ones as "null".
            return "name = " + name + " phone = " + phone + " fax = " + fax + " website = " + website
                    + " email = " + email + " billingStreet = " + billingStreet + " billingCity = " + billingCity
                    + " billingProvince = " + billingProvince + " billingCountry = " + billingCountry
                    + " billingPostCode = " + billingPostCode + " shippingStreet = " + shippingStreet
                    + " shippingCity = " + shippingCity + " shippingProvince = " + shippingProvince
                    + " shippingCountry = " + shippingCountry + " shippingPostCode = " + shippingPostCode
                    + " sfAccountId = " + sfAccountId + " headChar = " + headChar;
        }
        return "";
    }
}
