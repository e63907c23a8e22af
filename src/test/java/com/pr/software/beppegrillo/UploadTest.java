/*
 * Drives database uploads against a MockFtpServer fake server on port 21, which each test starts
 * with its own password and root permissions and the @After method stops. The main path goes
 * through the API's uploadDatabase(), and the test records the observer's callbacks in mHeard to
 * check their order. The error path builds an FtpUploadExecutor directly and records the message
 * passed to onError(). Tests wait for these callbacks with idleUntil() because the upload finishes
 * asynchronously.
 */
package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pr.software.beppegrillo.api.BeppeApi;
import com.pr.software.beppegrillo.asyncFramework.FtpUploadExecutor;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.DirectoryEntry;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;

/** Job 10: the database is uploaded by FTP into a folder named after the device id. */
public class UploadTest extends AppTestBase {

	private FakeFtpServer mServer;
	/**
	 * Records "started" and "completed" in the order the observer is called, so a test can compare
	 * the whole sequence.
	 */
	private final List<String> mHeard = new ArrayList<String>();
	private final BeppeApi.IBeppeApiObserver mObserver = new BeppeApi.IBeppeApiObserver() {
		@Override
		public void onRequestStarted() {
			mHeard.add("started");
		}

		@Override
		public void onRequestCompleted() {
			mHeard.add("completed");
		}
	};

	private UnixFakeFileSystem startFtpServer() {
		// By default the root is writable by all, so uploads may create the device's folder.
		return startFtpServer("<FTP_PASSWORD>", "rwxrwxrwx");
	}

	private UnixFakeFileSystem startFtpServer(String password, String rootPermissions) {
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		DirectoryEntry root = new DirectoryEntry("/");
		root.setPermissionsFromString(rootPermissions);
		files.add(root);
		mServer = new FakeFtpServer();
		mServer.setServerControlPort(21);
		mServer.addUserAccount(new UserAccount("<FTP_USER>", password, "/"));
		mServer.setFileSystem(files);
		mServer.start();
		return files;
	}

	@After
	public void stopFtpServer() {
		// Tests that start no server leave this null.
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void theDatabaseIsUploadedIntoTheDevicesFolder() throws Exception {
		UnixFakeFileSystem files = startFtpServer();
		// The query touches the database, so the file being uploaded is present.
		queryPosts(null).close();
		long before = System.currentTimeMillis();

		assertTrue(BeppeApp.getApi().uploadDatabase(mObserver));
		// The call is refused while the first upload is still running.
		assertFalse("a second upload waits for the first", BeppeApp.getApi().uploadDatabase(mObserver));
		idleUntil("the upload", () -> mHeard.contains("completed"));

		assertEquals("[started, completed]", mHeard.toString());
		String folder = "/" + BeppeSharedPreferences.getID();
		List<?> uploaded = files.listNames(folder);
		assertEquals(1, uploaded.size());
		String name = (String) uploaded.get(0);
		assertTrue(name, name.matches("ROBOLECTRIC\\[\\d+\\]\\.sqlite"));
		// Stripping every non-digit from a name such as "ROBOLECTRIC[1700000000000].sqlite" leaves
		// the millisecond timestamp, which must fall within the test's run.
		long time = Long.parseLong(name.replaceAll("\\D", ""));
		assertTrue(time >= before && time <= System.currentTimeMillis());
		FileEntry file = (FileEntry) files.getEntry(folder + "/" + name);
		// The size on the server matching the local database file shows the whole file was sent.
		assertEquals(app().getDatabasePath("BEPPE_DB_1.db").length(), file.getSize());
	}

	@Test
	public void aRefusedLoginOrFileEndsTheUploadInAnError() throws Exception {
		startFtpServer("another password", "rwxrwxrwx");
		assertEquals("FTP login refused", upload());
		// The old server must be stopped first because the new one binds the same port.
		mServer.stop();
		// A read-only root lets the login succeed but refuses the file; the error then names the
		// key, "db.sqlite", rather than the local path.
		startFtpServer("<FTP_PASSWORD>", "r-xr-xr-x");
		assertEquals("FTP upload refused: db.sqlite", upload());
	}

	private String upload() throws Exception {
		final List<String> ends = new ArrayList<String>();
		HashMap<String, File> files = new HashMap<String, File>();
		files.put("db.sqlite", app().getDatabasePath("BEPPE_DB_1.db"));
		queryPosts(null).close();
		new FtpUploadExecutor(BeppeApp.getApi(), files) {
			@Override
			public void onComplete() {
				ends.add("completed");
			}

			@Override
			public void onError(Exception e) {
				ends.add(e.getMessage());
			}
		}.start();
		idleUntil("the upload's end", () -> !ends.isEmpty());
		// Only the first end is returned; the list is filled by whichever callback the executor
		// calls.
		return ends.get(0);
	}

	@Test
	public void aFailedConnectionStillCompletesAndAllowsTheNextUpload() throws Exception {
		queryPosts(null).close();
		assertTrue(BeppeApp.getApi().uploadDatabase(mObserver));
		idleUntil("the failure", () -> mHeard.contains("completed"));
		// A null observer is accepted, and the call returning true shows the failed upload no
		// longer blocks a new one.
		assertTrue(BeppeApp.getApi().uploadDatabase(null));
	}
}
