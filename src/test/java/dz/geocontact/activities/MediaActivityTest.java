/*
 * Tests the media screen against the local server: listing the files in geocontact/media on
 * external storage, choosing a server file, downloading it, opening it and deleting another. The
 * test plays the download manager: it copies the queued request's address to its destination, then
 * broadcasts the completion. The second test checks that downloadMedia refuses names that lead out
 * of the media folder, returning -1 and queueing nothing. Each test starts its own server, and the
 * After method stops it.
 */
package dz.geocontact.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.ActionMenuItemView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import dz.geocontact.R;
import dz.geocontact.TestServer;
import server.Server;

@RunWith(RobolectricTestRunner.class)
public class MediaActivityTest {

	private Server server;

	@After
	public void stop() {
		server.stop();
	}

	@Test
	public void mediaAreListedOneIsDownloadedFromTheServerOpenedAndOneDeleted() throws Exception {
		server = TestServer.start();
		TestServer.signIn(server, "agent", "agent-pass");
		// The screen lists this folder; a 2048-byte file ending in .pdf must give one row with the
		// PDF icon.
		File media = new File(Environment.getExternalStorageDirectory(), "geocontact/media");
		media.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(media, "notice.pdf"))) {
			out.write(new byte[2048]);
		}

		MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().visible().get();
		ListView list = (ListView) activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("notice.pdf", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
		assertEquals(R.drawable.icon_pdf, shadowOf(((ImageView) row.findViewById(R.id.file_icon)).getDrawable()).getCreatedFromResId());

		// The action bar item asks the server for its media list; the wait ends once the choice
		// dialog shows.
		findMenuItem(activity.getWindow().getDecorView()).performClick();
		TestServer.until(() -> ShadowDialog.getLatestDialog() != null);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView offered = choice.getListView();
		assertEquals(1, offered.getAdapter().getCount());
		// The sample data offers a single file.
		assertEquals("tarifs.txt", offered.getAdapter().getItem(0));
		offered.performItemClick(offered.getAdapter().getView(0, null, offered), 0, 0);
		choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		// The download manager's part: fetch the request's address into its destination, then tell the app.
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		assertEquals(1, shadowOf(manager).getRequestCount());
		// The shadow assigns the request ids, so they are scanned from 0; the count check above
		// ensures one exists and the loop ends.
		long id = 0;
		while (shadowOf(manager).getRequest(id) == null) {
			id++;
		}
		DownloadManager.Request request = shadowOf(manager).getRequest(id);
		// Fetches the address from the test server and replaces anything already at the
		// destination.
		try (InputStream in = new URL(shadowOf(request).getUri().toString()).openStream()) {
			Files.copy(in, new File(shadowOf(request).getDestination().getPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		shadowOf(request).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		// The completion broadcast carries the request's id; idling lets the screen's receiver run
		// and the list now holds two files.
		activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, list.getAdapter().getCount());
		assertTrue(new File(media, "tarifs.txt").length() > 0);

		// The order of the two rows is not fixed, so the index of tarifs.txt is found and 1 - txt
		// is the other row.
		int txt = ((File) list.getAdapter().getItem(0)).getName().equals("tarifs.txt") ? 0 : 1;
		list.performItemClick(null, txt, 0);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals("text/plain", open.getType());

		// The delete icon of the notice.pdf row asks for confirmation, and the positive button
		// deletes the file.
		list.getAdapter().getView(1 - txt, null, list).findViewById(R.id.del_media).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(media, "notice.pdf").exists());
		assertEquals(1, list.getAdapter().getCount());
	}

	@Test
	public void aServerNameOutsideTheMediaFolderIsNotDownloaded() throws Exception {
		server = TestServer.start();
		MediaActivity activity = Robolectric.buildActivity(MediaActivity.class).setup().get();
		DownloadManager manager = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		// A parent step out of the folder and a sibling folder whose name only starts like media
		// are both refused.
		assertEquals(-1, activity.downloadMedia(activity, "../geocontact.apk", 1L));
		assertEquals(-1, activity.downloadMedia(activity, "../mediaX/a.txt", 1L));
		assertEquals(0, shadowOf(manager).getRequestCount());
		assertTrue(activity.downloadMedia(activity, "tarifs.txt", 1L) >= 0);
	}

	/**
	 * Depth-first search for the first ActionMenuItemView under view, or null if there is none.
	 */
	private static View findMenuItem(View view) {
		if (view instanceof ActionMenuItemView) {
			return view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = findMenuItem(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
