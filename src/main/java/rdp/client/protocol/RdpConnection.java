package rdp.client.protocol;

import app.core.crypto.cipher.Rc4;
import app.core.error.ProtocolException;
import app.hash.CredSspClient;
import app.io.LittleEndianBuffer;
import rdp.RdpFlags;
import rdp.client.channel.Channel;
import rdp.client.channel.ChannelHub;
import rdp.handler.CapabilityHandler;
import rdp.log.LogFactory;
import rdp.model.ConnectionSettings;
import rdp.model.LogSink;

import org.bouncycastle.asn1.ASN1Encoding;
import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1OutputStream;
import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * The RDP client connection (MS-RDPBCGR): X.224 negotiation, TLS with NLA (CredSSP) or standard RDP security
 * (RSA key exchange, RC4 with MAC), MCS/GCC connect, Client Info, licensing (MS-RDPELE), capability exchange and
 * finalization; then one PDU per readStatus, slow-path or fast-path, and slow-path input. Channels send through
 * it (init/send/encryption).
 */
public class RdpConnection
{
	private static final int SEC_EXCHANGE_PKT = 0x1, SEC_ENCRYPT = 0x8, SEC_INFO_PKT = 0x40, SEC_LICENSE_PKT = 0x80,
			SEC_REDIRECTION_PKT = 0x400;
	private static final int HEAD = 27, IO_CHANNEL = 1003, CONNECT_TIMEOUT = 10000, HANDSHAKE_TIMEOUT = 30000;
	private static final LogSink log = LogFactory.getLogger(RdpConnection.class);
	private static final SecureRandom random = new SecureRandom();
	private static final byte[] PAD1 = fill(40, 0x36), PAD2 = fill(48, 0x5c);
	private static final byte[] MCS_CONNECT = hex("040101 040101 0101ff 3019 020122 020102 020100 020101 020100 020101"
			+ " 0202ffff 020102 3019 020101 020101 020101 020101 020100 020101 02020420 020102 301c 0202ffff 0202fc17"
			+ " 0202ffff 020101 020100 020101 0202ffff 020102");

	private final ChannelHub hub;
	private final ConnectionSettings settings;
	private final UpdateHandler updates;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	/** Standard RDP security is on: PDUs carry a security header; SEC_ENCRYPT ones are RC4-encrypted behind a MAC. */
	public boolean encryption;
	private final Rc4 encrypt = new Rc4(), decrypt = new Rc4();
	private byte[] macKey, encryptKey, decryptKey, encryptKey0, decryptKey0;
	private int encryptCount, decryptCount, errorInfo;
	/** 1 for 40-bit keys, 2 for 56-bit, 0 for 128-bit. */
	private int keySalt;
	private byte[] clientRandom;
	private byte[] modulus, exponent;
	private byte[] licenceRandom, licenceServerRandom, licenceKey, licenceMacKey;
	private int userId, shareId, pause;
	private volatile boolean connected;
	private boolean licensed, active;
	private final ByteArrayOutputStream fragments = new ByteArrayOutputStream();

	public RdpConnection(ChannelHub hub, ConnectionSettings settings)
	{
		this.hub = hub;
		this.settings = settings;
		settings.connection = this;
		this.updates = new UpdateHandler(settings);
	}

	public ConnectionSettings getSettings()
	{
		return settings;
	}

	public boolean isConnected()
	{
		return connected;
	}

	/** The last error info code the server set (Set Error Info PDU), 0 for none. */
	public int getErrorInfo()
	{
		return errorInfo;
	}

	/** Connects and runs the connection sequence up to the active state (the server's Font Map or first update). */
	public void connect(int width, String server, int height, int depth, String user, String password)
			throws IOException, ProtocolException, RdpException
	{
		settings.desktopWidth = width;
		settings.desktopHeight = height;
		settings.setColourDepth(depth);
		settings.username = user;
		settings.password = password;
		socket = new Socket();
		socket.connect(new InetSocketAddress(server, settings.port), CONNECT_TIMEOUT);
		socket.setTcpNoDelay(true);
		socket.setSoTimeout(HANDSHAKE_TIMEOUT);
		streams();
		// X.224 Connection Request with RDP_NEG_REQ: PROTOCOL_SSL, and PROTOCOL_HYBRID for NLA
		byte[] cr = hex("03000013 0ee00000000000 01000800 00000000");
		cr[15] = (byte) (settings.useNla ? 3 : 1);
		out.write(cr);
		LittleEndianBuffer b = readTpkt();
		b.skip(7);
		int protocol = 0;
		if(b.getPosition() + 8 <= b.getEnd())
		{
			int type = b.readByte();
			b.skip(3);
			protocol = b.readInt();
			if(type == 3)
				throw new ProtocolException("RDP negotiation failure " + protocol);
		}
		settings.tlsMode = protocol == 0 ? 0 : 1;
		if(protocol != 0)
			startTls(server, user, password, protocol == 2);
		else
			encryption = true;
		mcsConnect(protocol);
		if(encryption && modulus == null)
			encryption = false; // the server chose ENCRYPTION_METHOD_NONE
		if(encryption)
			securityExchange();
		sendClientInfo(user, password);
		boolean[] eof = new boolean[1];
		while(!active)
		{
			int reason = readStatus(eof);
			if(reason != 0)
				throw new ProtocolException("Disconnected by the server, reason 0x" + Integer.toHexString(reason));
		}
		socket.setSoTimeout(0);
		connected = true;
	}

