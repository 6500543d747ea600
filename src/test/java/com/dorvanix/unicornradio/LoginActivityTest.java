package com.dorvanix.unicornradio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;

import cn.pedant.SweetAlert.SweetAlertDialog;

import com.dorvanix.unicornradio.dataclass.Desing;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.joda.time.DateTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.LoginServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    /**
     * Started once for the whole class in startServer and stopped in stopServer, so all tests
     * share one running login server.
     */
    static HttpServer server;
    static String api;
    SharedPreferences prefs;

    @BeforeClass
    public static void startServer() throws Exception {
        // The account list goes in a temporary file that is deleted when the JVM exits; it holds
        // the single line email:password for the one valid account.
        File users = File.createTempFile("users", ".txt");
        users.deleteOnExit();
        Files.write(users.toPath(), "fan@radio.example:secret\n".getBytes());
        // Port 0 asks for any free port; the line below reads the real port back from the server
        // address.
        server = LoginServer.start(users.toPath(), 0);
        api = "http://localhost:" + server.getAddress().getPort();
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Before
    public void setUp() {
        // Reset before every test because serverDownShowsTheNetworkAlert and others point
        // radio.api at a different port and would otherwise leak that into the next test.
        System.setProperty("radio.api", api);
        // USER_EMAIL is static, so a value set by an earlier successful login would survive into
        // later tests unless it is cleared here.
        LoginActivity.USER_EMAIL = "";
        // The same preferences file the activity uses for the saved email, password and date,
        // looked up by the activity class name.
        prefs = RuntimeEnvironment.getApplication().getSharedPreferences(LoginActivity.class.getName(), Context.MODE_PRIVATE);
    }

    LoginActivity login(String email, String password) {
        // setup() takes the activity through create, start and resume, so its views exist before
        // text is typed into them.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        activity.emailEditText.setText(email);
        activity.passwordEditText.setText(password);
        activity.loginButton.performClick();
        return activity;
    }

    static String alert() {
        // Reads the text of the most recent dialog shown anywhere, which is how the tests see
        // validation messages that never go through the sweetAlertDialog field.
        return ((SweetAlertDialog) ShadowDialog.getLatestDialog()).getContentText();
    }

    /** Waits for the answer, then checks that the main screen was opened with position 0. */
    static void assertOpened(LoginActivity activity, Class<?> mainScreen) throws Exception {
        // The login answer arrives asynchronously, so the check waits until the activity finishes
        // itself before looking for the started screen.
        TestSupport.waitFor(activity::isFinishing);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(mainScreen.getName(), intent.getComponent().getClassName());
        // The default of -1 makes a missing position extra fail the check instead of passing as 0.
        assertEquals(0, intent.getIntExtra("position", -1));
    }

    @Test
    public void missingOrMalformedInputIsRefusedWithoutSending() {
        // A password of one space counts as missing. The sweetAlertDialog field stays null, which
        // shows that no request dialog was created for refused input.
        assertNull(login("fan@radio.example", " ").sweetAlertDialog);
        assertEquals("Email or Password are missing", alert());
        // An address with no dot after the @ is refused as invalid before anything is sent.
        assertNull(login("fan@radio", "secret").sweetAlertDialog);
        assertEquals("Email invalid", alert());
    }

    @Test
    public void wrongPasswordIsRefused() throws Exception {
        LoginActivity activity = login("fan@radio.example", "wrong");
        // The dialog already exists after the click and changes to the error type when the refusal
        // comes back, so the test waits for that change.
        TestSupport.waitFor(() -> activity.sweetAlertDialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals("Username or Password are invalid", activity.sweetAlertDialog.getContentText());
        // A refused login must leave no saved email; the empty default is what getString returns
        // when the key is absent.
        assertEquals("", prefs.getString(LoginActivity.EMAIL_KEY, ""));
    }

    @Test
    public void rightPasswordIsSavedAndOpensTheMainScreen() throws Exception {
        // On success the credentials are saved and a phone-sized screen opens PhoneMainActivity at
        // position 0.
        assertOpened(login("fan@radio.example", "secret"), PhoneMainActivity.class);
        assertEquals("fan@radio.example", LoginActivity.USER_EMAIL);
        assertEquals("secret", prefs.getString(LoginActivity.PASSWORD_KEY, ""));
        // The saved date must be a string DateTime can parse, and only its calendar day is
        // compared with today.
        assertEquals(DateTime.now().toLocalDate(), DateTime.parse(prefs.getString(LoginActivity.DATE_KEY, "")).toLocalDate());
    }

    @Test
    @Config(qualifiers = "large")
    public void largeScreenOpensTheTabletScreen() throws Exception {
        // With the large screen qualifier the same login opens TabletMainActivity instead.
        assertOpened(login("fan@radio.example", "secret"), TabletMainActivity.class);
    }

    @Test
    public void serverDownShowsTheNetworkAlert() throws Exception {
        // The socket takes a free port and closes again when the try block ends, so the activity
        // is given a port where nothing is listening.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("radio.api", "http://localhost:" + closed.getLocalPort());
        }
        LoginActivity activity = login("fan@radio.example", "secret");
        TestSupport.waitFor(() -> activity.sweetAlertDialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
        assertEquals(activity.getString(R.string.network_alert), activity.sweetAlertDialog.getContentText());
    }

    @Test
    public void answerWithoutMessageShowsTheNetworkAlert() throws Exception {
        // This server answers 200 with an HTML body instead of the login server's reply, so the
        // body has no message the activity can read.
        HttpServer busy = HttpServer.create(new InetSocketAddress(0), 0);
        busy.createContext("/rest/login", exchange -> {
            // A length of 0 tells HttpServer to send a body of arbitrary length.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().write("<html>busy</html>".getBytes());
            exchange.close();
        });
        busy.start();
        System.setProperty("radio.api", "http://localhost:" + busy.getAddress().getPort());
        try {
            LoginActivity activity = login("fan@radio.example", "secret");
            TestSupport.waitFor(() -> activity.sweetAlertDialog.getAlerType() == SweetAlertDialog.ERROR_TYPE);
            assertEquals(activity.getString(R.string.network_alert), activity.sweetAlertDialog.getContentText());
        } finally {
            // Stopped in finally so a failed assertion does not leave the extra server running.
            busy.stop(0);
        }
    }

    @Test
    public void failureAfterLeavingTheScreenIsIgnored() throws Exception {
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("radio.api", "http://localhost:" + closed.getLocalPort());
        }
        ActivityController<LoginActivity> screen = Robolectric.buildActivity(LoginActivity.class).setup();
        screen.get().emailEditText.setText("fan@radio.example");
        screen.get().passwordEditText.setText("secret");
        screen.get().loginButton.performClick();
        // The screen is finished and destroyed right after the click, before the refused
        // connection can be reported.
        screen.get().finish();
        screen.pause().stop().destroy();
        // Polls for up to 15 seconds while the main looper has nothing queued; the loop ends as
        // soon as the failure callback has been posted, or at the timeout.
        for (long end = System.currentTimeMillis() + 15000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
        }
        // Runs the posted failure callback on the main looper so the assertion sees its effect on
        // the destroyed screen.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(screen.get().sweetAlertDialog);
    }

    @Test
    public void savedLoginYoungerThanSevenDaysLogsInAgain() throws Exception {
        // A saved login six days old is still accepted: the screen fills in the email and logs in
        // again on its own.
        prefs.edit().putString(LoginActivity.EMAIL_KEY, "fan@radio.example").putString(LoginActivity.PASSWORD_KEY, "secret")
                .putString(LoginActivity.DATE_KEY, DateTime.now().minusDays(6).toString()).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals("fan@radio.example", activity.emailEditText.getText().toString());
        assertOpened(activity, PhoneMainActivity.class);
    }

    @Test
    public void savedLoginOfSevenDaysIsCleared() {
        // At exactly seven days the saved login counts as expired.
        prefs.edit().putString(LoginActivity.EMAIL_KEY, "fan@radio.example").putString(LoginActivity.PASSWORD_KEY, "secret")
                .putString(LoginActivity.DATE_KEY, DateTime.now().minusDays(7).toString()).commit();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(activity.sweetAlertDialog);
        // The expired entry is cleared from all three keys, leaving the preferences file empty,
        // and no login is attempted.
        assertEquals(0, prefs.getAll().size());
    }

    @Test
    public void designDataThemesTheScreen() {
        SharedPreferences design = RuntimeEnvironment.getApplication().getSharedPreferences(Desing.class.getName(), Context.MODE_PRIVATE);
        // Design data is stored as a JSON string under Desing.DESING_KEY in its own preferences
        // file; here a white background and light mode.
        design.edit().putString(Desing.DESING_KEY, "{\"logobanner\":\"\",\"background_color\":\"#FFFFFF\",\"top_bar_color\":\"#000000\",\"mode\":\"light\"}").commit();
        LoginActivity light = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The background color #FFFFFF from the design JSON reaches the layout as Color.WHITE.
        assertEquals(Color.WHITE, ((ColorDrawable) light.findViewById(R.id.loginLinearLayout).getBackground()).getColor());
        // In light mode the text is black and the button uses the light border drawable.
        assertEquals(Color.BLACK, light.emailEditText.getCurrentTextColor());
        assertEquals(Color.BLACK, light.loginButton.getCurrentTextColor());
        assertEquals(R.drawable.button_border_light, shadowOf(light.loginButton.getBackground()).getCreatedFromResId());

        // With the design data cleared, the screen falls back to dark mode: white text and the
        // dark button border.
        design.edit().clear().commit();
        LoginActivity dark = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertEquals(Color.WHITE, dark.passwordEditText.getCurrentTextColor());
        assertEquals(R.drawable.button_border_dark, shadowOf(dark.loginButton.getBackground()).getCreatedFromResId());
    }
}
