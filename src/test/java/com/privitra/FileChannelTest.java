/*
 * Shares the shadowed external storage as a drive and has the stub's rdpdr side make file requests
 * against it: create, directory query, read, write, rename, set information and close. connect
 * puts hello.txt and an empty docs folder in storage, registers the handler, starts the server,
 * sets up RemoteActivity with drive option 0x4, then polls until the stub has a device id. Each
 * create returns a status and a file id. The tests pass that id to the later calls and compare the
 * results with the files on disk.
 */
package com.privitra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Environment;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import rdpstub.RdpdrStub;
import rdpstub.StubRdpServer;

/**
 * Drives (option 0x4): a session started the way ServersList starts it shares external storage; the stub's rdpdr
 * side lists, reads and writes it through FileChannel and LocalFileSystem.
 */
@RunWith(RobolectricTestRunner.class)
public class FileChannelTest
{
	/**
	 * Arguments for the third and fourth parameters of RdpdrStub.create, named as its requests use
	 * them.
	 */
	private static final int OPEN = 1, OVERWRITE_IF = 5, DIRECTORY = 1, NON_DIRECTORY = 0x40;
	/**
	 * Access masks for create's second argument; READ | WRITE asks for both.
	 */
	private static final int READ = 0x80000000, WRITE = 0x40000000;
	private final StubRdpServer server = new StubRdpServer();
	private final RdpdrStub rdpdr = new RdpdrStub();
	private ActivityController<RemoteActivity> controller;
	/**
	 * Set in connect from Environment, so the assertions can inspect the real files behind the
	 * shared drive.
	 */
	private File storage;

	public FileChannelTest() throws Exception
	{
	}

	@Before
	public void connect() throws Exception
	{
		// Storage is reported as mounted before any file is made and before the activity is set
		// up.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "hello.txt").toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
		new File(storage, "docs").mkdir();
		server.addChannel("rdpdr", rdpdr);
		server.start();
		Intent intent = new Intent().setClassName("com.privitra", "com.privitra.RemoteActivity")
				.putExtra("server", System.getProperty("rdp.host", "127.0.0.1"))
				.putExtra("port", String.valueOf(server.getPort())).putExtra("width", "800").putExtra("height", "600")
				.putExtra("options", 0x4).putExtra("keyboard", 1033).putExtra("color", 16);
		controller = Robolectric.buildActivity(RemoteActivity.class, intent).setup();
		// Polls at most 200 times at 50 ms, about 10 seconds, while deviceId is still negative;
		// the loop ends without failing, so a missing device shows up in the test's assertions
		// instead.
		for(int i = 0; i < 200 && rdpdr.deviceId < 0; i++)
			Thread.sleep(50);
	}

	@After
	public void close() throws Exception
	{
		controller.pause().stop().destroy();
		server.close();
	}

	@Test
	public void serverListsReadsAndWritesStorage() throws Exception
	{
		// The type and DOS name the client announced for the shared drive, as the stub recorded
		// them.
		assertEquals(8, rdpdr.deviceType);
		assertEquals("Storage", rdpdr.dosName);

		// An empty path opens the root of the share; index 0 holds the status and index 1 the file
		// id used by the later calls.
		int[] dir = rdpdr.create("", READ, OPEN, DIRECTORY);
		assertEquals(0, dir[0]);
		Set<String> names = new HashSet<>();
		// The first query sends the pattern \* and the later ones send null to continue; a null
		// name ends the listing. A set is used because the order is not checked.
		for(String name = rdpdr.queryDirectory(dir[1], "\\*"); name != null; name = rdpdr.queryDirectory(dir[1], null))
			names.add(name);
		// Uses the set's text as the failure message, so a failure shows what was listed.
		assertTrue(names.toString(), names.contains("hello.txt") && names.contains("docs"));
		assertEquals(0, rdpdr.close(dir[1]));

		int[] in = rdpdr.create("\\hello.txt", READ, OPEN, NON_DIRECTORY);
		assertEquals(0, in[0]);
		// Only a length cap of 100 and an offset of 6 can give "drive": from byte 6 of the 11-byte
		// "hello drive" the 5 remaining bytes come back, fewer than 100.
		assertEquals("drive", new String(rdpdr.read(in[1], 100, 6), StandardCharsets.UTF_8));
		assertEquals(0, rdpdr.close(in[1]));

		byte[] data = "written by the server".getBytes(StandardCharsets.UTF_8);
		// Backslash paths below the root map to storage/docs/new.txt, which the file check after
		// close reads.
		int[] out = rdpdr.create("\\docs\\new.txt", READ | WRITE, OVERWRITE_IF, NON_DIRECTORY);
		assertEquals(0, out[0]);
		assertEquals(0, rdpdr.write(out[1], data, 0));
		assertEquals(0, rdpdr.close(out[1]));
		assertArrayEquals(data, Files.readAllBytes(new File(storage, "docs/new.txt").toPath()));

		assertEquals(0xC000000F, rdpdr.create("\\missing.txt", READ, OPEN, NON_DIRECTORY)[0]); // STATUS_NO_SUCH_FILE
		// A path that climbs out of the share with .. is refused, and the next line checks that
		// nothing appeared in the storage folder's parent.
		assertEquals(0xC0000022, rdpdr.create("\\..\\x.txt", READ, OVERWRITE_IF, NON_DIRECTORY)[0]); // ACCESS_DENIED
		assertFalse(new File(storage.getParentFile(), "x.txt").exists());
		// failure stays null when the stub recorded no error during the exchanges.
		assertEquals(null, server.failure);
	}

	/** An open file renamed is written under its new name; a rename or end of file that fails is an error status. */
	@Test
	public void serverRenamesAndSizesOpenFiles() throws Exception
	{
		byte[] data = "renamed".getBytes(StandardCharsets.UTF_8);
		// f[1] keeps naming this file across both renames.
		int[] f = rdpdr.create("\\docs\\draft.txt", READ | WRITE, OVERWRITE_IF, NON_DIRECTORY);
		// A rename into a folder that does not exist fails and leaves the handle usable, so the
		// next rename still succeeds.
		assertEquals(0xC0000022, rdpdr.rename(f[1], "\\missing\\final.txt")); // ACCESS_DENIED: no such folder
		assertEquals(0, rdpdr.rename(f[1], "\\docs\\final.txt"));
		// Written after the rename, so the data must land in final.txt while draft.txt is gone.
		assertEquals(0, rdpdr.write(f[1], data, 0));
		assertEquals(0, rdpdr.close(f[1]));
		assertArrayEquals(data, Files.readAllBytes(new File(storage, "docs/final.txt").toPath()));
		assertFalse(new File(storage, "docs/draft.txt").exists());
		// the folder of an open file is deleted on the device, then the server sets the file's end (FileEndOfFileInformation)
		new File(storage, "docs/old").mkdir();
		int[] gone = rdpdr.create("\\docs\\old\\a.txt", WRITE, OVERWRITE_IF, NON_DIRECTORY);
		// Deleting the file and its folder on the device leaves the open handle pointing at
		// nothing.
		assertTrue(new File(storage, "docs/old/a.txt").delete() && new File(storage, "docs/old").delete());
		// Information class 20 with eight zero bytes sets the end of file, per the comment above;
		// because the folder is gone, the status is ACCESS_DENIED.
		assertEquals(0xC0000022, rdpdr.setInformation(gone[1], 20, new StubRdpServer.Pdu().zeros(8)));
		assertEquals(null, server.failure);
	}
}
