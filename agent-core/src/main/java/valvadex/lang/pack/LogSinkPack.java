/*
 * Carries one structured log line after the common pack header: category text, the tag map, the
 * field map and the content text, read back in that same order.
 */
package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;
import valvadex.lang.value.MapValue;

/**
 * One structured log line: category, tags, fields and the text content.
 */
public class LogSinkPack extends AbstractPack {
	public String category;
	public MapValue tags = new MapValue();
	public MapValue fields = new MapValue();
	public String content;

	public short getPackType() {
		return LOGSINK;
	}

	public void write(DataOutputX out) {
		super.write(out);
		out.writeText(category);
		out.writeValue(tags);
		out.writeValue(fields);
		out.writeText(content);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		category = in.readText();
		tags = (MapValue) in.readValue();
		// readValue returns a general value, so these casts rely on the sender having written maps
		// in these two slots, as write does.
		fields = (MapValue) in.readValue();
		content = in.readText();
	}
}
