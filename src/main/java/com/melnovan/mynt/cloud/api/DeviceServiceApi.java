/*
 * Wraps device-related cloud endpoints as RxJava 1 observables. Each method builds a HashMap of
 * parameters and passes it with an endpoint path to a request method inherited from CloudDeviceRX.
 * Most methods then map the JSONObject reply into a bean or list inside an anonymous Func1. Reply
 * parsing mostly uses opt* getters, so missing fields become 0, empty strings or the given
 * defaults rather than errors. The three device update methods first check isLocalDevice on the
 * cloud id and, if it holds, return an empty observable without calling any request. The
 * realtime-location and network-check methods reject an empty sn with a CloudException before any
 * request is made.
 */
package com.melnovan.mynt.cloud.api;

import android.content.Context;
import android.text.TextUtils;

import com.melnovan.common.cloud.exception.CloudException;
import com.melnovan.mynt.cloud.CloudDeviceRX;
import com.melnovan.mynt.cloud.api.bean.DeviceLocation;
import com.melnovan.mynt.cloud.api.bean.GpsLocation;
import com.melnovan.mynt.cloud.api.bean.NamedId;
import com.melnovan.mynt.cloud.api.bean.ShareInfo;
import com.melnovan.mynt.cloud.api.bean.SyncRecord;
import com.melnovan.mynt.device.DeviceState;
import com.melnovan.mynt.model.ActivityInfo;
import com.melnovan.mynt.model.EventCode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rx.Observable;
import rx.functions.Func1;

public class DeviceServiceApi extends CloudDeviceRX {

  public DeviceServiceApi(Context context) {
    super(context);
  }

  /**
   * Each users entry becomes a ShareInfo, with user_id stored in title, avatar in content and
   * user_name in url. Code reading the result must use that mapping.
   */
  public Observable<List<ShareInfo>> searchUsers(String userName) {
    Map<String, Object> params = new HashMap<>();
    params.put("user_name", userName);
    Observable<JSONObject> observable = requestLoggedInWithParams("user/search", params);
    return observable.map(new Func1<JSONObject, List<ShareInfo>>() {

      @Override
      public List<ShareInfo> call(JSONObject json) {
        JSONArray users = getJsonArray(json, "users");
        List<ShareInfo> shares = new ArrayList<>();
        for (int i = 0; i < users.length(); ++i) {
          ShareInfo share = new ShareInfo();
          JSONObject object = users.optJSONObject(i);
          share.title = object.optString("user_id");
          share.content = object.optString("avatar");
          share.url = object.optString("user_name");
          shares.add(share);
        }
        return shares;
      }
    });
  }

