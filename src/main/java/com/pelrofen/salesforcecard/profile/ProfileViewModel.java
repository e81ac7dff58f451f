/*
 * Fetches card records from a sync back end through CardDatabase, turns the JSON replies into
 * CardItem lists for observers, and saves card photos as local files. queryVcfList and
 * queryVcfInfo each send the current access token and read the reply's "ret", "err" and "vcf_list"
 * fields. Each posts its parsed list to its own holder and reports the outcome through
 * statusLiveData. queryVcfInfo also derives a URL and a local path for each photo with
 * getCardImageUrl and getCardImagePath, and hands them to downloadCardImage on worker threads.
 * Every result is published with postValue, which may be called from any thread.
 */
package com.pelrofen.salesforcecard.profile;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.model.CardItem;
import com.pelrofen.salesforcecard.util.CommonUtils;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.SingleLiveData;
import com.pelrofen.salesforcecard.util.ThreadUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the results of the two sync queries. Each response fills and posts a list of its own, so
 * a later query leaves the list an earlier observer received alone.
 */
public class ProfileViewModel extends ViewModel {

    /**
     * Filled only by queryVcfList, with one CardItem per "vcf_list" entry; nothing else posts to
     * it.
     */
    private SingleLiveData<ArrayList<CardItem>> cardListData = new SingleLiveData<>();
    /**
     * Filled only by queryVcfInfo; every item it posts has cardType "Lead".
     */
    private SingleLiveData<ArrayList<CardItem>> leadListData = new SingleLiveData<>();
    /**
     * Receives "fail" when a request fails, "ret,err" when the back end returns a non-zero ret,
     * "exception" when parsing aborts, and "no" at the end of every response except the non-zero
     * ret case.
     */
    private SingleLiveData<String> statusLiveData = new SingleLiveData<>();

