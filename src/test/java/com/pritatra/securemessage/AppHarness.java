package com.pritatra.securemessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.pritatra.securemessage.fcm.GcmHelper;
import com.pritatra.securemessage.fcm.SrmFcmListenerService;
import com.pritatra.securemessage.messages.MessagesActivity;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.PublicKeys;
import com.pritatra.securemessage.objects.RegistrationResponse;
import com.pritatra.securemessage.rest.RestClient;
import com.pritatra.securemessage.util.MessageCrypto;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

/**
 * Test support: users made on the stand-in server as another phone would, this phone signed in as LoginActivity
 * does, the messaging host's part (pushes kept by the server handed to the app's SrmFcmListenerService), and
 * waiting for the app's background work while the main looper runs.
 */
public final class AppHarness {

    /**
     * Every user made here shares this password, so register, login and signIn can sign any of
     * them in.
     */
    public static final String PASSWORD = "correct-horse";

    private AppHarness() {
    }

    /** Registers a user with keys made on the phone, as CreateAccountFragment does; the token is "push-" + name. */
    public static RegistrationResponse register(String name) {
        // Keys are made at version 1. The push token "push-" + name keeps another phone's pushes
        // apart from this phone's own token.
        return RestClient.getInstance().register(name, PASSWORD, false, "push-" + name,
                PublicKeys.fromKeys(MessageCrypto.generateAccountKeys(name, 1))).getPayload();
    }

    /** Signs another phone in on the server; returns its session token. */
    public static String login(String name) {
        return RestClient.getInstance().login(name, PASSWORD, "push-" + name).getPayload();
    }

    /** Signs this phone in as LoginActivity does once the server accepted the password. */
    public static void signIn(String name) {
        // Runs first, so the token the app learned through onNewToken is the one the login sends.
        deliverNewToken();
        Account account = new Account();
        account.username = name;
        account.token = RestClient.getInstance().login(name, PASSWORD, GcmHelper.getToken(MyApp.getContext())).getPayload();
        MyApp.getSession().copyFrom(account);
        MyApp.getSession().saveToFile(MyApp.getContext());
    }

    /**
     * The last token handed to onNewToken; it is static so the same token is told to the app only
     * once per process.
     */
    private static String toldToken;

    /** The messaging host's part: makes this phone's push token as Firebase does at start and hands a new one to onNewToken. */
    public static void deliverNewToken() {
        FirebaseInstanceId id = FirebaseInstanceId.getInstance();
        String token = id.getToken();
        // Asked once more when the first answer is null; a second null fails on equals below.
        if (token == null) token = id.getToken();
        if (!token.equals(toldToken)) {
            toldToken = token;
            // A fresh service instance per token, created before the call as the system would
            // create it.
            Robolectric.buildService(SrmFcmListenerService.class).create().get().onNewToken(toldToken);
        }
    }

    /** Hands every push that the server kept for this phone to the app's SrmFcmListenerService; returns how many. */
    public static int deliverPushes() {
        int count = 0;
        for (Map<String, String> data : StandInServer.takePushes(GcmHelper.getToken(MyApp.getContext()))) {
            Robolectric.buildService(SrmFcmListenerService.class).create().get()
                    .onMessageReceived(new RemoteMessage("server", data));
            count++;
        }
        // Work the service posted to the main looper runs before the count is returned.
        idle();
        return count;
    }

    /** Starts each service the app asked for, one instance per class as Android does; IntentServices work on their own thread. */
    public static int runStartedServices() throws Exception {
        // Keyed by class name, so a later intent for a running service reaches that instance and
        // onCreate runs once.
        Map<String, ServiceController<? extends Service>> running = new HashMap<>();
        int count = 0;
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!running.containsKey(name)) {
                running.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create());
            }
            // startId counts 1, 2, 3... across all starts, so the returned count equals the number
            // of intents taken.
            running.get(name).withIntent(intent).startCommand(0, ++count);
        }
        return count;
    }

    /**
     * Static: screens from every open() call stay here until closeScreens takes each to destroy.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    /** Opens a screen as the system does from an intent (null: as the launcher does). */
    public static <T extends Activity> T open(Class<T> type, Intent intent) {
        // Stops an intent that names one screen from opening another.
        if (intent != null && intent.getComponent() != null) assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        opened.add(screen);
        idle();
        return screen.get();
    }

    /** Pauses, stops and destroys the screens that open() opened, as leaving them does. */
    public static void closeScreens() {
        // Idle first, so posted work runs while the screens are still alive.
        idle();
        for (ActivityController<?> screen : opened) screen.pause().stop().destroy();
        opened.clear();
    }

    /** The home screen, refreshed from its menu, once the friend data has loaded. */
    public static MessagesActivity home() {
        MessagesActivity home = open(MessagesActivity.class, null);
        shadowOf(home).clickMenuItem(R.id.action_refresh);
        // The refresh loads on another thread; the main looper must run until it is done.
        waitUntil(() -> MyApp.getFriendData().isInitialized());
        return home;
    }

    /** The text of the latest toast (MyApp shows its own toast view), or null. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        // MyApp's toast uses its own layout, so the text is read from toast_msg_text and not from
        // a toast message.
        return toast == null ? null : ((TextView) toast.getView().findViewById(R.id.toast_msg_text)).getText().toString();
    }

    /** Holds the app's AsyncTasks, which run one at a time, behind a task that waits until the returned latch is counted down. */
    public static CountDownLatch holdTasks() {
        CountDownLatch hold = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so every AsyncTask queued after this waits for
        // countDown. A latch never counted down leaves them waiting.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        return hold;
    }

    /** Runs what the main looper holds. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (AsyncTasks work on real threads); fails after 20 s. */
    public static void waitUntil(BooleanSupplier condition) {
        // 20000 ms from now.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            idle();
            try {
                // Gives the background threads time to move between looper runs.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A last run picks up what the finished work posted.
        idle();
    }
}