  /**
   * Queries gdevice/activity for one device over a start/end time window and emits one
   * ActivityInfo per reply.
   */
  public Observable<ActivityInfo> fetchActivity(
      String deviceSn, long startTime, long endTime) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", deviceSn);
    params.put("start_time", startTime);
    params.put("end_time", endTime);
    return requestLoggedInWithParams("gdevice/activity", params)
        .map(new Func1<JSONObject, ActivityInfo>() {
          @Override
          public ActivityInfo call(JSONObject json) {
            return parseActivity(json);
          }

          // exercise_goal fills the step goal and activity_cal fills the calorie count. Any absent
          // field reads as 0.
          ActivityInfo parseActivity(JSONObject json) {
            ActivityInfo activity = new ActivityInfo();
            activity.setStepGoal(json.optInt("exercise_goal"));
            activity.setCalorieGoal(json.optInt("calorie_goal"));
            activity.setStep(json.optInt("activity_step"));
            activity.setCalorie(json.optInt("activity_cal"));
            return activity;
          }
        });
  }

  /**
   * For a non-local device, posts the tracking flag as an integer (true as 1, false as 0) together
   * with the given update time. For a local device, the returned observable completes without
   * emitting and the request method is never called.
   */
  public Observable<JSONObject> updateActivityTracking(
      DeviceState deviceState, long updateTime, boolean tracking) {
    Observable<JSONObject> observable;
    if (isLocalDevice(deviceState.getCloudId())) {
      observable = Observable.empty();
    } else {
      // The device_id parameter is taken from getCloudId, the same value tested by
      // isLocalDevice.
      String deviceId = deviceState.getCloudId();
      String deviceSn = deviceState.getSerialNumber();
      Map<String, Object> params = new HashMap<>();
      params.put("device_id", deviceId);
      params.put("sn", deviceSn);
      params.put("update_time", updateTime);
      params.put("is_activity_tracking", tracking ? 1 : 0);
      observable = loggedInRequestWithParams("mynt/device/update?tag=activity", params);
    }
    return observable;
  }

  /**
   * Uses the same local-device short cut and the same tag=activity path as updateActivityTracking.
   * The difference is that it sends exercise_goal instead of is_activity_tracking.
   */
  public Observable<JSONObject> updateExerciseGoal(
      DeviceState deviceState, long updateTime, int goal) {
    Observable<JSONObject> observable;
    if (isLocalDevice(deviceState.getCloudId())) {
      observable = Observable.empty();
    } else {
      String deviceId = deviceState.getCloudId();
      String deviceSn = deviceState.getSerialNumber();
      Map<String, Object> params = new HashMap<>();
      params.put("device_id", deviceId);
      params.put("sn", deviceSn);
      params.put("exercise_goal", goal);
      params.put("update_time", updateTime);
      observable = loggedInRequestWithParams("mynt/device/update?tag=activity", params);
    }
    return observable;
  }

  /**
   * Each friends entry becomes a SyncRecord. user_id is read as a long into createTime, avatar
   * goes into name, user_name into path and privilege into type. A missing user_id gives 0.
   */
  public Observable<List<SyncRecord>> listFriendShares(String deviceSn) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", deviceSn);
    return requestLoggedInWithParams("friend/share/list", params)
        .map(new Func1<JSONObject, List<SyncRecord>>() {
          @Override
          public List<SyncRecord> call(JSONObject json) {
            return parseFriends(json);
          }

          List<SyncRecord> parseFriends(JSONObject json) {
            JSONArray friends = getJsonArray(json, "friends");

            List<SyncRecord> records = new ArrayList<>();
            for (int i = 0; i < friends.length(); ++i) {
              SyncRecord friend = new SyncRecord();
              JSONObject obj = friends.optJSONObject(i);
              friend.createTime = obj.optLong("user_id");
              friend.name = obj.optString("avatar");
              friend.path = obj.optString("user_name");
              friend.type = obj.optInt("privilege");
              records.add(friend);
            }
            return records;
          }
        });
  }

  /**
   * Joins friendIds with commas before sending: {"7","9","12"} gives "7,9,12", and a one-element
   * array gives just that id. With an empty array the loop never runs, so idStr stays null and
   * null is put under friend_ids.
   */
  public Observable<JSONObject> shareDevice(String sn, String[] friendIds, int privilege) {
    Map<String, Object> params = new HashMap<>();
    String idStr = null;
    for (int i = 0; i < friendIds.length; i++) {
      if (i == 0) {
        idStr = "" + friendIds[i];
      } else {
        idStr = idStr + "," + friendIds[i];
      }
    }
    params.put("friend_ids", idStr);
    params.put("sn", sn);
    params.put("privilege", privilege);
    return loggedInRequestWithParams("friend/share", params);
  }

  /**
   * Removes one friend's share of device sn and passes the reply JSONObject through unmapped.
   */
  public Observable<JSONObject> deleteFriendShare(String sn, long friendId) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    params.put("friend_id", friendId);
    return loggedInRequestWithParams("friend/share/delete", params);
  }

  /**
   * Changes the privilege of an existing share. As in deleteFriendShare, the reply is returned
   * unmapped.
   */
  public Observable<JSONObject> updateFriendShare(String sn, long friendId, int privilege) {
    Map<String, Object> params = new HashMap<>();
    params.put("friend_id", friendId);
    params.put("sn", sn);
    params.put("privilege", privilege);
    return loggedInRequestWithParams("friend/share/update", params);
  }

  public Observable<List<GpsLocation>> listLocations(String sn, long startTime, long endTime) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    params.put("start_time", startTime);
    params.put("end_time", endTime);
    return requestLoggedInWithParams("gdevice/location/list", params)
        .map(new Func1<JSONObject, List<GpsLocation>>() {
          @Override
          public List<GpsLocation> call(JSONObject json) {
            return parseLocations(json);
          }

          // Each locations entry becomes a GpsLocation. optDouble gives NaN for a missing latitude
          // or longitude, while a missing update_time or location_type gives 0.
          List<GpsLocation> parseLocations(JSONObject json) {
            JSONArray locations = getJsonArray(json, "locations");
            List<GpsLocation> result = new ArrayList<>();
            for (int i = 0; i < locations.length(); ++i) {
              GpsLocation location = new GpsLocation();
              JSONObject obj = locations.optJSONObject(i);
              location.latitude = obj.optDouble("latitude");
              location.longitude = obj.optDouble("longitude");
              location.updateTime = obj.optLong("update_time");
              location.locationType = obj.optInt("location_type");
              result.add(location);
            }
            return result;
          }
        });
  }

  public Observable<JSONObject> updateWorkStatus(DeviceState deviceState) {
    Observable<JSONObject> observable;
    // For a local device the stream completes empty. Otherwise the work status is posted with
    // update_time taken from getUpdateTime and work_status from getWorkStatus.
    if (isLocalDevice(deviceState.getCloudId())) {
      observable = Observable.empty();
    } else {
      String deviceId = deviceState.getCloudId();
      String deviceSn = deviceState.getSerialNumber();
      Map<String, Object> params = new HashMap<>();
      params.put("device_id", deviceId);
      params.put("sn", deviceSn);
      // The other two update methods take the time as an argument. Here the caller must set it on
      // deviceState beforehand, and the path tag is workstatus.
      params.put("update_time", deviceState.getUpdateTime());
      params.put("work_status", deviceState.getWorkStatus());
      observable = requestLoggedInWithParams("mynt/device/update?tag=workstatus", params);
    }
    return observable;
  }

  public Observable<EventCode> getSimCardStatus(String sn) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    return requestLoggedInWithParams("simcard/status", params)
        .map(new Func1<JSONObject, EventCode>() {
          @Override
          public EventCode call(JSONObject json) {
            return parseSimStatus(json);
          }

          // expiry_time becomes startTime (0 if absent), update_time becomes endTime, sim_type
          // becomes type, and iccid becomes message (empty if absent).
          EventCode parseSimStatus(JSONObject data) {
            EventCode eventCode = new EventCode();
            eventCode.startTime = data.optLong("expiry_time", 0);
            eventCode.value = data.optInt("sim_status");
            eventCode.type = data.optInt("sim_type");
            eventCode.endTime = data.optLong("update_time");
            eventCode.message = data.optString("iccid", "");
            // An arrearage_state of 1 overrides whatever sim_status supplied. For example, a reply
            // with sim_status 3 and arrearage_state 1 yields value 102.
            if (data.optInt("arrearage_state") == 1) {
              eventCode.value = 102;
            }
            return eventCode;
          }
        });
  }

  public Observable<NamedId> shutdownDevice(String sn) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    return requestLoggedInWithParams("gdevice/command/shutdown", params)
        .map(new Func1<JSONObject, NamedId>() {
          @Override
          public NamedId call(JSONObject json) {
            return parseShutdown(json);
          }

          // getInt and getString are strict. If either ret or msg is missing, the mapper throws,
          // so subscribers receive an error.
          NamedId parseShutdown(JSONObject data) {
            NamedId namedId = new NamedId();
            try {
              namedId.id = data.getInt("ret");
              namedId.name = data.getString("msg");
            } catch (JSONException e) {
              // JSONException is checked and Func1.call declares none, so it is wrapped in an
              // unchecked RuntimeException.
              throw new RuntimeException(e);
            }
            return namedId;
          }
        });
  }

  public Observable<Integer> uploadIccid(String sn, String iccid) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    params.put("iccid", iccid);
    return requestLoggedInWithParams("gdevice/iccid/upload", params)
        .map(new Func1<JSONObject, Integer>() {
          @Override
          public Integer call(JSONObject json) {
            return parseIccidUpload(json);
          }

          // A ret of 0 yields sim_type, or 201 when sim_type is absent, and any other ret yields
          // -1. A reply without ret counts as 0 here, because optInt defaults to 0.
          Integer parseIccidUpload(JSONObject data) {
            int code = data.optInt("ret");
            return code == 0
                ? data.optInt("sim_type", 201)
                : -1;
          }
        });
  }

  /**
   * Serialises all locations into one JSON array string, sent as the single locations parameter.
   * Each entry carries sn, latitude, longitude, and updateTime renamed to create_time.
   */
  public Observable<NamedId> uploadLocations(List<GpsLocation> locations) {
    JSONArray array = new JSONArray();
    for (GpsLocation location : locations) {
      JSONObject obj = new JSONObject();
      try {
        obj.put("sn", location.deviceSn);
        obj.put("latitude", location.latitude);
        obj.put("longitude", location.longitude);
        obj.put("create_time", location.updateTime);
      } catch (JSONException e) {
        e.printStackTrace();
        continue;
      }
      array.put(obj);
    }
    // An empty list still produces a request, with locations set to "[]".
    Map<String, Object> params = new HashMap<>();
    params.put("locations", array.toString());
    return requestLoggedInWithParams("gdevice/location/upload", params)
        .map(new Func1<JSONObject, NamedId>() {
          @Override
          public NamedId call(JSONObject json) {
            return parseUploadResult(json);
          }

          NamedId parseUploadResult(JSONObject data) {
            NamedId namedId = new NamedId();
            namedId.id = data.optInt("ret");
            namedId.name = data.optString("msg");
            return namedId;
          }
        });
  }


  /**
   * 获取实时界面传入的字段
   */
  public Observable<List<Long>> getRealtimeTimeLimits(String sn) {
    Map<String, Object> params = new HashMap<>();
    params.put("sn", sn);
    return requestLoggedInWithParams("gdevice/location/realtimelocation/time", params)
        .map(new Func1<JSONObject, List<Long>>() {
          @Override
          public List<Long> call(JSONObject json) {
            return parseTimeLimits(json);
          }

          // On ret 0, emits a two-element list with limit_duration_time at index 0 and
          // used_duration_time at index 1, each 0 if absent. On any other ret, the emitted value
          // is null rather than an empty list.
          List<Long> parseTimeLimits(JSONObject data) {
            List<Long> list = null;
            int code = data.optInt("ret");
            if(code == 0) {
              list = new ArrayList<>();
              list.add(data.optLong("limit_duration_time"));
              list.add(data.optLong("used_duration_time"));
            }

            return list;
          }
        });
  }

  /**
   * 获取用户实时界面传入的字段
   * @param sessionId 上一次请求返回的id，初次请求传空
   */
  public Observable<DeviceLocation> getRealtimeLocation(String sn, long beginTime, String sessionId) {
    Observable<DeviceLocation> observable;

    // A beginTime of 0 counts as missing, the same as an empty sn. The error observable is
    // returned directly, so no request is made and subscribers receive a CloudException with code
    // 403.
    boolean check = TextUtils.isEmpty(sn) || beginTime == 0;
    if(check) {
        observable = Observable.error(new CloudException(403, "param is null"));
    }else {
      Map<String, Object> params = new HashMap<>();
      params.put("sn", sn);
      params.put("begin_time", beginTime);
      params.put("reqsession_id", TextUtils.isEmpty(sessionId) ? "" : sessionId);
      observable = requestLoggedInWithParams("gdevice/location/realtimelocation", params)
              .map(new Func1<JSONObject, DeviceLocation>() {
                @Override
                public DeviceLocation call(JSONObject json) {
                  return parseRealtimeLocation(json);
                }

                DeviceLocation parseRealtimeLocation(JSONObject data) {
                  DeviceLocation deviceLocation = new DeviceLocation();
                  int code = data.optInt("ret");
                  if(code == 0) {
                    String sessionId = data.optString("reqsession_id", "");
                    // The reqsession_id from the reply is stored through setSn. The device serial
                    // passed in is not set on the result.
                    deviceLocation.setSn(sessionId);
                    JSONObject locationJson = data.optJSONObject("location");
                    if(locationJson != null) {
                      double latitude = locationJson.optDouble("latitude", 0);
                      double longitude = locationJson.optDouble("longitude", 0);
                      long time = locationJson.optLong("update_time", 0);
                      // location_type defaults to 2 when absent.
                      int type = locationJson.optInt("location_type", 2);

                      // A fix is kept only when latitude, longitude and time are all non-zero; for
                      // example, latitude 0 with longitude 113.9 sets the location to null. If ret
                      // is not 0 or there is no location object, the DeviceLocation is emitted
                      // with nothing set.
                      if(latitude!=0 && longitude!=0 && time!=0) {
                        GpsLocation location = new GpsLocation(latitude, longitude, time, type);
                        deviceLocation.setLocation(location);
                      }else {
                        deviceLocation.setLocation((GpsLocation) null);
                      }

                    }
                  }

                  return deviceLocation;
                }
              });
    }

    return observable;
  }

  /**
   * 停止实时定位
   * @param sn sn
   * @param sessionId 上次请求返回的id 初次为空
   */
  public Observable<NamedId> stopRealtimeLocation(String sn, String sessionId) {
    Observable<NamedId> observable;

    // Only sn is validated here. An empty or null sessionId is sent as an empty string.
    boolean check = TextUtils.isEmpty(sn);
    if(check) {
      observable = Observable.error(new CloudException(403, "param is null"));
    }else {
      Map<String, Object> params = new HashMap<>();
      params.put("sn", sn);
      params.put("reqsession_id", TextUtils.isEmpty(sessionId) ? "" : sessionId);
      observable = requestLoggedInWithParams("gdevice/location/realtimelocation/stop", params)
              .map(new Func1<JSONObject, NamedId>() {
                @Override
                public NamedId call(JSONObject json) {
                  return parseStopResult(json);
                }

                // ret and msg are copied as-is, or 0 and an empty string when absent. A failure
                // code from the server therefore arrives as an item, not as an error.
                NamedId parseStopResult(JSONObject data) {
                  NamedId namedId = new NamedId();
                  namedId.id = data.optInt("ret");
                  namedId.name = data.optString("msg");
                  return namedId;
                }
              });
    }

    return observable;
  }

  public Observable<Long> checkNetwork(String sn) {
    Observable<Long> observable;
    boolean check = TextUtils.isEmpty(sn);
    if(check) {
      observable = Observable.error(new CloudException(403, "param is null"));
    }else {

      Map<String, Object> params = new HashMap<>();
      params.put("sn", sn);
      observable = requestLoggedInWithParams("gdevice/network/check", params)
              .map(new Func1<JSONObject, Long>() {
                @Override
                public Long call(JSONObject json) {
                  return parseNetworkCheck(json);
                }

                // Yields check_time when ret is 0. It yields -1 when ret is non-zero, when ret is
                // absent (default -1 here, unlike the plain optInt("ret") used elsewhere), or when
                // check_time is absent.
                Long parseNetworkCheck(JSONObject data) {
                  long result = -1;
                  int code = data.optInt("ret", -1);
                  if(code == 0) {
                    result = data.optLong("check_time", -1);
                  }
                  return result;
                }
              });
    }

    return observable;
  }
}
