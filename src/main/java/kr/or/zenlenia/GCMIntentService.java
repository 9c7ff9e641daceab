/*
 * GCM receiver that turns each push into a status-bar notification and reports the registration id
 * to a server. onMessage parses a JSON string from the "msg" extra, raises WebActivity's badge
 * count, takes a wake lock on the first message and calls showNotification. showNotification opens
 * the pushed url in WebActivity when it is on the site's own hosts and in WebActivity2 otherwise.
 * Every notification uses id 0, so each one replaces the last, and the most recent is kept in
 * sNotification. onRegistered stores the id in REGID and posts it together with the device id,
 * onUnregistered clears REGID, and onDestroy releases a held wake lock.
 */
package kr.or.zenlenia;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.PowerManager;
import android.util.Log;

import app.hybird.variable.Variable;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.BufferedInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("Wakelock") 
public class GCMIntentService extends GCMBaseIntentService {
    @SuppressWarnings("hiding")
    private static final String tag = "GCMIntentService";
    /**
     * Holds the most recently built notification; every show method overwrites it.
     */
    public static Notification sNotification;
    public static Notification.BigPictureStyle bNotification;

    private static final String PROJECT_ID = "YOUR_GCM_SENDER_ID";
    
    /**
     * Latest registration id, set in onRegistered and emptied in onUnregistered.
     */
    public static String REGID = "";
    /**
     * Set to true whenever a notification is built, before it is posted; nothing in this class
     * resets it.
     */
    public static boolean action = false;
    String url;

    /**
     * The system creates the service through this no-argument constructor, which hands the fixed
     * sender id to the base class.
     */
    public GCMIntentService() {
        this(PROJECT_ID);
    }
    
    public GCMIntentService(String project_id) {
        super(project_id);
    }
    
    /**
     * Created and acquired on the first message only. Later messages reuse the held lock, and
     * onDestroy releases it.
     */
    PowerManager.WakeLock wl;

