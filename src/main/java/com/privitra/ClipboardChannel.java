/*
 * Exchanges plain text between the Android clipboard and the remote session over the cliprdr
 * virtual channel. handle reads each PDU's 8-byte header and dispatches on its type. On monitor
 * ready, or on a failed reply to a format list, it announces CF_TEXT. On a remote format list it
 * acknowledges and, if text is offered, requests that text. On a data request it sends the local
 * clipboard text, and on a data response it stores the received bytes in the local clipboard.
 */
package com.privitra;

import android.content.Context;
import android.text.ClipboardManager;

import rdp.client.channel.Channel;
import rdp.model.LogSink;
import rdp.log.LogFactory;
import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;

import java.io.IOException;

/* Only supports copying text between local and remote clipboards */
public final class ClipboardChannel extends Channel
{
	private static final int CB_MONITOR_READY = 1;
	private static final int CB_FORMAT_LIST = 2;
	private static final int CB_FORMAT_LIST_RESPONSE = 3;
	private static final int CB_FORMAT_DATA_REQUEST = 4;
	private static final int CB_FORMAT_DATA_RESPONSE = 5;
	private static final int CB_CLIP_CAPS = 7;

	private static final int CB_RESPONSE_OK = 1;
	private static final int CB_RESPONSE_FAIL = 2;

	private static final int CF_TEXT = 1;

	private static final int SEC_ENCRYPT = 0x08;

	protected static LogSink log = LogFactory.getLogger(RemoteActivity.class);
	
	byte[] pendingData = null;

	private Context context = null;
	private ClipboardManager clipboard = null;
		
	public ClipboardChannel(Context context)
	{
		super();
		
		this.context  = context;
		this.clipboard = (ClipboardManager) this.context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	@Override
	public final String getName()
	{
		return "cliprdr";
	}

	@Override
	public final int getOptions()
	{
		// channel options
		return 0xC0A00000;
	}

	@Override
	public final void handle(LittleEndianBuffer buf) throws DecodeException, IOException
	{
		// The header is a 2-byte type, 2-byte flags and a 4-byte body length.
		int type = buf.readShort();
		int flags = buf.readShort();
		int length = buf.readInt();

		// A failed reply to our format list triggers a fresh announce, and failed PDUs of any
		// other type are ignored.
		if (flags == CB_RESPONSE_FAIL)
		{
			if (type == CB_FORMAT_LIST_RESPONSE)
			{
				sendFormatAnnounce();
			}
		}
		else 
		{
			switch(type)
			{
				case CB_MONITOR_READY:
				{
					sendFormatAnnounce();
					break;
				}
				case CB_FORMAT_LIST:
				{
					log.logInfo("##########handle_clip_format_announce");
					// each entry: format id and a 32 byte name
					boolean hasText = false;
					// Each entry is 36 bytes: a 4-byte format id and a 32-byte name. A length of
					// 72 checks two entries, and a remainder under 36 bytes is not read. The loop
					// stops at the first CF_TEXT.
					while (length >= 36)
					{
						int format = buf.readInt();
						buf.skip(32);
						if (format == CF_TEXT)
						{
							hasText = true;
							break;
						}
						length -= 36;
					}

					// A 12-byte response: header with the OK flag and zero length, then a 4-byte
					// zero pad.
					LittleEndianBuffer s = new LittleEndianBuffer(12);
					s.writeShort(CB_FORMAT_LIST_RESPONSE);
					s.writeShort(CB_RESPONSE_OK);
					s.writeInt(0);
					s.writeInt(0);
					s.markEnd();
					sendPacket(s);

					if (hasText)
					{
						// request the text, with its own channel header
						LittleEndianBuffer r = connection.init(connection.encryption ? SEC_ENCRYPT : 0, 24);
						// The 24 bytes are an 8-byte channel header, the 8-byte PDU header with
						// body length 4, the CF_TEXT id and a zero pad.
						r.writeInt(16); // length
						r.writeInt(19); // channel flags
						r.writeShort(CB_FORMAT_DATA_REQUEST);
						r.writeShort(0);
						r.writeInt(4);
						r.writeInt(CF_TEXT);
						r.writeInt(0);
						r.markEnd();
						// Sent directly on the connection for this channel number, with the
						// security flag set only when the connection encrypts.
						connection.send(r, !connection.encryption ? 0 : SEC_ENCRYPT, getChannelNo());
					}
					break;
				}
				case CB_FORMAT_LIST_RESPONSE:
				case CB_CLIP_CAPS:
				{
					break;
				}

				case CB_FORMAT_DATA_REQUEST:
				{
					log.logInfo("##########handle_data_request");
					int request_type = buf.readInt();

					if (request_type == CF_TEXT)
					{
				        CharSequence data = "";

						if (clipboard.hasText())
						{
							data = clipboard.getText().toString();
						    // Local "\n" breaks become "\r\n" and a NUL is appended, so "a\nb"
						    // becomes a, CR, LF, b, NUL. An empty clipboard sends zero bytes.
						    data = replaceNewlines(data.toString(), "\r\n") + '\0';
						}

				        // Encoded with the platform default charset, so q counts bytes, not
				        // characters.
				        byte[] dataBytes = data.toString().getBytes();

						int q = dataBytes.length;
				        
						LittleEndianBuffer s = new LittleEndianBuffer(12 + q);
						s.writeShort(CB_FORMAT_DATA_RESPONSE);
						s.writeShort(CB_RESPONSE_OK);
						s.writeInt(q);
						s.putBytes(dataBytes, 0, s.getPosition(), q);
						s.skip(q);
						s.writeInt(0); // pad to 32 bit boundary, if needed
						s.markEnd();
						sendPacket(s);
					}
					break;
				}

				case CB_FORMAT_DATA_RESPONSE:
				{
					handleDataResponse(buf, length);
					break;
				}
				
				default:
				log.logDebug("unimplemented clip channel PDU type="+type);
			}
		}
		
		
	}

	/**
	 * Builds the text one byte at a time across the whole declared body length.
	 */
	private void handleDataResponse(LittleEndianBuffer buf, int length)
	{
		log.logInfo("##########handle_data_response");

		String nb = "";

		// Each nonzero byte becomes one char in the range 0 to 255, so the NUL terminator and
		// padding are dropped.
		for (int i = 0; i < length; i++)
		{
			int g = buf.readByte();

			if (g != 0)
			{
				nb += (char) (g & 0xff);
			}
		}

		clipboard.setText(nb);
	}

	@Override
	public final void close()
	{
        //empty method for polymorphism
	}

	private void sendFormatAnnounce() throws DecodeException, IOException
	{
		log.logInfo("##########send_format_announce");
		// 48 bytes: the 8-byte header, body length 36 made of the CF_TEXT id and a 32-byte blank
		// name, then a 4-byte pad.
		LittleEndianBuffer s = new LittleEndianBuffer(48);
		int sflags = 0;
		int len = 36;
		s.writeShort(CB_FORMAT_LIST);
		s.writeShort(sflags);
		s.writeInt(len);
		s.writeInt(CF_TEXT);

		s.skip(32);
		s.writeInt(0); // pad to 32 bit boundary
		s.markEnd();
		sendPacket(s);
		
	}

	/**
	 * Replaces every \n with the given string.
	 */
	private static String replaceNewlines(String s, String r)
	{
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			if (s.charAt(i) != '\n')
			{
				sb.append(s.charAt(i));
			}
			else
			{
				sb.append(r);
			}
		}
		return sb.toString();
	}
}
