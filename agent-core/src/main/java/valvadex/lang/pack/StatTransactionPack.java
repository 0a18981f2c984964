/*
 * Sends per-service transaction records after the common pack header: a count, then each record in
 * the layout TransactionRec.write defines.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * Per-service transaction statistics of one interval.
 */
public class StatTransactionPack extends AbstractPack {
	public List<TransactionRec> records = new ArrayList<TransactionRec>();

	public short getPackType() {
		return STAT_TRANSACTION;
	}

	/**
	 * Keeps the caller's list itself, not a copy.
	 */
	public StatTransactionPack setRecords(List<TransactionRec> records) {
		this.records = records;
		return this;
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
		records = new ArrayList<TransactionRec>(n);
		for (int i = 0; i < n; i++) {
			// TransactionRec.read returns its own instance, so each record can be built and added
			// in a single step.
			records.add(new TransactionRec().read(in));
		}
	}
}
