/*
 * Builds every back-end request from one fixed server address and queues it on an OkHttp client,
 * so all results arrive asynchronously in the caller's Callback. Most calls go through
 * url/get/post into enqueue, which adds the Bearer header whenever sfToken is non-empty. Token
 * exchanges send a form body, and the other posts send a JSON object built by json, which drops
 * null values. getByUrl is the one path that never adds the header. Card uploads share toJson,
 * which maps CardItem fields to the back end's names and appends custom fields and campaigns.
 */
package com.pelrofen.salesforcecard.model;

import android.content.Context;
import android.text.TextUtils;

import com.pelrofen.salesforcecard.R;
import com.pelrofen.salesforcecard.util.HttpClientFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client of the app's back-end service (R.string.crm_server_url), which also fronts the Salesforce sign-in and
 * the CamCard cloud. The session values are set through CardDatabase and kept in memory; calls made while
 * signed in carry the Salesforce access token as a Bearer token. Every call hands its Callback the response.
 */
public class CrmApi {
    /**
     * Content type of every JSON body sent by post.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private final OkHttpClient client;
    /**
     * Parsed once in the constructor; OkHttp's HttpUrl.get throws IllegalArgumentException if the
     * configured string is not a valid http or https URL.
     */
    private final HttpUrl server;
    /**
     * The session fields start as empty strings rather than null, so json() still sends them as ""
     * before they are set.
     */
    private String baseUrl = "";
    private boolean development;
    /**
     * Decides in enqueue whether requests carry "Authorization: Bearer <token>".
     */
    private String sfToken = "";
    private String sfRefreshToken = "";
    private String orgId = "";
    private String userId = "";
    private String clientId = "";
    private String clientSecret = "";
    private String redirectUri = "";
    private String appCode = "";
    private String tokenType = "";
    private String ccAccessToken = "";
    private String userName = "";
    private String userEmail = "";

    public CrmApi(Context context) {
        client = new HttpClientFactory().createHttpClient();
        server = HttpUrl.get(context.getString(R.string.crm_server_url));
    }

    /**
     * The back end's address, from the crm_server_url setting.
     */
    public String getServerUrl() {
        return server.toString();
    }

    /**
     * The Salesforce instance URL of the signed-in user.
     */
    public void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * True signs in to the Salesforce sandbox instead of production.
     */
    public void setDevelopment(boolean development) {
        this.development = development;
    }

    public void setSfToken(String sfToken) {
        this.sfToken = sfToken;
    }

    public String getSfToken() {
        return sfToken;
    }

    public void setSfRefreshToken(String sfRefreshToken) {
        this.sfRefreshToken = sfRefreshToken;
    }

