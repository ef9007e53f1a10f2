/*
 * Base class for Robolectric tests of the app. Before each test it starts an ApiServer on loopback
 * from a data file and points the app's two address properties at it. It also forces Retrofit onto
 * its Android platform and resets the preferences singleton, Firebase data and session, toasts and
 * started activities. Then it enables GPS with location permissions and installs a Picasso that
 * records each load. Subclasses open screens with open, let network answers land with answered or
 * waitFor, and inspect results through the helpers; stopHost tears the opened screens down and
 * drains remaining API calls.
 */
package com.draritia.conductor2022;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.draritia.conductor2022.models.ConectApiClient;
import com.draritia.conductor2022.utils.SharedPrefManager;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.squareup.picasso.Picasso;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;

/**
 * The host's side of every test: the company API stand-in on 127.0.0.1 (fresh data each test, the
 * app's two address settings pointing at it), Retrofit on its Android platform, a fresh
 * preferences file, an empty Firebase stand-in, GPS on, and Picasso recording what it loads.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    private static ApiServer server;
    /** Answers every call with an HTTP error, in the stand-in's place (see apiFails). */
    private static HttpServer failing;
    /**
     * Zero until the first server starts; each later server is asked for the port the previous one
     * reported, so the addresses set in the properties stay the same across tests.
     */
    private static int port;
    /** Every address that Picasso was asked to load, in order. */
    protected static final List<String> loaded = new CopyOnWriteArrayList<>();

    protected Application app;

    @Before
    public void startHost() throws Exception {
        // apiFails(false) stops the previous server and any error server, freeing the port before
        // the new one binds it; the first test has none to stop.
        if (server != null) {
            apiFails(false);
        }
        server = ApiServer.start(port, Paths.get("stubs/api/data.txt"));
        port = server.port();
        // The API address ends in a slash, as Retrofit requires of a base URL.
        System.setProperty("conductor.api.url", "http://127.0.0.1:" + port + "/api/");
        System.setProperty("conductor.web.url", "http://127.0.0.1:" + port);

        // Retrofit 2 chooses its Android platform (callbacks on the main looper) only on Dalvik.
        String vm = System.getProperty("java.vm.name");
        System.setProperty("java.vm.name", "Dalvik");
        // Creating a Builder makes Retrofit pick and cache its platform, so the VM name only has
        // to read Dalvik at that moment.
        new Retrofit.Builder();
        System.setProperty("java.vm.name", vm);

        app = RuntimeEnvironment.getApplication();
        // Clearing the static instance by reflection makes the next getInstance build a new one on
        // this test's Application instead of an earlier test's.
        Field instance = SharedPrefManager.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        // Wipes all data and the session; idle then runs on the main looper whatever those changes
        // trigger.
        FirebaseDatabase.getInstance().getReference().removeValue();
        FirebaseAuth.getInstance().signOut();
        idle();
        // what an earlier test's screens did on that reset is not this test's
        shadowOf(app).clearNextStartedActivities();
        ShadowToast.reset();

        // Each media source reports a 600000 ms duration and no preparation delay, so the app's
        // players can prepare and play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Location permission and an enabled GPS provider; positions reach the app only through
        // gpsFix.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        loaded.clear();
        // setSingletonInstance throws once a singleton exists, so only the first test installs
        // one; later tests keep it, still recording into the same static list cleared above.
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(app).requestTransformer(request -> {
                loaded.add(request.uri.toString());
                return request;
            }).build());
        } catch (IllegalStateException alreadySet) {
            // one Picasso a process, as in the app
        }
        idle();
    }

    /** The test's screens, in the order they were opened. */
    protected final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does; it is closed after the test. */
    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup runs create, start, postCreate, resume and visible as a launch would; the
        // controller is kept for teardown.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T open(Class<T> type) {
        return open(type, new Intent(app, type));
    }

    /** Closes the test's screens (home's timer stops) and lets their calls to the API end. */
    @After
    public void stopHost() throws Exception {
        for (ActivityController<?> controller : opened) {
            // Each screen goes through pause, stop and destroy, in the order it was opened.
            controller.pause().stop().destroy();
        }
        answered();
    }

    /** Waits for the app's calls to the API to end, and runs what their answers do. */
    protected static void answered() {
        try {
            // The app's Retrofit is private in ConectApiClient; reflection reaches its OkHttp
            // dispatcher, whose running-call count shows whether any request is still in flight.
            Field retrofit = ConectApiClient.class.getDeclaredField("retrofit");
            retrofit.setAccessible(true);
            Dispatcher calls = ((OkHttpClient) ((Retrofit) retrofit.get(ConectApiClient.getInstance())).callFactory()).dispatcher();
            // Once the count is zero the answers have been posted to the main looper, and the idle
            // below runs them.
            waitFor("calls to end", () -> calls.runningCallsCount() == 0);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** From now on the API can't be reached, or, withErrors, answers each call with HTTP 500 and no body. */
    protected static void apiFails(boolean withErrors) throws IOException {
        // Stopping the server without a replacement leaves calls unable to connect; withErrors
        // binds a plain HttpServer on the same port instead.
        server.stop();
        if (failing != null) {
            failing.stop(0);
            failing = null;
        }
        if (withErrors) {
            failing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            failing.createContext("/", exchange -> {
                // Length -1 sends the 500 with no body.
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
            });
            failing.start();
        }
    }

    protected LocationManager locationManager() {
        return (LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE);
    }

    /** A GPS fix, as the device would report it. */
    protected void gpsFix(double lat, double lon) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lon);
        location.setTime(System.currentTimeMillis());
        // Setting the time and elapsed-realtime to now makes the fix current; simulateLocation
        // hands it to registered listeners and idle runs them.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager()).simulateLocation(location);
        idle();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (network answers arrive on other threads). */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Ten-second limit, checked every 20 ms; the looper is idled before each check so
        // callbacks posted from other threads run.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the list's rows and lays it out, as the screen would draw it. */
    protected static RecyclerView rows(RecyclerView list, int rows) {
        waitFor(rows + " rows", () -> list.getAdapter().getItemCount() == rows);
        // A fixed 480 by 1600 pixel layout makes the RecyclerView create and bind views for the
        // rows that fit; a list that was never laid out has none.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        return list;
    }

    protected String pref(String key) {
        return SharedPrefManager.getInstance(app).getPreferences(key);
    }

    protected void setPref(String key, String value) {
        SharedPrefManager.getInstance(app).setPreferences(key, value);
    }

    /** The value at a Firebase path, read as the app reads it. */
    protected Object firebaseValue(String path) {
        // An AtomicReference carries the snapshot out of the callback, which runs while waitFor
        // idles the looper.
        AtomicReference<DataSnapshot> snapshot = new AtomicReference<>();
        FirebaseDatabase.getInstance().getReference().child(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot data) {
                snapshot.set(data);
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor("firebase " + path, () -> snapshot.get() != null);
        // getValue gives the raw form: a String, Long, Double, Boolean, Map or List, or null when
        // nothing is stored at the path.
        return snapshot.get().getValue();
    }

    /** A Firebase session: nothing in the app signs in by itself. Returns the user's uid. */
    protected String signIn() {
        // A unique address per call avoids clashing with an existing account; creating the account
        // also signs it in.
        FirebaseAuth.getInstance().createUserWithEmailAndPassword("driver" + System.nanoTime() + "@example.com", "secreto1");
        waitFor("session", () -> FirebaseAuth.getInstance().getCurrentUser() != null);
        return FirebaseAuth.getInstance().getCurrentUser().getUid();
    }

    protected Intent nextStartedActivity() {
        // Each call removes and returns the oldest started-activity intent not yet taken, or null
        // when none is left.
        return shadowOf(app).getNextStartedActivity();
    }

    /** A call to the API stand-in as the app makes it: answers "cod|datos". */
    protected String api(String name, String json) throws Exception {
        // A POST straight to the server, bypassing the app's Retrofit; the path is the API base
        // followed by api/ and the name.
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api/api/" + name).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException on an error status, so a failing call fails the test.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            com.google.gson.JsonObject answer = com.google.gson.JsonParser.parseString(body.toString("UTF-8")).getAsJsonObject();
            // cod and datos are joined by a bar, so cod 1 with datos ok gives "1|ok"; both must be
            // present.
            return answer.get("cod").getAsString() + "|" + answer.get("datos").getAsString();
        }
    }

    protected String webBase() {
        return "http://127.0.0.1:" + port;
    }
}
