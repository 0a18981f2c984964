package valvadex.logsink.zip;

import valvadex.util.CompressUtil;

/**
 * Holds the compressor used by ZipSendProxyThread: CompressUtil.doZip with status 1, the same
 * format ZipProfileThread marks with status 1.
 */
public class ZipModLoader {
	/**
	 * Volatile so that a replacement compressor is seen by the sending thread at its next batch.
	 */
	public static volatile ZipMod zipImpl = new ZipMod() {
		public byte id() {
			return 1;
		}

		public byte[] compress(byte[] data) {
			return CompressUtil.doZip(data);
		}
	};
}