    public String getSfRefreshToken() {
        return sfRefreshToken;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public String getClientId() {
        return clientId;
    }

    public void setClientSecret(String clientSecret) {
        this.clientSecret = clientSecret;
    }

    public String getClientSecret() {
        return clientSecret;
    }

    public void setRedirectUri(String redirectUri) {
        this.redirectUri = redirectUri;
    }

    public String getRedirectUri() {
        return redirectUri;
    }

    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    public String getAppCode() {
        return appCode;
    }

    public void setTokenType(String tokenType) {
        this.tokenType = tokenType;
    }

    public String getTokenType() {
        return tokenType;
    }

    public void setCcAccessToken(String ccAccessToken) {
        this.ccAccessToken = ccAccessToken;
    }

    public String getCcAccessToken() {
        return ccAccessToken;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    // requests

    public void getClient(Callback callback) {
        get(url("api/client"), callback);
    }

    /**
     * Exchanges the Salesforce authorization code (production or sandbox) for the tokens.
     */
    public void getSalesforceToken(String code, Callback callback) {
        FormBody body = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code)
                .add("client_id", clientId).add("client_secret", clientSecret).add("redirect_uri", redirectUri).build();
        // The development flag chooses the sandbox or the production token path; the client
        // credentials must be set beforehand, because they are read at call time.
        enqueue(new Request.Builder().url(url(development ? "oauth/sandbox/token" : "oauth/salesforce/token")).post(body), callback);
    }

    public void login(Callback callback) {
        // Sends the session identity the app holds, including the refresh token, so the back end
        // can act for this user.
        post("api/login", json("orgId", orgId, "userId", userId, "instanceUrl", baseUrl, "refreshToken", sfRefreshToken), callback);
    }

    public void getLanguageSetting(Callback callback) {
        get(url("api/language_setting"), callback);
    }

    /**
     * "0" downloads everything, "1" what changed since the last download.
     */
    public void downloadVcard(String type, Callback callback) {
        get(url("api/vcard/download", "type", type), callback);
    }

    public void downloadImage(String imageId, Callback callback) {
        get(url("api/image/download", "id", imageId), callback);
    }

    public void getUserInfo(Callback callback) {
        get(url("api/user/info"), callback);
    }

    public void getUserPermission(Callback callback) {
        get(url("api/user/permission"), callback);
    }

    public void updateCount(long count, Callback callback) {
        // The count is sent as a JSON number, not a string.
        post("api/user/count", json("count", count), callback);
    }

    public void searchAccount(String company, String email, String website, String keyword, Callback callback) {
        get(url("api/account/search", "company", company, "email", email, "website", website, "keyword", keyword), callback);
    }

    public void searchCampaign(String keyword, Callback callback) {
        get(url("api/campaign/search", "keyword", keyword), callback);
    }

    public void uploadCard(CardItem card, Callback callback) {
        post("api/card/upload", toJson(card), callback);
    }

    /**
     * Attaches a base64 card image, named by its capture time, to the Salesforce record sfId.
     */
    public void uploadImage(String sfId, String image, String name, boolean postResult, Callback callback) {
        // postResult is sent as a JSON boolean; image is the base64 text, sent as is.
        post("api/image/upload", json("parentId", sfId, "data", image, "name", name, "postResult", postResult), callback);
    }

    public void uploadAccount(Account account, Callback callback) {
        // The keys match the Account field names one for one; fields that are null are omitted
        // from the body.
        post("api/account/create", json("name", account.name, "phone", account.phone, "fax", account.fax,
                "website", account.website, "email", account.email, "billingStreet", account.billingStreet,
                "billingCity", account.billingCity, "billingProvince", account.billingProvince,
                "billingCountry", account.billingCountry, "billingPostCode", account.billingPostCode,
                "shippingStreet", account.shippingStreet, "shippingCity", account.shippingCity,
                "shippingProvince", account.shippingProvince, "shippingCountry", account.shippingCountry,
                "shippingPostCode", account.shippingPostCode), callback);
    }

    /**
     * The back end exchanges the Google authorization code and writes the cards to that account's contacts.
     */
    public void uploadGmailContacts(ArrayList<CardItem> cards, String code, Callback callback) {
        post("api/contacts/google", contacts(cards, code), callback);
    }

    public void uploadOutlookContacts(ArrayList<CardItem> cards, String code, Callback callback) {
        post("api/contacts/microsoft", contacts(cards, code), callback);
    }

    public void submitFeedback(String type, String content, String email, Callback callback) {
        post("api/feedback", json("type", type, "content", content, "email", email), callback);
    }

    public void requestQuote(String email, Callback callback) {
        post("api/quote", json("email", email), callback);
    }

    public void uploadLog(String log, Callback callback) {
        post("api/log", json("log", log), callback);
    }

    /**
     * type is "agreement" or "pravicy".
     */
    public void getUserPrivacy(String type, Callback callback) {
        get(url("api/privacy", "type", type), callback);
    }

    public void getUserAgreement(String type, Callback callback) {
        // Uses the same endpoint as getUserPrivacy; only the type argument chooses the document.
        getUserPrivacy(type, callback);
    }

    /**
     * Exchanges the CamCard authorization code for a CamCard access token.
     */
    public void getAccessToken(String code, Callback callback) {
        FormBody body = new FormBody.Builder().add("grant_type", "authorization_code").add("code", code).build();
        // Only the grant type and code are sent here, with no client credentials; the Bearer
        // header is still added if a Salesforce token is set.
        enqueue(new Request.Builder().url(url("camcard/token")).post(body), callback);
    }

    public void queryVcfList(String accessToken, Callback callback) {
        get(url("camcard/vcf_list", "access_token", accessToken), callback);
    }

    public void queryVcfInfo(String accessToken, ArrayList<String> fileNames, Callback callback) {
        // The file names become a JSON array inside the body.
        post("camcard/vcf_info", json("access_token", accessToken, "file_names", new JSONArray(fileNames)), callback);
    }

    /**
     * A relative address is taken from the back end's address. No token is sent along.
     */
    public void getByUrl(String address, Callback callback) {
        // Calls the client directly instead of enqueue; an absolute address is used as given.
        client.newCall(new Request.Builder().url(server.resolve(address)).build()).enqueue(callback);
    }

    private HttpUrl url(String path, String... query) {
        // addPathSegments splits the path on slashes, so "api/vcard/download" becomes three
        // segments.
        HttpUrl.Builder builder = server.newBuilder().addPathSegments(path);
        // Arguments are read as key/value pairs, and a trailing unpaired key is ignored. A null
        // value becomes an empty parameter; for example, url("api/vcard/download", "type", "0")
        // gives <server>/api/vcard/download?type=0.
        for (int i = 0; i + 1 < query.length; i += 2) {
            builder.addQueryParameter(query[i], query[i + 1] == null ? "" : query[i + 1]);
        }
        return builder.build();
    }

    private void get(HttpUrl url, Callback callback) {
        enqueue(new Request.Builder().url(url), callback);
    }

    private void post(String path, JSONObject body, Callback callback) {
        // The path is resolved through url(), so post bodies never carry query parameters.
        enqueue(new Request.Builder().url(url(path)).post(RequestBody.create(JSON, body.toString())), callback);
    }

    private void enqueue(Request.Builder request, Callback callback) {
        // TextUtils.isEmpty covers both null and "", so a cleared token simply stops the header
        // from being sent.
        if (!TextUtils.isEmpty(sfToken)) {
            request.header("Authorization", "Bearer " + sfToken);
        }
        client.newCall(request.build()).enqueue(callback);
    }

    /**
     * Pairs of key and value; null values are left out.
     */
    private static JSONObject json(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        // For example, json("a", null, "b", 1) yields {"b":1}. Every key position must hold a
        // String, or the cast throws ClassCastException.
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (pairs[i + 1] != null) {
                map.put((String) pairs[i], pairs[i + 1]);
            }
        }
        // Built from a HashMap, so key order in the sent JSON is not the order of the arguments.
        return new JSONObject(map);
    }

