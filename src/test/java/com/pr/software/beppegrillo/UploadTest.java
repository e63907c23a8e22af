package com.pr.software.beppegrillo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pr.software.beppegrillo.api.BeppeApi;

import java.util.ArrayList;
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
		UnixFakeFileSystem files = new UnixFakeFileSystem();
		files.add(new DirectoryEntry("/"));
		mServer = new FakeFtpServer();
		mServer.setServerControlPort(21);
		mServer.addUserAccount(new UserAccount("<FTP_USER>", "<FTP_PASSWORD>", "/"));
		mServer.setFileSystem(files);
		mServer.start();
		return files;
	}

	@After
	public void stopFtpServer() {
		if (mServer != null) {
			mServer.stop();
		}
	}

	@Test
	public void theDatabaseIsUploadedIntoTheDevicesFolder() throws Exception {
		UnixFakeFileSystem files = startFtpServer();
		queryPosts(null).close();
		long before = System.currentTimeMillis();

		assertTrue(BeppeApp.getApi().uploadDatabase(mObserver));
		assertFalse("a second upload waits for the first", BeppeApp.getApi().uploadDatabase(mObserver));
		idleUntil("the upload", () -> mHeard.contains("completed"));

		assertEquals("[started, completed]", mHeard.toString());
		String folder = "/" + BeppeSharedPreferences.getID();
		List<?> uploaded = files.listNames(folder);
		assertEquals(1, uploaded.size());
		String name = (String) uploaded.get(0);
		assertTrue(name, name.matches("ROBOLECTRIC\\[\\d+\\]\\.sqlite"));
		long time = Long.parseLong(name.replaceAll("\\D", ""));
		assertTrue(time >= before && time <= System.currentTimeMillis());
		FileEntry file = (FileEntry) files.getEntry(folder + "/" + name);
		assertEquals(app().getDatabasePath("BEPPE_DB_1.db").length(), file.getSize());
	}

	@Test
	public void aFailedConnectionStillCompletesAndAllowsTheNextUpload() throws Exception {
		queryPosts(null).close();
		assertTrue(BeppeApp.getApi().uploadDatabase(mObserver));
		idleUntil("the failure", () -> mHeard.contains("completed"));
		assertTrue(BeppeApp.getApi().uploadDatabase(null));
	}
}
