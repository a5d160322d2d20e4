/*
 * Turns incoming cloud messages into custom-layout Android notifications and keeps the device's
 * messaging token registered with a backend. A message with only a notification part becomes a
 * result card or a notice card. A data message is sorted by its type, status and wording into
 * deposit, withdrawal, chat, notice, win or market result, which picks the channel, the layout,
 * the tap intent's type extra and the sound. Every notification goes through baseBuilder and
 * notifyNow, which turns a string key into the notification id. Token state lives in shared
 * preferences and is uploaded on a background thread with retries.
 */
package com.jalrivel.push;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.jalrivel.MainActivity;
import com.jalrivel.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The messaging library calls onNewToken and onMessageReceived; onCreate runs whenever the service
 * is started, before either callback.
 */
public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Channel ids are also the user-visible channel names in ensureChannel. An existing channel is
     * never changed, so its sound and importance can only change under a new id.
     */
    private static final String CHANNEL_MARKET = "market_v11";
    private static final String CHANNEL_WIN    = "win_v11";
    private static final String CHANNEL_CHAT   = "chat_v11";
    private static final String CHANNEL_ADMIN  = "admin_v11";

    /**
     * A counter starting at 2000 supplies a fresh request code for every PendingIntent, and the id
     * for any notification whose key hashes to 0.
     */
    private static final AtomicInteger NOTIF_ID = new AtomicInteger(2000);
    private static final String TAG = "FCM_DEBUG";
    
    // Endpoint that stores the FCM token for the logged-in user; the system property save_token_url
    // points it elsewhere (a backend on this machine).
    private static final String SAVE_TOKEN_URL = "https://app-backend.example/update_token.php";

    // -------------------- Prefs for token -> user_id --------------------
    private static final String PREFS = "BJ_prefs";
    /**
     * Keys for the stored token and the logged-in user id. The user id is only read here, never
     * written.
     */
    private static final String K_TOKEN = "fcm_token";
    private static final String K_USER  = "user_id";

    /**
     * Last token the backend accepted, the "user_id|token" signature of that upload, and whether
     * an upload is still owed.
     */
    private static final String K_LAST_OK_TOKEN = "last_fcm_token";
    private static final String K_LAST_SIG      = "last_fcm_token_sig";
    private static final String K_PENDING_UP    = "token_pending_upload";

    /**
     * Each time the service starts, a token saved earlier is uploaded once a user id exists, which
     * covers tokens that arrived before login.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        tryUploadSavedTokenIfPossible();
    }

    // Firebase Token Refresh Listener
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        Log.d(TAG, "NEW TOKEN received");

        // local save
        saveLocalToken(token);

        // upload when user_id available (robust retry)
        String uid = getLocalUserId();
        // getLocalUserId returns "" rather than null when the key is missing, so the blank check
        // is the one that matters. The pending flag lets onCreate upload the token after login.
        if (uid == null || uid.trim().isEmpty()) {
            markPendingUpload(true);
            Log.w(TAG, "user_id missing. Token saved; will upload after login.");
            return;
        }
        // The upload runs on its own thread, so onNewToken returns right away.
        uploadTokenWithRetry(uid.trim(), token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();

        // --------- Notification-only payload ----------
        if (data == null || data.isEmpty()) {
            // Reached only when the data map is empty. A message that carries both data and a
            // notification part takes the data path below, and its notification part is ignored.
            RemoteMessage.Notification n = message.getNotification();
            if (n == null) return;

            Context ctx = getApplicationContext();
            // A missing title or body falls back to a fixed default, so the string checks below
            // never see null.
            String title = (n.getTitle() != null) ? n.getTitle() : "KISMAT 555";
            String body  = (n.getBody() != null) ? n.getBody() : "New update";

            // Internal replacement for Notification Payload
            if (title.toUpperCase(Locale.ROOT).contains("GURU 777") || title.toUpperCase(Locale.ROOT).contains("GURU777")) {
                // The case-insensitive pattern with \s* matches the replaced name with any
                // whitespace between its parts, including none.
                title = title.replaceAll("(?i)GURU\\s*777", "KISMAT 555");
            }
            if (body.toUpperCase(Locale.ROOT).contains("GURU 777") || body.toUpperCase(Locale.ROOT).contains("GURU777")) {
                body = body.replaceAll("(?i)GURU\\s*777", "KISMAT 555");
            }

            Log.d(TAG, "Notification payload only: " + title + " / " + body);

            String channelId = CHANNEL_MARKET;
            ensureChannel(ctx, channelId);

            // If body contains 'Result:', use the result layout
            RemoteViews rv = null;
            RemoteViews rvBig = null;
            boolean hasNotifImage = false;
            // This flag only decides the type extra sent to MainActivity ("result" or "notice").
            // The result layout below needs "result:" in the body, not just in the title.
            boolean isResultNotif = body.toLowerCase(Locale.ROOT).contains("result:") ||
                                  title.toLowerCase(Locale.ROOT).contains("result");
            String intentTypeForOpen = isResultNotif ? "result" : "notice";
            PendingIntent pi = buildMainPendingIntent(ctx, intentTypeForOpen, null, null);

            if (body.toLowerCase(Locale.ROOT).contains("result:")) {
                try {
                    // Splits at the first "Result:" in any letter case, with a limit of 2 so later
                    // text stays in the number. Example: "Evening Result: 123-45" gives market
                    // "Evening" and number "123-45".
                    String[] parts = body.split("(?i)Result:", 2);
                    if (parts.length == 2) {
                        String mktName = parts[0].trim();
                        String mktNum = parts[1].trim();
                        // Use the title as market name when the body gives none (or only the app name)
                        if (!title.toLowerCase(Locale.ROOT).contains("kismat") && !title.toLowerCase(Locale.ROOT).contains("result")) {
                            if (mktName.isEmpty() || mktName.equalsIgnoreCase("KISMAT 555") || mktName.equalsIgnoreCase("KISMAT 555 Result")) {
                                mktName = title;
                            }
                        }
                        // Guards the case where both the body's name part and the title leave the
                        // name blank.
                        if (mktName.isEmpty()) mktName = "MARKET";
                        
                        Map<String, String> resultData = new HashMap<>();
                        resultData.put("market", mktName);
                        resultData.put("result", mktNum);
                        rv = buildResultRemoteViews(ctx, resultData, mktName);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Parse result error: " + e.getMessage());
                }
            }

            if (rv == null) {
                // Default Notification Layout
                // Generic result titles fall back to the app name
                if (title.equalsIgnoreCase("KISMAT 555 Result") || title.equalsIgnoreCase("GURU 777 Result")) {
                    title = "KISMAT 555";
                }
                Bitmap notifBmp = null;
                if (n.getImageUrl() != null) {
                    // The image is downloaded synchronously on the thread handling the message. A
                    // failed or unreadable download returns null, and the notice is then shown
                    // without an image.
                    notifBmp = getBitmapFromURL(n.getImageUrl().toString());
                }
                hasNotifImage = (notifBmp != null);

                // With an image, the collapsed and heads-up view is the compact text-only card and
                // the expanded view carries the image. Without an image, a single four-line view
                // serves all three.
                if (hasNotifImage) {
                    rv = buildNoticeView(ctx, title, body, null, null, pi, null, true);
                    rvBig = buildNoticeView(ctx, title, body, notifBmp, null, pi, null, false);
                } else {
                    rv = buildNoticeView(ctx, title, body, null, null, pi, null, false);
                }
            }

            // Adds tap targets for the root and transaction ids on top of the ones the builders
            // set.
            attachClickIntents(rv, pi);
            if (rvBig != null) attachClickIntents(rvBig, pi);

            // The large logo icon is hidden when a picture is shown. The plain title and text stay
            // set alongside the custom views, and the expanded view falls back to rv.
            NotificationCompat.Builder nb = baseBuilder(ctx, channelId, pi, NotificationCompat.PRIORITY_HIGH, !hasNotifImage)
                    .setContentTitle(safeText(title, "KISMAT 555"))
                    .setContentText(safeText(body, "New update"))
                    .setCustomContentView(rv)
                    .setCustomBigContentView(rvBig != null ? rvBig : rv)
                    .setCustomHeadsUpContentView(rv);

            // From Android 8 the channel's sound applies, so a per-notification sound is set only
            // on older versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                safeSetSound(ctx, nb, false);
            }

            // The key includes the current time, so these messages get separate ids rather than
            // replacing one another.
            notifyNow(ctx, nb, "NP:" + System.currentTimeMillis());
        }

        // Also ends the notification-only path, whose data map is empty by definition.
        if (data == null || data.isEmpty()) return;

        Log.d(TAG, "DATA: " + data);

        // -------------------- Detect intent/type --------------------
        String type = firstNonEmpty(data.get("type"), data.get("category"), data.get("event"));
        String status = firstNonEmpty(data.get("status"), data.get("result_status"));

        String typeNorm = (type == null) ? "" : type.trim().toLowerCase(Locale.ROOT);
        String statusNorm = (status == null) ? "" : status.trim().toLowerCase(Locale.ROOT);

        // Replace GURU 777 in the title/message used for classification
        String tTitle = firstNonEmpty(data.get("title"), data.get("market"));
        if (tTitle != null && (tTitle.toUpperCase(Locale.ROOT).contains("GURU 777") || tTitle.toUpperCase(Locale.ROOT).contains("GURU777"))) {
            tTitle = tTitle.replaceAll("(?i)GURU\\s*777", "KISMAT 555");
        }
        String tMsg = firstNonEmpty(data.get("message"), data.get("body"));
        if (tMsg != null && (tMsg.toUpperCase(Locale.ROOT).contains("GURU 777") || tMsg.toUpperCase(Locale.ROOT).contains("GURU777"))) {
            tMsg = tMsg.replaceAll("(?i)GURU\\s*777", "KISMAT 555");
        }
        
        // combo joins the cleaned title (or market) and message in lower case. firstNonEmpty never
        // returns null, so a missing part adds only a space that trim removes at the ends.
        String combo = (tTitle + " " + tMsg).trim().toLowerCase(Locale.ROOT);
        String txnType = firstNonEmpty(data.get("txn_type"), data.get("transaction_type"), data.get("tx_type"), data.get("txn"));
        String txnNorm = (txnType == null) ? "" : txnType.trim().toLowerCase(Locale.ROOT);

        // winId, betKey and winsJson come from firstNonEmpty and are never null, which the isEmpty
        // checks below rely on.
        String winId = firstNonEmpty(data.get("win_id"), data.get("id"));
        String betKey = firstNonEmpty(data.get("bet_key"));
        // The amount comes from the first amount-like key with text, or failing a positive value,
        // from a number after a currency or "amount" word in the message or body.
        String amt = getWinAmountSmart(data);

        // Multi-wins optional
        String winsJson = firstNonEmpty(data.get("wins"), data.get("wins_json"), data.get("multi_wins"));

        // -------------------- Classify --------------------
        boolean isDeposit =
                equalsAnyIgnoreCase(typeNorm, "deposit", "deposit_approved", "deposit_done", "deposit_success", "deposit_rejected",
                        "wallet_credit", "wallet_add", "credit", "add_money", "deposit_withdrawal", "transaction", "wallet") ||
                        combo.contains("deposit") || combo.contains("credited") || combo.contains("credit") ||
                        combo.contains("recharge") || equalsAnyIgnoreCase(txnNorm, "deposit", "credit", "add", "added");

        // Both flags can be true at once. "transaction", "wallet" and "deposit_withdrawal" appear
        // in both type lists, and text can match both sets of words.
        boolean isWithdraw =
                equalsAnyIgnoreCase(typeNorm, "withdraw", "withdrawal", "withdrawal_approved", "withdraw_done", "withdraw_success", "withdrawal_rejected",
                        "wallet_debit", "wallet_withdraw", "debit", "payout", "withdraw_request_approved", "deposit_withdrawal", "transaction", "wallet") ||
                        combo.contains("withdraw") || combo.contains("withdrawal") || combo.contains("debited") ||
                        combo.contains("debit") || combo.contains("payout") || equalsAnyIgnoreCase(txnNorm, "withdraw", "withdrawal", "debit", "payout");

        // When both match, withdrawal wording in the text or in the txn type decides. Example:
        // type "wallet" with "Rs 200 debited" becomes a withdrawal; type "wallet" with "Rs 200
        // credited" becomes a deposit.
        if (isDeposit && isWithdraw) {
            boolean looksWithdraw = combo.contains("withdraw") || combo.contains("withdrawal") || combo.contains("debited") ||
                    combo.contains("debit") || combo.contains("payout") || equalsAnyIgnoreCase(txnNorm, "withdraw", "withdrawal", "debit", "payout");
            isWithdraw = looksWithdraw;
            isDeposit = !looksWithdraw;
        }

        // Only the chat and notice types clear the money flags. "new message" in the text makes
        // isChat true for the channel but leaves deposit or withdrawal in force, and those are
        // rendered first.
        boolean isChatType = equalsAnyIgnoreCase(typeNorm, "chat", "live_chat", "support", "support_chat", "message");
        boolean isChat = isChatType || combo.contains("new message");
        boolean isNoticeType = equalsAnyIgnoreCase(typeNorm, "notice", "admin_notice", "news", "alert", "announcement");
        // A chat type overrides notice wording, so a message cannot count as both chat type and
        // notice.
        boolean isNotice = !isChatType && (isNoticeType || combo.contains("broadcast") || combo.contains("announcement"));

        if (isChatType || isNoticeType) { isDeposit = false; isWithdraw = false; }

        // Win: by type/status, win wording, win ids/list, or a positive amount
        double parsedWinAmt = parseAmountToDouble(amt);
        boolean isWin = !isChatType && !isNotice &&
                ( equalsAnyIgnoreCase(typeNorm, "win", "wining", "winner", "win_alert", "win_result")
                        || equalsAnyIgnoreCase(statusNorm, "win", "winner", "won", "success")
                        || combo.contains("you won") || combo.contains("congrat") || combo.contains("won")
                        || combo.contains("wining") || combo.contains("??")
                        || !winId.isEmpty() || !winsJson.isEmpty()
                        || parsedWinAmt > 0 ); // Agar amount hi > 0 hai, toh win hai

        // -------------------- Build UI --------------------
        Context ctx = getApplicationContext();

        // Chat wins over money and win for the channel. Results, notices and anything unclassified
        // go to the market channel.
        String channelId;
        if (isChat) channelId = CHANNEL_CHAT;
        else if (isWin || isDeposit || isWithdraw) channelId = CHANNEL_WIN;
        else channelId = CHANNEL_MARKET;

        ensureChannel(ctx, channelId);

        String linkUrl = firstNonEmpty(data.get("link_url"), data.get("url"), data.get("link"));
        // isResult is also true when both the market and result keys hold non-blank values. It is
        // used only to pick the intent type.
        boolean isResult = equalsAnyIgnoreCase(typeNorm, "result", "market_result", "gali_result", "gali_desawar_result", "starline_result", "market", "lose", "market_open", "market_close")
                || combo.contains("result:") || combo.contains(" result")
                || (!safeText(data.get("market"), "").isEmpty() && !safeText(data.get("result"), "").isEmpty());

        // Precedence is deposit, withdrawal, chat, notice, win, then "result" when isResult is set
        // or no type was sent. Otherwise the raw lower-cased type is passed on.
        String intentTypeForOpen = isDeposit ? "deposit" : (isWithdraw ? "withdrawal" : (isChat ? "chat" : (isNotice ? "notice" : (isWin ? "win_alert" : (isResult || typeNorm.isEmpty() ? "result" : typeNorm)))));
        // data is passed so the intent also carries the uniq, txn_type, amount and session_type
        // extras.
        PendingIntent pi = buildMainPendingIntent(ctx, intentTypeForOpen, linkUrl, data);

        // Multi-win posts one notification per entry and returns. If parsing fails or the list is
        // empty, it falls through to a single win card.
        if (isWin && !winsJson.isEmpty()) {
            boolean ok = renderMultiWinNotifications(ctx, channelId, data, winsJson);
            if (ok) return;
        }

        RemoteViews rv = null;
        RemoteViews rvBig = null;
        boolean hasNoticeImage = false;
        if (isDeposit) {
            // Titles and messages fall back to fixed wording. Direction colours and sign are
            // worked out again inside buildTransactionView from that text.
            rv = buildTransactionView(ctx, firstNonEmpty(data.get("title"), "Wallet Credited"), firstNonEmpty(data.get("message"), "Deposit Approved"), amt);
        } else if (isWithdraw) {
            rv = buildTransactionView(ctx, firstNonEmpty(data.get("title"), "Wallet Debited"), firstNonEmpty(data.get("message"), "Withdrawal Approved"), amt);
        } else if (isChat) {
            String chatTitle = firstNonEmpty(data.get("title"), "Support Message");
            String chatMsg = firstNonEmpty(data.get("message"), "You have a new message.");
            // The button text and linkUrl are passed, but buildNoticeView keeps its link buttons
            // hidden.
            rv = buildNoticeView(ctx, chatTitle, chatMsg, null, "Reply Now", pi, linkUrl, false);
        } else if (isNotice) {
            String noticeTitle = firstNonEmpty(data.get("title"), "Notice");
            String noticeMsg = firstNonEmpty(data.get("message"), data.get("body"));
            String noticeImgUrl = firstNonEmpty(data.get("image"), data.get("image_url"), data.get("picture"));
            // Notice images come from the image, image_url or picture key; no key means no
            // download.
            Bitmap noticeBmp = (!noticeImgUrl.isEmpty()) ? getBitmapFromURL(noticeImgUrl) : null;
            hasNoticeImage = (noticeBmp != null);

            if (hasNoticeImage) {
                rv = buildNoticeView(ctx, noticeTitle, noticeMsg, null, null, pi, linkUrl, true);
                rvBig = buildNoticeView(ctx, noticeTitle, noticeMsg, noticeBmp, null, pi, linkUrl, false);
            } else {
                rv = buildNoticeView(ctx, noticeTitle, noticeMsg, null, null, pi, linkUrl, false);
            }
        } else if (isWin) {
            // Win card market name: market, then game_name, then "WIN".
            rv = buildWinRemoteViews(ctx, data, firstNonEmpty(data.get("market"), data.get("game_name"), "WIN"));
        } else {
            // Anything unclassified is shown as a market result card.
            rv = buildResultRemoteViews(ctx, data, firstNonEmpty(data.get("market"), "MARKET"));
        }

        // Plain notification without custom views. A server key gives a stable id, so a repeat
        // replaces the earlier one.
        if (rv == null) {
            Log.w(TAG, "Custom View build failed. Using standard notification as fallback.");
            NotificationCompat.Builder fallback = baseBuilder(ctx, channelId, pi, NotificationCompat.PRIORITY_HIGH, !hasNoticeImage)
                    .setContentTitle(firstNonEmpty(data.get("title"), "KISMAT 555"))
                    .setContentText(firstNonEmpty(data.get("message"), data.get("body"), "New Update Available"));
            String serverUniq = firstNonEmpty(data.get("uniq"), data.get("unique_key"), data.get("notif_id"));
            notifyNow(ctx, fallback, serverUniq.isEmpty() ? ("FALLBACK:" + System.currentTimeMillis()) : serverUniq);
            return;
        }

        Log.d(TAG, "Custom View Built Successfully. Sending notification...");
        attachClickIntents(rv, pi);
        if (rvBig != null) attachClickIntents(rvBig, pi);

        // Plain title and text stay set beside the custom views. The body prefers message, then
        // body, then the bare result.
        String fallbackTitle = firstNonEmpty(data.get("title"), data.get("market"), "KISMAT 555");
        String fallbackBody = firstNonEmpty(data.get("message"), data.get("body"), data.get("result"), "New Update");

        NotificationCompat.Builder nb = baseBuilder(ctx, channelId, pi, NotificationCompat.PRIORITY_HIGH, !hasNoticeImage)
                .setContentTitle(fallbackTitle)
                .setContentText(fallbackBody)
                .setCustomContentView(rv)
                .setCustomBigContentView(rvBig != null ? rvBig : rv)
                .setCustomHeadsUpContentView(rv);

        // Win, deposit and withdrawal use the "done" sound, the same sound ensureChannel gives the
        // win channel on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            boolean useDoneSound = isWin || isDeposit || isWithdraw;
            safeSetSound(ctx, nb, useDoneSound);
        }

        // A server-supplied key makes repeats of the same event replace a single notification.
        // Otherwise makeUniqKey appends the time, so each message stands on its own.
        String serverUniq = firstNonEmpty(data.get("uniq"), data.get("unique_key"), data.get("notif_id"));
        String uniq = !serverUniq.isEmpty() ? serverUniq : makeUniqKey(intentTypeForOpen, winId, betKey, amt);
        notifyNow(ctx, nb, uniq);
    }

    // ------------------- Token storage and upload -------------------
    private SharedPreferences prefs() { return getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    /**
     * Each accessor swallows any error and returns "" or false, so callers see a missing value
     * instead of an exception. apply writes in the background.
     */
    private void saveLocalToken(String token) { try { prefs().edit().putString(K_TOKEN, token).apply(); } catch (Throwable ignored) {} }
    private String getLocalToken() { try { return prefs().getString(K_TOKEN, ""); } catch (Throwable e) { return ""; } }
    private String getLocalUserId() { try { return prefs().getString(K_USER, ""); } catch (Throwable e) { return ""; } }
    private void saveLastOkToken(String token) { try { prefs().edit().putString(K_LAST_OK_TOKEN, token).apply(); } catch (Throwable ignored) {} }
    private void saveLastSig(String sig) { try { prefs().edit().putString(K_LAST_SIG, sig).apply(); } catch (Throwable ignored) {} }
    private String getLastSig() { try { return prefs().getString(K_LAST_SIG, ""); } catch (Throwable e) { return ""; } }
    private void markPendingUpload(boolean pending) { try { prefs().edit().putBoolean(K_PENDING_UP, pending).apply(); } catch (Throwable ignored) {} }
    private boolean isPendingUpload() { try { return prefs().getBoolean(K_PENDING_UP, false); } catch (Throwable e) { return false; } }

    private void tryUploadSavedTokenIfPossible() {
        try {
            String uid = getLocalUserId(); String token = getLocalToken();
            if (uid == null || uid.trim().isEmpty()) return;
            // Tokens shorter than 20 characters after trimming are treated as absent.
            if (token == null || token.trim().length() < 20) return;
            String sig = uid.trim() + "|" + token.trim(); String lastSig = getLastSig();
            // Skips the upload when nothing is pending and this exact user and token pair was
            // already accepted. The same token for another user is uploaded again.
            if (!isPendingUpload() && lastSig != null && lastSig.equals(sig)) return;
            uploadTokenWithRetry(uid.trim(), token.trim());
        } catch (Throwable ignored) {}
    }

    /**
     * Makes up to 4 POST attempts on a new thread, each with 15-second connect and read timeouts.
     * After a failed attempt it waits 1.2 s times the attempt number (1.2, 2.4, 3.6, 4.8 s,
     * including after the last). Any 2xx stores the token and its "user|token" signature and
     * clears pending. If every attempt fails, pending is set so the next onCreate tries again.
     */
    private void uploadTokenWithRetry(String userId, String token) {
        new Thread(() -> {
            int attempts = 4;
            for (int i = 1; i <= attempts; i++) {
                HttpURLConnection conn = null;
                try {
                    // Form-encoded body; the device model is sent as device_id.
                    String post = "user_id=" + URLEncoder.encode(userId, "UTF-8") + "&fcm_token=" + URLEncoder.encode(token, "UTF-8") + "&device_id=" + URLEncoder.encode(Build.MODEL, "UTF-8") + "&platform=" + URLEncoder.encode("android", "UTF-8");
                    URL url = new URL(System.getProperty("save_token_url", SAVE_TOKEN_URL)); conn = (HttpURLConnection) url.openConnection(); conn.setRequestMethod("POST"); conn.setConnectTimeout(15000); conn.setReadTimeout(15000); conn.setDoOutput(true); conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    OutputStream os = conn.getOutputStream(); os.write(post.getBytes()); os.flush(); os.close(); int code = conn.getResponseCode(); String body = readBody(conn);
                    Log.d(TAG, "token upload attempt " + i + " => HTTP " + code + " body=" + body);
                    // A non-2xx code counts as a failure and is retried just like an exception.
                    boolean ok = (code >= 200 && code < 300); if (ok) { saveLastOkToken(token); saveLastSig(userId + "|" + token); markPendingUpload(false); return; }
                } catch (Throwable e) { Log.e(TAG, "token upload attempt " + i + " failed: " + e.getMessage()); } finally { if (conn != null) conn.disconnect(); }
                try { Thread.sleep(1200L * i); } catch (Throwable ignored) {}
            }
            markPendingUpload(true);
        }).start();
    }

    /**
     * Reads 2xx and 3xx responses from the input stream and other codes from the error stream,
     * joining lines without separators. A null stream or any error yields "", so the log line
     * never throws.
     */
    private String readBody(HttpURLConnection conn) {
        try {
            InputStream is = (conn.getResponseCode() >= 200 && conn.getResponseCode() < 400) ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return ""; BufferedReader br = new BufferedReader(new InputStreamReader(is)); StringBuilder sb = new StringBuilder(); String line;
            while ((line = br.readLine()) != null) sb.append(line); br.close(); return sb.toString();
        } catch (Throwable e) { return ""; }
    }

    /**
     * Accepts a JSON array, or an object holding a "wins" or "data" array. Any other shape, an
     * empty array or a parse error returns false, so the caller builds a single card. Entries that
     * are not objects are skipped.
     */
    private boolean renderMultiWinNotifications(Context ctx, String channelId, Map<String, String> baseData, String winsJson) {
        try {
            String s = winsJson.trim(); JSONArray arr;
            if (s.startsWith("{")) { JSONObject o = new JSONObject(s); arr = o.optJSONArray("wins"); if (arr == null) arr = o.optJSONArray("data"); if (arr == null) return false; }
            else if (s.startsWith("[")) { arr = new JSONArray(s); } else return false;
            if (arr.length() <= 0) return false; ensureChannel(ctx, channelId);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject w = arr.optJSONObject(i); if (w == null) continue;
                // Entry fields take priority. Market falls back to the outer message's market,
                // then "WIN"; the bet type falls back the same way.
                String market = safeText(w.optString("market"), firstNonEmpty(baseData.get("market"), "WIN"));
                String betType = safeText(w.optString("bet_type"), firstNonEmpty(baseData.get("bet_type"), "WIN"));
                // If the entry's amount keys give no positive value, a number from its message or
                // body is tried, then the amount of the outer message.
                String amount = firstNonEmpty(w.optString("win_amount"), w.optString("wining_balance"), w.optString("amount"), w.optString("payout"));
                if (parseAmountToDouble(amount) <= 0) amount = firstNonEmpty(extractAmountFromText(w.optString("message")), extractAmountFromText(w.optString("body")), amount);
                if (parseAmountToDouble(amount) <= 0) amount = getWinAmountSmart(baseData);
                String msg = w.optString("message");
                // When the entry has no message, one is built from the bet type, e.g.
                // "single_digit" becomes "SINGLE DIGIT", with an amount suffix only when the
                // amount is positive.
                if (msg == null || msg.trim().isEmpty()) { String bt = betType.replace("_", " ").toUpperCase(Locale.ROOT); msg = "Congratulations! " + bt + (parseAmountToDouble(amount) > 0 ? " | WIN ?" + cleanMoney(amount) : ""); }
                PendingIntent pi = buildMainPendingIntent(ctx, "win_alert", null, null);
                // The amount is stored under several keys so that getWinAmountSmart, inside
                // buildWinRemoteViews, finds it.
                RemoteViews rv = buildWinRemoteViews(ctx, toMapForWin(market, msg, amount), market);
                attachClickIntents(rv, pi);
                NotificationCompat.Builder nb = baseBuilder(ctx, channelId, pi, NotificationCompat.PRIORITY_HIGH).setContentTitle(safeText(market, "KISMAT 555")).setContentText(safeText(msg, "Congratulations!")).setCustomContentView(rv).setCustomBigContentView(rv).setCustomHeadsUpContentView(rv);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) safeSetSound(ctx, nb, true);
                // The index and the time keep ids apart for entries of one message.
                notifyNow(ctx, nb, "MULTIWIN:" + market + ":" + i + ":" + System.currentTimeMillis());
            }
            return true;
        } catch (Throwable e) { Log.e(TAG, "multi-win parse error: " + e.getMessage()); return false; }
    }

    /**
     * Builds the minimal map buildWinRemoteViews reads, with the amount copied under each key it
     * checks.
     */
    private Map<String, String> toMapForWin(String market, String msg, String amount) {
        return new HashMap<String, String>() {{ put("market", market); put("message", msg); put("amount", amount); put("win_amount", amount); put("wining_balance", amount); }};
    }

    /**
     * Crops the logo to a rounded square whose side is the smallest of width, height and 192, with
     * a corner radius of 22% of that side (42.24 px at 192). The rounded rect is drawn first, then
     * SRC_IN keeps only logo pixels inside it. Any failure returns null, and the caller then skips
     * the large icon.
     */
    private Bitmap getRoundedLogoBitmap(Context ctx) {
        try {
            Bitmap src = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.logo); if (src == null) return null;
            int target = Math.min(src.getWidth(), src.getHeight()); target = Math.min(target, 192); Bitmap scaled = Bitmap.createScaledBitmap(src, target, target, true);
            Bitmap out = Bitmap.createBitmap(target, target, Bitmap.Config.ARGB_8888); Canvas canvas = new Canvas(out);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); Rect rect = new Rect(0, 0, target, target); RectF rectF = new RectF(rect);
            float radius = target * 0.22f; canvas.drawRoundRect(rectF, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(scaled, rect, rect, paint); if (scaled != src) scaled.recycle(); src.recycle(); return out;
        } catch (Throwable e) { return null; }
    }

    /**
     * This overload always tries to show the large logo.
     */
    private NotificationCompat.Builder baseBuilder(Context ctx, String channelId, PendingIntent pi, int priority) { return baseBuilder(ctx, channelId, pi, priority, true); }
    /**
     * Common settings for every notification: auto-cancel, tap intent, a decorated custom-view
     * style so the system frame wraps the custom layouts, accent colour, and a vibration pattern
     * of 0 ms wait, 400 on, 200 off, 400 on.
     */
    private NotificationCompat.Builder baseBuilder(Context ctx, String channelId, PendingIntent pi, int priority, boolean showLargeIcon) {
        NotificationCompat.Builder nb = new NotificationCompat.Builder(ctx, channelId).setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setOngoing(false).setContentIntent(pi).setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setColor(ContextCompat.getColor(ctx, R.color.pink)).setVibrate(new long[]{0, 400, 200, 400}).setCategory(NotificationCompat.CATEGORY_MESSAGE).setVisibility(NotificationCompat.VISIBILITY_PUBLIC).setPriority(priority);
        if (showLargeIcon) { Bitmap largeLogo = getRoundedLogoBitmap(ctx); if (largeLogo != null) nb.setLargeIcon(largeLogo); }
        return nb;
    }

    /**
     * Points at the app's raw sound by resource id: "done" when useDoneSound is set, the general
     * notification sound otherwise. Any parse error leaves the builder without a sound.
     */
    private void safeSetSound(Context ctx, NotificationCompat.Builder nb, boolean useDoneSound) {
        try { nb.setSound(Uri.parse("android.resource://" + ctx.getPackageName() + "/" + (useDoneSound ? R.raw.done : R.raw.notification))); } catch (Exception ignored) {}
    }

    /**
     * On Android 13 and later without the notification permission, nothing is posted and the event
     * is only logged.
     */
    private void notifyNow(Context ctx, NotificationCompat.Builder nb, String uniqKey) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(ctx, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) { Log.w(TAG, "POST_NOTIFICATIONS not granted (Android 13+)."); return; }
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); if (nm == null) return;
        int nid = safeHashToId(uniqKey); nm.notify(nid, nb.build());
    }

    /**
     * hashCode can be Integer.MIN_VALUE, whose Math.abs stays negative, so it is mapped to
     * 1234567. A hash of 0 (null or empty key) takes the next counter value. Equal keys give equal
     * ids, so a later notification replaces the earlier one.
     */
    private int safeHashToId(String s) { int h = (s == null) ? 0 : s.hashCode(); if (h == Integer.MIN_VALUE) h = 1234567; h = Math.abs(h); if (h == 0) return NOTIF_ID.incrementAndGet(); return h; }
    /**
     * The trailing time makes each key distinct even when type, ids and amount repeat.
     */
    private String makeUniqKey(String type, String winId, String betKey, String amt) { return "U:" + safe(type) + ":" + safe(winId) + ":" + safe(betKey) + ":" + safe(amt) + ":" + System.currentTimeMillis(); }
    private String safe(String s) { return s == null ? "" : s.trim(); }

    /**
     * Opens MainActivity, reusing an instance already on top. A fresh request code per call keeps
     * each notification's PendingIntent separate; otherwise intents differing only in extras would
     * match, and FLAG_UPDATE_CURRENT would overwrite the earlier extras. FLAG_IMMUTABLE is added
     * from Android 6, since later versions demand a mutability flag.
     */
    private PendingIntent buildMainPendingIntent(Context ctx, String type, String linkUrl, Map<String, String> data) {
        Intent i = new Intent(ctx, MainActivity.class); i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        i.putExtra("type", type); if (linkUrl != null && !linkUrl.trim().isEmpty()) i.putExtra("link_url", linkUrl.trim());
        if (data != null) {
            // The uniq extra is taken from uniq, id or win_id, an order that differs from the keys
            // used for notification ids.
            String uniq = firstNonEmpty(data.get("uniq"), data.get("id"), data.get("win_id")); if (!uniq.isEmpty()) i.putExtra("uniq", uniq);
            String txn = firstNonEmpty(data.get("txn_type"), data.get("transaction_type"), data.get("tx_type")); if (!txn.isEmpty()) i.putExtra("txn_type", txn);
            String amt = getWinAmountSmart(data); if (!amt.isEmpty()) i.putExtra("amount", amt);
            String sess = firstNonEmpty(data.get("session_type"), data.get("session"), data.get("sess")); if (!sess.isEmpty()) i.putExtra("session_type", sess);
        }
        int req = NOTIF_ID.incrementAndGet(); return PendingIntent.getActivity(ctx, req, i, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0));
    }

    /**
     * Sets the root background to transparent in both light and dark mode, so the system
     * notification background shows through. Errors are ignored.
     */
    private void applyUserBackground(RemoteViews rv, int rootId) {
        try { boolean isDark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES; if (isDark) rv.setInt(rootId, "setBackgroundColor", Color.TRANSPARENT); else rv.setInt(rootId, "setBackgroundColor", Color.TRANSPARENT); } catch (Throwable ignored) {}
    }
    /**
     * Both setters swallow errors, so a view id missing from a layout does not stop the build.
     */
    private void safeSetText(RemoteViews rv, int viewId, String text) { try { rv.setTextViewText(viewId, text); } catch (Throwable ignored) {} }
    private void safeSetVisibility(RemoteViews rv, int viewId, int vis) { try { rv.setViewVisibility(viewId, vis); } catch (Throwable ignored) {} }

    /**
     * compact gives two message lines and never an image. The full form gives four lines and shows
     * the bitmap when one is passed.
     */
    private RemoteViews buildNoticeView(Context ctx, String title, String msg, Bitmap imageBitmap, String btnText, PendingIntent pi, String linkUrl, boolean compact) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.admin_notification);
        safeSetText(rv, R.id.admin_title, safeText(title, "Notice"));
        // Zero-width spaces are stripped before the emptiness check, so a message made only of
        // them, or the literal "null", hides the message view.
        String cleanMsg = (msg == null) ? "" : msg.replace("\u200B", "").trim();
        if (!cleanMsg.isEmpty() && !cleanMsg.equalsIgnoreCase("null")) { safeSetText(rv, R.id.admin_message, cleanMsg); try { rv.setInt(R.id.admin_message, "setMaxLines", compact ? 2 : 4); } catch (Throwable ignored) {} safeSetVisibility(rv, R.id.admin_message, View.VISIBLE); }
        else { safeSetVisibility(rv, R.id.admin_message, View.GONE); }
        boolean hasImage = false;
        if (!compact && imageBitmap != null) { try { rv.setImageViewBitmap(R.id.admin_image, imageBitmap); safeSetVisibility(rv, R.id.admin_image_layout, View.VISIBLE); hasImage = true; } catch (Throwable ignored) {} }
        if (!hasImage) safeSetVisibility(rv, R.id.admin_image_layout, View.GONE);
        // The link buttons are always hidden. Taps on the title, message or image open pi.
        safeSetVisibility(rv, R.id.admin_link_btn, View.GONE); safeSetVisibility(rv, R.id.admin_link_btn_overlay, View.GONE);
        try { rv.setOnClickPendingIntent(R.id.admin_title, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.admin_message, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.admin_image, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.admin_image_layout, pi); } catch (Throwable ignored) {}
        applyUserBackground(rv, R.id.root_layout); return rv;
    }

    /**
     * Direction is read again from the title and message: withdraw, debit, payout or minus wording
     * makes the card red with a minus sign, otherwise green with a plus. Example: amount "1,500.5"
     * shows "Amount: + ₹1500.50". The amount line is hidden unless the amount parses above 0.
     */
    private RemoteViews buildTransactionView(Context ctx, String title, String msg, String amount) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.deposit_withdrawal);
        String t = safeText(title, "KISMAT 555"); String m = safeText(msg, "Wallet Updated"); String combo = (t + " " + m).toLowerCase(Locale.ROOT);
        boolean isWithdraw = combo.contains("withdraw") || combo.contains("withdrawal") || combo.contains("debit") || combo.contains("payout") || combo.contains("minus");
        boolean isDeposit = combo.contains("deposit") || combo.contains("credit") || combo.contains("add") || combo.contains("plus");
        safeSetText(rv, R.id.trans_title, t); safeSetText(rv, R.id.trans_message, m);
        try { rv.setTextColor(R.id.trans_title, isWithdraw ? 0xFFD32F2F : 0xFF2E7D32); rv.setTextColor(R.id.trans_amount, isWithdraw ? 0xFFB71C1C : 0xFF1B5E20); } catch (Throwable ignored) {}
        String a = (amount == null) ? "" : amount.trim();
        if (!a.isEmpty() && parseAmountToDouble(a) > 0) {
            String clean = cleanMoney(a); String sign = isWithdraw ? "- " : "+ "; safeSetText(rv, R.id.trans_amount, "Amount: " + sign + "\u20b9" + clean); safeSetVisibility(rv, R.id.trans_amount, View.VISIBLE);
        } else { safeSetVisibility(rv, R.id.trans_amount, View.GONE); }
        applyUserBackground(rv, R.id.trans_root); return rv;
    }

    /**
     * The result is shown in brackets after the market, and the message and time views are hidden.
     * The amount line appears only when positive, e.g. "250" shows "WIN AMOUNT ₹250".
     */
    private RemoteViews buildWinRemoteViews(Context ctx, Map<String, String> data, String marketDefault) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.wining_notification);
        String market = safeText(data.get("market"), marketDefault); String result = firstNonEmpty(data.get("result"), data.get("result_data")); String amount = getWinAmountSmart(data);
        safeSetText(rv, R.id.win_notif_market, market); safeSetText(rv, R.id.win_notif_result, result.isEmpty() ? "" : (" [" + result + "]"));
        safeSetVisibility(rv, R.id.win_notif_message, View.GONE); safeSetVisibility(rv, R.id.win_notif_time, View.GONE);
        if (!amount.isEmpty() && parseAmountToDouble(amount) > 0) { safeSetText(rv, R.id.win_notif_amount, "WIN AMOUNT \u20b9" + cleanMoney(amount)); safeSetVisibility(rv, R.id.win_notif_amount, View.VISIBLE); } else safeSetVisibility(rv, R.id.win_notif_amount, View.GONE);
        applyUserBackground(rv, R.id.root_layout); return rv;
    }

    /**
     * The result falls back to result_data, then numbers, then the raw message, which may be null
     * when every key is blank.
     */
    private RemoteViews buildResultRemoteViews(Context ctx, Map<String, String> data, String marketDefault) {
        RemoteViews rv = new RemoteViews(ctx.getPackageName(), R.layout.custom_notification);
        String market = safeText(data.get("market"), marketDefault); String result = firstNonEmpty(data.get("result"), data.get("result_data")); if (result.isEmpty()) result = safeText(data.get("numbers"), data.get("message"));
        safeSetText(rv, R.id.notif_market, market); safeSetText(rv, R.id.notif_details, result); applyUserBackground(rv, R.id.root_layout); return rv;
    }

    /**
     * Returns def for null, blank or the literal "null" in any case, and the trimmed text
     * otherwise; def itself is not checked.
     */
    private String safeText(String s, String def) { return (s == null || s.trim().isEmpty() || s.equalsIgnoreCase("null")) ? def : s.trim(); }
    /**
     * Creates the channel once, with high importance, lights, vibration and a sound chosen by id:
     * market and admin get "notification", chat gets "message", all others get "done". An existing
     * channel is returned untouched, since the app cannot change its settings after creation.
     */
    private void ensureChannel(Context ctx, String cid) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE); if (nm == null) return;
            NotificationChannel found = nm.getNotificationChannel(cid); if (found != null) return;
            NotificationChannel c = new NotificationChannel(cid, cid, NotificationManager.IMPORTANCE_HIGH); c.enableLights(true); c.setLightColor(ContextCompat.getColor(ctx, R.color.pink));
            c.enableVibration(true); AudioAttributes att = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build();
            Uri sound = Uri.parse("android.resource://" + ctx.getPackageName() + "/" + ((cid.equals(CHANNEL_MARKET) || cid.equals(CHANNEL_ADMIN)) ? R.raw.notification : (cid.equals(CHANNEL_CHAT) ? R.raw.message : R.raw.done)));
            c.setSound(sound, att); nm.createNotificationChannel(c);
        }
    }
    /**
     * Returns the first argument that is not null, blank or "null", trimmed, and "" when none
     * qualifies, so callers can chain fixed defaults as the last argument.
     */
    private String firstNonEmpty(String... ss) { for (String s : ss) if (s != null && !s.trim().isEmpty() && !s.equalsIgnoreCase("null")) return s.trim(); return ""; }
    /**
     * A null input gives false instead of an exception.
     */
    private boolean equalsAnyIgnoreCase(String s, String... targets) { if (s == null) return false; for (String t : targets) if (s.equalsIgnoreCase(t)) return true; return false; }
    /**
     * Keeps only digits and dots before parsing: "₹1,250.50" gives 1250.5. Text with two dots,
     * such as "v2.0 1.5" giving "2.01.5", fails to parse and yields 0.
     */
    private double parseAmountToDouble(String s) { if (s == null || s.isEmpty()) return 0.0; try { String clean = s.replaceAll("[^0-9.]", ""); if (clean.isEmpty()) return 0.0; return Double.parseDouble(clean); } catch (Exception e) { return 0.0; } }
    /**
     * Whole values print without decimals and others with two: "1,250.00" gives "1250", "12.5"
     * gives "12.50". A string that won't parse is returned with only digits and dots left.
     */
    private String cleanMoney(String s) { if (s == null || s.isEmpty()) return "0"; String clean = s.replaceAll("[^0-9.]", ""); if (clean.isEmpty()) return "0"; try { double d = Double.parseDouble(clean); if (d == (long) d) return String.format(Locale.ROOT, "%d", (long) d); else return String.format(Locale.ROOT, "%.2f", d); } catch (Exception e) { return clean; } }
    /**
     * Takes the first number after rs, inr, ₹, amount, recharged or credited, allowing an optional
     * dot and spaces. Commas stay in and are dropped later by parseAmountToDouble. Example: "Rs.
     * 1,200 credited" gives "1,200".
     */
    private String extractAmountFromText(String s) { if (s == null || s.isEmpty()) return ""; Pattern p = Pattern.compile("(?i)(?:rs|inr|\u20b9|amount|recharged|credited)\\.?\\s*([0-9,.]+)", Pattern.CASE_INSENSITIVE); Matcher m = p.matcher(s); if (m.find()) return m.group(1); return ""; }
    /**
     * If the first amount-like key is missing or not positive, the result is the text match from
     * message or body, which is "" when nothing matches.
     */
    private String getWinAmountSmart(Map<String, String> d) { String a = firstNonEmpty(d.get("win_amount"), d.get("wining_balance"), d.get("amount"), d.get("payout"), d.get("amt")); if (parseAmountToDouble(a) <= 0) a = extractAmountFromText(firstNonEmpty(d.get("message"), d.get("body"))); return a; }
    /**
     * Blocking download with 10-second timeouts. Images larger than 1024 px on a side are scaled
     * to fit: 3000×2000 uses scale 0.3413 and becomes 1024×683. Any error returns null, and the
     * stream and connection are closed in every case.
     */
    private Bitmap getBitmapFromURL(String strURL) {
        HttpURLConnection connection = null; InputStream input = null;
        try {
            URL url = new URL(strURL); connection = (HttpURLConnection) url.openConnection(); connection.setConnectTimeout(10000); connection.setReadTimeout(10000);
            connection.setDoInput(true); connection.connect(); input = connection.getInputStream(); Bitmap bmp = BitmapFactory.decodeStream(input);
            if (bmp != null) { int maxDim = 1024; int w = bmp.getWidth(); int h = bmp.getHeight(); if (w > maxDim || h > maxDim) { float scale = Math.min((float) maxDim / w, (float) maxDim / h); int nw = Math.max(1, Math.round(w * scale)); int nh = Math.max(1, Math.round(h * scale)); Bitmap scaled = Bitmap.createScaledBitmap(bmp, nw, nh, true); if (scaled != bmp) bmp.recycle(); bmp = scaled; } }
            return bmp;
        } catch (Exception e) { return null; } finally { try { if (input != null) input.close(); } catch (Throwable ignored) {} if (connection != null) connection.disconnect(); }
    }

    /**
     * Sets the same tap intent on the root and transaction ids. Does nothing when either the views
     * or the intent are missing.
     */
    private void attachClickIntents(RemoteViews rv, PendingIntent pi) {
        if (rv == null || pi == null) return;
        try { rv.setOnClickPendingIntent(R.id.root_layout, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.trans_root, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.trans_title, pi); } catch (Throwable ignored) {}
        try { rv.setOnClickPendingIntent(R.id.trans_message, pi); } catch (Throwable ignored) {}
    }
}
