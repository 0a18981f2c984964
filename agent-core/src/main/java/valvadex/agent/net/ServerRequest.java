package valvadex.agent.net;

import java.util.Arrays;

import valvadex.agent.Configure;
import valvadex.agent.Cypher;
import valvadex.agent.Logger;
import valvadex.agent.SecurityMaster;
import valvadex.agent.counter.meter.ThreadDump;
import valvadex.agent.data.DataPackSender;
import valvadex.io.DataInputX;
import valvadex.lang.pack.AbstractPack;
import valvadex.lang.pack.ParamPack;
import valvadex.lang.value.DecimalValue;
import valvadex.lang.value.Value;
import valvadex.util.DateUtil;

/**
 * Answers the collector's requests read by TcpSession. A request is a ParamPack whose "cmd" names
 * what is asked; the answer is a ParamPack with the request's id and cmd plus the result, or
 * "error". Contents go back through sendResponseHide, lists through sendResponse.
 *
 * conf_text                              -> text (valvadex.conf as it is on disk)
 * conf_save text                         -> saved (true|false); picked up by the next reload poll
 * conf_keys                              -> keys (lists key, value, default)
 * log_files                              -> files (name -> size)
 * log_read file [endpos] [length]        -> text, before, next (endpos -1 = end of file)
 * dump_files                             -> files (name -> size)
 * dump_read file                         -> text
 */
public class ServerRequest {

	/**
	 * Default for "length" in log_read when the request omits it: 64 * 1024 = 65536 bytes.
	 */
	private static final long LOG_READ_LENGTH = 64 * 1024;

	/**
	 * Every Throwable, from decoding or from answering, ends here and is only logged. No response
	 * is sent for it.
	 */
	static void process(int level, int plainLength, byte[] payload) {
		try {
			AbstractPack p = DataInputX.toPack(unprotect(SecurityMaster.getInstance().cypher, level, plainLength, payload));
			if (p instanceof ParamPack) {
				answer((ParamPack) p);
			} else {
				Logger.println("TCP", "request ignored: " + p.getClass().getSimpleName());
			}
		} catch (Throwable t) {
			Logger.println("TCP", 10, "undecodable request level=" + level + ": " + t);
		}
	}

	/**
	 * Undoes a frame's protection level as TcpRequestMgr applies it; plain without a Cypher.
	 */
	public static byte[] unprotect(Cypher cypher, int level, int plainLength, byte[] payload) {
		// Without a Cypher the payload is returned as is, whatever the level says.
		if (cypher == null)
			return payload;
		switch (level) {
		case 1:
			// Hide is XOR, so applying it again restores the plain bytes.
			return cypher.hide(payload);
		case 2:
			// AES output is zero-padded to whole blocks, so it is cut back to the sender's plain
			// length. For example, 100 plain bytes are sent as 112 and trimmed to 100.
			return Arrays.copyOf(cypher.decrypt(payload, 0, payload.length), plainLength);
		default:
			return payload;
		}
	}

	static void answer(ParamPack req) {
		String cmd = text(req, "cmd");
		ParamPack res = new ParamPack();
		// The request's id is copied so the collector can match this answer to its request.
		res.id = req.id;
		res.time = DateUtil.now();
		res.data.put("cmd", cmd == null ? "" : cmd);
		Configure conf = Configure.getInstance();
		Logger.println("TCP", "request " + cmd);
		if ("conf_text".equals(cmd)) {
			putText(res, conf.loadText(), "valvadex.conf");
			DataPackSender.sendResponseHide(res);
		} else if ("conf_save".equals(cmd)) {
			String text = text(req, "text");
			// A missing "text" answers saved=false without touching the file.
			res.data.put("saved", String.valueOf(text != null && conf.saveText(text)));
			DataPackSender.sendResponse(res);
		} else if ("conf_keys".equals(cmd)) {
			res.put("keys", conf.getKeyValueInfo());
			DataPackSender.sendResponseHide(res);
		} else if ("log_files".equals(cmd)) {
			res.put("files", Logger.getLogFiles());
			DataPackSender.sendResponse(res);
		} else if ("log_read".equals(cmd)) {
			Logger.LogData d = Logger.read(text(req, "file"), decimal(req, "endpos", -1),
					decimal(req, "length", LOG_READ_LENGTH));
			putText(res, d == null ? null : d.text, text(req, "file"));
			// before and next are present only when the read succeeded. Otherwise putText has set
			// "error".
			if (d != null) {
				res.data.put("before", d.before);
				res.data.put("next", d.next);
			}
			DataPackSender.sendResponseHide(res);
		} else if ("dump_files".equals(cmd)) {
			res.put("files", ThreadDump.getDumpFiles());
			DataPackSender.sendResponse(res);
		} else if ("dump_read".equals(cmd)) {
			putText(res, ThreadDump.read(text(req, "file")), text(req, "file"));
			DataPackSender.sendResponseHide(res);
		} else {
			// A missing cmd ends here as "unknown cmd null".
			res.data.put("error", "unknown cmd " + cmd);
			DataPackSender.sendResponse(res);
		}
	}

	private static void putText(ParamPack res, String text, String file) {
		if (text == null) {
			res.data.put("error", "cannot read " + file);
		} else {
			res.data.put("text", text);
		}
	}

	private static String text(ParamPack p, String key) {
		Value v = p.data.get(key);
		return v == null ? null : v.toString();
	}

	/**
	 * A value that is neither DecimalValue nor numeric text throws NumberFormatException. process
	 * catches it, so no answer goes out.
	 */
	private static long decimal(ParamPack p, String key, long def) {
		Value v = p.data.get(key);
		if (v instanceof DecimalValue)
			return ((DecimalValue) v).value;
		return v == null ? def : Long.parseLong(v.toString());
	}
}
