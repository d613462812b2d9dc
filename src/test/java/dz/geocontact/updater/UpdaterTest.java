/*
 * Checks the app's self-update flow against the test server. CheckApkService posts notification
 * 2325285 when the server offers a version newer than the installed version code, and a boot
 * broadcast starts that check. DownloadApkService queues a DownloadManager request for
 * /apk/download and stores its id in preferences. On DOWNLOAD_COMPLETE for that id,
 * CompleteDownloadReciever opens the package installer only when the download succeeded and the
 * archive's signature matches the installed one. The server is started by the test or lazily by
 * download, so tearDown stops it only if it was set.
 */
package dz.geocontact.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import dz.geocontact.TestServer;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class UpdaterTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private Server server;

	@After
	public void tearDown() {
		if (server != null) {
			server.stop();
		}
	}

	private NotificationManager notifications() {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void check() throws Exception {
		// The intent service is built without a worker thread, so onHandleIntent is called on a
		// background thread, as an IntentService would run it.
		CheckApkService service = Robolectric.buildIntentService(CheckApkService.class, new Intent()).create().get();
		TestServer.inBackground(() -> {
			service.onHandleIntent(new Intent());
			return null;
		});
	}

	@Test
	public void newerVersionOnServerPostsTheNotification() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "agent", "agent-pass");
		check();
		assertNotNull(shadowOf(notifications()).getNotification(2325285));
	}

	@Test
	public void currentVersionPostsNone() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "agent", "agent-pass");
		// Raising the installed version code to 2 leaves the check with no newer version, so
		// nothing is posted.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
		check();
		assertNull(shadowOf(notifications()).getNotification(2325285));
	}

	@Test
	public void bootStartsTheCheck() {
		// Drains the services started during app creation, so the next one read is the one the
		// boot broadcast starts.
		while (shadowOf(app).getNextStartedService() != null) {
			// the services started with the app
		}
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Idling the main looper delivers the broadcast to its receivers.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(CheckApkService.class.getName(), started.getComponent().getClassName());
	}

	/** Downloads, marks the download with status and sends DOWNLOAD_COMPLETE; the started activity or null. */
	private Intent download(int status, Signature archiveSignature) throws Exception {
		// Started only once, so the two download calls in one test share a server.
		if (server == null) {
			server = TestServer.start();
		}
		// handleIntent runs the service's work synchronously, which queues the download request
		// and stores its id.
		Robolectric.buildIntentService(DownloadApkService.class, new Intent()).create().handleIntent();
		DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
		long id = app.getSharedPreferences(CompleteDownloadReciever.PREFERENCE_NAME, Context.MODE_PRIVATE)
				.getLong(CompleteDownloadReciever.KEY_NAME_DOWNLOAD_ID, -1);
		assertEquals("http://127.0.0.1:" + server.port() + "/apk/download", shadowOf(shadowOf(dm).getRequest(id)).getUri().toString());
		// The status set here is what the completion receiver finds when it queries this download.
		shadowOf(shadowOf(dm).getRequest(id)).setStatus(status);
		File apk = new File(Environment.getExternalStorageDirectory(), "Download/geocontact.apk");
		apk.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(apk)) {
			out.write("apk".getBytes());
		}
		// Robolectric parses no archive: the archive's package and signature are registered for its path.
		PackageInfo archive = new PackageInfo();
		archive.packageName = app.getPackageName();
		archive.signatures = new Signature[] { archiveSignature };
		shadowOf(app.getPackageManager()).setPackageArchiveInfo(apk.getAbsolutePath(), archive);
		// The installed package's signature is fixed to "0102", so an archive signed "0102"
		// matches and one signed "0a0b" does not.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
				new Signature[] { new Signature("0102") };
		app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		// Returns null when the receiver started no activity.
		return shadowOf(app).getNextStartedActivity();
	}

	@Test
	public void completedDownloadOfMatchingPackageOpensTheInstaller() throws Exception {
		Intent install = download(DownloadManager.STATUS_SUCCESSFUL, new Signature("0102"));
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The installer is opened with ACTION_VIEW and the package-archive MIME type on the
		// downloaded file's path.
		assertEquals("application/vnd.android.package-archive", install.getType());
		assertEquals(new File(Environment.getExternalStorageDirectory(), "Download/geocontact.apk").getAbsolutePath(),
				install.getData().getPath());
	}

	@Test
	public void failedDownloadOrForeignSignatureOpensNothing() throws Exception {
		assertNull(download(DownloadManager.STATUS_FAILED, new Signature("0102")));
		// The second call reuses the server, and the first call's null result shows that no
		// pending activity is left to be read here.
		assertNull(download(DownloadManager.STATUS_SUCCESSFUL, new Signature("0a0b")));
	}
}
