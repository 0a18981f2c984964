package valvadex.lang;

/**
 * Caller group key: project code and agent kind of the caller.
 */
public class PKIND {
	public long pcode;
	public int okind;

	public PKIND(long pcode, int okind) {
		this.pcode = pcode;
		this.okind = okind;
	}

	@Override
	public int hashCode() {
		// Folds pcode to 32 bits as Long.hashCode does, then mixes in okind, consistent with
		// equals. The fields are public, so changing one while the object is a hash key loses the
		// entry.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + okind;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof PKIND) {
			PKIND o = (PKIND) obj;
			return pcode == o.pcode && okind == o.okind;
		}
		return false;
	}
}
