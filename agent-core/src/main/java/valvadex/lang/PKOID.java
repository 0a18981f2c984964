package valvadex.lang;

/**
 * Caller identity parsed from the "pcode,okind,oid" header.
 */
public class PKOID {
	/**
	 * There is no equals or hashCode, so two instances with equal fields are different map keys.
	 */
	public long pcode;
	public int okind;
	public int oid;

	public PKOID(long pcode, int okind, int oid) {
		this.pcode = pcode;
		this.okind = okind;
		this.oid = oid;
	}
}
