/*
 * Fetches a privacy or terms text through CardDatabase's service and publishes it on a LiveData
 * that PrivacyFragment observes. The fragment calls fetchPrivacy only after attaching its
 * observer.
 */
package com.pelrofen.salesforcecard.privacy;

import androidx.lifecycle.ViewModel;

import com.pelrofen.salesforcecard.model.CardDatabase;
import com.pelrofen.salesforcecard.util.LogUtil;
import com.pelrofen.salesforcecard.util.SingleLiveData;

import java.io.IOException;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

public class PrivacyViewModel extends ViewModel {
    private SingleLiveData<String> privacyLiveData = new SingleLiveData<>();

    public SingleLiveData<String> getPrivacyLiveData() {
        return privacyLiveData;
    }

    public void fetchPrivacy(String type) {
        CardDatabase.getService().getUserPrivacy(type, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body can be read only once, so it is read before the status check and reused
                // by the log lines below.
                String body = response.body().string();
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    try {
                        // The reply's "data" field is itself a JSON string holding "text". Any
                        // parse failure is printed, and nothing is posted.
                        String dataStr = new JSONObject(body).getString("data");
                        String privacy = new JSONObject(dataStr).getString("text");
                        // The value is posted rather than set because the callback may run off the
                        // main thread.
                        privacyLiveData.postValue(privacy);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                LogUtil.logError("getUserPrivacy response = " + response);
                LogUtil.logError("getUserPrivacy body = " + body);
            }
        });
    }
}
