/*
 * Sends one finished transaction after the common pack header: an optional TxRecord, then the
 * encoded steps as one blob.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.service.TxRecord;
import valvadex.lang.step.Step;

/**
 * One finished transaction: its TxRecord and its steps as Step.toBytes bytes
 * (Step.toSteps(profile) reads them back).
 */
public class ProfilePack extends AbstractPack {
	public TxRecord transaction;
	public byte[] profile;

	public short getPackType() {
		return PROFILE;
	}

	/**
	 * The steps are encoded at once, so changing the array afterwards does not change profile.
	 */
	public ProfilePack setProfile(Step[] steps) {
		this.profile = Step.toBytes(steps);
		return this;
	}

	public void write(DataOutputX out) {
		super.write(out);
		// A presence flag comes before the record, and read checks it first, so a pack without a
		// TxRecord still decodes.
		out.writeBoolean(transaction != null);
		if (transaction != null)
			transaction.write(out);
		out.writeBlob(profile);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		transaction = in.readBoolean() ? new TxRecord().read(in) : null;
		profile = in.readBlob();
	}
}
