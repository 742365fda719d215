/*
 * Robolectric tests that start CommService with the extras MainActivity gives it and drive a
 * TeacherServer on its port. The service's broadcasts on the BOARDCAST action are collected by a
 * receiver registered in setUp. Broadcasts with msgType 1 carry a statusCode, and those with
 * msgType 2 carry fileName, fileProgress and filePath. The tests cover the login frame, pushed
 * packages and files written to the comm directory, teacher file sends filtered by the tablet's
 * Wi-Fi address, a dropped link, frames that must be consumed to their exact length, a folder that
 * cannot be written, and pictures saved as socket.ft.
 */
package com.zalvobex.launcher.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.zalvobex.launcher.util.StoragePaths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.Predicate;

import stubs.TeacherServer;

/** CommService started with the extras MainActivity gives it, linked to the teacher stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommServiceTest {
    /**
     * The action is passed to the service as the BoardcastString extra, and the receiver listens
     * for the same string.
     */
    private static final String BOARDCAST = "com.zalvobex.launcher.service.boardcast";
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The receiver fills this list while await idles the main looper, and await reads it on the
     * same test thread.
     */
    private final List<Intent> received = new ArrayList<>();
    private TeacherServer teacher;
    private ServiceController<CommService> service;
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Tests that start the service with nick "pupil1" get status 1 after login, while
        // "stranger" gets status 2.
        teacher = new TeacherServer("pupil1");
        folder = StoragePaths.getCommDir();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, new IntentFilter(BOARDCAST));
    }

    @After
    public void tearDown() throws Exception {
        if (service != null) {
            service.destroy();
        }
        teacher.close();
    }

    /**
     * Builds, creates and starts the service with the teacher's port and the current folder. A
     * test can change folder before calling this, as the unwritable-folder test does.
     */
    private CommService start(String nick) {
        Intent intent = new Intent("com.zalvobex.launcher.service.CommService")
                .putExtra("BoardcastString", BOARDCAST).putExtra("folderPath", folder.getAbsolutePath())
                .putExtra("dcfResPath", folder.getAbsolutePath()).putExtra("server", "127.0.0.1")
                .putExtra("socketPort", teacher.port()).putExtra("nickName", nick)
                .putExtra("realName", "Pupil One").putExtra("password", "pw").putExtra("uid", "u1");
        service = Robolectric.buildService(CommService.class, intent).create().startCommand(0, 1);
        return service.get();
    }

    /**
     * Polls for 5 s, idling the main looper and scanning every broadcast received so far. A match
     * that arrived before the call still counts. Returns null on timeout, which callers turn into
     * a failure with assertNotNull.
     */
    private Intent await(Predicate<Intent> p) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent i : received) {
                if (p.test(i)) return i;
            }
            Thread.sleep(10);
        }
        return null;
    }

    private Intent awaitStatus(int status) throws InterruptedException {
        return await(i -> i.getIntExtra("msgType", 0) == 1 && i.getIntExtra("statusCode", 0) == status);
    }

    /**
     * A file counts as done only when a msgType 2 broadcast with progress 100 names it.
     */
    private Intent awaitDone(String name) throws InterruptedException {
        return await(i -> i.getIntExtra("msgType", 0) == 2 && i.getIntExtra("fileProgress", -1) == 100
                && name.equals(i.getStringExtra("fileName")));
    }

    /**
     * Returns the file's progress values in arrival order. Tests check that the first is 0 and
     * that nothing at all arrived for a filtered file.
     */
    private List<Integer> progressOf(String name) {
        List<Integer> l = new ArrayList<>();
        for (Intent i : received) {
            if (i.getIntExtra("msgType", 0) == 2 && name.equals(i.getStringExtra("fileName")))
                l.add(i.getIntExtra("fileProgress", -1));
        }
        return l;
    }

    private static byte[] bytes(int n) {
        byte[] b = new byte[n];
        // Seeding with the length makes each size's content fixed from run to run.
        new Random(n).nextBytes(b);
        return b;
    }

    private static byte[] read(File f) throws Exception {
        return Files.readAllBytes(f.toPath());
    }

    @Test
    public void loginGivesStatus1() throws Exception {
        start("pupil1");
        TeacherServer.Frame login = teacher.expect(TeacherServer.LOGIN, 5000);
        assertNotNull(login);
        assertTrue(login.text(), login.text().startsWith("<usr nick=\"pupil1\" real=\"Pupil One\" uid=\"u1\" pass=\"pw\""));
        assertNotNull(awaitStatus(1));
    }

    @Test
    public void pushedFilesArriveWholeWithProgressTo100() throws Exception {
        start("pupil1");
        assertNotNull(awaitStatus(1));
        byte[] pkg = bytes(20000);
        teacher.pushPackage(pkg);
        File f = new File(folder, "socket.dis");
        // socket.dis is written without a broadcast, so the file is polled until it reaches the
        // package length or 5 s pass.
        long end = System.currentTimeMillis() + 5000;
        while (f.length() < pkg.length && System.currentTimeMillis() < end) Thread.sleep(10);
        assertArrayEquals(pkg, read(f));
        byte[] doc = bytes(40000);
        teacher.pushFile(25, 8, "lesson.txt", doc);
        Intent done = awaitDone("lesson.txt");
        assertNotNull(done);
        assertArrayEquals(doc, read(new File(done.getStringExtra("filePath"))));
        List<Integer> p = progressOf("lesson.txt");
        assertEquals(0, (int) p.get(0));
        assertTrue(p.toString(), p.size() > 2);
        // After the file is done, the service must send a frame of type 21513 back to the teacher.
        assertNotNull(teacher.expect(21513, 5000));
    }

    @Test
    public void bftSendsReachOnlyTheTabletsTheyName() throws Exception {
        WifiManager wm = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wm.getConnectionInfo();
        // The tablet's Wi-Fi address is set before the service starts, so the ip fields in the
        // later sends are matched against 192.168.5.10.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.5.10"));
        shadowOf(wm).setConnectionInfo(info);
        start("pupil1");
        assertNotNull(awaitStatus(1));
        byte[] apk = bytes(10000);
        teacher.sendBft(5253, 1, "<udp fn=\"tool.apk\" act=\"1\" all=\"1\"/>", apk, 4096);
        Intent done = awaitDone("tool.apk");
        assertNotNull(done);
        // act="1" in the header comes back as the done broadcast's action extra.
        assertEquals("1", done.getStringExtra("action"));
        assertArrayEquals(apk, read(new File(done.getStringExtra("filePath"))));
        assertNotNull(teacher.expect(21518, 5000));

        // other.bin's ip field does not name this tablet. Because it is sent before mine.tmp, once
        // mine.tmp is done other.bin must already have been handled, and it left no progress and
        // no file.
        teacher.sendBft(5253, 2, "<udp fn=\"other.bin\" ip=\"5{011012}\"/>", bytes(100), 4096);
        teacher.sendBft(5253, 3, "<udp fn=\"mine.tmp\" ip=\"7{010};5{009010}\" act=\"5\" Ext=\"{AB-CD}\"/>", bytes(100), 4096);
        done = awaitDone("mine.tmp");
        // Ext "{AB-CD}" becomes "ABCD.dcf": the braces and dash are dropped and ".dcf" is added.
        assertEquals("ABCD.dcf", done.getStringExtra("dcfExt"));
        assertTrue(progressOf("other.bin").isEmpty());
        assertFalse(new File(folder, "other.bin").exists());
    }

    @Test
    public void droppedConnectionGivesStatus4() throws Exception {
        CommService s = start("pupil1");
        assertNotNull(awaitStatus(1));
        teacher.drop();
        assertNotNull(awaitStatus(4));
        // After the link drops, the service reports status 4 and stops itself.
        assertTrue(shadowOf(s).isStoppedBySelf());
    }

    @Test
    public void refusedLoginThenShortBrowseFrameLeavesTheNextFrameIntact() throws Exception {
        start("stranger");
        assertNotNull(awaitStatus(2));
        // The feedback frame follows straight after the 21201 frame. Status 1 only arrives if the
        // service consumes the first frame to exactly its end and then reads the second frame
        // cleanly.
        teacher.send(TeacherServer.frame(21201, 1, 2), TeacherServer.frame(TeacherServer.SITUATION_FEEDBACK, 1, 0));
        assertNotNull(awaitStatus(1));
    }

    @Test
    public void keepAliveWithAFieldLeavesTheNextFrameIntact() throws Exception {
        start("stranger");
        assertNotNull(awaitStatus(2));
        // The same check for a 21202 frame carrying one field: it must be consumed whole for the
        // feedback frame behind it to give status 1.
        teacher.send(TeacherServer.frame(21202, 1), TeacherServer.frame(TeacherServer.SITUATION_FEEDBACK, 1, 0));
        assertNotNull(awaitStatus(1));
    }

    @Test
    public void fileThatCannotBeWrittenFailsAndLaterFilesArrive() throws Exception {
        // The service gets a folder that does not exist yet, so writing the first file fails with
        // status 6.
        folder = new File(folder, "missing");
        start("pupil1");
        assertNotNull(awaitStatus(1));
        teacher.pushFile(25, 8, "lost.txt", bytes(5000));
        assertNotNull(awaitStatus(6));
        // mkdirs returning true also shows the service did not create the folder itself. Files
        // sent after it exists arrive whole.
        assertTrue(folder.mkdirs());
        byte[] doc = bytes(3000);
        teacher.pushFile(25, 8, "after.txt", doc);
        Intent done = awaitDone("after.txt");
        assertNotNull(done);
        assertArrayEquals(doc, read(new File(done.getStringExtra("filePath"))));
    }

    @Test
    public void pictureIsSavedAndLaterFramesStillParse() throws Exception {
        start("pupil1");
        assertNotNull(awaitStatus(1));
        byte[] pic = bytes(3000);
        // Type 1, subtype 4 with no name is stored as socket.ft. A whole text file arriving after
        // it shows the picture frame was consumed to its exact end.
        teacher.pushFile(1, 4, "", pic);
        byte[] doc = bytes(5000);
        teacher.pushFile(25, 8, "after.txt", doc);
        Intent done = awaitDone("after.txt");
        assertNotNull(done);
        assertArrayEquals(doc, read(new File(done.getStringExtra("filePath"))));
        assertArrayEquals(pic, read(new File(folder, "socket.ft")));
    }
}
