/*
 * Decodes a buffer of surface commands, each opened by a 16-bit type. Types 1 and 6 carry a bitmap
 * that is decoded by codec id and placed at a destination point, and type 4 is a frame marker.
 * setSession must run first, since it supplies the callbacks that receive pixels and the
 * acknowledgement setting. After each bitmap the position jumps to the end of its data, and
 * onUpdateEnd is called once the buffer is used up.
 */
package app.codec.rfx;

import app.core.error.ProtocolException;
import rdp.client.protocol.RdpConnection;
import app.codec.bitmap.PixelConverter;
import rdp.model.ClientCallbacks;
import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import android.graphics.Rect;

import java.io.IOException;

public final class SurfaceCommandDecoder {

	private ClientCallbacks surface;
	private boolean frameAcknowledge;
	private BlockParser rfxParser = new BlockParser();
	private TileDecoder nscDecoder = new TileDecoder();
	private RdpConnection session;

	public SurfaceCommandDecoder () {
	}

	public final void setSession(RdpConnection session) {
		this.session = session;
		surface = session.getSettings().clientCallbacks;
		// This is a copy of the negotiated flag taken at this call, so later changes to the
		// negotiated state are not seen.
		frameAcknowledge = session.getSettings().negotiatedState.frameAcknowledge;
	}

	public final void decodeCommands (LittleEndianBuffer s) throws ProtocolException, DecodeException, IOException {
		int end = s.getEnd();
		while (s.getPosition() < end) {
			int cmd = s.readShort();
			switch (cmd) {
			default:
				System.out.println("Invalid surface cmd:" + cmd);
				s.setPosition(end); // its length is unknown, so the rest of the update is skipped
				break;
			case 1: // Set surface bits
			case 6: // Stream surface bits
				int x = s.readShort();
				int y = s.readShort();
				s.readShort(); // right
				s.readShort(); // bottom
				s.readByte(); // bpp
				s.skip(2); // flags + reserved
				int codec = s.readByte();
				int w = s.readShort();
				int h = s.readShort();
				int dataLength = s.readInt();
				// The length is checked against what remains before dataEnd is computed, so the
				// jump past each bitmap stays inside the buffer.
				if (dataLength < 0 || dataLength > end - s.getPosition()) {
					throw new ProtocolException("Invalid surface bits data length: " + dataLength);
				}
				int dataEnd = s.getPosition() + dataLength;
				switch(codec){
					default:
						throw new ProtocolException("Codec " + codec + " is not supporeted");
					case 0x0: // Uncompressed
						// The product is taken as a long so large widths and heights cannot
						// overflow the 4-bytes-per-pixel check.
						if ((long) w * h * 4 > dataLength) {
							throw new ProtocolException("Invalid uncompressed bitmap size: " + w + "x" + h);
						}
						byte[] tmp = new byte[dataLength];
						PixelConverter.copyBitmap(s.getArray(), s.getPosition(), tmp, w, h, 4);
						surface.putPixelsRaw(PixelConverter.toIntPixels(tmp), x, y, w, h, 0,w);
						break;
					case 0x1:
						BufferPool bp = BufferPool.getInstance();
						TileDecoder.decode(s, w, h, bp);
						int[] pixels = bp.getIntBuffer();
						int[] swizzled = new int[bp.getIntBufferLength()];
						PixelConverter.swizzle(pixels,swizzled,w,h);
						surface.putPixelsRaw(swizzled, x, y, w, h, 0,w);
						break;
					case 0x3: // RFX
						FrameData fd = rfxParser.parseBlocks(s, dataLength);
						Rect r = new Rect(0, 0, 0, 0);
						Rect[] regions = fd.getChannels();
						TileBuffer[] tiles = fd.getTiles();
						int nTiles = fd.getTileCount();
						int nRegions = fd.getChannelCount();
						for (int i = 0; i < nTiles; ++i) {
							TileBuffer tile = tiles[i];
							for (int j = 0; j < nRegions; ++j) {
								Rect r2 = regions[j];
								int tleft = tile.originX;
								int ttop = tile.originY;
								int tright = tleft + 64;
								int tbottom = ttop + 64;
								int rleft = r2.left;
								int rtop = r2.top;
								// A region's right and bottom are used as width and height. The
								// region is clipped to the 64×64 tile, and pairs that do not
								// overlap are skipped.
								int rright = rleft + r2.right;
								int rbottom = rtop + r2.bottom;
								if (rleft < tleft) {
									rleft = tleft;
								}
								if (rtop < ttop) {
									rtop = ttop;
								}
								if (rright > tright) {
									rright = tright;
								}
								if (rbottom > tbottom) {
									rbottom = tbottom;
								}
								int w1 = rright - rleft;
								int h1 = rbottom - rtop;
								if (w1 < -2147483648) {
									w1 = -2147483648;
								}
								if (h1 < -2147483648) {
									h1 = -2147483648;
								}
								r.left = rleft;
								r.top = rtop;
								r.right = w1;
								r.bottom = h1;
								if (r.right <= 0 || r.bottom <= 0) continue;
								// offset indexes the clipped corner in the tile's 64-wide pixel
								// array, so a tile at (64, 0) and a region at (70, 10) give 10 ×
								// 64 + 6 = 646. The rectangle is then moved by the command's x and
								// y.
								int offset = (r.top - tile.originY) * 64 + ((r.left - tile.originX));
								r.left += x;
								r.top += y;
								surface.putPixelsRaw(tile.pixels,r.left,r.top,r.right,r.bottom,offset,64);
							}
						}
						break;
				}
				// Resetting to dataEnd keeps the next command aligned whatever the codec consumed.
				s.setPosition(dataEnd);
			break;


			case 4: // Frame marker
				int action = s.readShort();
				int timeStamp = s.readInt();
				// Only a frame-end action is acknowledged, and only when acknowledgement was
				// negotiated.
				if (frameAcknowledge && action == 1) { //Frame End
					session.onFrameEnd(timeStamp);
				}
				break;

			}

		}
		surface.onUpdateEnd();
	}


}
