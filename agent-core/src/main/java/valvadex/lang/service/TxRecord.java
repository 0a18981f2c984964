/*
 * Encodes one finished transaction as a fixed sequence of fields for ProfilePack. write and read
 * walk the same fields in the same order, in four groups: the request and client, the m-prefixed
 * fields, the resource counters, and the error and outcome values ending with the field map. Most
 * fields are sent as decimals, a few as single bytes or text. Since the stream holds no field
 * names, both methods must change together.
 */
package valvadex.lang.service;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * Summary of one finished transaction, sent inside ProfilePack. Names (service, domain, referer,
 * userAgent, login, ...) are text hashes.
 */
public class TxRecord {
	public long txid;
	public long endTime;
	public int elapsed;
	public int service;
	public int ipaddr;
	public long wclientId;
	public int userAgent;
	public int login;
	public int domain;
	public int referer;
	public int status;
	public byte http_method;
	/**
	 * These two are sent as text; the other identity fields travel as numbers.
	 */
	public String custid;
	public String originUrl;
	public int cipher;

	/**
	 * This block of ten fields is written and read as one consecutive group, right after cipher.
	 */
	public long mtid;
	public int mdepth;
	public long mcaller;
	public long mcallerStepId;
	/**
	 * mcaller_pcode is a long, unlike the int fields around it.
	 */
	public long mcaller_pcode;
	public int mcaller_okind;
	public int mcaller_oid;
	public int mcaller_spec;
	public int mcaller_url;
	public int mthis_spec;

	/**
	 * Of these resource counters only malloc is a long; the rest are read back narrowed to int.
	 */
	public int cpuTime;
	public long malloc;
	public int sqlCount;
	public int sqlTime;
	public int sqlFetchCount;
	public int sqlFetchTime;
	public int dbcTime;
	public int httpcCount;
	public int httpcTime;

	public long error;
	public byte errorLevel;
	public byte apdex;
	public boolean active;
	/**
	 * Sent as a general value and cast back to a map on read.
	 */
	public MapValue fields;

	/**
	 * Nothing marks where fields begin or end, so any change to this order must be mirrored in
	 * read, or every later field is misread.
	 */
	public void write(DataOutputX out) {
		out.writeDecimal(txid);
		out.writeDecimal(endTime);
		out.writeDecimal(elapsed);
		out.writeDecimal(service);
		out.writeDecimal(ipaddr);
		out.writeDecimal(wclientId);
		out.writeDecimal(userAgent);
		out.writeDecimal(login);
		out.writeDecimal(domain);
		out.writeDecimal(referer);
		out.writeDecimal(status);
		// http_method goes out as a single byte rather than a decimal, so read takes it with
		// readByte.
		out.writeByte(http_method);
		out.writeText(custid);
		out.writeText(originUrl);
		out.writeDecimal(cipher);

		out.writeDecimal(mtid);
		out.writeDecimal(mdepth);
		out.writeDecimal(mcaller);
		out.writeDecimal(mcallerStepId);
		out.writeDecimal(mcaller_pcode);
		out.writeDecimal(mcaller_okind);
		out.writeDecimal(mcaller_oid);
		out.writeDecimal(mcaller_spec);
		out.writeDecimal(mcaller_url);
		out.writeDecimal(mthis_spec);

		out.writeDecimal(cpuTime);
		out.writeDecimal(malloc);
		out.writeDecimal(sqlCount);
		out.writeDecimal(sqlTime);
		out.writeDecimal(sqlFetchCount);
		out.writeDecimal(sqlFetchTime);
		out.writeDecimal(dbcTime);
		out.writeDecimal(httpcCount);
		out.writeDecimal(httpcTime);

		out.writeDecimal(error);
		out.writeByte(errorLevel);
		out.writeByte(apdex);
		// These three values take one byte each, or a boolean, rather than decimals.
		out.writeBoolean(active);
		out.writeValue(fields);
	}

	/**
	 * Returns this, which lets ProfilePack build and fill a record in one expression.
	 */
	public TxRecord read(DataInputX in) throws IOException {
		txid = in.readDecimal();
		endTime = in.readDecimal();
		// elapsed and the other int fields are sent as decimals and narrowed back to int here.
		elapsed = (int) in.readDecimal();
		service = (int) in.readDecimal();
		ipaddr = (int) in.readDecimal();
		wclientId = in.readDecimal();
		userAgent = (int) in.readDecimal();
		login = (int) in.readDecimal();
		domain = (int) in.readDecimal();
		referer = (int) in.readDecimal();
		status = (int) in.readDecimal();
		http_method = in.readByte();
		custid = in.readText();
		originUrl = in.readText();
		cipher = (int) in.readDecimal();

		mtid = in.readDecimal();
		mdepth = (int) in.readDecimal();
		mcaller = in.readDecimal();
		mcallerStepId = in.readDecimal();
		mcaller_pcode = in.readDecimal();
		mcaller_okind = (int) in.readDecimal();
		mcaller_oid = (int) in.readDecimal();
		mcaller_spec = (int) in.readDecimal();
		mcaller_url = (int) in.readDecimal();
		mthis_spec = (int) in.readDecimal();

		cpuTime = (int) in.readDecimal();
		malloc = in.readDecimal();
		sqlCount = (int) in.readDecimal();
		sqlTime = (int) in.readDecimal();
		sqlFetchCount = (int) in.readDecimal();
		sqlFetchTime = (int) in.readDecimal();
		dbcTime = (int) in.readDecimal();
		httpcCount = (int) in.readDecimal();
		httpcTime = (int) in.readDecimal();

		error = in.readDecimal();
		errorLevel = in.readByte();
		apdex = in.readByte();
		active = in.readBoolean();
		// The cast relies on the writer having put a map in this last slot.
		fields = (MapValue) in.readValue();
		return this;
	}
}
