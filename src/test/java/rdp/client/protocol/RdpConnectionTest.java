/*
 * Connects RdpConnection to live test servers, whose ports come from system properties, and checks
 * four things: TLS, NLA and standard RDP security sessions become connected, a wrong NLA password
 * fails with a ProtocolException, and a refused port fails with ConnectException. The
 * ClientCallbacks proxy only counts calls in drawn, which tells a test that the server sent
 * updates. The @After method closes whatever connection a test opened.
 */
package rdp.client.protocol;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.core.error.ProtocolException;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import rdp.client.channel.ChannelHub;
import rdp.model.ClientCallbacks;
import rdp.model.ConnectionSettings;

/** Against the servers of .ci/servers: xrdp (TLS, RDP security) and FreeRDP's shadow server (NLA). */
public class RdpConnectionTest
{
	private static final String HOST = System.getProperty("rdp.host", "127.0.0.1");
	private final ConnectionSettings settings = new ConnectionSettings();
	private final AtomicInteger drawn = new AtomicInteger();
	private RdpConnection connection;

	@After
	public void close()
	{
		if(connection != null)
			connection.close();
	}

	private RdpConnection connect(String port, boolean nla, String user, String password) throws Exception
	{
		// port names a system property, which Integer.getInteger reads as the port number.
		settings.port = Integer.getInteger(port);
		settings.useNla = nla;
		settings.clientName = "test";
		settings.clientCallbacks = (ClientCallbacks) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { ClientCallbacks.class }, (proxy, method, args) -> {
					drawn.incrementAndGet();
					return null;
				});
		connection = new RdpConnection(new ChannelHub(), settings);
		connection.connect(800, HOST, 600, 16, user, password);
		return connection;
	}

	@Test
	public void tlsSessionBecomesActive() throws Exception
	{
		assertTrue(connect("rdp.tls.port", false, "", "").isConnected());
		assertEquals(1, settings.tlsMode);
	}

	@Test
	public void nlaSessionBecomesActive() throws Exception
	{
		assertTrue(connect("rdp.nla.port", true, System.getProperty("rdp.user"), System.getProperty("rdp.password"))
				.isConnected());
	}

	/** Standard RDP security (RSA exchange, RC4, key update): the login screen redraws after an encrypted key arrives. */
	@Test
	public void keyRedrawsLoginScreenOverRdpSecurity() throws Exception
	{
		connect("rdp.rdp.port", false, "", "");
		assertEquals(0, settings.tlsMode);
		// Reads from the connection until readStatus returns non-zero, so drawn can rise while the
		// main thread sends input; any exception just ends the thread.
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
		reader.start();
		int seen;
		// Waits until drawn stays unchanged for a whole second, so the login screen has finished
		// drawing and a later rise comes from the key.
		do
		{
			seen = drawn.get();
			Thread.sleep(1000);
		}
		while(drawn.get() != seen);
		for(int i = 0; i < 4200; i++) // past 4096 packets: the encryption key is updated (MS-RDPBCGR 5.3.7)
			connection.sendInput(0x8001, 0x0800, 1, 1);
		Thread.sleep(500);
		seen = drawn.get();
		connection.sendScancode(0, 0x1e);
		connection.sendScancode(0xC000, 0x1e);
		// Polls every 100 ms, up to 50 times (about five seconds), for any callback after the key.
		for(int i = 0; i < 50 && drawn.get() == seen; i++)
			Thread.sleep(100);
		assertTrue("no update after the key", drawn.get() > seen);
	}

	/** RdpConnectionThread shows these without trying the other port: neither is a SocketException. */
	@Test
	public void wrongNlaPasswordFailsWithoutSocketError() throws Exception
	{
		try
		{
			connect("rdp.nla.port", true, System.getProperty("rdp.user"), "wrong");
			fail();
		}
		catch(ProtocolException e)
		{
			assertTrue(e.getMessage(), e.getMessage().contains("Wrong credentials"));
		}
	}

	@Test(expected = ConnectException.class)
	public void refusedPortIsConnectException() throws Exception
	{
		int port;
		// Binding port 0 gets a free port from the system; closing the socket leaves nothing
		// listening there, so the connect is refused.
		try(ServerSocket s = new ServerSocket(0))
		{
			port = s.getLocalPort();
		}
		// connect takes a property name, so the free port is passed through one.
		System.setProperty("rdp.free.port", String.valueOf(port));
		connect("rdp.free.port", false, "", "");
	}
}