    /**
     * Writes the body of a 200 response to path; the request runs through CardDatabase's download
     * queue, and this method returns before the file exists.
     */
    public void downloadCardImage(String imageUrl, String path) {
        CardDatabase.getInstance().enqueueDownload(imageUrl, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                LogUtil.logError("getCardImage onFailure " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                // Any other status code, such as 404, writes nothing and leaves an existing file
                // at path untouched.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    InputStream inputStream = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        inputStream = response.body().byteStream();
                        // written beside the file first, so a broken download leaves the file as it was
                        File imageFile = new File(path + ".part");
                        fileOutputStream = new FileOutputStream(imageFile);
                        CommonUtils.copyStream(inputStream, fileOutputStream);
                        // The stream is closed before the rename so all copied bytes are in the
                        // file; the closes in finally only matter when copying or renaming throws.
                        fileOutputStream.close();
                        imageFile.renameTo(new File(path));
                        LogUtil.logError("getCardImage " + path);
                    } catch (Exception e) {
                        // A failed copy or rename is only printed, so callers get no signal, and a
                        // partly written ".part" file may remain.
                        e.printStackTrace();
                    } finally {
                        CommonUtils.closeQuietly(inputStream);
                        CommonUtils.closeQuietly(fileOutputStream);
                    }
                }
                // The response is closed on both the 200 and the non-200 paths, releasing its
                // connection.
                response.close();
            }
        });
    }

    public SingleLiveData<ArrayList<CardItem>> getLeadListData() {
        return leadListData;
    }

    public SingleLiveData<ArrayList<CardItem>> getCardListData() {
        return cardListData;
    }

    /**
     * createTime is in milliseconds, as set from create_time multiplied by 1000, so the front
     * image of a card created at second 1500000000 is named 1500000000000.png.
     */
    public String getCardImagePath(long createTime) {
        return CardDatabase.getInstance().getImageDir() + File.separator + createTime + ".png";
    }

    /**
     * The image is fetched by file name from the back end set in crm_server_url, with the current
     * access token passed as a query parameter.
     */
    public String getCardImageUrl(String fileName) {
        // The path is appended with no separator, so the URL is well formed only if getServerUrl
        // ends in a slash; fileName goes last in the query string.
        String cardImageUrl = CardDatabase.getService().getServerUrl()
                + "sync/download_card_img_for_internal?access_token="
                + CardDatabase.getInstance().getAccessTokenCc()
                + "&folder_name=CamCard_Image&file_name=" + fileName;
        return cardImageUrl;
    }

    public SingleLiveData<String> getStatusLiveData() {
        return statusLiveData;
    }

    /**
     * Result handling runs in the callback: a parsed list goes to leadListData, and each card
     * photo and back photo starts its own download while parsing continues.
     */
    public void queryVcfInfo(ArrayList<String> fileNamelist) {

        // The token is read once, when the request is built, and the same token is used later for
        // every image URL built inside the callback.
        CardDatabase.getInstance().queryVcfInfo(CardDatabase.getInstance().getAccessTokenCc(), fileNamelist, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Only a transport failure lands here; HTTP error codes come through onResponse.
                statusLiveData.postValue("fail");
                LogUtil.logError("queryVcfInfo e = " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read before the status check so that it can be logged at the end for
                // every status code; string() reads the whole body and closes it.
                final String body = response.body().string();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        // getString throws if "ret" or "err" is missing, and the outer catch then
                        // reports "exception".
                        String ret = jsonObject.getString("ret");
                        String err = jsonObject.getString("err");
                        // For example, ret "2" with err "bad" posts "2,bad" and returns, so "no"
                        // is not posted for that response.
                        if (!"0".equals(ret)) {
                            statusLiveData.postValue(ret + "," + err);
                            return;
                        }
                        JSONArray vcfList = jsonObject.getJSONArray("vcf_list");
                        // If an item throws in the outer try, nothing is posted to the list data.
                        ArrayList<CardItem> cardItems = new ArrayList<>();
                        for (int i = 0; i < vcfList.length(); i++) {
                            CardItem cardItem = new CardItem();
                            cardItem.cardType = "Lead";
                            JSONObject item = vcfList.getJSONObject(i);
                            // create_time is in seconds, and its text "1500000000" becomes
                            // 1500000000000 ms. A value that is not numeric, or a missing key,
                            // throws outside the inner try blocks and aborts the whole list.
                            cardItem.time = Long.parseLong(item.getString("create_time")) * 1000L;
                            cardItem.date = CommonUtils.formatTime(cardItem.time);
                            try {
                                // Each optional field has its own try, so a missing or malformed
                                // field leaves only that field unset. Fields assigned before the
                                // failing index keep their values: a one-element name sets only
                                // lastName.
                                JSONArray name = item.getJSONArray("name").getJSONObject(0).getJSONArray("VALUE");
                                cardItem.lastName = name.getString(0);
                                cardItem.firstName = name.getString(1);
                                // The parts are joined without a space: "Li" and "Ming" give
                                // "LiMing". The head character comes from lastName alone.
                                cardItem.name = cardItem.lastName + cardItem.firstName;
                                cardItem.pinyinName = CommonUtils.getPinyin(cardItem.name);
                                cardItem.headChar = CommonUtils.getHeadChar(cardItem.lastName);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Only the first nickname entry is read.
                                JSONArray nickName = item.getJSONArray("nickname");
                                cardItem.nickName = nickName.getJSONObject(0).getString("VALUE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // cid is required; without it the outer catch aborts the parse and no
                            // list is posted.
                            cardItem.cid = item.getString("cid");
                            try {
                                JSONArray org = item.getJSONArray("org").getJSONObject(0).getJSONArray("VALUE");
                                cardItem.company = org.getString(0);
                                cardItem.department = org.getString(1);
                                cardItem.title = org.getString(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Every entry is scanned, so a later CELL or WORK entry overwrites
                                // an earlier one. An entry without LABEL throws, which ends the
                                // scan but keeps the values already set.
                                JSONArray telephone = item.getJSONArray("telephone");
                                for (int j = 0; j < telephone.length(); j++) {
                                    // Labels other than CELL and WORK are ignored.
                                    if ("CELL".equals(telephone.getJSONObject(j).getString("LABEL"))) {
                                        cardItem.phone = telephone.getJSONObject(j).getString("VALUE");
                                    } else if ("WORK".equals(telephone.getJSONObject(j).getString("LABEL"))) {
                                        cardItem.workPhone = telephone.getJSONObject(j).getString("VALUE");
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // Only the first email entry is kept.
                                cardItem.email = item.getJSONArray("email").getJSONObject(0).getString("VALUE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // optString returns "" for a missing index, so once the first
                                // address entry exists, all five fields are set. Street is at
                                // index 2, city at 3, province at 4, postcode at 5 and country at
                                // 6; the mailing fields are copies of them.
                                JSONArray address = item.getJSONArray("address").getJSONObject(0).getJSONArray("VALUE");
                                cardItem.country = address.optString(6);
                                cardItem.province = address.optString(4);
                                cardItem.city = address.optString(3);
                                cardItem.street = address.optString(2);
                                cardItem.postcode = address.optString(5);
                                cardItem.mailingCountry = cardItem.country;
                                cardItem.mailingProvince = cardItem.province;
                                cardItem.mailingCity = cardItem.city;
                                cardItem.mailingStreet = cardItem.street;
                                cardItem.mailingPostCode = cardItem.postcode;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray cardphoto = item.getJSONArray("cardphoto");
                                String cardimageName = cardphoto.getString(0);
                                final String cardPhotoUrl = getCardImageUrl(cardimageName);
                                // The image file name comes only from time, e.g.
                                // 1500000000000 gives "<imageDir>/1500000000000.png". Cards that
                                // share a create time write to the same file.
                                final String cardPath = getCardImagePath(cardItem.time);
                                // The download is only dispatched here, so the list can reach
                                // observers before the image file is written.
                                ThreadUtil.runOnWorkerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadCardImage(cardPhotoUrl, cardPath);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray backphoto = item.getJSONArray("backphoto");

                                String backimageName = backphoto.getString(0);
                                final String backPhotoUrl = getCardImageUrl(backimageName);
                                // the back image is stored under the create time plus one
                                cardItem.backTime = cardItem.time + 1;
                                // Front images use whole seconds times 1000, so a back path such
                                // as 1500000000001.png cannot match any card's front path.
                                final String backPath = getCardImagePath(cardItem.backTime);
                                ThreadUtil.runOnWorkerThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        downloadCardImage(backPhotoUrl, backPath);
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Items are added in the order of "vcf_list", including those whose
                            // optional fields failed to parse.
                            cardItems.add(cardItem);
                            LogUtil.logError("queryVcfInfo cardItem = " + cardItem);
                        }
                        // Reached only when every entry parsed its required fields; a single bad
                        // entry means no list is posted at all.
                        leadListData.postValue(cardItems);
                        LogUtil.logError("queryVcfInfo ret = " + ret + " vcfList = " + vcfList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // This "exception" is followed by the "no" posted after the 200 block.
                        statusLiveData.postValue("exception");
                        LogUtil.logError("queryVcfInfo e = " + e);
                    }
                }
                // Also posted after a non-200 status, which posts nothing else.
                statusLiveData.postValue("no");
                LogUtil.logError("queryVcfInfo response = " + response);
                LogUtil.logError("queryVcfInfo body = " + body);
            }
        });
    }

    public void queryVcfList() {

        // This query downloads no images; it only records the front photo's file name in imageId.
        CardDatabase.getInstance().queryVcfList(CardDatabase.getInstance().getAccessTokenCc(), new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                statusLiveData.postValue("fail");
                LogUtil.logError("queryVcfList e = " + e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // As in queryVcfInfo, the body is consumed before the status check, so it can
                // still be logged after an error.
                final String body = response.body().string();

                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(body);
                        String ret = jsonObject.getString("ret");
                        String err = jsonObject.getString("err");
                        if (!"0".equals(ret)) {
                            statusLiveData.postValue(ret + "," + err);
                            return;
                        }
                        // "num" is required: a missing value throws, and the outer catch reports
                        // "exception" before any list is posted. It is only logged.
                        long num = jsonObject.getLong("num");
                        JSONArray vcfList = jsonObject.getJSONArray("vcf_list");
                        ArrayList<CardItem> cardItems = new ArrayList<>();
                        // Items get no cardType here, unlike in queryVcfInfo.
                        for (int i = 0; i < vcfList.length(); i++) {
                            CardItem cardItem = new CardItem();
                            JSONObject item = vcfList.getJSONObject(i);
                            // The same seconds-to-milliseconds conversion and abort rule as in
                            // queryVcfInfo applies.
                            cardItem.time = Long.parseLong(item.getString("create_time")) * 1000L;
                            cardItem.date = CommonUtils.formatTime(cardItem.time);
                            try {
                                // In this reply, name, org, telephone and email are single objects
                                // rather than arrays, so getJSONArray on them would throw into
                                // these inner catches.
                                JSONArray name = item.getJSONObject("name").getJSONArray("VALUE");
                                cardItem.lastName = name.getString(0);
                                // name, pinyinName and headChar are not derived here; only the two
                                // name parts are set.
                                cardItem.firstName = name.getString(1);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray org = item.getJSONObject("org").getJSONArray("VALUE");
                                cardItem.company = org.getString(0);
                                cardItem.department = org.getString(1);
                                cardItem.title = org.getString(2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                // A single telephone value is stored as phone, with no label check
                                // and no workPhone.
                                cardItem.phone = item.getJSONObject("telephone").getString("VALUE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                cardItem.email = item.getJSONObject("email").getString("VALUE");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                JSONArray cardphoto = item.getJSONArray("cardphoto");
                                // In this query, imageId holds the front photo file name.
                                cardItem.imageId = cardphoto.getString(0);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // file_name is required and is kept in vcardId. A missing value
                            // aborts the parse through the outer catch.
                            cardItem.vcardId = item.getString("file_name");
                            cardItems.add(cardItem);
                            LogUtil.logError("queryVcfList cardItem = " + cardItem);
                        }
                        // Posts a fresh list built only from this response.
                        cardListData.postValue(cardItems);
                        LogUtil.logError("queryVcfList num = " + num + " ret = " + ret + " vcfList = " + vcfList);
                    } catch (Exception e) {
                        e.printStackTrace();
                        statusLiveData.postValue("exception");
                        LogUtil.logError("queryVcfList e = " + e);
                    }
                }
                // Posted after the list, so "no" arrives after every successful parse.
                statusLiveData.postValue("no");
                LogUtil.logError("queryVcfList response = " + response);
                LogUtil.logError("queryVcfList body = " + body);
            }
        });
    }


}