	private void streams() throws IOException
	{
		in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
		out = socket.getOutputStream();
	}

	/** TLS over the connection, accepting the server's certificate as it is; then CredSSP for NLA. */
	private void startTls(String server, String user, String password, boolean nla) throws IOException
	{
		try
		{
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager()
			{
				public void checkClientTrusted(X509Certificate[] chain, String type) { }
				public void checkServerTrusted(X509Certificate[] chain, String type) { }
				public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
			} }, null);
			SSLSocket ssl = (SSLSocket) context.getSocketFactory().createSocket(socket, server, settings.port, true);
			ssl.startHandshake();
			socket = ssl;
			streams();
			if(nla)
			{
				byte[] key = SubjectPublicKeyInfo.getInstance(ssl.getSession().getPeerCertificates()[0].getPublicKey()
						.getEncoded()).getPublicKeyData().getBytes();
				new CredSspClient().authenticate(settings.domain, user, password, key,
						ASN1OutputStream.create(out, ASN1Encoding.DER), new ASN1InputStream(in)
						{
							@Override
							public ASN1Primitive readObject() throws IOException
							{
								ASN1Primitive o = super.readObject(); // null: the server closed (refused the credentials)
								if(o == null)
									throw new EOFException();
								return o;
							}
						}, settings.clientName);
			}
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException(e);
		}
	}

	/** MCS Connect Initial with the GCC client data, Erect Domain, Attach User and the channel joins. */
	private void mcsConnect(int protocol) throws IOException
	{
		List<Channel> channels = hub.getChannels();
		LittleEndianBuffer d = new LittleEndianBuffer(260 + 12 * channels.size());
		d.writeShort(0xC001); // client core data
		d.writeShort(216);
		d.writeInt(0x80004);
		d.writeShort(settings.desktopWidth);
		d.writeShort(settings.desktopHeight);
		d.writeShort(0xCA01);
		d.writeShort(0xAA03);
		d.writeInt((int) settings.localeId);
		d.writeInt(2600);
		writeName(d, settings.clientName, 15, true);
		d.writeInt(settings.keyboardType);
		d.writeInt(settings.keyboardSubType);
		d.writeInt(settings.keyboardFunctionKeys);
		d.skip(64);
		d.writeShort(0xCA01);
		d.writeShort(1);
		d.skip(4);
		d.writeShort(Math.min(settings.colourDepth, 24));
		d.writeShort(0xF); // 24, 16, 15 and 32 bpp
		d.writeShort(0x21 | (settings.colourDepth == 32 ? 2 : 0)); // ERRINFO_PDU, VALID_CONNECTION_TYPE, WANT_32BPP
		d.skip(64);
		d.writeByte(settings.connectionType);
		d.skip(1);
		d.writeInt(protocol);
		d.writeShort(0xC002); // client security data: 40, 128 and 56-bit RC4 under standard security
		d.writeShort(12);
		d.writeInt(protocol == 0 ? 0x0B : 0);
		d.writeInt(0);
		d.writeShort(0xC003); // client network data
		d.writeShort(8 + 12 * channels.size());
		d.writeInt(channels.size());
		for(Channel c : channels)
		{
			writeName(d, c.getName(), 7, false);
			d.writeInt(c.getOptions());
		}
		int n = d.getPosition();
		LittleEndianBuffer m = new LittleEndianBuffer(n + 128);
		m.writeShortBE(0x7f65);
		m.writeByte(0x82);
		m.writeShortBE(MCS_CONNECT.length + 4 + 23 + n);
		m.writeBytes(MCS_CONNECT);
		m.writeByte(4);
		m.writeByte(0x82);
		m.writeShortBE(23 + n);
		m.writeBytes(hex("00050014 7c0001"));
		m.writeShortBE(0x8000 | (14 + n));
		m.writeBytes(hex("000800100001c00044756361"));
		m.writeShortBE(0x8000 | n);
		m.putBytes(d.getArray(), 0, m.getPosition(), n);
		m.skip(n);
		sendMcs(m.getArray(), m.getPosition());

		LittleEndianBuffer b = readTpkt();
		b.skip(5); // X.224 data, MCS Connect Response tag
		berLength(b);
		for(int i = 0; i < 3; i++) // result, calledConnectId, domainParameters
		{
			b.skip(1);
			b.skip(berLength(b));
		}
		b.skip(1);
		berLength(b);
		b.skip(7); // GCC: key object
		perLength(b);
		b.skip(3); // choice, nodeID
		b.skip(b.readByte() + 3); // tag, result, number of sets, choice
		b.skip(b.readByte() + 4); // h221NonStandard "McDn"
		perLength(b);
		int[] channelNos = new int[0];
		while(b.getPosition() + 4 <= b.getEnd())
		{
			int start = b.getPosition(), type = b.readShort(), len = b.readShort();
			if(len < 4)
				break;
			int method = type == 0x0C02 ? b.readInt() : 0;
			if(method != 0 && b.readInt() != 0)
			{
				keySalt = method == 1 ? 1 : method == 8 ? 2 : 0;
				int randomLen = b.readInt();
				b.skip(4);
				byte[] serverRandom = b.readBytes(randomLen);
				readCertificate(b);
				if(encryption)
					keys(serverRandom);
			}
			else if(type == 0x0C03)
			{
				b.skip(2);
				channelNos = new int[b.readShort()];
				for(int i = 0; i < channelNos.length; i++)
					channelNos[i] = b.readShort();
			}
			b.setPosition(start + len);
		}
		sendMcs(hex("0401000100"), 5); // Erect Domain Request
		sendMcs(hex("28"), 1); // Attach User Request
		b = readTpkt();
		b.skip(5);
		userId = b.readShortBE() + 1001;
		join(userId);
		join(IO_CHANNEL);
		for(int no : channelNos)
			if(no != 0)
				join(no);
		hub.attach(this, channelNos);
	}

	private void join(int channel) throws IOException
	{
		sendMcs(new byte[] { 0x38, (byte) ((userId - 1001) >> 8), (byte) (userId - 1001), (byte) (channel >> 8),
				(byte) channel }, 5);
		LittleEndianBuffer b = readTpkt();
		b.skip(4);
		if(b.readByte() != 0)
			throw new IOException("MCS channel join refused: " + channel);
	}

	/** The server's proprietary certificate (MS-RDPBCGR 2.2.1.4.3.1.1): RSA exponent and modulus, little-endian. */
	private void readCertificate(LittleEndianBuffer b)
	{
		if((b.readInt() & 0x7fffffff) != 1)
			return; // X.509 chains aren't read
		b.skip(16); // algorithms, blob type and length, "RSA1"
		int keyLen = b.readInt();
		b.skip(8);
		exponent = b.readBytes(4);
		modulus = b.readBytes(keyLen);
	}

	/** Raw RSA with the server's key, little-endian in and out, padded to the modulus length. */
	private byte[] rsa(byte[] data)
	{
		byte[] be = new BigInteger(1, reverse(data)).modPow(new BigInteger(1, reverse(exponent)),
				new BigInteger(1, reverse(modulus))).toByteArray();
		byte[] le = new byte[modulus.length];
		for(int i = 0; i < Math.min(be.length, le.length); i++)
			le[i] = be[be.length - 1 - i];
		return le;
	}

	/** Session keys from the client and server randoms (MS-RDPBCGR 5.3.5.1). */
	private void keys(byte[] serverRandom)
	{
		clientRandom = new byte[32];
		random.nextBytes(clientRandom);
		byte[] pre = new byte[48];
		System.arraycopy(clientRandom, 0, pre, 0, 24);
		System.arraycopy(serverRandom, 0, pre, 24, 24);
		byte[] blob = blob(blob(pre, 'A', clientRandom, serverRandom), 'X', clientRandom, serverRandom);
		macKey = slice(blob, 0, 16);
		decryptKey = md5(slice(blob, 16, 16), clientRandom, serverRandom);
		encryptKey = md5(slice(blob, 32, 16), clientRandom, serverRandom);
		if(keySalt != 0)
		{
			macKey = salt(macKey);
			decryptKey = salt(decryptKey);
			encryptKey = salt(encryptKey);
		}
		encryptKey0 = encryptKey;
		decryptKey0 = decryptKey;
		encrypt.init(encryptKey);
		decrypt.init(decryptKey);
	}

	private byte[] salt(byte[] key)
	{
		byte[] k = slice(key, 0, 8);
		k[0] = (byte) 0xd1;
		if(keySalt == 1)
		{
			k[1] = 0x26;
			k[2] = (byte) 0x9e;
		}
		return k;
	}

	private void securityExchange() throws IOException
	{
		byte[] secret = rsa(clientRandom);
		LittleEndianBuffer b = init(SEC_EXCHANGE_PKT, 4 + secret.length);
		b.writeInt(secret.length);
		b.writeBytes(secret);
		b.markEnd();
		send(b, SEC_EXCHANGE_PKT, IO_CHANNEL);
	}

	/** Client Info PDU (TS_INFO_PACKET with the extended info). */
	private void sendClientInfo(String user, String password) throws IOException
	{
		byte[][] s = { utf16(settings.domain), utf16(user), utf16(password), utf16(settings.alternateShell),
				utf16(settings.shellWorkingDirectory), utf16(settings.clientAddress) };
		LittleEndianBuffer b = init(SEC_INFO_PKT, 512 + s[0].length + s[1].length + s[2].length + s[3].length
				+ s[4].length + s[5].length);
		b.writeInt(0);
		// MOUSE, DISABLECTRLALTDEL, UNICODE, MAXIMIZESHELL, ENABLEWINDOWSKEY, AUTOLOGON, RAIL
		b.writeInt(0x133 | (settings.autoLogon || s[2].length > 0 ? 0x8 : 0) | (settings.remoteAppMode ? 0x8000 : 0));
		for(int i = 0; i < 5; i++)
			b.writeShort(s[i].length);
		for(int i = 0; i < 5; i++)
		{
			b.writeBytes(s[i]);
			b.skip(2);
		}
		b.writeShort(2); // AF_INET
		b.writeShort(s[5].length + 2);
		b.writeBytes(s[5]);
		b.skip(2);
		b.writeShort(2); // empty client dir
		b.skip(2 + 172 + 4); // client dir, time zone, session id
		b.writeInt(settings.performanceFlags ^ RdpFlags.INVERTED);
		b.writeShort(0);
		b.markEnd();
		send(b, SEC_INFO_PKT | (encryption ? SEC_ENCRYPT : 0), IO_CHANNEL);
	}

	/**
	 * Reads one PDU. Returns 0 while the session runs, or the error info the server's disconnect carries; sets eof[0]
	 * and throws EOFException at a normal end (of stream, or a disconnect without error info); throws RdpException on
	 * a server redirection.
	 */
	public int readStatus(boolean[] eof) throws IOException, ProtocolException, RdpException
	{
		int first = in.read();
		if(first < 0)
		{
			connected = false;
			eof[0] = true;
			throw new EOFException();
		}
		try
		{
			return first == 3 ? readSlowPath(eof) : readFastPath(first);
		}
		catch(IOException | ProtocolException | RdpException | RuntimeException e)
		{
			throw e;
		}
		catch(Exception e)
		{
			throw new ProtocolException(String.valueOf(e));
		}
	}

	private LittleEndianBuffer readTpkt() throws IOException
	{
		int first = in.readUnsignedByte();
		if(first != 3)
			throw new IOException("TPKT expected");
		return readTpktRest();
	}

	private LittleEndianBuffer readTpktRest() throws IOException
	{
		in.readUnsignedByte();
		int len = in.readUnsignedShort();
		byte[] a = new byte[len];
		a[0] = 3;
		in.readFully(a, 4, len - 4);
		LittleEndianBuffer b = new LittleEndianBuffer(a);
		b.setPosition(4);
		return b;
	}

	private int readSlowPath(boolean[] eof) throws Exception
	{
		LittleEndianBuffer b = readTpktRest();
		b.skip(3); // X.224 data
		int mcs = b.readByte();
		if(mcs >> 2 == 8) // Disconnect Provider Ultimatum: the last error info the server set, or else a plain close
		{
			connected = false;
			if(errorInfo != 0)
				return errorInfo;
			eof[0] = true;
			throw new EOFException();
		}
		if(mcs >> 2 != 26) // Send Data Indication
			return 0;
		b.skip(2);
		int channel = b.readShortBE();
		b.skip(1);
		perLength(b);
		int flags = 0;
		if(encryption || !licensed)
		{
			flags = b.readShort();
			b.skip(2);
			if((flags & SEC_ENCRYPT) != 0)
			{
				b.skip(8);
				crypt(false, b.getArray(), b.getPosition(), b.getEnd() - b.getPosition());
			}
		}
		if((flags & SEC_REDIRECTION_PKT) != 0)
			throw new RdpException("Server redirection");
		if((flags & SEC_LICENSE_PKT) != 0)
			licence(b);
		else if(channel != IO_CHANNEL)
			hub.receive(channel, b);
		else
		{
			while(b.getPosition() + 6 <= b.getEnd())
			{
				int start = b.getPosition(), len = b.readShort();
				if(len == 0x8000) // flow PDU
				{
					b.skip(6);
					continue;
				}
				int type = b.readShort() & 0xF;
				b.skip(2);
				if(len < 6)
					break;
				int reason = 0;
				if(type == 1)
					confirmActive(b);
				else if(type == 6)
					active = false;
				else if(type == 10)
					throw new RdpException("Server redirection");
				else if(type == 7)
					reason = data(b, start + len);
				if(reason != 0)
					return reason;
				b.setPosition(start + len);
			}
		}
		return 0;
	}

	private int data(LittleEndianBuffer b, int end) throws Exception
	{
		b.skip(8);
		int type = b.readByte();
		b.skip(3);
		setEnd(b, end);
		switch(type)
		{
		case 2: // update
			active = true;
			updates.processSlowPathUpdate(b);
			break;
		case 27: // pointer
			updates.processPointer(b);
			break;
		case 47: // set error info, the reason of a disconnect that follows
			errorInfo = b.readInt();
			break;
		case 40: // font map
			active = true;
			break;
		default: // synchronize, control, save session info, ...
		}
		return 0;
	}

	private int readFastPath(int header) throws Exception
	{
		int len = in.readUnsignedByte(), head = 2;
		if((len & 0x80) != 0)
		{
			len = (len & 0x7f) << 8 | in.readUnsignedByte();
			head = 3;
		}
		LittleEndianBuffer b = new LittleEndianBuffer(len);
		in.readFully(b.getArray(), head, len - head);
		b.setPosition(head);
		if((header & 0x80) != 0)
		{
			b.skip(8);
			crypt(false, b.getArray(), b.getPosition(), len - b.getPosition());
		}
		active = true;
		while(b.getPosition() + 3 <= len)
		{
			int h = b.readByte();
			if((h & 0x80) != 0)
				b.skip(1); // compression flags
			int size = b.readShort(), start = b.getPosition(), code = h & 0xF, fragment = h >> 4 & 3;
			if(fragment == 0)
			{
				setEnd(b, start + size);
				updates.processFastPathUpdate(code, b);
				setEnd(b, len);
			}
			else
			{
				if(fragment == 2)
					fragments.reset();
				fragments.write(b.getArray(), start, size);
				if(fragment == 1)
					updates.processFastPathUpdate(code, new LittleEndianBuffer(fragments.toByteArray()));
			}
			b.setPosition(start + size);
		}
		return 0;
	}

	/** Demand Active: reads the server's capabilities, answers with Confirm Active and the finalization PDUs. */
	private void confirmActive(LittleEndianBuffer b) throws IOException, ProtocolException
	{
		shareId = b.readInt();
		int sourceLen = b.readShort(), capsLen = b.readShort();
		b.skip(sourceLen);
		CapabilityHandler caps = new CapabilityHandler(settings);
		caps.readServerCapabilities(b, capsLen);
		int len = caps.getCapabilitiesLength();
		LittleEndianBuffer c = pdu(0, 20 + len);
		c.writeInt(shareId);
		c.writeShort(0x3EA);
		c.writeShort(6);
		c.writeShort(len + 4);
		c.writeBytes("MSTSC\0".getBytes(StandardCharsets.US_ASCII));
		c.writeShort(caps.getCapabilitySetCount());
		c.skip(2);
		caps.writeClientCapabilities(c);
		sendPdu(c, 0);
		c = pdu(31, 4); // synchronize
		c.writeShort(1);
		c.writeShort(1002);
		sendPdu(c, 31);
		for(int action : new int[] { 4, 1 }) // control: cooperate, request control
		{
			c = pdu(20, 8);
			c.writeShort(action);
			c.skip(6);
			sendPdu(c, 20);
		}
		c = pdu(39, 8); // font list
		c.skip(4);
		c.writeShort(3);
		c.writeShort(0x32);
		sendPdu(c, 39);
	}

	// ---- licensing (MS-RDPELE) ----

	private void licence(LittleEndianBuffer b) throws IOException
	{
		int type = b.readByte();
		b.skip(3);
		if(type == 1)
			licenceRequest(b);
		else if(type == 2)
			platformChallenge(b);
		else
		{
			if(type == 3 || type == 4) // new or upgrade licence
			{
				b.skip(2);
				byte[] info = licenceCrypt(b.readBytes(b.readShort()));
				LittleEndianBuffer i = new LittleEndianBuffer(info);
				i.skip(4);
				for(int k = 0; k < 3; k++) // scope, company name, product id
					i.skip(i.readInt());
				if(settings.bitmapHandler != null)
					settings.bitmapHandler.saveLicence(settings.username, i.readBytes(i.readInt()));
			}
			licensed = true; // error alert (STATUS_VALID_CLIENT or a refusal) or licence issued
		}
	}

	/** Answers a licence request with the stored licence, or else asks for a new one. */
	private void licenceRequest(LittleEndianBuffer b) throws IOException
	{
		licenceServerRandom = b.readBytes(32);
		b.skip(4);
		b.skip(b.readInt()); // company name
		b.skip(b.readInt()); // product id
		b.skip(2);
		b.skip(b.readShort()); // key exchange list
		b.skip(2);
		if(b.readShort() > 0)
			readCertificate(b);
		licenceRandom = new byte[32];
		byte[] premaster = new byte[48];
		random.nextBytes(licenceRandom);
		random.nextBytes(premaster);
		byte[] keys = blob(blob(premaster, 'A', licenceRandom, licenceServerRandom), 'A', licenceServerRandom,
				licenceRandom);
		licenceMacKey = slice(keys, 0, 16);
		licenceKey = md5(slice(keys, 16, 16), licenceRandom, licenceServerRandom);
		byte[] secret = rsa(premaster);
		byte[] stored = settings.bitmapHandler == null ? null : settings.bitmapHandler.loadLicence(settings.username);
		byte[] user = (settings.username + "\0").getBytes(StandardCharsets.US_ASCII);
		byte[] host = (settings.clientName + "\0").getBytes(StandardCharsets.US_ASCII);
		LittleEndianBuffer r = init(SEC_LICENSE_PKT, 128 + secret.length + user.length + host.length
				+ (stored == null ? 0 : stored.length));
		r.skip(4);
		r.writeInt(1); // RSA
		r.writeInt(0x04010000); // platform id
		r.writeBytes(licenceRandom);
		r.writeShort(2);
		r.writeShort(secret.length);
		r.writeBytes(secret);
		if(stored != null)
		{
			r.writeShort(1);
			r.writeShort(stored.length);
			r.writeBytes(stored);
			byte[] hwid = hwid();
			r.writeShort(9);
			r.writeShort(20);
			r.writeBytes(licenceCrypt(hwid));
			r.writeBytes(mac(licenceMacKey, hwid, 0, 20));
		}
		else
		{
			r.writeShort(15);
			r.writeShort(user.length);
			r.writeBytes(user);
			r.writeShort(16);
			r.writeShort(host.length);
			r.writeBytes(host);
		}
		sendLicence(r, stored != null ? 0x12 : 0x13);
	}

	private void platformChallenge(LittleEndianBuffer b) throws IOException
	{
		b.skip(6);
		byte[] challenge = licenceCrypt(b.readBytes(b.readShort()));
		byte[] hwid = hwid();
		LittleEndianBuffer d = new LittleEndianBuffer(28 + challenge.length);
		d.writeShort(0x100);
		d.writeShort(0x100);
		d.writeShort(3);
		d.writeShort(challenge.length);
		d.writeBytes(challenge);
		d.writeBytes(hwid);
		byte[] response = slice(d.getArray(), 0, 8 + challenge.length);
		LittleEndianBuffer r = init(SEC_LICENSE_PKT, 64 + response.length);
		r.skip(4);
		r.writeShort(9);
		r.writeShort(response.length);
		r.writeBytes(licenceCrypt(response));
		r.writeShort(9);
		r.writeShort(20);
		r.writeBytes(licenceCrypt(hwid));
		r.writeBytes(mac(licenceMacKey, d.getArray(), 0, d.getArray().length));
		sendLicence(r, 0x15);
	}

	private void sendLicence(LittleEndianBuffer r, int type) throws IOException
	{
		r.markEnd();
		r.setPosition(r.getStart());
		r.writeByte(type);
		r.writeByte(0x83); // PREAMBLE_VERSION_3_0, EXTENDED_ERROR_MSG_SUPPORTED
		r.writeShort(r.getEnd() - r.getStart());
		send(r, SEC_LICENSE_PKT, IO_CHANNEL);
	}

	private byte[] hwid()
	{
		byte[] id = new byte[20];
		id[0] = 2;
		System.arraycopy(md5(settings.clientName.getBytes(StandardCharsets.UTF_8)), 0, id, 4, 16);
		return id;
	}

	private byte[] licenceCrypt(byte[] data)
	{
		Rc4 rc4 = new Rc4();
		rc4.init(licenceKey);
		byte[] outData = new byte[data.length];
		rc4.crypt(data, 0, data.length, outData, 0);
		return outData;
	}

	// ---- sending ----

	/** A buffer for a PDU of size bytes, positioned after room for the TPKT, X.224, MCS and security headers. */
	public LittleEndianBuffer init(int secFlags, int size)
	{
		LittleEndianBuffer b = new LittleEndianBuffer(HEAD + size);
		b.setStart(HEAD);
		b.setPosition(HEAD);
		return b;
	}

	/** Sends the bytes from b's start to its end on an MCS channel, under a security header when needed. */
	public synchronized void send(LittleEndianBuffer b, int secFlags, int channel) throws IOException
	{
		byte[] a = b.getArray();
		int start = b.getStart(), end = b.getEnd(), p = start;
		if(encryption || secFlags != 0)
		{
			if((secFlags & SEC_ENCRYPT) != 0)
			{
				p -= 8;
				System.arraycopy(mac(macKey, a, start, end - start), 0, a, p, 8);
				crypt(true, a, start, end - start);
			}
			p -= 4;
			b.setPosition(p);
			b.writeInt(secFlags);
		}
		int len = end - p;
		p -= len >= 0x80 ? 8 : 7;
		b.setPosition(p);
		b.writeByte(0x64); // MCS Send Data Request
		b.writeShortBE(userId - 1001);
		b.writeShortBE(channel);
		b.writeByte(0x70);
		if(len >= 0x80)
			b.writeShortBE(0x8000 | len);
		else
			b.writeByte(len);
		p -= 7;
		b.setPosition(p);
		b.writeShortBE(0x0300);
		b.writeShortBE(end - p);
		b.writeByte(2);
		b.writeShortBE(0xf080);
		out.write(a, p, end - p);
		out.flush();
	}

	private void sendMcs(byte[] mcs, int len) throws IOException
	{
		byte[] a = new byte[len + 7];
		a[0] = 3;
		a[2] = (byte) (a.length >> 8);
		a[3] = (byte) a.length;
		a[4] = 2;
		a[5] = (byte) 0xf0;
		a[6] = (byte) 0x80;
		System.arraycopy(mcs, 0, a, 7, len);
		out.write(a);
		out.flush();
	}

	/** A share PDU of size bytes after the share control header and, for a data PDU (type2 != 0), the data header. */
	private LittleEndianBuffer pdu(int type2, int size)
	{
		int head = type2 == 0 ? 6 : 18;
		LittleEndianBuffer b = init(0, head + size);
		b.skip(head);
		return b;
	}

	private void sendPdu(LittleEndianBuffer b, int type2) throws IOException
	{
		b.markEnd();
		int len = b.getEnd() - b.getStart();
		b.setPosition(b.getStart());
		b.writeShort(len);
		b.writeShort(type2 == 0 ? 0x13 : 0x17);
		b.writeShort(userId);
		if(type2 != 0)
		{
			b.writeInt(shareId);
			b.writeByte(0);
			b.writeByte(1);
			b.writeShort(len - 14);
			b.writeByte(type2);
		}
		send(b, encryption ? SEC_ENCRYPT : 0, IO_CHANNEL);
	}

	/** RC4 in place, with the key update after every 4096 packets (MS-RDPBCGR 5.3.7). */
	private void crypt(boolean outbound, byte[] a, int off, int len)
	{
		Rc4 rc4 = outbound ? encrypt : decrypt;
		if((outbound ? encryptCount : decryptCount) == 4096)
		{
			if(outbound)
				rc4.init(encryptKey = updateKey(encryptKey0, encryptKey));
			else
				rc4.init(decryptKey = updateKey(decryptKey0, decryptKey));
			if(outbound)
				encryptCount = 0;
			else
				decryptCount = 0;
		}
		rc4.crypt(a, off, len, a, off);
		if(outbound)
			encryptCount++;
		else
			decryptCount++;
	}

	private byte[] updateKey(byte[] initial, byte[] current)
	{
		byte[] k = slice(md5(initial, PAD2, sha1(initial, PAD1, current)), 0, initial.length);
		Rc4 rc4 = new Rc4();
		rc4.init(k);
		rc4.crypt(k, 0, k.length, k, 0);
		return keySalt != 0 ? salt(k) : k;
	}

	// ---- input (slow-path input events) ----

	/**
	 * A key; codes from 0x80 up are the extended keys (arrows, Home, Insert, ...): KBDFLAGS_EXTENDED and the low 7 bits.
	 * The set-1 prefix 0xE1 (Pause: E1 1D 45 E1 9D C5) makes the next two codes one Pause event: KBDFLAGS_EXTENDED1 on
	 * the first, the top bit a release.
	 */
	public void sendScancode(int flags, int code)
	{
		if(code == 0xE1)
			pause = 2;
		else if(pause > 0)
			sendInputEvent(4, flags | (pause-- == 2 ? 0x0200 : 0) | (code > 0x7F ? 0xC000 : 0), code & 0x7F, 0);
		else
			sendInputEvent(4, code > 0x7F ? flags | 0x0100 : flags, code & 0x7F, 0);
	}

	/** A pointer event: msgType 0x8001 (mouse) or 0x8002 (extended mouse), pointer flags, position. */
	public void sendInput(int msgType, int pointerFlags, int x, int y)
	{
		sendInputEvent(msgType, pointerFlags, x, y);
	}

	/** A Unicode character, pressed and released. */
	public void sendUnicode(int unicode)
	{
		sendInputEvent(5, 0, unicode, 0);
		sendInputEvent(5, 0x8000, unicode, 0);
	}

	private void sendInputEvent(int type, int flags, int data1, int data2)
	{
		if(!connected)
			return;
		LittleEndianBuffer p = pdu(28, 16);
		p.writeShort(1);
		p.skip(6);
		p.writeShort(type);
		p.writeShort(flags);
		p.writeShort(data1);
		p.writeShort(data2);
		try
		{
			sendPdu(p, 28);
		}
		catch(IOException e)
		{
			log.logError("input: " + e);
		}
	}

	/** Frame Acknowledge PDU for a surface frame marker. */
	public void onFrameEnd(int frameId)
	{
		if(!settings.negotiatedState.frameAcknowledge || !connected)
			return;
		LittleEndianBuffer p = pdu(56, 4);
		p.writeInt(frameId);
		try
		{
			sendPdu(p, 56);
		}
		catch(IOException e)
		{
			log.logError("frame ack: " + e);
		}
	}

	public void close()
	{
		connected = false;
		try
		{
			if(socket != null)
				socket.close();
		}
		catch(IOException e)
		{
		}
	}

	// ---- helpers ----

	private static int berLength(LittleEndianBuffer b)
	{
		int n = b.readByte();
		if((n & 0x80) == 0)
			return n;
		int len = 0;
		for(int i = n & 0x7f; i > 0; i--)
			len = len << 8 | b.readByte();
		return len;
	}

	private static int perLength(LittleEndianBuffer b)
	{
		int n = b.readByte();
		return (n & 0x80) == 0 ? n : (n & 0x7f) << 8 | b.readByte();
	}

	private static void setEnd(LittleEndianBuffer b, int end)
	{
		int p = b.getPosition();
		b.setPosition(end);
		b.markEnd();
		b.setPosition(p);
	}

	private static void writeName(LittleEndianBuffer b, String name, int max, boolean unicode)
	{
		String s = name == null ? "" : name.length() > max ? name.substring(0, max) : name;
		int p = b.getPosition();
		b.writeBytes(unicode ? utf16(s) : s.getBytes(StandardCharsets.US_ASCII));
		b.setPosition(p + (max + 1) * (unicode ? 2 : 1));
	}

	private static byte[] utf16(String s)
	{
		return s == null ? new byte[0] : s.getBytes(StandardCharsets.UTF_16LE);
	}

	/** 48 bytes: SaltedHash(secret, I) for I = c, cc+1, ccc+2 ("A", "BB", "CCC" or "X", "YY", "ZZZ"). */
	private static byte[] blob(byte[] secret, char c, byte[] r1, byte[] r2)
	{
		byte[] out = new byte[48];
		for(int i = 0; i < 3; i++)
		{
			byte[] label = fill(i + 1, c + i);
			System.arraycopy(md5(secret, sha1(label, secret, r1, r2)), 0, out, 16 * i, 16);
		}
		return out;
	}

	/** MAC of MS-RDPBCGR 5.3.6.1 (the first 8 bytes are the RDP signature; licensing uses all 16). */
	private static byte[] mac(byte[] key, byte[] a, int off, int len)
	{
		byte[] data = slice(a, off, len);
		byte[] n = { (byte) len, (byte) (len >> 8), (byte) (len >> 16), (byte) (len >> 24) };
		return md5(key, PAD2, sha1(key, PAD1, n, data));
	}

	private static byte[] md5(byte[]... parts)
	{
		return digest("MD5", parts);
	}

	private static byte[] sha1(byte[]... parts)
	{
		return digest("SHA-1", parts);
	}

	private static byte[] digest(String algorithm, byte[]... parts)
	{
		try
		{
			MessageDigest md = MessageDigest.getInstance(algorithm);
			for(byte[] p : parts)
				md.update(p);
			return md.digest();
		}
		catch(GeneralSecurityException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private static byte[] slice(byte[] a, int off, int len)
	{
		byte[] s = new byte[len];
		System.arraycopy(a, off, s, 0, len);
		return s;
	}

	private static byte[] reverse(byte[] a)
	{
		byte[] r = new byte[a.length];
		for(int i = 0; i < a.length; i++)
			r[i] = a[a.length - 1 - i];
		return r;
	}

	private static byte[] fill(int n, int value)
	{
		byte[] a = new byte[n];
		java.util.Arrays.fill(a, (byte) value);
		return a;
	}

	private static byte[] hex(String s)
	{
		s = s.replace(" ", "");
		byte[] a = new byte[s.length() / 2];
		for(int i = 0; i < a.length; i++)
			a[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return a;
	}
}
