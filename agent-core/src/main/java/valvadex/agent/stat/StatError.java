/*
 * Aggregates errors into a bounded table keyed by class-name hash and service hash. It counts
 * repeats and sends a snapshot pack for the first occurrence of each key. The table's size limit
 * comes from ConfStat.stat_error_max_count and is re-applied whenever the registered configuration
 * observer runs. send(now) drains the table into one StatErrorPack and clears it, so each pack
 * holds counts since the previous send. Every add path catches all throwables; those returning a
 * code return 0 on failure.
 */
package valvadex.agent.stat;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfStat;
import valvadex.agent.data.DataPackSender;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.util.LeakErrorData;
import valvadex.agent.util.StackDumpUtil;
import valvadex.agent.warning.ExceptionWarning;
import valvadex.lang.conf.ConfObserver;
import valvadex.lang.pack.ErrorSnapPack1;
import valvadex.lang.pack.StatErrorPack;
import valvadex.lang.pack.StatErrorPack.ErrorRec;
import valvadex.util.BitUtil;
import valvadex.util.HashUtil;
import valvadex.util.KeyGen;
import valvadex.util.LongKeyLinkedMap;
import valvadex.util.StringUtil;
import valvadex.util.SystemUtil;

public class StatError {
	static private StatError instance;

	/**
	 * The instance is created lazily under the class lock.
	 */
	static public synchronized StatError getInstance() {
		if (instance == null)
			instance = new StatError();
		return instance;
	}

	private final int TABLE_MAX_SIZE = 1000;
	/**
	 * The capacity is the limit plus one with load factor 1.0; the constructor then replaces this
	 * limit with the configured one.
	 */
	private final LongKeyLinkedMap<StatErrorPack.ErrorRec> table = new LongKeyLinkedMap<StatErrorPack.ErrorRec>(
			TABLE_MAX_SIZE + 1, 1.0f).setMax(TABLE_MAX_SIZE);
	public StatError() {
		table.setMax(ConfStat.stat_error_max_count);
		ConfObserver.add("StatError", new Runnable() {
			public void run() {
				table.setMax(ConfStat.stat_error_max_count);
			}
		});
	}

	private long nextErrorSnapSeq() {
		return KeyGen.next();
	}
	/**
	 * Registers class and message texts but does not touch the table; the result combines the
	 * class and message hashes.
	 */
	public long addHashOnly(Throwable thr, String msg) {
		try {
			String className = thr.getClass().getName();
			int classHash = HashUtil.hash(className);
			DataTextAgent.ERROR.add(classHash, className);
			msg = StringUtil.trimEmpty(msg);
			msg = StringUtil.truncate(msg, 200);
			int msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(msgHash, msg);
			return BitUtil.composite(classHash, msgHash);
		} catch (Throwable e) {
			return 0;
		}
	}
	public long addError(ErrorArg arg) {
		try {

			// message, class 정보 해시화
			boolean isValvadex = arg.build();

			if (conf.exception_enabled) {
				ExceptionWarning.getInstance().addError(arg);
			}
			
			// The message is not part of the key, so the same class in the same service counts
			// once however the message varies, and the record keeps the first message seen.
			long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
			ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = arg.classNameHash;
				rec.service = arg.serviceHash;
				rec.msg = arg.messageHash;
			}
			// 스냅샷 Pack 전송
			// valvadex. 이 prefix로 붙은경우 httpc, sql 에러건 및 valvadex에서 직접 에러 입력하여 stack profile 이 존재하지 않으므로 pass

			if (rec.snapSeq == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					// snapSeq is set before sending, so a failed send still marks this key as
					// snapped until the table is cleared.
					rec.snapSeq = p.seq = nextErrorSnapSeq();
					rec.msg = arg.messageHash;

					// For valvadex. errors no stack is attached, since build reports these as
					// having no real stack profile.
					if (!isValvadex) {
						p.setStack(StackDumpUtil.getStack(arg.exception, conf.trace_error_callstack_depth));
					}

					// 값이 0이면 존재하지 않지만..
					p.append_type = arg.appendType;
					p.append_hash = arg.appendHash;
					DataPackSender.send(p);
				} catch (Throwable t) {
				}
			}

