/*
 * Holds process-wide state in static fields behind static accessors, filled in when Android calls
 * onCreate on this Application, so any accessor that goes through appContext depends on onCreate
 * having run. The session Account is the anchor: the conversation manager and both key chains are
 * cached per user and are reloaded or rebuilt whenever their stored username differs from
 * session.username, and logout empties the session and those caches. Around that sit cached
 * contact lists with refresh, daily and weekly timers, preference-backed media and language
 * settings, one shared thread pool, toast and status-banner helpers that run their view work on
 * the UI, analytics trackers, and version comparisons against a server-supplied SrmVersion. A
 * static initializer puts the BouncyCastle provider at position 1, ahead of the platform
 * providers, when the class loads.
 */
package com.pritatra.securemessage;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pritatra.securemessage.cache.CacheManager;
import com.pritatra.securemessage.dialog.UpdateAvailableDialogFragment;
import com.pritatra.securemessage.mission.MissionPool;
import com.pritatra.securemessage.objects.Account;
import com.pritatra.securemessage.objects.AccountKeyChain;
import com.pritatra.securemessage.objects.Contact;
import com.pritatra.securemessage.objects.ConversationManager;
import com.pritatra.securemessage.objects.FriendKeyChains;
import com.pritatra.securemessage.objects.SrmVersion;
import com.pritatra.securemessage.service.MessageSenderService;
import com.pritatra.securemessage.util.ContactDiscovery;
import com.pritatra.securemessage.util.FileUtils;
import com.pritatra.securemessage.util.Logger;

import java.security.Security;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.spongycastle.jce.provider.BouncyCastleProvider;

public class MyApp extends Application
{
    public static String className = MyApp.class.getName();

    /**
     * Codes returned by getImageSize; they run opposite to the stored preference index, so
     * preference 0 becomes ORIGINAL (4) and preference 3 becomes LOW (1).
     */
    public static final class ImageSize {
        public static final int LOW      = 1;
        public static final int MEDIUM   = 2;
        public static final int HIGH     = 3;
        public static final int ORIGINAL = 4;
    }

    static { Security.insertProviderAt(new BouncyCastleProvider(), 1); }

    /**
     * Set to the Application itself in onCreate; until then it is null, and every static helper
     * that calls through it would fail.
     */
    private static Context appContext;
    /**
     * One Toast created in onCreate and reused by every ToastMessage, so each new message replaces
     * the view and position of the previous one.
     */
    private static Toast toast;
    /**
     * Per-user ConversationManager cache; getFriendData rebuilds it when its username no longer
     * matches the session, and logout nulls it.
     */
    private static ConversationManager friendData;
    private static int contactLimit = 10;
    /**
     * Raw preference index (0 to 3) loaded in onCreate or set through setUploadImageSize;
     * getImageSize translates it into an ImageSize code.
     */
    private static int uploadImageSize = 1;
    private static int videoQuality = 1;
    /**
     * Server version data supplied through setVersionInfo; while it is null, both update checks
     * return false.
     */
    private static SrmVersion versionInfo;
    /**
     * Zero means not read yet, so getVersionCode queries the PackageManager on the first call and
     * reuses the value afterwards.
     */
    private static int cachedVersionCode;
    private static String cachedVersionName;
    /**
     * Both key chains belong to session.username; the getters and setters compare the stored owner
     * with it before keeping or returning a chain.
     */
    private static AccountKeyChain accountKeys;
    private static FriendKeyChains friendKeys;

    /**
     * Each value selects one analytics configuration resource in getTracker.
     */
    public enum TrackerType
    {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    //-------------- Public Members --------------

    public static FriendKeyChains getFriendKeys()
    {
        // Reload when nothing is cached or the cached chain belongs to another user;
        // session.username is dereferenced here, so a user must be logged in.
        if (friendKeys == null || !session.username.equals(friendKeys.mUsername)) {
            friendKeys = FriendKeyChains.load(appContext, session.username);
            // If nothing could be loaded for the user, start an empty chain for that username so
            // callers never receive null.
            if (friendKeys == null) friendKeys = new FriendKeyChains(session.username);
        }

        return friendKeys;
    }

    public static Context getContext()
    {
        return appContext;
    }

    public static String getUsername()
    {
        return session.username;
    }

    public static String getUserKey()
    {
        return session.token;
    }

