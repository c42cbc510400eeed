/*
 * Drives the resources screen against a stub server. setUp writes category.xml with two sections
 * and book.json, builds a section zip on the server, and stores a half-finished download of s2 as
 * database rows plus a partial .tmp file. The DownloadService is created but never started by the
 * framework. startService() and handStop() take the intents the activity records and pass them to
 * onStartCommand by hand. The tests cover activation input checks, resume with unzip and delete, a
 * corrupt zip, and a server error followed by pause and delete.
 */
package com.raldelio.yiguanmap.activity.resource;

import static com.raldelio.yiguanmap.ServerRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.raldelio.stubserver.AppServer;
import com.raldelio.yiguanmap.R;
import com.raldelio.yiguanmap.ServerRule;
import com.raldelio.yiguanmap.activity.user.UserCenterActivity;
import com.raldelio.yiguanmap.config.ServerUrls;
import com.raldelio.yiguanmap.download.DownloadDao;
import com.raldelio.yiguanmap.download.DownloadDbHelper;
import com.raldelio.yiguanmap.download.DownloadService;
import com.raldelio.yiguanmap.download.FileInfo;
import com.raldelio.yiguanmap.download.ThreadInfo;
import com.raldelio.yiguanmap.util.GeneralUtils;

import net.sqlcipher.database.SQLiteDatabase;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The resources screen over category.xml, activation, and DownloadService. */
@RunWith(RobolectricTestRunner.class)
public class ResourceDownloadTest {
    /**
     * The rule starts and resets the stub server before each test and stops it after.
     */
    @Rule public ServerRule server = new ServerRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final String root = GeneralUtils.getDataRootPath(app);
    /**
     * Filled from a Random seeded with 7, so the zip content is the same in every run.
     */
    private final byte[] data = new byte[80000];
    private File zip, tmp;
    private int half;
    private ResourceManageActivity a;
    private DownloadService service;