			// 동일 에러 groupping
			rec.count++;
			// The returned code combines class and message hashes, unlike the table key, which
			// uses the service.
			arg.txErrorCode = BitUtil.composite(arg.classNameHash, arg.messageHash);
			return arg.txErrorCode;
		} catch (Throwable thr) {
			return 0;
		}
	}
	/**
	 * Counts like addError but sends no warning and no snapshot, and uses buildSimple, so no
	 * exception object is needed.
	 */
	public long addErrorSimple(ErrorArg arg) {
		try {
			arg.buildSimple();
			long key = BitUtil.composite(arg.classNameHash, arg.serviceHash);
			ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = arg.classNameHash;
				rec.service = arg.serviceHash;
				rec.msg = arg.messageHash;
			}
			rec.count++;
			arg.txErrorCode = BitUtil.composite(arg.classNameHash, arg.messageHash);
			return arg.txErrorCode;
		} catch (Throwable thr) {
			return 0;
		}
	}
	public void addError(LeakErrorData leak) {
		try {
			String className = leak.error.getClass().getName();

			// Only exactly SQLException gets its error code, not subclasses, unlike the instanceof
			// test in ErrorArg.build.
			if (!SystemUtil.IS_JAVA_OVER9() && (leak.error.getClass() == SQLException.class)) {
				className += "(" + ((SQLException) leak.error).getErrorCode() + ")";
			}
			int classHash = HashUtil.hash(className);
			String msg;
			if (leak.txid != 0) {
				// Adding txid and time makes the message, and so its hash, differ for each leak
				// occurrence.
				msg = leak.error.getMessage() + ",txid=" + leak.txid + ",time=" + new Date(leak.time);
			} else {
				msg = leak.error.getMessage();
			}
			int msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(classHash, className);
			DataTextAgent.ERROR.add(msgHash, msg);
			if (conf.exception_enabled) {
				ErrorArg t = new ErrorArg();
				t.exception = leak.error;
				t.className = className;
				t.classNameHash = classHash;
				t.serviceHash = leak.service;
				t.message = msg;
				t.messageHash = msgHash;
				ExceptionWarning.getInstance().addError(t);
			}
			long key = BitUtil.composite(classHash, leak.service);
			ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = classHash;
				rec.service = leak.service;
				rec.msg = msgHash;
			}
			if (rec.snapSeq == 0 && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.snapSeq = p.seq = nextErrorSnapSeq();
					rec.msg = msgHash;
					if (leak.profile != null) {
						p.setProfile(leak.profile);
					}
					if (leak.canStackTrace) {
						StackTraceElement[] stack = leak.error.getStackTrace();
						// The first two frames are dropped when there are more than two, e.g. 10
						// frames leave 8 copied from index 2.
						if (stack.length > 2) {
							StackTraceElement[] newStack = new StackTraceElement[stack.length - 2];
							System.arraycopy(stack, 2, newStack, 0, newStack.length);
							stack = newStack;
						}
						p.setStack(StackDumpUtil.stack(stack, Configure.getInstance().trace_error_callstack_depth));
					}
					DataPackSender.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			rec.count++;
		} catch (Throwable e) {
		}
	}

	/**
	 * Records under service 0. Here the count is raised before the snapshot, and a snapshot is
	 * taken only when err is given.
	 */
	public void addError(String className, String msg, Throwable err) {
		try {
			int classHash = HashUtil.hash(className);
			int msgHash = HashUtil.hash(msg);
			DataTextAgent.ERROR.add(classHash, className);
			DataTextAgent.ERROR.add(msgHash, msg);
			long key = BitUtil.composite(classHash, 0);
			ErrorRec rec = table.get(key);
			if (rec == null) {
				rec = new ErrorRec();
				table.put(key, rec);
				rec.classHash = classHash;
				rec.service = 0;
				rec.msg = msgHash;
			}
			rec.count++;
			if (rec.snapSeq == 0 && (err != null) && conf.error_snap_enabled) {
				try {
					ErrorSnapPack1 p = new ErrorSnapPack1();
					rec.snapSeq = p.seq = nextErrorSnapSeq();
					rec.msg = msgHash;
					StackTraceElement[] stack = err.getStackTrace();
					if (stack.length > 2) {
						StackTraceElement[] newStack = new StackTraceElement[stack.length - 2];
						System.arraycopy(stack, 2, newStack, 0, newStack.length);
						stack = newStack;
					}
					p.setStack(StackDumpUtil.stack(stack, Configure.getInstance().trace_error_callstack_depth));
					DataPackSender.send(p);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Throwable e) {
		}
	}
	/**
	 * Field initializers run before the constructor body, so conf is set before any method can use
	 * it.
	 */
	Configure conf = Configure.getInstance();
	protected void send(long now) {
		if (table.size() == 0)
			return;
		try {
			List<ErrorRec> out = new ArrayList<ErrorRec>(table.size() + 10);
			Enumeration<StatErrorPack.ErrorRec> en = table.values();
			while (en.hasMoreElements())
				out.add(en.nextElement());
			// Clearing after the copy makes the next pack start from zero counts and lets new keys
			// take fresh snapshots.
			this.table.clear();
			StatErrorPack statError = new StatErrorPack().setRecords(out);
			statError.time = now;
			DataPackSender.send(statError);
		} catch (Exception e) {
			Logger.println("A201", 10, e.toString());
		}
	}
	/**
	 * Discards all records without sending them.
	 */
	protected void clear() {
		table.clear();
	}

}
