/*
 * Carries one event after the common pack header: a level byte, then title, message and uuid as
 * text, which read takes back in exactly that order.
 */
package valvadex.lang.pack;

import java.io.IOException;
import java.util.UUID;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

public class EventPack extends AbstractPack {
	public byte level;
	public String title;
	public String message;
	public String uuid;

	public short getPackType() {
		return EVENT;
	}

	/**
	 * Gives the event a fresh random id; until this is called, uuid keeps whatever value it had,
	 * which for a new pack is null.
	 */
	public void setUuid() {
		this.uuid = UUID.randomUUID().toString();
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeByte(level);
		out.writeText(title);
		out.writeText(message);
		out.writeText(uuid);
	}

	/**
	 * Fields must be read in the same order write emits them, or every later field is decoded from
	 * the wrong bytes.
	 */
	public void read(DataInputX in) throws IOException {
		super.read(in);
		level = in.readByte();
		title = in.readText();
		message = in.readText();
		uuid = in.readText();
	}

	public String toString() {
		return "EventPack pcode=" + pcode + " oid=" + oid + " time=" + time + " level=" + level + " title=" + title
				+ " message=" + message + " uuid=" + uuid;
	}
}
