package valvadex.lang;

/**
 * Caller agent key: project code and agent id of the caller.
 */
public class POID {
	public long pcode;
	public int oid;

	public POID(long pcode, int oid) {
		this.pcode = pcode;
		this.oid = oid;
	}

	@Override
	public int hashCode() {
		// Consistent with equals: pcode 1 and oid 2 give 1 * 31 + 2 = 33. Changing a field while
		// the object is a hash key loses the entry.
		return (int) (pcode ^ (pcode >>> 32)) * 31 + oid;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj instanceof POID) {
			POID o = (POID) obj;
			return pcode == o.pcode && oid == o.oid;
		}
		return false;
	}
}
