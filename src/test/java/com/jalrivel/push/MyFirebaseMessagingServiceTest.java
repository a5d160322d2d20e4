package com.jalrivel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.jalrivel.MainActivity;
import com.jalrivel.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The notification jobs: each message handed to the service as FCM would, read as a person sees it. */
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

    private void receive(String... kv) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("test@fcm");
        for (int i = 0; i < kv.length; i += 2) b.addData(kv[i], kv[i + 1]);
        service().onMessageReceived(b.build());
    }

    /** A notification-only message, under FCM's own keys. */
    private void receiveNotification(String title, String body) {
        Bundle b = new Bundle();
        b.putString("gcm.n.e", "1");
        b.putString("gcm.notification.title", title);
        b.putString("gcm.notification.body", body);
        service().onMessageReceived(new RemoteMessage(b));
    }

    private List<Notification> posted() { return shadowOf(nm).getAllNotifications(); }

    /** The one notification posted since the last clear, which it clears. */
    private Notification only() {
        List<Notification> all = posted();
        assertEquals(1, all.size());
        nm.cancelAll();
        return all.get(0);
    }

    private View collapsed(Notification n) { return n.contentView.apply(app, null); }

    private static String text(View v, int id) { return ((TextView) v.findViewById(id)).getText().toString(); }

    private static boolean shown(View v, int id) { return v.findViewById(id) != null && v.findViewById(id).getVisibility() == View.VISIBLE; }

    private Intent tap(Notification n) throws Exception {
        n.contentIntent.send();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void depositShowsWalletNotificationWithAmount() {
        receive("type", "deposit", "title", "Wallet Credited", "message", "Deposit Approved", "amount", "500");
        Notification n = only();
        assertEquals("win_v11", n.getChannelId());
        View v = collapsed(n);
        assertEquals("Amount: + \u20b9500", text(v, R.id.trans_amount));
        assertTrue(shown(v, R.id.trans_amount));
    }

    @Test
    public void withdrawalShowsAmountWithMinus() {
        receive("type", "withdrawal", "title", "Wallet Debited", "message", "Withdrawal Approved", "amount", "250.5");
        assertEquals("Amount: - \u20b9250.50", text(collapsed(only()), R.id.trans_amount));
    }

    @Test
    public void notificationOnlyMessageShowsResultOrNotice() {
        receiveNotification("Market Update", "MARKET A Result: 12-34");
        Notification n = only();
        assertEquals("market_v11", n.getChannelId());
        View v = collapsed(n);
        assertEquals("MARKET A", text(v, R.id.notif_market));
        assertEquals("12-34", text(v, R.id.notif_details));

        receiveNotification("Guru777 Holiday", "Markets closed today");
        v = collapsed(only());
        assertEquals("KISMAT 555 Holiday", text(v, R.id.admin_title));
        assertEquals("Markets closed today", text(v, R.id.admin_message));
    }

    @Test
    public void chatShowsOnChatChannelInNoticeLayout() {
        receive("type", "chat", "title", "Support", "message", "How can we help?");
        Notification n = only();
        assertEquals("chat_v11", n.getChannelId());
        assertEquals("How can we help?", text(collapsed(n), R.id.admin_message));
    }

    @Test
    public void noticeImageShowsOnlyInExpandedViewWithoutLargeIcon() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/logo.png"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/banner.png", ex -> { ex.sendResponseHeaders(200, png.length); ex.getResponseBody().write(png); ex.close(); });
        server.start();
        try {
            receive("type", "notice", "title", "Offer", "message", "New markets", "image", "http://127.0.0.1:" + server.getAddress().getPort() + "/banner.png");
        } finally {
            server.stop(0);
        }
        Notification n = only();
        View big = n.bigContentView.apply(app, null);
        assertTrue(shown(big, R.id.admin_image_layout));
        assertNotNull(((ImageView) big.findViewById(R.id.admin_image)).getDrawable());
        assertFalse(shown(collapsed(n), R.id.admin_image_layout));
        assertNull(n.getLargeIcon());
    }

    @Test
    public void winShowsMarketResultAndAmountAndWinsListGivesOneEach() {
        receive("type", "win", "market", "MARKET B", "result", "45", "win_amount", "900");
        Notification n = only();
        assertEquals("win_v11", n.getChannelId());
        View v = collapsed(n);
        assertEquals("MARKET B", text(v, R.id.win_notif_market));
        assertEquals(" [45]", text(v, R.id.win_notif_result));
        assertEquals("WIN AMOUNT \u20b9900", text(v, R.id.win_notif_amount));

        receive("type", "win", "wins", "[{\"market\":\"MARKET C\",\"win_amount\":\"100\"},{\"market\":\"MARKET D\",\"win_amount\":\"200\"}]");
        assertEquals(2, posted().size());
    }

    @Test
    public void marketResultWithoutTypeShowsResultLayout() {
        receive("market", "MARKET E", "result", "123-45-678");
        Notification n = only();
        assertEquals("market_v11", n.getChannelId());
        View v = collapsed(n);
        assertEquals("MARKET E", text(v, R.id.notif_market));
        assertEquals("123-45-678", text(v, R.id.notif_details));

        // With no result, the message fills the detail line.
        receive("type", "market_open", "market", "MARKET G", "message", "Open now");
        assertEquals("Open now", text(collapsed(only()), R.id.notif_details));
    }

    @Test
    public void tapOpensMainActivityWithExtrasAndUniqReplaces() throws Exception {
        receive("type", "deposit", "amount", "300", "uniq", "dep-7", "txn_type", "deposit", "session_type", "open", "link_url", "https://example.org/w");
        Intent opened = tap(only());
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("deposit", opened.getStringExtra("type"));
        assertEquals("dep-7", opened.getStringExtra("uniq"));
        assertEquals("deposit", opened.getStringExtra("txn_type"));
        assertEquals("300", opened.getStringExtra("amount"));
        assertEquals("open", opened.getStringExtra("session_type"));
        assertEquals("https://example.org/w", opened.getStringExtra("link_url"));

        receive("type", "deposit", "amount", "300", "uniq", "dep-8");
        receive("type", "deposit", "amount", "300", "uniq", "dep-8");
        assertEquals(1, nm.getActiveNotifications().length);
        nm.cancelAll();
        receive("type", "deposit", "amount", "300");
        Thread.sleep(5);
        receive("type", "deposit", "amount", "300");
        assertEquals(2, nm.getActiveNotifications().length);
    }

    @Test
    public void explicitTypeAndWordingDecideClassification() throws Exception {
        // An explicit notice or chat type beats money wording.
        receive("type", "notice", "title", "Bonus credited", "message", "Deposit offer", "amount", "100");
        Notification n = only();
        assertEquals("Bonus credited", text(collapsed(n), R.id.admin_title));
        assertEquals("notice", tap(n).getStringExtra("type"));
        receive("type", "chat", "message", "Your deposit was credited");
        assertEquals("chat_v11", only().getChannelId());

        // A "transaction" type is a withdrawal only on withdrawal wording.
        receive("type", "transaction", "message", "Withdrawal processed", "amount", "200");
        assertEquals("Amount: - \u20b9200", text(collapsed(only()), R.id.trans_amount));
        receive("type", "transaction", "message", "Wallet updated", "amount", "200");
        assertEquals("Amount: + \u20b9200", text(collapsed(only()), R.id.trans_amount));

        // Chat wording alone does not override money wording: the tap opens what the layout shows.
        receive("title", "New message", "message", "Deposit credited", "amount", "50");
        n = only();
        assertEquals("Amount: + \u20b950", text(collapsed(n), R.id.trans_amount));
        assertEquals("deposit", tap(n).getStringExtra("type"));
    }

    @Test
    public void zeroOrUnparsableAmountHidesAmountRow() {
        receive("type", "deposit", "amount", "0");
        assertFalse(shown(collapsed(only()), R.id.trans_amount));
        receive("type", "deposit", "amount", "n/a");
        assertFalse(shown(collapsed(only()), R.id.trans_amount));
    }

    @Test
    public void unparsableWinsListFallsBackToOneNotification() {
        receive("type", "win", "market", "MARKET F", "win_amount", "70", "wins", "not a list");
        assertEquals("WIN AMOUNT \u20b970", text(collapsed(only()), R.id.win_notif_amount));
    }

    @Test
    public void nothingIsPostedWithoutPostNotifications() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        receive("type", "deposit", "amount", "500");
        receiveNotification("Market Update", "MARKET A Result: 12-34");
        assertEquals(0, posted().size());
    }
}
