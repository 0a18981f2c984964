/*
 * Sends a batch of text records after the common pack header. Each record holds a type byte, a
 * hash and its text, and may also carry SQL parameter bytes. The batch is written as a count
 * followed by each record's own write, and read in that same order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Batch of (type, hash) -> text records, so other packs can carry hashes instead of texts.
 */
public class TextPack extends AbstractPack {
	public List<TextRec> records = new ArrayList<TextRec>();

	public short getPackType() {
		return TEXT;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(records.size());
		for (int i = 0; i < records.size(); i++) {
			records.get(i).write(out);
		}
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		int n = (int) in.readDecimal();
		records = new ArrayList<TextRec>(n);
		for (int i = 0; i < n; i++) {
			records.add(new TextRec().read(in));
		}
	}

	/**
	 * Each record is written as type, hash, text, a flag, and then the three parameter fields only
	 * when the flag is set.
	 */
	public static class TextRec {
		public byte type;
		public int hash;
		/** Never null: "" for a SQL parameter record. */
		public String text;
		public SqlParam param;

		/**
		 * Package-private constructor for read, which fills in every field afterwards.
		 */
		TextRec() {
		}

		public TextRec(byte type, int hash, String text) {
			this.type = type;
			this.hash = hash;
			// Null text is stored as "", so text is non-null for records built here.
			this.text = text == null ? "" : text;
		}

		public TextRec(byte type, int hash, SqlParam param) {
			this.type = type;
			this.hash = hash;
			this.text = "";
			this.param = param;
		}

		void write(DataOutputX out) {
			out.writeByte(type);
			out.writeDecimal(hash);
			out.writeText(text);
			// The flag tells read whether the cipher and the two blobs follow; without it the
			// reader could not tell where the next record begins.
			out.writeBoolean(param != null);
			if (param != null) {
				out.writeDecimal(param.cipher);
				out.writeBlob(param.param1);
				out.writeBlob(param.param2);
			}
		}

		TextRec read(DataInputX in) throws IOException {
			type = in.readByte();
			hash = (int) in.readDecimal();
			text = in.readText();
			if (in.readBoolean()) {
				// Java evaluates arguments from left to right, so cipher, param1 and param2 are
				// read in the order write wrote them.
				param = new SqlParam((int) in.readDecimal(), in.readBlob(), in.readBlob());
			}
			return this;
		}
	}

	/**
	 * SQL bind values hidden with the parameter key; cipher is that key's hash.
	 */
	public static class SqlParam {
		/**
		 * Written as a decimal and read back narrowed to int.
		 */
		public int cipher;
		public byte[] param1;
		public byte[] param2;

		public SqlParam(int cipher, byte[] param1, byte[] param2) {
			this.cipher = cipher;
			this.param1 = param1;
			this.param2 = param2;
		}
	}
}