    @Override
    protected void onMessage(Context context, Intent intent) {
        // The payload is one JSON string with title, msg, img and url keys. Bad JSON or a missing
        // key is caught, and then no notification is shown.
        String jsonMsg=intent.getExtras().getString("msg");
    	
        try {
            JSONObject json = new JSONObject(jsonMsg);
            
            String title=json.getString("title");
            String msg=json.getString("msg");
            String img=json.getString("img");
            url=json.getString("url");
            
            // The badge is raised before the notification is built, so it still grows if showing
            // the notification fails.
            WebActivity.badgeCount++; 
            
            if (wl == null) {
                PowerManager pw = (PowerManager)getSystemService(Context.POWER_SERVICE);
                // ACQUIRE_CAUSES_WAKEUP turns the screen on when a message arrives, and
                // ON_AFTER_RELEASE keeps it lit briefly after the lock is released.
                wl = pw.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "wakeLock"); 
                wl.acquire(); 
            }
            
            showNotification(context, title, msg, url);

            Log.d("url", url);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("error",e.toString());
        }
        
    }
    
    public void showNotification(Context context,String title,String msg,String url){
    	
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        
        String push_url = url;
        // An empty url falls back to the site's mobile home page.
        if (url.equals("")) push_url = "http://medapp.example/m2014/";
        Intent notificationIntent;
        
        // isSiteUrl picks the target activity: http links on the site's hosts go to WebActivity,
        // and everything else, including any https link, goes to WebActivity2.
        if (isSiteUrl(push_url)) {
        	notificationIntent = new Intent(context, WebActivity.class);
        }
        else {
        	notificationIntent = new Intent(context, WebActivity2.class);
        }

        // SINGLE_TOP reuses the activity if it is already on top instead of stacking a new one.
        // mainBool is passed as the string "false".
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("url", push_url);
        notificationIntent.putExtra("mainBool", "false");

        action = true;
        
        // Using the current time as the request code gives each PendingIntent its own slot, so a
        // new push does not overwrite the extras of an older pending one.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(),  notificationIntent ,0);

        int icon = R.drawable.icon;        
        sNotification = new Notification(icon, msg, System.currentTimeMillis()); 
        sNotification.defaults = Notification.DEFAULT_VIBRATE;        
        sNotification.defaults |= Notification.DEFAULT_SOUND;        
        // Vibration timings in milliseconds: wait 100, buzz 250, wait 100, buzz 500.
        sNotification.vibrate = new long[]{100L, 250L, 100L, 500L};
        // AUTO_CANCEL clears the entry once it is tapped; this assignment replaces any earlier
        // flags.
        sNotification.flags = Notification.FLAG_AUTO_CANCEL;        
        sNotification.tickerText = msg;
        sNotification.setLatestEventInfo(context, title, msg, contentIntent);
        
        // Because the id is always 0, a new push replaces the visible notification instead of
        // adding another.
        notificationManager.notify(0, sNotification);
    }

    /**
     * True only for the http scheme with a host exactly equal to one of three site names. An https
     * link, or a different subdomain of the site, returns false.
     */
    private static boolean isSiteUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        return "http".equals(uri.getScheme()) && host != null
                && (host.equals("medapp.example") || host.equals("www.medapp.example") || host.equals("m.medapp.example"));
    }
    
    
    
    /**
     * Variant that always targets WebActivity and also writes the url into WebActivity's static
     * url field before posting.
     */
    public void showNotification(Context context,String title,String msg,String url,String not){
        
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, WebActivity.class);

        WebActivity.url=url;

        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notificationIntent.putExtra("url", url);
        
        action=true;
        
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                (int)System.currentTimeMillis(),  notificationIntent ,0);

        
        int icon = R.drawable.icon;        
        sNotification = new Notification(icon, msg, System.currentTimeMillis()); 
        sNotification.defaults = Notification.DEFAULT_VIBRATE;        
        sNotification.defaults |= Notification.DEFAULT_SOUND;        
        sNotification.vibrate = new long[]{100L, 250L, 100L, 500L};
        sNotification.flags = Notification.FLAG_AUTO_CANCEL;        
        sNotification.tickerText = msg;
        sNotification.setLatestEventInfo(context, title, msg, contentIntent);
        
        
        notificationManager.notify(0, sNotification);
    }

    @SuppressLint("NewApi")
    @TargetApi(16)
    public void showImageNotification(Context context,String title,String msg,String url,String strUrl){
        
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Intent notificationIntent = new Intent(context, WebActivity.class);

        try {
            URL imgUrl = new URL(strUrl);
            HttpURLConnection conn = (HttpURLConnection) imgUrl.openConnection();
            conn.connect();
            int nSize = conn.getContentLength();
            
            // The reported content length sizes the buffer. When no length is reported (-1), the
            // constructor throws, and the catch below turns that into no notification.
            BufferedInputStream bis = new BufferedInputStream(conn.getInputStream(), nSize);
            Bitmap imgBitmap = BitmapFactory.decodeStream(bis);
            
            WebActivity.url=url;
            
            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("url", url);
            
            PendingIntent contentIntent = PendingIntent.getActivity(context,
                    (int)System.currentTimeMillis(),  notificationIntent ,0);

            //BigPictureStyle Notification4.1 이상 사용시
            Notification notiStyle = new Notification.BigPictureStyle(
                  new Notification.Builder(getApplicationContext())
                  .setContentTitle("Title")
                  .setContentText("BigPicture")
                  .setSmallIcon(R.drawable.icon)
                  .setLargeIcon(imgBitmap)
                  .setTicker("BigPicture!")
                  .addAction(R.drawable.icon, "두 손으로 올리면 닫힙니다.", contentIntent))
            .bigPicture(imgBitmap)
            .setBigContentTitle(title)
            .setSummaryText(msg)
            .build();
        
            sNotification=notiStyle;

            sNotification.defaults = Notification.DEFAULT_VIBRATE;        
            sNotification.defaults |= Notification.DEFAULT_SOUND;        
            sNotification.vibrate = new long[]{100L, 250L, 100L, 500L};
            sNotification.flags = Notification.FLAG_AUTO_CANCEL;           
            sNotification.tickerText=msg;
        
            sNotification.setLatestEventInfo(context, title, msg, contentIntent);
            notificationManager.notify(0, sNotification);

        } catch (Exception e) {
            Log.d("error",e.toString());
        }
        
    }
    
    protected void on_error(Context context, String errorId) {
    	Log.d(tag, "on_error. errorId : " + errorId);
    }

    /**
     *  단말이 GCM 서버에 등록된 경우 호출 된다.
     *
     *  인자
     *      Context context : Context 정보
     *      String regId    : 등록 ID
     */
    @Override
    protected void onRegistered(Context context, String regId) {

    	// Stored before the upload, so the id is kept even if reporting it fails.
    	REGID = regId;
    	try {
        	Variable variable = new Variable(context);
        	
        	HttpClient client = new DefaultHttpClient();

        	String postURL = getResources().getString(R.string.gcm_setting_php);

            Log.d("url", "===== url : " + Variable.deviceId);

            HttpPost post = new HttpPost(postURL);
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	
            // Form fields are sent URL-encoded as UTF-8: a fixed app name, the device id from
            // Variable, the GCM id as device_id, and fixed os and type markers.
            params.add(new BasicNameValuePair("app_name", "dictionary"));
            params.add(new BasicNameValuePair("phone_id", Variable.deviceId));
            params.add(new BasicNameValuePair("os", "android"));
            params.add(new BasicNameValuePair("device_id", regId));
            params.add(new BasicNameValuePair("types", "gcm"));

            Log.d("url", Variable.myNumber);

            UrlEncodedFormEntity ent = new UrlEncodedFormEntity(params, "UTF-8");
            
            post.setEntity(ent);
            HttpResponse responsePOST = client.execute(post);
            // Only the request matters here; the connection manager is shut down after each
            // report.
            responsePOST.getEntity();
            client.getConnectionManager().shutdown();
        
    	} catch (Exception e) {
    		Log.e("error",e.toString());
    	}
    }

    /**
     *  GCM 서버에 등록 해지된 경우 호출된다.
     *
     *  인자
     *      Context context : Context 정보
     *      String regId    : 등록 ID
     */
    @Override
    protected void onUnregistered(Context context, String regId) {
    	Log.d(tag, "onUnregistered. regId : " + regId);
        REGID = "";
    }

    @Override
    protected void onError(Context context, String errorId) {
    }

    @Override
    public void onDestroy() {
        // Released only while still held, because releasing a lock that is not held throws.
        if (wl != null && wl.isHeld()) {
            wl.release();
        }
        super.onDestroy();
    }

}