    public static boolean isLoggedIn()
    {
        // Login state is defined solely by the session having a non-null username.
        return session.username != null;
    }

    public static NetworkInfo getActiveNetworkInfo()
    {
        // The result can be null when no default network is active.
        ConnectivityManager connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return connectivityManager.getActiveNetworkInfo();
    }

    public static boolean isNetworkConnected()
    {

        NetworkInfo networkInfo = getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    private static boolean initialized = false;

    public static String getPendingInvitationKey()  { return pendingInvitationKey; }
    public static String getPendingLoginName() { return pendingLoginName; }

    public static boolean isTosAccepted()
    {
        return session.tosAccepted;
    }

    public static boolean hasPhoneStatePermission()
    {
        // Checks the permission against this process's own pid and uid, so the answer is whether
        // the app itself holds it.
        return appContext.checkPermission(Manifest.permission.READ_PHONE_STATE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasContactsPermission()
    {
        return appContext.checkPermission(Manifest.permission.READ_CONTACTS, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean hasStoragePermissions()
    {
        int permissionRead  = appContext.checkPermission(Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
        int permissionWrite = appContext.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());

        // Storage counts as granted only when both the read and the write permissions are granted.
        return permissionRead == PackageManager.PERMISSION_GRANTED && permissionWrite == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Lazily filled cache holding one Tracker per TrackerType; only getTracker touches it, under
     * the class lock.
     */
    private static HashMap<TrackerType, Tracker> trackers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for the same type cannot each create and store a
     * Tracker; any type other than APP_TRACKER or GLOBAL_TRACKER gets the ecommerce configuration.
     */
    synchronized public static Tracker getTracker(TrackerType trackerId)
    {
        if (!trackers.containsKey(trackerId)) {

            GoogleAnalytics analytics = GoogleAnalytics.getInstance(appContext);
            Tracker tracker;
            if (trackerId == TrackerType.APP_TRACKER) {
                tracker = analytics.newTracker(R.xml.app_tracker);
            }
            else if (trackerId == TrackerType.GLOBAL_TRACKER) {
                tracker = analytics.newTracker(R.xml.global_tracker);
            }
            else {
                tracker = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            trackers.put(trackerId, tracker);
        }
        return trackers.get(trackerId);
    }

    /**
     * Created in onCreate, so getAppComponent returns null before the Application has started.
     */
    private static MissionPool appComponent = null;

    public static MissionPool getAppComponent()
    {
        return appComponent;
    }

    public static boolean startupDone = false;

    public static void setUploadImageSize(int size)
    {
        uploadImageSize = size;
    }

    /**
     * The context must be an Activity, since it is cast to one; the banner is the status_msg view
     * inside the activity content, and nothing happens if that view is absent or not currently
     * VISIBLE.
     */
    public static void hideStatus(Context context)
    {
        Activity activity = (Activity) context;
        View v = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        TextView statusMsg = (TextView) v.findViewById(R.id.status_msg);
        if (statusMsg != null && statusMsg.getVisibility() == View.VISIBLE) {

            Animation animation = AnimationUtils.loadAnimation(context, R.anim.status_exit);
            statusMsg.startAnimation(animation);
            statusMsg.setText(null);
            statusMsg.setVisibility(View.GONE);
        }
    }

    public static void showStatus(Context context, int resourceId)
    {
        String msg = context.getString(resourceId);
        showStatusText(context, msg);
    }

    /**
     * Same Activity precondition as hideStatus. The text is replaced whenever the view exists, but
     * the enter animation plays only on a GONE to VISIBLE transition, so updating a banner already
     * on screen does not replay it, and an INVISIBLE banner is shown without animation.
     */
    public static void showStatusText(Context context, String msg)
    {
        Activity activity = (Activity) context;
        View v = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        TextView statusMsg = (TextView) v.findViewById(R.id.status_msg);
        if (statusMsg != null) {

            boolean wasHidden = statusMsg.getVisibility() == View.GONE;
            statusMsg.setVisibility(View.VISIBLE);
            statusMsg.setText(msg);

            if (wasHidden) {

                // Show animation
                Animation animation = AnimationUtils.loadAnimation(context, R.anim.status_enter);
                statusMsg.startAnimation(animation);
            }
        }
    }

    /**
     * Null keys or no logged-in user clear the cached chain. Keys whose username differs from the
     * session are reported through Logger.fatal and are not stored.
     */
    public static void setAccountKeys(AccountKeyChain allKeys)
    {
        if (allKeys == null || session.username == null) {
            accountKeys = null;
        }
        else if (!session.username.equals(allKeys.username)) {

            Logger.fatal("Account keys for [" + allKeys.username + "] do not match logged in user [" + session.username + "]");
        }
        else {
            accountKeys = allKeys;
        }
    }

    public static void setVersionInfo(SrmVersion version)
    {
        versionInfo = version;
    }

    /**
     * Same rules as setAccountKeys: null or logged out clears the cache, and a chain for another
     * user is reported through Logger.fatal and not stored.
     */
    public static void setFriendKeys(FriendKeyChains keyChain)
    {
        if (keyChain == null || !isLoggedIn()) {
            friendKeys = null;
        }
        else if (!session.username.equals(keyChain.mUsername)) {

            Logger.fatal("Friend keys for [" + keyChain.mUsername + "] do not match logged in user [" + session.username + "]");
        }
        else {
            friendKeys = keyChain;
        }
    }

    private static String language = "en";

    /**
     * Applies the locale to the application resources at once; the language preference is not
     * written here.
     */
    public static void setLanguage(String lang)
    {
        language = lang;
        applyLanguage(appContext, lang);
    }

    /**
     * A single Account for the life of the process; logout clears its contents rather than
     * replacing it, so the object handed out by getSession is the same one afterwards.
     */
    private static final Account session = new Account();

    //-------------- Contacts --------------

    private static final List<Contact> contacts = new ArrayList<>();
    private static final List<Contact> otherContacts = new ArrayList<>();
    /**
     * Timestamps in milliseconds; -1 means never, which makes the matching due check true at once
     * because -1 plus the interval is far below the current time.
     */
    private static long lastRefreshTime = -1;
    private static long lastDailyTime = -1;
    private static long lastWeeklyTime = -1;

    /**
     * Copies both lists into the shared fields, treating null as empty, and sorts each by display
     * name; it then records the refresh time and asks the ConversationManager to rebuild its
     * contact lists, which is a placeholder manager when nobody is logged in.
     */
    public static void setContacts(List<Contact> _contacts, List<Contact> _otherContacts)
    {
        contacts.clear();
        if (_contacts != null) {
            contacts.addAll(_contacts);
            ContactDiscovery.sortByDisplayName(contacts);
        }

        otherContacts.clear();
        if (_otherContacts != null) {
            otherContacts.addAll(_otherContacts);
            ContactDiscovery.sortByDisplayName(otherContacts);
        }

        lastRefreshTime = System.currentTimeMillis();
        getFriendData().rebuildContactLists();
    }

    /**
     * Linear search by lookupKey in the main contact list only; otherContacts is not searched, and
     * null comes back when nothing matches.
     */
    public static Contact findContact(String with)
    {
        for (Contact contact : contacts) {

            if (contact.lookupKey.equals(with)) {
                return contact;
            }
        }
        return null;
    }

    //-------------- Logout --------------

    public static void logout()
    {
        // The session and per-user caches are cleared first, then the cache manager and queued
        // uploads, then the timers so the next login finds every check due, and finally the login
        // preferences file.
        session.clear();
        accountKeys = null;
        friendData = null;

        // Clear the cache
        //
        CacheManager.getInstance().clearCache();

        // Discard any pending message uploads
        //
        MessageSenderService.clearPending();

        lastRefreshTime = -1;
        lastDailyTime = -1;
        lastWeeklyTime = -1;
        SharedPreferences sharedPrefs = appContext.getSharedPreferences("com.pritatra.securemessage.userlogin", Context.MODE_PRIVATE);
        // commit writes synchronously, so the stored login data is gone before logout returns.
        sharedPrefs.edit().clear().commit();
    }

    public static void setVideoQuality(int howMuch)
    {
        videoQuality = howMuch;
    }

    public static boolean analyticsEnabled = false;
    /**
     * Set once MessagesActivity has run the permission flow.
     */
    public static boolean permissionsHandled = false;
    public static boolean offlineMode = false;
    public static boolean debugMode = false;
    private static String pendingInvitationKey = null;
    private static String pendingLoginName = null;

    /**
     * A null language leaves the current configuration untouched.
     */
    private static void applyLanguage(Context context, String lang)
    {
        if (lang == null) {
            return;
        }

        Configuration config = new Configuration();
        // The two Chinese variants are mapped explicitly because a single-argument Locale would
        // take the whole string, region included, as the language code.
        if (lang.equals("zh_CN")) {
            config.locale = Locale.SIMPLIFIED_CHINESE;
        }
        else if (lang.equals("zh_TW")) {
            config.locale = Locale.TRADITIONAL_CHINESE;
        }
        else {
            // Convert to (e.g.) "Locale.es"
            config.locale = new Locale(lang);
        }

        // setLayoutDirection exists from API 17, so SDK_INT must be above JELLY_BEAN (16); on 16
        // and below only the locale is applied.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            config.setLayoutDirection(config.locale);
        }
        Resources resources = context.getResources();
        // Passing null display metrics keeps the current metrics and updates only the
        // configuration.
        resources.updateConfiguration(config, null);
    }

    //-------------- Threading --------------

    public static int pendingUploads = 0;
    public static int maxConcurrentUploads = 1;

    // Time unit for KEEP_ALIVE_TIME
    private final static TimeUnit KEEP_ALIVE_TIME_UNIT = TimeUnit.MINUTES;
    // Sets the initial threadpool size
    private final static int INITIAL_POOL_SIZE = 20;
    // Sets the maximum threadpool size to MAXIMUM_POOL_SIZE
    private final static int MAXIMUM_POOL_SIZE = Integer.MAX_VALUE;
    // Sets the amount of time an idle thread waits before terminating
    private final static int KEEP_ALIVE_TIME = 1;
    // A queue of Runnables
    private final static BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<>();
    // A single instance of ThreadFactory for the ThreadPoolExecutor
    private final static ThreadFactory threadFactory = new ThreadFactory() {

        // Numbers threads from zero in creation order, giving names SRM-Thread-0, SRM-Thread-1 and
        // so on.
        private final AtomicInteger threadCount = new AtomicInteger(0);

        @Override
        public final Thread newThread(Runnable runnable) {
            return new Thread(runnable, "SRM-Thread-" + threadCount.getAndIncrement());
        }
    };

    /**
     * Because the work queue is unbounded, ThreadPoolExecutor never adds a thread beyond the 20
     * core threads: once 20 exist, further tasks wait in the queue, so MAXIMUM_POOL_SIZE and the
     * one-minute keep-alive never come into play. Core threads are started one per submitted task
     * until 20 exist and then stay alive.
     */
    private final static Executor executor = new ThreadPoolExecutor(
            INITIAL_POOL_SIZE,
            MAXIMUM_POOL_SIZE,
            KEEP_ALIVE_TIME,
            KEEP_ALIVE_TIME_UNIT,
            workQueue,
            threadFactory);

    public static Executor getExecutor()
    {
        return executor;
    }

    //-------------- Toasts --------------

    public static void showToastResource(int resourceId)
    {
        // The string is resolved through appContext, so this needs onCreate to have run.
        String msg = appContext.getString(resourceId);
        showToastText(msg);
    }

    /**
     * Fills and shows the shared toast; it touches views, so it must run on the main thread, which
     * showToastText arranges.
     */
    static final class ToastMessage implements Runnable
    {
        private final String text;

        public ToastMessage(String _text)
        {
            text = _text;
        }

        /**
         * Gap in dp kept between the action bar and the toast.
         */
        private final static int toastYOffset = 10;

        @SuppressLint("InflateParams")
        @Override
        public final void run()
        {
            LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(R.layout.toast_msg, null);
            TextView toastMsg = (TextView) v.findViewById(R.id.toast_msg_text);
            toastMsg.setText(text);

            // Use a horizontally centered toast positioned below the action bar
            //
            int yOffset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, toastYOffset, appContext.getResources().getDisplayMetrics());
            // Adds the theme's action bar height to the dp gap; at density 2.0, for example, a 10
            // dp gap is 20 px and a 56 dp action bar is 112 px, giving a y offset of 132 px. The
            // float from getDimension is truncated by the compound assignment.
            int[] attrs = { android.R.attr.actionBarSize };
            TypedArray ta = MyApp.getContext().getTheme().obtainStyledAttributes(attrs);
            yOffset += ta.getDimension(0, 0);
            // recycle hands the TypedArray back to the framework, so it must not be read after
            // this.
            ta.recycle();
            toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
            toast.setDuration(Toast.LENGTH_LONG);
            toast.setView(v);
            toast.show();
        }
    }

    public static void trackScreenView(String screenName)
    {
        Tracker appTracker = getTracker(TrackerType.APP_TRACKER);
        // &cd is the screen-name field of the hit; it is set on the tracker itself, so it stays
        // attached to later hits from this tracker until changed.
        appTracker.set("&cd", screenName);
        appTracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void showToastText(String text)
    {
        Runnable toastMessage = new ToastMessage(text);
        // Runs at once when already on the main thread; from any other thread the toast is posted
        // to the main looper and shows later.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            toastMessage.run();
        }
        else {
            new Handler(Looper.getMainLooper()).post(toastMessage);
        }
    }

    //-------------- Versions --------------

    public static boolean isOptionalUpdateSkipped()
    {
        // Set when the user skips an optional update in UpdateAvailableDialogFragment.
        return PreferenceManager.getDefaultSharedPreferences(appContext).getBoolean(UpdateAvailableDialogFragment.PREF_SKIP_OPTIONAL_UPDATE, false);
    }
    /**
     * True when the installed version code is below versionInfo.currentVersion, for example
     * installed 41 against 42; false while no version info has been set.
     */
    public static boolean isUpdateRequired()
    {
        if (versionInfo != null) {
            return getVersionCode() < versionInfo.currentVersion;
        }

        return false;
    }

    public static void setPendingInvitationKey(String key)
    {
        pendingInvitationKey = key;
    }

    /**
     * Same comparison as isUpdateRequired, but against versionInfo.floorVersion.
     */
    public static boolean isUpdateRecommended()
    {
        if (versionInfo != null) {
            return getVersionCode() < versionInfo.floorVersion;
        }

        return false;
    }

    /**
     * A lookup failure for the app's own package name becomes an unchecked exception rather than a
     * fallback value.
     */
    public static int getVersionCode()
    {
        if (cachedVersionCode == 0) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                cachedVersionCode = packageInfo.versionCode;
            }
            catch (PackageManager.NameNotFoundException e) {
                throw new RuntimeException("Could not get package name: " + e);
            }
        }
        return cachedVersionCode;
    }

    public static void setPendingLoginName(String loginName)
    {
        pendingLoginName = loginName;
    }

    //-------------- Override --------------

    @Override
    public void onCreate()
    {
        // appContext and the toast are set first because the later steps and every static helper
        // rely on them.
        super.onCreate();

        appContext = this;
        MyApp.toast = new Toast(appContext);

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The preferences hold these numbers as strings; Integer.valueOf throws
        // NumberFormatException if a stored value is not numeric.
        uploadImageSize = Integer.valueOf(sharedPrefs.getString("prefUploadImageSize", "1"));
        videoQuality = Integer.valueOf(sharedPrefs.getString("prefVideoQuality", "1"));
        // The saved language is applied to this Application's resources before any activity is
        // created.
        language = sharedPrefs.getString("prefLanguageSelection", "en");
        applyLanguage(this, language);

        // Temporary files left from earlier runs are removed each time the process starts.
        FileUtils.deleteTempFiles(this);

        appComponent = new MissionPool();
    }

    public static int getContactLimit()
    {
        return contactLimit;
    }

    /**
     * Translates the stored index into an ImageSize code, so a stored "2" yields MEDIUM (2) while
     * an out-of-range value such as 7 falls through to HIGH.
     */
    public static int getImageSize()
    {
        switch (uploadImageSize) {
            case 0: return ImageSize.ORIGINAL;
            case 1: return ImageSize.HIGH;
            case 2: return ImageSize.MEDIUM;
            case 3: return ImageSize.LOW;
        }

        return ImageSize.HIGH;
    }

    /**
     * Turns the image size into a pixel limit: LOW 480, MEDIUM 960, HIGH 1920; ORIGINAL has no
     * case, falls to the default and gives 0.
     */
    public static int getImageMaxPixels()
    {
        int result = 0;
        switch (MyApp.getImageSize()) {
            default:                        result = 0;    break;
            case MyApp.ImageSize.LOW:    result = 480;  break;
            case MyApp.ImageSize.MEDIUM: result = 960;  break;
            case MyApp.ImageSize.HIGH: result = 1920; break;
        }
        return result;
    }

    public static int getVideoQuality()
    {
        return videoQuality;
    }

    /**
     * Returns the shared list itself, not a copy, so callers see later setContacts changes and any
     * edits they make change the shared list.
     */
    public static List<Contact> getContacts()
    {
        return contacts;
    }

    public static List<Contact> getOtherContacts()
    {
        return otherContacts;
    }

    /**
     * Filters the main contact list in place through its iterator, dropping entries with no
     * lookupKey and any the ConversationManager already knows as a friend, a contact alias or a
     * request; otherContacts is left as is.
     */
    public static void removeExcludedContacts()
    {
        ConversationManager convo = getFriendData();
        Iterator<Contact> it = contacts.iterator();
        while (it.hasNext()) {

            Contact contact = it.next();
            if (contact.lookupKey == null || convo.hasFriend(contact.lookupKey)  ||
                    convo.hasContactAliasFor(contact.lookupKey) || convo.hasRequestByAddress(contact.lookupKey)) {
                it.remove();
            }
        }
    }

    /**
     * Setting -1 makes the next isRefreshDue call return true.
     */
    public static void resetRefreshTime()
    {
        lastRefreshTime = -1;
    }

    public static boolean isRefreshDue()
    {
        // One hour is 3,600,000 ms; after a refresh at time T, the check turns true once the clock
        // passes T + 3,600,000.
        final int C_TIME_REFRESH = 60 * 60 * 1000;
        return (lastRefreshTime + C_TIME_REFRESH) < System.currentTimeMillis();
    }

    public static boolean isDailyDue()
    {
        final int C_ONE_DAY = (24 * 60 * 60 * 1000);
        return (lastDailyTime + C_ONE_DAY) < System.currentTimeMillis();
    }

    public static void markDaily()
    {
        lastDailyTime = System.currentTimeMillis();
    }

    public static boolean isWeeklyDue()
    {
        // 7 * 24 * 60 * 60 * 1000 is 604,800,000, which still fits in an int, so the constant is
        // exact before it is added to the long timestamp.
        final int C_ONE_WEEK = (7 * 24 * 60 * 60 * 1000);
        return (lastWeeklyTime + C_ONE_WEEK) < System.currentTimeMillis();
    }

    public static void markWeekly()
    {
        lastWeeklyTime = System.currentTimeMillis();
    }

    /**
     * With nobody logged in, a new placeholder manager for a null user is built and cached on
     * every call, replacing any earlier one; otherwise one manager is kept until the session
     * username changes.
     */
    public static ConversationManager getFriendData()
    {
        if (session.username == null) {
            Logger.error("Returning dummy friend data");
            return (friendData = new ConversationManager(null));
        }

        if (friendData == null || !session.username.equals(friendData.username)) {
            friendData = new ConversationManager(session.username);
        }
        return friendData;
    }

    public static Account getSession()
    {
        return session;
    }

    /**
     * Logged out clears the cache and returns null; otherwise, when nothing is cached for the
     * session user, the chain is loaded from storage or an empty one is created.
     */
    public static AccountKeyChain getAccountKeys()
    {
        if (!isLoggedIn()) {
            accountKeys = null;
            return null;
        }

        if (accountKeys == null || !session.username.equals(accountKeys.username)) {
            accountKeys = AccountKeyChain.load(appContext, session.username);
            if (accountKeys == null) accountKeys = new AccountKeyChain(session.username);
        }
        return accountKeys;
    }

    public static boolean isKeyVersionCurrent()
    {
        // getAccountKeys returns null when logged out, so this needs a logged-in session.
        return (session.serverKeyVersion == getAccountKeys().getLatestVersion());
    }

    /**
     * Unlike getVersionCode, a lookup failure returns an empty string and is not cached, so the
     * next call tries again.
     */
    public static String getVersionName()
    {
        if (cachedVersionName == null) {
            try {
                PackageManager packageManager = appContext.getPackageManager();
                PackageInfo packageInfo = packageManager.getPackageInfo(appContext.getPackageName(), 0);
                cachedVersionName = packageInfo.versionName;
            }
            catch (PackageManager.NameNotFoundException e) {
                return "";
            }
        }
        return cachedVersionName;
    }

    /**
     * Reports the flag set by markInitialized; nothing in this class resets it, logout included.
     */
    public static boolean isInitialized()
    {
        return initialized;
    }

    public static void markInitialized()
    {
        initialized = true;
    }
}
