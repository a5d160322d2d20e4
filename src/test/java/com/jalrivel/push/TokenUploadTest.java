package com.jalrivel.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The token upload, against a backend that the test runs on 127.0.0.1 (the URL setting points at it). */
@RunWith(RobolectricTestRunner.class)
public class TokenUploadTest {

    private static final String TOKEN = "token-0123456789-abcdefghij";

    private final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    private volatile int answer = 200;
    private HttpServer server;
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update_token.php", ex -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] kv = pair.split("=", 2);
                form.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            received.add(form);
            ex.sendResponseHeaders(answer, -1);
            ex.close();
        });
        server.start();
        System.setProperty("save_token_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/update_token.php");
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences("BJ_prefs", Context.MODE_PRIVATE);
    }

    @After
    public void tearDown() {
        System.clearProperty("save_token_url");
        server.stop(0);
    }

    private MyFirebaseMessagingService service() {
        return Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
    }

    private void login(String userId) { prefs.edit().putString("user_id", userId).commit(); }

    /** The next upload, once the service's upload thread has ended. */
    private Map<String, String> upload() throws InterruptedException {
        Map<String, String> form = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no upload", form);
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : t.getStackTrace()) {
                if (frame.getClassName().startsWith(MyFirebaseMessagingService.class.getName())) { t.join(); break; }
            }
        }
        return form;
    }

    private void noUpload() throws InterruptedException { assertNull(received.poll(1, TimeUnit.SECONDS)); }

    @Test
    public void newTokenOfLoggedInUserIsUploadedOnceAndAgainForAnotherUser() throws Exception {
        login("42");
        service().onNewToken(TOKEN);
        Map<String, String> form = upload();
        assertEquals("42", form.get("user_id"));
        assertEquals(TOKEN, form.get("fcm_token"));
        assertEquals("android", form.get("platform"));
        assertNotNull(form.get("device_id"));

        service();
        noUpload();

        login("43");
        service();
        assertEquals("43", upload().get("user_id"));
    }

    @Test
    public void tokenBeforeLoginIsUploadedOnTheStartAfterLogin() throws Exception {
        service().onNewToken(TOKEN);
        noUpload();
        login("42");
        service();
        Map<String, String> form = upload();
        assertEquals("42", form.get("user_id"));
        assertEquals(TOKEN, form.get("fcm_token"));
    }

    @Test
    public void backendErrorKeepsUploadPending() throws Exception {
        login("42");
        service().onNewToken(TOKEN);
        upload();
        answer = 500;
        service().onNewToken(TOKEN);
        upload();
        // All four attempts are spent before the upload is marked pending.
        assertEquals(3, received.size());
        received.clear();
        answer = 200;
        service();
        assertEquals(TOKEN, upload().get("fcm_token"));
    }
}
