/*
 * Robolectric tests that drive MainActivity through a login, using config files written to the
 * config directory, and then let a TeacherServer announce on port 5253 until the home screen
 * starts CommService. The first test checks the start intent's extras and the status text. Two
 * tests use DeviceDiscovery directly, with a listener that collects sender addresses, to check the
 * server-ip filter and that one instance can run again after stopDiscover. The last test builds
 * CommService from the captured intent and follows the status line through connect, a file send, a
 * drop and the service's stop. Static state (MainActivity.loginState and three AppConfig URLs) is
 * put back in tearDown, so a test may overwrite it.
 */
package com.zalvobex.launcher.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.widget.TextView;

import com.pep.platform.R;
import com.zalvobex.launcher.MainActivity;
import com.zalvobex.launcher.service.CommService;
import com.zalvobex.launcher.util.AppConfig;
import com.zalvobex.launcher.util.StoragePaths;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import stubs.ContentServer;
import stubs.TeacherServer;

/** The classroom link as the home screen runs it: discovery after login, then the session. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer content;
    private TeacherServer teacher;
    private ServiceController<CommService> service;
    private MainActivity activity;
    /**
     * The three AppConfig URLs are copied when JUnit builds this instance, before the test body
     * runs. tearDown writes them back so that a changed URL does not carry into the next test.
     */
    private final String[] urls = {AppConfig.serverUrl, AppConfig.rsaServicePath, AppConfig.apkServerUrl};

    @After
    public void tearDown() throws Exception {
        // The service is destroyed before the servers it may be talking to are closed. Each step
        // is guarded because not every test creates a service, a teacher or a content server.
        if (service != null) service.destroy();
        if (teacher != null) teacher.close();
        if (content != null) content.close();
        MainActivity.loginState = 0;
        AppConfig.serverUrl = urls[0];
        AppConfig.rsaServicePath = urls[1];
        AppConfig.apkServerUrl = urls[2];
    }

    /** The home screen, its servers set in PEPPlatform/config, after a login. */
    private void loggedIn(String serverIp) throws Exception {
        // Each login gets a fresh temporary directory for the content server to work from.
        content = new ContentServer(Files.createTempDirectory("content").toFile());
        File cfg = StoragePaths.getConfigDir();
        // Both property files are written before the activity is built, so they are in place when
        // it starts. HTTP_NAMESPACE carries a trailing slash after the content server's URL.
        Files.write(new File(cfg, "config.properties").toPath(), ("HTTP_NAMESPACE=" + content.url() + "/\nHTTP_ENDPOINT=rsa\n").getBytes());
        Files.write(new File(cfg, "serverip.properties").toPath(), ("SERVER_IP=" + serverIp + "\n").getBytes());
        // loginState is reset again here as well as in tearDown, so the activity always starts
        // from state 0 whichever test ran before.
        MainActivity.loginState = 0;
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clicking login only records the started login intent, because Robolectric does not run
        // that activity. The next lines take that intent and hand back the result a successful
        // login returns: RESULT_OK, mstatus 1 and the user fields.
        activity.findViewById(R.id.actionbar_compat_head_btn_login).performClick();
        Intent login = shadowOf(activity).getNextStartedActivity();
        shadowOf(activity).receiveResult(login, Activity.RESULT_OK, new Intent().putExtra("mstatus", 1)
                .putExtra("mNickName", "pupil1").putExtra("mRealName", "Pupil One").putExtra("mUID", "u1"));
    }

    /**
     * Polls for up to 10 s, idling the main looper between checks so that posted UI updates run.
     * Because the condition's value is kept in ok, a false result means the time ran out, and a
     * condition that turns true ends the loop at once.
     */
    private static boolean await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean ok;
        while (!(ok = done.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return ok;
    }

    /** The teacher announces itself until the home screen starts the service or the time is up. */
    private Intent discover(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        Intent started = null;
        while (started == null && System.currentTimeMillis() < end) {
            teacher.announce(5253);
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            started = shadowOf(app).getNextStartedService();
        }
        return started;
    }

    /**
     * Reads the home screen's discovery status line, which the tests compare with string resources
     * or search for a file name.
     */
    private String status() {
        return ((TextView) activity.findViewById(R.id.main_udp_status_text)).getText().toString();
    }

    /**
     * The service must get the sender's address, socket port 17982, the comm directory for both
     * folder extras, and the nick name from the login result.
     */
    @Test
    public void datagramFromTheServerStartsCommService() throws Exception {
        loggedIn("127.0.0.1");
        teacher = new TeacherServer();
        Intent started = discover(5000);
        assertNotNull(started);
        assertEquals("com.zalvobex.launcher.service.CommService", started.getAction());
        assertEquals("127.0.0.1", started.getStringExtra("server"));
        assertEquals(17982, started.getIntExtra("socketPort", 0));
        String comm = StoragePaths.getCommDir().getAbsolutePath();
        assertEquals(comm, started.getStringExtra("folderPath"));
        assertEquals(comm, started.getStringExtra("dcfResPath"));
        assertEquals("pupil1", started.getStringExtra("nickName"));
        assertEquals(activity.getString(R.string.udp_status_server_found), status());
    }

    @Test
    public void serverIpAdmitsOnlyThatSenderAndNoneAdmitsAny() throws Exception {
        teacher = new TeacherServer();
        // A thread-safe list is used because the listener callbacks and this loop may run on
        // different threads.
        List<String> found = new CopyOnWriteArrayList<>();
        DeviceDiscovery.Listener listener = new DeviceDiscovery.Listener() {
            public void onDiscoveryTimeout() {}
            public void onDeviceFound(String location, String address, String cmd, int n, long time) {
                found.add(address);
            }
            public void onServersFound(int serverNum) {}
            public void onSocketError() {}
            public void onRetryLimit() {}
        };
        for (String serverIp : new String[] {"127.0.0.9", ""}) {
            DeviceDiscovery discovery = new DeviceDiscovery((WifiManager) app.getSystemService(Context.WIFI_SERVICE), serverIp, listener);
            discovery.startDiscover("test", 5253);
            for (int i = 0; i < 20 && found.isEmpty(); i++) {
                teacher.announce(5253);
                Thread.sleep(50);
            }
            discovery.stopDiscover();
            // The serverIp string is the assertion message. The expected value is true only for
            // the empty filter.
            assertEquals(serverIp, serverIp.isEmpty(), found.contains("127.0.0.1"));
        }
    }

    /**
     * A single DeviceDiscovery is started, fed and stopped twice, to show that stopDiscover leaves
     * it able to start a new round.
     */
    @Test
    public void aRoundReportsItsAnswersAndTheSameDiscoveryRunsAgainAfterAStop() throws Exception {
        teacher = new TeacherServer();
        List<String> found = new CopyOnWriteArrayList<>();
        List<Integer> counts = new CopyOnWriteArrayList<>();
        // timeouts is not cleared between rounds, because neither round may report a timeout.
        List<String> timeouts = new CopyOnWriteArrayList<>();
        DeviceDiscovery discovery = new DeviceDiscovery((WifiManager) app.getSystemService(Context.WIFI_SERVICE), "", new DeviceDiscovery.Listener() {
            public void onDiscoveryTimeout() { timeouts.add("timeout"); }
            public void onDeviceFound(String location, String address, String cmd, int n, long time) { found.add(address); }
            public void onServersFound(int serverNum) { counts.add(serverNum); }
            public void onSocketError() {}
            public void onRetryLimit() {}
        });
        for (int round = 0; round < 2; round++) {
            found.clear();
            counts.clear();
            discovery.startDiscover("test", 5253);
            for (int i = 0; i < 20 && found.isEmpty(); i++) {
                teacher.announce(5253);
                Thread.sleep(50);
            }
            assertTrue("round " + round, found.contains("127.0.0.1"));
            // the receive thread ends on its next 2-second timeout, which closes the round
            discovery.stopDiscover();
            // By the time stopDiscover returns, onServersFound must already have reported a
            // positive count for the round.
            assertTrue(counts.toString(), !counts.isEmpty() && counts.get(0) > 0);
            // Advancing the main looper clock 3 s lets any delayed callback run. The empty check
            // then proves that a stopped round is not reported as a timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertTrue(timeouts.isEmpty());
        }
    }

    @Test
    public void homeScreenFollowsTheSession() throws Exception {
        loggedIn("127.0.0.1");
        // This teacher is built with port 17982 and the nick "pupil1", so the service started from
        // the discovered intent can log in to it.
        teacher = new TeacherServer(17982, "pupil1");
        Intent started = discover(5000);
        service = Robolectric.buildService(CommService.class, started).create().startCommand(0, 1);
        assertTrue(await(() -> status().equals(activity.getString(R.string.udp_status_comm_connected))));

        // The announced file name must appear in the status text. This shows that file sends
        // during the session reach the home screen.
        teacher.sendBft(5253, 1, "<udp fn=\"late.bin\" all=\"1\"/>", new byte[0], 4096);
        assertTrue(await(() -> status().contains("late.bin")));
        teacher.drop();
        assertTrue(await(() -> status().equals(activity.getString(R.string.udp_status_comm_disconnect))));
        // The stop comes after the disconnect, so the main looper clock is advanced 3 s before the
        // stopped-service intent is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals("com.zalvobex.launcher.service.CommService", stopped.getAction());
    }
}
