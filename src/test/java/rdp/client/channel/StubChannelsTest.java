package rdp.client.channel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import app.input.ContactData;
import app.input.DynamicVirtualChannel;
import app.input.InputChannel;
import java.lang.reflect.Proxy;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Test;
import rdp.client.protocol.InputHandler;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;
import rdpstub.DrdynvcStub;
import rdpstub.RailStub;
import rdpstub.StubRdpServer;

/** drdynvc with RDPEI, and rail, through InputHandler against the stub server's channel sides. */
public class StubChannelsTest
{
	private final StubRdpServer server;
	private final ConnectionSettings settings = new ConnectionSettings();
	private final LinkedBlockingQueue<Integer> windowOrders = new LinkedBlockingQueue<>();
	private InputHandler connection;

	public StubChannelsTest() throws Exception
	{
		server = new StubRdpServer();
	}

	@After
	public void close() throws Exception
	{
		if(connection != null)
			connection.close();
		server.close();
	}

	private void connect(Channel channel) throws Exception
	{
		server.start();
		ChannelHub hub = new ChannelHub();
		hub.addChannel(channel);
		settings.port = server.getPort();
		settings.useNla = false;
		settings.clientCallbacks = (ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallbacks.class }, (p, m, a) -> {
					if(m.getName().equals("onRawPacket"))
						windowOrders.add(((app.io.LittleEndianBuffer) a[1]).readInt());
					return null;
				});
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
	}

	@Test
	public void touchContactsReachServerAndAudioInputStaysClosed() throws Exception
	{
		DrdynvcStub dvc = new DrdynvcStub("AUDIO_INPUT", DrdynvcStub.INPUT);
		server.addChannel("drdynvc", dvc);
		DynamicVirtualChannel drdynvc = new DynamicVirtualChannel();
		InputChannel input = new InputChannel();
		boolean[] ready = new boolean[1];
		input.setListener(() -> ready[0] = true);
		drdynvc.addChannel(input);
		connect(drdynvc);
		for(int i = 0; i < 100 && !ready[0]; i++)
			Thread.sleep(50);
		assertTrue("RDPEI ready", ready[0]);
		assertEquals(Integer.valueOf(0), dvc.created.get(DrdynvcStub.INPUT));
		assertNotEquals(Integer.valueOf(0), dvc.created.get("AUDIO_INPUT"));
		ContactData a = new ContactData(), b = new ContactData();
		a.id = 0; a.x = 100; a.y = 200; a.flags = 0x19;
		b.id = 1; b.x = 9000; b.y = -5; b.flags = 0x19;
		input.sendInputEvents(new ContactData[] { a, b });
		assertArrayEquals(new int[][] { { 0, 100, 200, 0x19 }, { 1, 9000, -5, 0x19 } },
				dvc.frames.poll(5, TimeUnit.SECONDS));
		assertEquals(2, (int) dvc.events.get(0));
	}

	@Test
	public void remoteAppRunsProgramAndMovesItsWindow() throws Exception
	{
		RailStub rail = new RailStub();
		server.addChannel("rail", rail);
		DisplayChannel display = new DisplayChannel("||notepad", "C:\\docs", "");
		display.setSize(1024, 768);
		settings.remoteAppMode = true;
		connect(display);
		assertEquals(RailStub.WINDOW_ID, (int) windowOrders.poll(5, TimeUnit.SECONDS));
		assertArrayEquals(new String[] { "||notepad", "", "C:\\docs" }, rail.exec);
		assertEquals(0x05, (int) rail.orders.get(0));
		assertEquals(0x0B, (int) rail.orders.get(1));
		display.setWindowBounds(RailStub.WINDOW_ID, 0, 0, 640, 480);
		assertArrayEquals(new int[] { RailStub.WINDOW_ID, 0, 0, 640, 480 }, rail.moves.poll(5, TimeUnit.SECONDS));
	}
}