    private static JSONObject contacts(ArrayList<CardItem> cards, String code) {
        JSONArray list = new JSONArray();
        for (CardItem card : cards) {
            list.put(toJson(card));
        }
        // The contacts are serialized with the same mapping as uploadCard.
        return json("code", code, "contacts", list);
    }

    /**
     * The card under the Salesforce field names the back end also uses in downloadVcard, its custom fields
     * by field name, and its campaigns paired with their member status.
     */
    private static JSONObject toJson(CardItem card) {
        // Several names differ from the CardItem fields: isEdit goes out as "isUpdate", phone as
        // "mobile", workPhone as "Phone" and title as "jobtitle".
        JSONObject json = json("Id", card.sfId, "vcardId", card.vcardId, "cardType", card.cardType, "isUpdate", card.isEdit,
                "Salutation", card.salutation, "firstName", card.firstName, "middleName", card.middleName,
                "lastName", card.lastName, "nickName", card.nickName, "jobtitle", card.title, "department", card.department,
                "company", card.company, "email", card.email, "mobile", card.phone, "Phone", card.workPhone,
                "homePhone", card.homePhone, "assistantPhone", card.assistantPhone, "otherPhone", card.otherPhone,
                "fax", card.fax, "website", card.website, "leadSource", card.leadSource, "address", card.address,
                "street", card.street, "city", card.city, "province", card.province, "postcode", card.postcode,
                "country", card.country, "mailingStreet", card.mailingStreet, "mailingCity", card.mailingCity,
                "mailingProvince", card.mailingProvince, "mailingPostCode", card.mailingPostCode,
                "mailingCountry", card.mailingCountry, "otherStreet", card.otherStreet, "otherCity", card.otherCity,
                "otherProvince", card.otherProvince, "otherPostCode", card.otherPostCode,
                "otherCountry", card.otherCountry, "accountId", card.accountId, "cid", card.cid);
        try {
            for (Map.Entry<String, String> field : card.customFields.entrySet()) {
                // A custom field never overwrites a key already set from the standard fields, and
                // custom fields with null values are skipped.
                if (!json.has(field.getKey()) && field.getValue() != null) {
                    json.put(field.getKey(), field.getValue());
                }
            }
            JSONArray campaigns = new JSONArray();
            // Both comma lists are paired by index; for example, campaignId "a,b" with
            // campaignStatus "x" gives [{campaignId a, memberStatus x}, {campaignId b,
            // memberStatus ""}].
            String[] ids = TextUtils.isEmpty(card.campaignId) ? new String[0] : card.campaignId.split(",");
            String[] statuses = TextUtils.isEmpty(card.campaignStatus) ? new String[0] : card.campaignStatus.split(",");
            for (int i = 0; i < ids.length; i++) {
                campaigns.put(json("campaignId", ids[i], "memberStatus", i < statuses.length ? statuses[i] : ""));
            }
            json.put("campaign", campaigns);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }
}
