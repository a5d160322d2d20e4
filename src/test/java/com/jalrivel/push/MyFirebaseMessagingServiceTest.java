package com.jalrivel.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.TextView;


import com.google.firebase.messaging.RemoteMessage;
import com.jalrivel.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest {

    private Application app;
    private NotificationManager nm;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private static RemoteMessage data(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("test@fcm");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        return b.build();
    }

    private List<Notification> posted() { return shadowOf(nm).getAllNotifications(); }

    private View collapsed(Notification n) { return n.contentView.apply(app, null); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    @Test
    public void depositShowsWalletNotificationWithAmount() {
        service().onMessageReceived(data("type", "deposit", "title", "Wallet Credited", "message", "Deposit Approved", "amount", "500"));
        List<Notification> all = posted();
        assertEquals(1, all.size());
        assertEquals("win_v11", all.get(0).getChannelId());
        View v = collapsed(all.get(0));
        assertEquals("Amount: + \u20b9500", text(v, R.id.trans_amount));
        assertEquals(View.VISIBLE, v.findViewById(R.id.trans_amount).getVisibility());
    }
}