    @Before
    public void setUp() throws Exception {
        write(root + "basic/category.xml", "<category><chapter id=\"c1\" name=\"第一章\">"
                + "<section id=\"s1\" name=\"第一节\" size=\"1MB\"/><section id=\"s2\" name=\"第二节\" size=\"80KB\"/>"
                + "</chapter></category>");
        write(root + "basic/book/book.json", "[{\"id\":\"s1\",\"name\":\"第一节\",\"pic\":\"1.png\",\"productID\":\"P1\"},"
                + "{\"id\":\"s2\",\"name\":\"第二节\",\"pic\":\"2.png\",\"productID\":\"P2\"}]");
        // the server's section zip
        AppServer.resourceDir = Files.createTempDirectory("zips").toFile();
        zip = new File(AppServer.resourceDir, "s2.zip");
        new Random(7).nextBytes(data);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("text/a.txt"));
            out.write("hello".getBytes());
            out.putNextEntry(new ZipEntry("data.bin"));
            out.write(data);
        }
        // s2: a stored half download (rows through the app's DAO, plus the partial .tmp)
        half = (int) (zip.length() + 1) / 2;
        FileInfo f = new FileInfo();
        f.id = "s2";
        f.url = ServerUrls.resourceUrl + "s2.zip";
        f.length = zip.length();
        f.progress = half;
        SQLiteDatabase db = DownloadDbHelper.getInstance().getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
        // Both tables are emptied first, so each test starts with exactly one file row and one
        // thread row for s2.
        DownloadDao.getInstance().delete(db, "t_file", null, null);
        DownloadDao.getInstance().delete(db, "t_thread", null, null);
        DownloadDao.getInstance().insert(db, "t_file", f.toContentValues());
        DownloadDao.getInstance().insert(db, "t_thread", new ThreadInfo(0, "s2", half, f.length).toContentValues());
        db.close();
        tmp = new File(DownloadService.downloadPath + "s2.zip.tmp");
        tmp.getParentFile().mkdirs();
        Files.write(tmp.toPath(), Arrays.copyOf(Files.readAllBytes(zip.toPath()), half));
        // Only onCreate runs. Start and stop commands come later through the helpers.
        service = Robolectric.buildService(DownloadService.class).create().get();
    }

    @After
    public void tearDown() throws Exception {
        // Resets the slowdown set by the pause test, then waits for download threads so none
        // outlives its test.
        AppServer.chunkDelayMs = 0;
        joinDownloads();
    }

    @Test
    public void activationIsRefusedBeforeAnyDownload() {
        // the activation is bound to a device id; the emulated device has none of its own
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev01");
        UserCenterActivity uc = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        click(uc, R.id.panel_resource);
        a = Robolectric.buildActivity(ResourceManageActivity.class, nextStarted(uc)).setup().get();
        ShadowLooper.idleMainLooper();
        // s1 has never been downloaded, and s2 shows the paused state from setUp's stored rows, at
        // 50%.
        assertEquals("未下载", listState(0));
        assertEquals("已暂停", listState(1));
        assertEquals(1, downloads().getExpandableListAdapter().getChildrenCount(0));
        assertEquals("已暂停 50%", downloadState());

        listRow(0).findViewById(R.id.iv_download).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog d = ShadowDialog.getLatestDialog();
        TextView code = d.findViewById(R.id.et_activate_code);
        int requests = AppServer.requests.get();
        // Both cases fail input checks: an empty code, and a 7-character code when 8 are required.
        String[][] cases = {{"", "激活码不能为空！"}, {"abcdefg", "请输入8位数的激活码！"}};
        for (String[] c : cases) {
            code.setText(c[0]);
            d.findViewById(R.id.btn_ok).performClick();
            assertEquals(c[1], ShadowToast.getTextOfLatestToast());
        }
        // The request count is unchanged, so the failed checks stopped before any network call.
        assertEquals(requests, AppServer.requests.get());
        code.setText("abcdefgh");
        d.findViewById(R.id.btn_ok).performClick();
        waitForToast("激活码无效，激活服务不可用");
        // After the server refuses the 8-character code, the dialog stays open and no download
        // service is started.
        assertTrue(d.isShowing());
        assertNull(shadowOf(a).getNextStartedService());
        assertEquals("未下载", listState(0));
    }

    @Test
    public void storedPartialDownloadResumesUnzipsAndIsDeleted() throws Exception {
        // the scan's download prompt opens the screen with the section's BookID
        a = Robolectric.buildActivity(ResourceManageActivity.class,
                new Intent(app, ResourceManageActivity.class).putExtra("BookID", "s2")).setup().get();
        // Runs main-looper tasks posted up to 600 ms ahead before the non-WIFI prompt is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        startService();

        List<String> seen = new ArrayList<>();
        long end = System.currentTimeMillis() + 10000;
        // Runs main-looper tasks one at a time, sleeping when idle, until s2 shows downloaded or
        // 10 seconds pass. Each distinct download-row state is recorded, with the progress bar
        // value appended while downloading, e.g. "下载中 62%|62".
        while (!"已下载".equals(listState(1)) && System.currentTimeMillis() < end) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
            else shadowOf(Looper.getMainLooper()).runOneTask();
            if (downloads().getExpandableListAdapter().getChildrenCount(0) == 1) {
                String s = downloadState();
                if (s.startsWith("下载中")) s += "|" + ((ProgressBar) downloadRow().findViewById(R.id.pb_download)).getProgress();
                if (seen.isEmpty() || !s.equals(seen.get(seen.size() - 1))) seen.add(s);
            }
        }
        assertEquals("已下载", listState(1));
        String first = seen.stream().filter(s -> s.startsWith("下载中")).findFirst().get();
        int percent = Integer.parseInt(first.replaceAll("下载中 (\\d+)%\\|\\d+", "$1"));
        // The first downloading state must be above 50% with the bar matching the text. This shows
        // the transfer resumed from the stored half rather than from 0.
        assertTrue(first, percent > 50 && first.endsWith("|" + percent));
        assertTrue(seen.toString(), seen.contains("正在解压缩"));
        View done = downloads().getExpandableListAdapter().getChildView(1, 0, true, null, downloads());
        assertEquals("第二节", ((TextView) done.findViewById(R.id.tv_name)).getText().toString());
        // The extracted data.bin must equal the random bytes, and the downloaded zip must be gone
        // from the download folder.
        assertArrayEquals(data, Files.readAllBytes(new File(root + "s2/data.bin").toPath()));
        assertFalse(new File(DownloadService.downloadPath + "s2.zip").exists());
        assertEquals("第二节 下载完成", ShadowToast.getTextOfLatestToast());

        // delete, from the confirm dialog of the finished row
        done.findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        handStop();
        ShadowLooper.idleMainLooper();
        assertEquals("未下载", listState(1));
        // The confirmed delete clears both tables and removes the extracted folder.
        assertEquals(0, rows("t_file") + rows("t_thread"));
        assertFalse(new File(root + "s2").exists());
    }

    @Test
    public void zipThatDoesNotUnzipKeepsTheDataItHad() throws Exception {
        write(root + "s2/old.txt", "old");
        byte[] junk = new byte[(int) zip.length()];
        new Random(8).nextBytes(junk);
        // The .tmp still holds the real zip's first half. The resumed second half now comes from
        // random bytes, so the finished file cannot be unzipped.
        Files.write(zip.toPath(), junk); // the rest of the stored half download is no zip
        a = Robolectric.buildActivity(ResourceManageActivity.class,
                new Intent(app, ResourceManageActivity.class).putExtra("BookID", "s2")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        startService();
        waitFor(() -> "未知错误".equals(listState(1)));
        assertEquals("解压失败", ShadowToast.getTextOfLatestToast());
        // The failed unzip leaves the earlier extracted file in place.
        assertTrue(new File(root + "s2/old.txt").exists());
    }

    @Test
    public void serverErrorThenPauseKeepsRowsThenDelete() throws Exception {
        a = Robolectric.buildActivity(ResourceManageActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        // the server has lost the zip
        File hidden = new File(zip.getPath() + ".x");
        // Renaming the zip away makes the server fail this section's request.
        assertTrue(zip.renameTo(hidden));
        downloadRow().findViewById(R.id.iv_download).performClick();
        startService();
        waitFor(() -> "未知错误".equals(downloadState()));
        assertEquals("未知错误", listState(1));

        assertTrue(hidden.renameTo(zip));
        // A 200 ms delay per chunk keeps the download running long enough to pause it mid-way.
        AppServer.chunkDelayMs = 200;
        downloadRow().findViewById(R.id.iv_download).performClick();
        startService();
        waitFor(() -> downloadState().startsWith("下载中"));
        // "下载中 " is four characters, so this keeps "NN%". The paused text must reuse it unchanged.
        String percent = downloadState().substring(4);
        downloadRow().findViewById(R.id.iv_download).performClick(); // pause
        assertEquals("已暂停 " + percent, downloadState());
        handStop();
        joinDownloads();
        ShadowLooper.idleMainLooper();
        assertTrue(downloadState(), downloadState().startsWith("已暂停"));
        long progress = stored("select progress from t_file where id = ?", "s2");
        // Once the threads finish, the stored progress lies between the half point and the full
        // length, and it equals the thread position and the .tmp size.
        assertTrue(progress > half && progress < zip.length());
        assertEquals(progress, stored("select position from t_thread where fileId = ?", "s2"));
        assertEquals(progress, tmp.length());

        // delete, from the bottom sheet of the paused row
        downloadRow().findViewById(R.id.tv_name).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_download_delete).performClick();
        handStop();
        ShadowLooper.idleMainLooper();
        assertEquals("未下载", listState(1));
        assertEquals(0, rows("t_file") + rows("t_thread"));
        // The delete from the bottom sheet clears both tables and removes the partial file.
        assertFalse(tmp.exists());
    }

    // ---- helpers

    /** Confirms the non-WIFI prompt and hands the app's start intent to the service. */
    private void startService() {
        // Waits until the non-WIFI prompt is showing, confirms it, then takes the start intent the
        // activity recorded.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent start = shadowOf(a).getNextStartedService();
        assertEquals("action_download_start", start.getAction());
        // Start ids 1 here and 2 in handStop separate the two command kinds.
        service.onStartCommand(start, 0, 1);
    }

    private void handStop() {
        // Takes the next recorded service intent, which must be the stop the activity sent on
        // pause or delete.
        Intent stop = shadowOf(a).getNextStartedService();
        assertEquals("action_download_stop", stop.getAction());
        service.onStartCommand(stop, 0, 2);
    }

    private static void joinDownloads() throws InterruptedException {
        // Download threads are recognised only by the "download " name prefix. Each one gets up to
        // 10 seconds.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getName().startsWith("download ")) t.join(10000);
        }
    }

    private ExpandableListView downloads() {
        return a.findViewById(R.id.elv_download);
    }

    private View listRow(int child) {
        ExpandableListView l = a.findViewById(R.id.elv_resource);
        // The adapter builds a new row with no view to recycle, so the text reflects the current
        // data rather than a stale view.
        return l.getExpandableListAdapter().getChildView(0, child, false, null, l);
    }

    private String listState(int child) {
        return ((TextView) listRow(child).findViewById(R.id.tv_download_state)).getText().toString();
    }

    private View downloadRow() {
        return downloads().getExpandableListAdapter().getChildView(0, 0, false, null, downloads());
    }

    private String downloadState() {
        return ((TextView) downloadRow().findViewById(R.id.tv_download_state)).getText().toString();
    }

    private long stored(String sql, String... args) {
        SQLiteDatabase db = DownloadDbHelper.getInstance().getWritableDatabase(DownloadDbHelper.DB_PASSWORD);
        try (Cursor c = DownloadDao.getInstance().query(db, sql, args)) {
            // Returns the first column of the first row, or -1 when the query returns no rows. The
            // database is closed on every call.
            return c.moveToFirst() ? c.getLong(0) : -1;
        } finally {
            db.close();
        }
    }

    private long rows(String table) {
        // The table name is joined into the SQL, so only fixed table names are passed.
        return stored("select count(*) from " + table);
    }

    private static void write(String path, String text) throws Exception {
        // Creates parent folders and writes the text as UTF-8, replacing any existing file.
        new File(path).getParentFile().mkdirs();
        Files.write(new File(path).toPath(), text.getBytes("UTF-8"));
    }
}
