package valvadex.lang.pack;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Several packs in one: records = DataOutputX.toBytes of each pack back to back, recordCount
 * = how many. status 0 = records as written, non-zero = compressed by that method (1 =
 * CompressUtil.doZip); the reader uncompresses and then reads recordCount packs with readPack.
 */
public class ZipPack extends AbstractPack {
	public byte status;
	public int recordCount;
	public byte[] records;

	public short getPackType() {
		return ZIP;
	}

	/**
	 * Leaves records uncompressed (status untouched).
	 */
	public ZipPack setRecords(List<AbstractPack> packs) {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		for (int i = 0; i < packs.size(); i++) {
			// Packs are joined with no separator or count, so recordCount is what tells the reader
			// how many to parse.
			byte[] b = DataOutputX.toBytes(packs.get(i));
			buf.write(b, 0, b.length);
		}
		this.records = buf.toByteArray();
		this.recordCount = packs.size();
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// status is written before records so the reader knows to uncompress before parsing.
		out.writeByte(status);
		out.writeDecimal(recordCount);
		out.writeBlob(records);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		status = in.readByte();
		recordCount = (int) in.readDecimal();
		records = in.readBlob();
	}
}
