package valvadex.logsink.zip;

/**
 * A compressor for log sink batches; id() is the ZipPack status that tells the receiver how the
 * records were compressed.
 */
public interface ZipMod {
	byte id();

	/**
	 * Returns data compressed in the format that id() names.
	 */
	byte[] compress(byte[] data);
}
