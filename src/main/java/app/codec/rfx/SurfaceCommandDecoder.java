package app.codec.rfx;

import app.core.error.ProtocolException;
import app.codec.RdpFlags;
import app.codec.bitmap.PixelConverter;
import rdp.model.ClientCallbacks;
import app.core.error.DecodeException;
import app.io.LittleEndianBuffer;
import com.privitra.geom.Rect;

import java.io.IOException;

public final class SurfaceCommandDecoder {

	private ClientCallbacks surface;
	private boolean verbose;
	private BlockParser progressiveDecoder = new BlockParser();
	private TileDecoder rlgrDecoder = new TileDecoder();
	private RdpFlags session;

	public SurfaceCommandDecoder () {
	}

	public final void setSession(RdpFlags session) {
		this.session = session;
		surface = session.getSettings().callbacks;
		verbose = session.getSettings().options.frameMarkerEnabled;
	}

	public final void decodeCommands (LittleEndianBuffer s) throws ProtocolException, DecodeException, IOException {
		int end = s.getEnd();
		while (s.getPosition() < end) {
			int cmd = s.readShort();
			switch (cmd) {
			default:
				System.out.println("Invalid surface cmd:" + cmd);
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
				if (dataLength < 0 || dataLength > end - s.getPosition()) {
					throw new ProtocolException("Invalid surface bits data length: " + dataLength);
				}
				int dataEnd = s.getPosition() + dataLength;
				switch(codec){
					default:
						throw new ProtocolException("Codec " + codec + " is not supporeted");
					case 0x0: // Uncompressed
						if ((long) w * h * 4 > dataLength) {
							throw new ProtocolException("Invalid uncompressed bitmap size: " + w + "x" + h);
						}
						byte[] tmp = new byte[dataLength];
						PixelConverter.copyBitmap(s.getArray(), s.getPosition(), tmp, w, h, 4);
						surface.onBitmapData(PixelConverter.toIntPixels(tmp), x, y, w, h, 0,w);
						break;
					case 0x1:
						BufferPool bp = BufferPool.getInstance();
						TileDecoder.decode(s, w, h, bp);
						int[] pixels = bp.getIntBuffer();
						int[] swizzled = new int[bp.getIntBufferLength()];
						PixelConverter.swizzle(pixels,swizzled,w,h);
						surface.onBitmapData(swizzled, x, y, w, h, 0,w);
						break;
					case 0x3: // RFX
						FrameData fd = progressiveDecoder.parseBlocks(s, dataLength);
						Rect r = new Rect(0, 0, 0, 0);
						Rect[] regions = fd.getRegions();
						TileBuffer[] tiles = fd.getTiles();
						int nTiles = fd.getTileCount();
						int nRegions = fd.getRegionCount();
						for (int i = 0; i < nTiles; ++i) {
							TileBuffer tile = tiles[i];
							for (int j = 0; j < nRegions; ++j) {
								Rect r2 = regions[j];
								int tleft = tile.originX;
								int ttop = tile.originY;
								int tright = tleft + 64;
								int tbottom = ttop + 64;
								int rleft = r2.x;
								int rtop = r2.y;
								int rright = rleft + r2.width;
								int rbottom = rtop + r2.height;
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
								r.x = rleft;
								r.y = rtop;
								r.width = w1;
								r.height = h1;
								if (r.width <= 0 || r.height <= 0) continue;
								int offset = (r.y - tile.originY) * 64 + ((r.x - tile.originX));
								r.x += x;
								r.y += y;
								surface.onBitmapData(tile.pixels,r.x,r.y,r.width,r.height,offset,64);
							}
						}
						break;
				}
				s.setPosition(dataEnd);
			break;


			case 4: // Frame marker
				int action = s.readShort();
				int timeStamp = s.readInt();
				if (verbose && action == 1) { //Frame End
					session.onFrameEnd(timeStamp);
				}
				break;

			}

		}
		surface.onResize();
	}


}
