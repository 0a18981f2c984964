package valvadex.lang.pack.bsm;

import valvadex.lang.pack.AbstractPack;

/**
 * BSM record. Nothing in the agent fills it yet, so only the common header is sent.
 */
public class BsmRecordPack extends AbstractPack {
	/**
	 * No fields are added, so write and read handle only the inherited header.
	 */
	public short getPackType() {
		return BSM_RECORD;
	}
}
