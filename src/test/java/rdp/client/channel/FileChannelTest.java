package rdp.client.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;
import app.fs.local.FileEntry;
import app.fs.local.LocalFileSystem;
import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import rdp.client.protocol.InputHandler;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;
import rdpstub.RdpdrStub;
import rdpstub.StubRdpServer;

/** Drive redirection: the stub's rdpdr side lists, reads and writes external storage through FileChannel. */
@RunWith(RobolectricTestRunner.class)
public class FileChannelTest
{
	private static final int OPEN = 1, OVERWRITE_IF = 5, DIRECTORY = 1, NON_DIRECTORY = 0x40;
	private static final int READ = 0x80000000, WRITE = 0x40000000;
	private final StubRdpServer server = new StubRdpServer();
	private final RdpdrStub rdpdr = new RdpdrStub();
	private InputHandler connection;
	private File storage;

	public FileChannelTest() throws Exception
	{
	}

	@Before
	public void connect() throws Exception
	{
		storage = Environment.getExternalStorageDirectory();
		storage.mkdirs();
		Files.write(new File(storage, "hello.txt").toPath(), "hello drive".getBytes(StandardCharsets.UTF_8));
		new File(storage, "docs").mkdir();
		server.addChannel("rdpdr", rdpdr);
		server.start();

		ConnectionSettings settings = new ConnectionSettings();
		settings.port = server.getPort();
		settings.clientName = "test";
		settings.clientCallbacks = (ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallbacks.class }, (proxy, method, args) -> null);
		FileEntry entry = new FileEntry(storage.getAbsolutePath());
		entry.displayName = "Storage";
		entry.setDeviceName("Android Device");
		entry.setVolumeId(1234);
		LocalFileSystem fileSystem = new LocalFileSystem("127.0.0.1");
		fileSystem.setEntries(new FileEntry[] { entry });
		ChannelHub hub = new ChannelHub();
		hub.addChannel(new FileChannel(fileSystem));
		connection = new InputHandler(hub, settings);
		connection.connect(800, System.getProperty("rdp.host", "127.0.0.1"), 600, 16, "", "");
		Thread reader = new Thread(() -> {
			try
			{
				while(connection.readStatus(new boolean[1]) == 0)
					;
			}
			catch(Exception e)
			{
			}
		});
		reader.setDaemon(true);
		reader.start();
		for(int i = 0; i < 100 && rdpdr.deviceId < 0; i++)
			Thread.sleep(50);
	}

	@After
	public void close() throws Exception
	{
		if(connection != null)
			connection.close();
		server.close();
	}

	@Test
	public void serverListsReadsAndWritesStorage() throws Exception
	{
		assertEquals(8, rdpdr.deviceType);
		assertEquals("Storage", rdpdr.dosName);

		int[] dir = rdpdr.create("", READ, OPEN, DIRECTORY);
		assertEquals(0, dir[0]);
		Set<String> names = new HashSet<>();
		for(String name = rdpdr.queryDirectory(dir[1], "\\*"); name != null; name = rdpdr.queryDirectory(dir[1], null))
			names.add(name);
		assertTrue(names.toString(), names.contains("hello.txt") && names.contains("docs"));
		assertEquals(0, rdpdr.close(dir[1]));

		int[] in = rdpdr.create("\\hello.txt", READ, OPEN, NON_DIRECTORY);
		assertEquals(0, in[0]);
		assertEquals("drive", new String(rdpdr.read(in[1], 100, 6), StandardCharsets.UTF_8));
		assertEquals(0, rdpdr.close(in[1]));

		byte[] data = "written by the server".getBytes(StandardCharsets.UTF_8);
		int[] out = rdpdr.create("\\docs\\new.txt", READ | WRITE, OVERWRITE_IF, NON_DIRECTORY);
		assertEquals(0, out[0]);
		assertEquals(0, rdpdr.write(out[1], data, 0));
		assertEquals(0, rdpdr.close(out[1]));
		assertArrayEquals(data, Files.readAllBytes(new File(storage, "docs/new.txt").toPath()));

		assertEquals(0xC000000F, rdpdr.create("\\missing.txt", READ, OPEN, NON_DIRECTORY)[0]); // STATUS_NO_SUCH_FILE
		assertEquals(null, server.failure);
	}
}
