package valvadex.lang.pack;

import java.io.IOException;

import valvadex.io.DataInputX;
import valvadex.io.DataOutputX;

/**
 * One active transaction caught by the active-stack sampler: its service (text type 1), how long
 * it had run, the thread running it and that thread's stack as frame hashes (text type 7).
 * thread_name is null unless active_stack_thread_name_enabled.
 */
public class ActiveStackPack1 extends AbstractPack {
	public long txid;
	public int service;
	public int elapsed;
	public long thread_id;
	public String thread_name;
	public String thread_state;
	public int[] stack;

	public short getPackType() {
		return ACTIVE_STACK;
	}

	/**
	 * Field order here is the wire format; read must take the same fields in the same order after
	 * the header.
	 */
	public void write(DataOutputX out) {
		super.write(out);
		out.writeDecimal(txid);
		out.writeDecimal(service);
		out.writeDecimal(elapsed);
		out.writeDecimal(thread_id);
		out.writeText(thread_name);
		out.writeText(thread_state);
		out.writeIntArray(stack);
	}

	public void read(DataInputX in) throws IOException {
		super.read(in);
		txid = in.readDecimal();
		// service and elapsed are written as decimals and cast back to int.
		service = (int) in.readDecimal();
		elapsed = (int) in.readDecimal();
		thread_id = in.readDecimal();
		thread_name = in.readText();
		thread_state = in.readText();
		stack = in.readIntArray();
	}
}
