/*
 * The start: plays the host's part (Android is Robolectric here, Firebase Cloud Messaging is this
 * class) and hands the service the events of one file, as FCM would. Run by the README's start command:
 *
 *   mvn -q test -Dtest=PushRun -Dpush=examples/deposit.json [-Duser_id=42] [-Dsave_token_url=...]
 *
 * The file holds one event or a list of them: {"token": "..."} or an FCM message
 * {"data": {...}, "notification": {"title": ..., "body": ..., "image": ...}}.
 */
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

@RunWith(RobolectricTestRunner.class)
public class PushRun {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void run() throws Exception {
        String file = System.getProperty("push");
        if (file == null) throw new IllegalArgumentException("give the events file: -Dpush=examples/deposit.json");
        String json = new String(Files.readAllBytes(Paths.get(file)), "UTF-8").trim();
        JSONArray events = json.startsWith("[") ? new JSONArray(json) : new JSONArray().put(new JSONObject(json));

        // The launcher opens the app; its permission request is answered with Allow.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity main = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        if (asked != null && Arrays.asList(asked.requestedPermissions).contains(Manifest.permission.POST_NOTIFICATIONS)) {
            shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
            System.out.println(main.getClass().getSimpleName() + " asked for POST_NOTIFICATIONS: Allow");
        }

        // Where the app's login leaves the user.
        String user = System.getProperty("user_id");
        if (user != null && !user.isEmpty()) app.getSharedPreferences("BJ_prefs", Context.MODE_PRIVATE).edit().putString("user_id", user).commit();
        System.out.println("logged-in user: " + (user == null || user.isEmpty() ? "none" : user));

        // The service that the manifest registers for FCM's messaging event, started as Android does.
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        String serviceName = app.getPackageManager().queryIntentServices(event, 0).get(0).serviceInfo.name;
        FirebaseMessagingService service = Robolectric.buildService(Class.forName(serviceName).asSubclass(FirebaseMessagingService.class)).create().get();

        for (int i = 0; i < events.length(); i++) {
            JSONObject e = events.getJSONObject(i);
            if (e.has("token")) {
                System.out.println("> new token " + e.getString("token"));
                service.onNewToken(e.getString("token"));
            } else {
                System.out.println("> message " + e);
                service.onMessageReceived(toRemoteMessage(e));
            }
        }
        waitForTokenUpload(serviceName);

        System.out.println("--- service log (FCM_DEBUG)");
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FCM_DEBUG")) System.out.println(item.msg);

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification[] shown = nm.getActiveNotifications();
        System.out.println("--- notifications shown: " + shown.length);
        for (StatusBarNotification sbn : shown) {
            Notification n = sbn.getNotification();
            System.out.println("notification " + sbn.getId() + " on channel " + n.getChannelId());
            System.out.println("  title: " + n.extras.getCharSequence(Notification.EXTRA_TITLE));
            System.out.println("  text: " + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            List<String> collapsed = new ArrayList<>(), expanded = new ArrayList<>();
            boolean image = visible(n.contentView, collapsed) | visible(n.bigContentView, expanded);
            System.out.println("  collapsed view: " + collapsed);
            System.out.println("  expanded view: " + expanded);
            System.out.println("  shows an image: " + image + "; large icon: " + (n.getLargeIcon() != null));
            tap(n.contentIntent);
        }
    }

    /** FCM's own keys carry the notification part; data keys go in as they are. */
    private static RemoteMessage toRemoteMessage(JSONObject e) {
        Bundle b = new Bundle();
        JSONObject data = e.optJSONObject("data");
        if (data != null) for (Iterator<String> k = data.keys(); k.hasNext(); ) { String key = k.next(); b.putString(key, data.optString(key)); }
        JSONObject n = e.optJSONObject("notification");
        if (n != null) {
            b.putString("gcm.n.e", "1");
            for (String key : new String[]{"title", "body", "image"}) if (n.has(key)) b.putString("gcm.notification." + key, n.optString(key));
        }
        return new RemoteMessage(b);
    }

    /** The token upload runs on a thread of the service's own; it ends on success or when all attempts are spent. */
    private static void waitForTokenUpload(String serviceName) throws InterruptedException {
        Thread.sleep(300);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(serviceName)) { t.join(); break; }
            }
        }
    }

    /** Adds the visible texts of the inflated view to out; returns whether it shows an image. */
    private boolean visible(RemoteViews rv, List<String> out) {
        return rv != null && walk(rv.apply(app, null), out);
    }

    private static boolean walk(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return false;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) out.add(((TextView) v).getText().toString());
        boolean image = v instanceof ImageView && ((ImageView) v).getDrawable() != null;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) image |= walk(((ViewGroup) v).getChildAt(i), out);
        return image;
    }

    private void tap(PendingIntent pi) throws Exception {
        pi.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        Activity a = Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName()).asSubclass(Activity.class), opened).setup().get();
        TreeSet<String> extras = new TreeSet<>();
        Bundle b = a.getIntent().getExtras();
        if (b != null) for (String k : b.keySet()) extras.add(k + "=" + b.get(k));
        System.out.println("  tap opens " + a.getClass().getSimpleName() + " with " + extras);
    }
}
