/*
 * Asks the cloud for language resources for a given version through app/i18n. The reply is mapped
 * into a LangVersion holding the version number and download URL.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;

import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.api.bean.LangVersion;

import java.util.HashMap;

import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class I18nApi extends CloudDeviceRX {

  public I18nApi(Context context) {
    super(context);
  }

  public Observable<LangVersion> getI18n(int version) {
    HashMap<String,Object> params = new HashMap<String,Object>();
    params.put("version",version);
    return requestOptionalLoginWithParams("app/i18n", params)
            .map(new Func1<JSONObject, LangVersion>() {
              @Override
              public LangVersion call(JSONObject json) {
                return parseI18n(json);
              }

              LangVersion parseI18n(JSONObject data) {
                LangVersion lang = new LangVersion();

                // Emits null, not an error, when ret is non-zero or the i18n object is missing. A
                // reply with no ret reads as 0 and is treated as success.
                int code = data.optInt("ret");
                if (code != 0) {
                  lang = null;
                  return  lang;
                }
                JSONObject object = data.optJSONObject("i18n");
                if (object == null) {
                  return null;
                }
                lang.setVersion(object.optInt("version"));
                lang.setUrl(object.optString("download_url"));
                return lang;
              }
            });
  }
}
