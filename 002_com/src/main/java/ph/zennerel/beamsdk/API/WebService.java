package ph.zennerel.beamsdk.API;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ph.zennerel.beamsdk.BeamSDK;
import ph.zennerel.model.Session;

public class WebService {

    private static final String USER_DATA = "/subscribers/userdata";
    private static final String REGISTER = "/subscribers/register";
    private static final String FORCE_REGISTER = "/subscribers/activate/force";
    private static final String ACTIVATE = "/subscribers/activate";
    private static final String MAKE_PLIVO_CALL = "/subscribers/plivo/call";
    private static final String TRIGGER_LOCATION = "/locations";
    private static final String GET_CONTENT = "/contents";
    private static final String ADS = "/ad";
    private static final String MENU = "/menu";
    private static final String DWELL_TIME = "/events/dwell";
    private static final String AVAIL_PROMO = "/promos/avail";
    private static final String COUPONS = "/coupons";
    public static String ERROR_MESSAGE = "";
    public static String USERNAME = "";

    public static HttpUriRequest apiRequestActivate(HashMap<String, String> userDetails, String uid) {
        try {
            String url = "http://192.168.1.227:7000/api" + ACTIVATE;
            HttpPost post = new HttpPost(url);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("uid", new StringBody(uid));
            reqEntity.addPart("activation_code", new StringBody(userDetails.get("activationCode")));

            JSONObject json = new JSONObject(userDetails);

            reqEntity.addPart("userData", new StringBody(json.toString()));

            post.setHeader("X-APIKey", BeamSDK.API_KEY);
            post.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            post.setHeader("User-Agent", BeamSDK.USER_AGENT);

            post.setEntity(reqEntity);

            return post;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestPlivoCall(String uid) {
        try {
            String url = "http://192.168.1.227:7000/api" + MAKE_PLIVO_CALL;

            HttpPost post = new HttpPost(url);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("uid", new StringBody(uid));

            post.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            post.setHeader("User-Agent", BeamSDK.USER_AGENT);
            post.setHeader("X-APIKey", BeamSDK.API_KEY);


            post.setEntity(reqEntity);

            return post;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestGetAds(Context context) {

        String url = "http://192.168.1.227:7000/api" + ADS;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTHparams("get", "/api" + ADS, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestRegister(String udid, String username) {
        try {
            String url = "http://192.168.1.227:7000/api" + REGISTER;
            HttpPost post = new HttpPost(url);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("udid", new StringBody(udid));
            reqEntity.addPart("username", new StringBody(username));
            post.setHeader("X-APIKey", BeamSDK.API_KEY);
            post.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            post.setHeader("User-Agent", BeamSDK.USER_AGENT);
            post.setEntity(reqEntity);

            return post;

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestGetMerchantMenu(Context context, String mid, String lastModified) {
        String path = "/" + mid;
        String url = "http://192.168.1.227:7000/api" + MENU + path;
        HttpPost request = new HttpPost(url);
        Session session = new Session(context);
        ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
        params.add(new BasicNameValuePair("local_path", lastModified));

        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTHparams("post", "/api" + MENU + path, params, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        MultipartEntity mpEntity = new MultipartEntity();
        try {
            mpEntity.addPart("local_path", new StringBody(lastModified));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        request.setEntity(mpEntity);
        return request;
    }

    public static HttpUriRequest apiRequestSync(Context context) {
        String path = "/sync/" + BeamSDK.API_KEY;
        String url = "http://s3.local:8080/intelle" + path;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + TRIGGER_LOCATION + path, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }


    public static HttpUriRequest apiRequestTriggerBeacon(Context context, String... params) {
        String path = "/" + params[0] + "/trigger";
        String url = "http://192.168.1.227:7000/api" + TRIGGER_LOCATION + path;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + TRIGGER_LOCATION + path, null,
                Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apirequestGetBeaconContentS3Path(Context context, String... params) {
        String url = "http://s3.local:8080/intelle" + params[0];
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + GET_CONTENT + params[0], null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestGetProfile(Context context) {

        try {


            String url = "http://192.168.1.227:7000/api" + USER_DATA;

            HttpGet request = new HttpGet(url);

            Session session = new Session(context);
            String timeStamp = System.currentTimeMillis() / 1000 + "";
            String auth = Utils.generateXAUTH("get", "/api" + USER_DATA, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
            request.setHeader("X-Timestamp", timeStamp);
            request.setHeader("X-Auth", auth);
            request.setHeader("X-APIKey", BeamSDK.API_KEY);
            request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            request.setHeader("User-Agent", BeamSDK.USER_AGENT);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestPostProfile(Context context, HashMap<String, String> userDetails) {
        try {


            String url = "http://192.168.1.227:7000/api" + USER_DATA;

            HttpPost request = new HttpPost(url);
            Session session = new Session(context);
            String timeStamp = System.currentTimeMillis() / 1000 + "";

            MultipartEntity reqEntity = new MultipartEntity();
            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            for (Map.Entry<String, ?> entry : userDetails.entrySet()) {
                Object value = entry.getValue();
                if (value instanceof Collection) {
                    for (Object oValue : (Collection<?>) value) {
                        reqEntity.addPart(entry.getKey(), new StringBody(String.valueOf(oValue)));
                        params.add(new BasicNameValuePair(entry.getKey(), oValue == null ? null : String.valueOf(oValue)));
                    }
                } else {
                    reqEntity.addPart(entry.getKey(), new StringBody(String.valueOf(value.toString())));
                    params.add(new BasicNameValuePair(entry.getKey(), value == null ? null : String.valueOf(value.toString())));

                }


            }

            // the signature is computed over the parameters sorted by name
            Collections.sort(params, new Comparator<BasicNameValuePair>() {
                @Override
                public int compare(BasicNameValuePair pair1, BasicNameValuePair pair2) {
                    return pair1.getName().compareTo(pair2.getName());
                }
            });

            String auth = Utils.generateXAUTHparams("post", "/api" + USER_DATA, params, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
            request.setHeader("X-Timestamp", timeStamp);
            request.setHeader("X-Auth", auth);
            request.setHeader("X-APIKey", BeamSDK.API_KEY);
            request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            request.setHeader("User-Agent", BeamSDK.USER_AGENT);

            request.setEntity(reqEntity);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }





    public static HttpUriRequest apiRequestGetBeaconContentAppServer(Context context, String... params) {
        String path = "/" + params[0];
        String url = "http://192.168.1.227:7000/api" + GET_CONTENT + path;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + GET_CONTENT + path, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestSendDwellTime(Context context, String timer, String locationID, String contentID) {
        try {


            String url = "http://192.168.1.227:7000/api" + DWELL_TIME;

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();

            params.add(new BasicNameValuePair("content_id", contentID));
            params.add(new BasicNameValuePair("dwell", timer));
            params.add(new BasicNameValuePair("location_id", locationID));
            HttpPost request = new HttpPost(url);
            Session session = new Session(context);
            String timeStamp = System.currentTimeMillis() / 1000 + "";
            String auth = Utils.generateXAUTHparams("post", "/api" + DWELL_TIME, params, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
            MultipartEntity reqEntity = new MultipartEntity();
            reqEntity.addPart("dwell", new StringBody(timer));
            reqEntity.addPart("location_id", new StringBody(locationID));
            reqEntity.addPart("content_id", new StringBody(contentID));
            request.setHeader("X-Timestamp", timeStamp);
            request.setHeader("X-Auth", auth);
            request.setHeader("X-APIKey", BeamSDK.API_KEY);
            request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            request.setHeader("User-Agent", BeamSDK.USER_AGENT);

            request.setEntity(reqEntity);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestAdsHit(Context context, String ads_id) {
        try {
            String path = ads_id + "/hit";
            String url = "http://192.168.1.227:7000/api" + ADS + "/" + path;

            HttpPost request = new HttpPost(url);
            Session session = new Session(context);
            String timeStamp = System.currentTimeMillis() / 1000 + "";
            String auth = Utils.generateXAUTH("post", "/api" + ADS + path, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("ad_id", new StringBody(ads_id));

            request.setHeader("X-Timestamp", timeStamp);
            request.setHeader("X-Auth", auth);
            request.setHeader("X-APIKey", BeamSDK.API_KEY);
            request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            request.setHeader("User-Agent", BeamSDK.USER_AGENT);

            request.setEntity(reqEntity);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestGetTimeStamp(Context context) {
        String path = "/sts/" + BeamSDK.API_KEY;
        String url = "http://s3.local:8080/intelle" + path;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + TRIGGER_LOCATION + path, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestAvailPromo(Context context, String contentID) {
        try {


            String url = "http://192.168.1.227:7000/api" + AVAIL_PROMO;

            ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
            params.add(new BasicNameValuePair("promo_id", contentID));
            HttpPost request = new HttpPost(url);
            Session session = new Session(context);
            String timeStamp = System.currentTimeMillis() / 1000 + "";
            String auth = Utils.generateXAUTHparams("post", "/api" + AVAIL_PROMO, params, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
            MultipartEntity reqEntity = new MultipartEntity();

            reqEntity.addPart("promo_id", new StringBody(contentID));
            request.setHeader("X-Timestamp", timeStamp);
            request.setHeader("X-Auth", auth);
            request.setHeader("X-APIKey", BeamSDK.API_KEY);
            request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            request.setHeader("User-Agent", BeamSDK.USER_AGENT);

            request.setEntity(reqEntity);

            return request;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static HttpUriRequest apiRequestGetCoupons(Context context) {
        String url = "http://192.168.1.227:7000/api" + COUPONS;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + COUPONS, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestGetCouponsByMerchant(Context context, String mid) {
        String path = "/" + mid;
        String url = "http://192.168.1.227:7000/api" + COUPONS + path;
        HttpGet request = new HttpGet(url);
        Session session = new Session(context);
        String timeStamp = System.currentTimeMillis() / 1000 + "";
        String auth = Utils.generateXAUTH("get", "/api" + COUPONS + path, null, Utils.getUDID(context), (String) session.getSession().get("uid"), timeStamp);
        request.setHeader("X-Timestamp", timeStamp);
        request.setHeader("X-Auth", auth);
        request.setHeader("X-APIKey", BeamSDK.API_KEY);
        request.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
        request.setHeader("User-Agent", BeamSDK.USER_AGENT);
        return request;
    }

    public static HttpUriRequest apiRequestForceRegister(HashMap<String,String> userDetails, String udid) {


        try {

            SimpleDateFormat sdf = new SimpleDateFormat("MMMM/dd/yyyy");
            Date d = sdf.parse(userDetails.get("birthdate"));
            userDetails.put("birthdate", Utils.formatBirthDate(d));
            String url = "http://192.168.1.227:7000/api" + FORCE_REGISTER;
            HttpPost post = new HttpPost(url);
            MultipartEntity reqEntity = new MultipartEntity();
            JSONObject json = new JSONObject(userDetails);
            reqEntity.addPart("udid", new StringBody(udid));
            reqEntity.addPart("username", new StringBody(userDetails.get("msisdn")));
            reqEntity.addPart("userData", new StringBody(json.toString()));
            post.setHeader("X-APIKey", BeamSDK.API_KEY);
            post.setHeader("X-Tz", TimeZone.getDefault().getID().toString());
            post.setHeader("User-Agent", BeamSDK.USER_AGENT);

            post.setEntity(reqEntity);

            return post;

        } catch (Exception e) {

            Log.d("BeamSDK", e.toString());
        }
        return null;


    }

    public static String getErrorMessage() {
        return ERROR_MESSAGE;
    }

    public static String getUserName() {
        return USERNAME;
    }
}
