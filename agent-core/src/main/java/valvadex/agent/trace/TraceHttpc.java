/*
 * Records outbound HTTP client calls, socket connects and file opens as steps in the current
 * thread's trace profile. startHttpc builds an HttpcStepX, pushes it and marks the context busy
 * through active_httpc_hash. It returns an HttpcContext that must be passed back to endHttpc,
 * which fills in status and elapsed time, classifies errors through checkStatus or checkError,
 * feeds the meters and stats, and pops the step. startSocket and endSocket pair the same way
 * through a LocalContext, while file opens add a single MessageStep without a push/pop pair.
 * Configuration, the rate counters and the message hashes are static state shared by all threads.
 */
package valvadex.agent.trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

import valvadex.agent.Configure;
import valvadex.agent.Logger;
import valvadex.agent.conf.ConfMTrace;
import valvadex.agent.counter.meter.MeterHTTPC;
import valvadex.agent.data.DataTextAgent;
import valvadex.agent.stat.ErrorArg;
import valvadex.agent.stat.StatError;
import valvadex.agent.stat.StatHttpc;
import valvadex.agent.trace.exception.ExceptionAlert;
import valvadex.agent.trace.httpc.HttpcTraceHelper;
import valvadex.lang.step.HttpcStepX;
import valvadex.lang.step.MessageStep;
import valvadex.lang.step.SocketStep;
import valvadex.notice.VALVADEX_ERROR;
import valvadex.util.HashUtil;
import valvadex.util.IntSet;
import valvadex.util.KeyGen;
import valvadex.util.SysJMX;

public class TraceHttpc {
	private static Configure conf = Configure.getInstance();

	/**
	 * Multi-trace rate counters; resetMtraceRate copies the current counts into the *_old fields
	 * and then zeroes them.
	 */
	public static int mtrace_tot;
	public static int mtrace_ok;
	public static int mtrace_tot_old;
	public static int mtrace_ok_old;

	/**
	 * Hashes of the "FileReadOpen" and "FileWriteOpen" texts, computed on first use; zero means
	 * not yet computed, so each text is registered with DataTextAgent.MESSAGE when its hash is
	 * first set.
	 */
	private static int FILE_READ_OPEN;
	private static int FILE_WRITE_OPEN;

	/**
	 * Returns null when tracing does not apply: HTTP tracing disabled, no context on the thread,
	 * an HTTP call already active on this context, or no helper matching the hook point. Any
	 * Throwable is logged and also yields null, and endHttpc ignores a null.
	 */
	public static Object startHttpc(String className, String methodName, String methodDesc, Object _this, Object[] arg) {
		try {
			if (!conf.httpc_enabled)
				return null;

			TraceContext ctx = TraceContextManager.getLocalContext();
			if (ctx == null || ctx.active_httpc_hash != 0)
				return null;
			// The multi-trace id is decided before the step is built, so the first outbound call
			// of a transaction settles it.
			setRatedMtraceKey(ctx);

			HttpcStepX step = new HttpcStepX();
			step.stepId = TraceContext.getNextCallerStepId();
			step.start_time = ctx.getElapsedTime();

			HookArgs hookPoint = new HookArgs(className, methodName, methodDesc, _this, arg);

			// The helper reads the hooked object and arguments and sets ctx.httpc_url, httpc_host
			// and httpc_port, which the following lines consume.
			HttpcTraceHelper.IHelper helper = HttpcTraceHelper.start(ctx, step, hookPoint);
			if (helper == null)
				return null;

			if (ctx.httpc_url != null) {
				// The step keeps only the hash, and DataTextAgent pairs that hash with the full
				// URL text.
				step.url = HashUtil.hash(ctx.httpc_url);
				DataTextAgent.HTTPC_URL.add(step.url, ctx.httpc_url);
			}

			// HOST 정보는 부가적인 것으로 없어도 관여하지 않는다.
			step.port = ctx.httpc_port;

			// 연결한 host:port
			if (conf.httpc_hostport_enabled && ctx.httpc_port > 0 && ctx.httpc_host != null) {
				// Example: host "api" with port 8443 becomes "api:8443" before hashing, so two
				// ports on one host are counted as distinct hosts.
				ctx.httpc_host += ":" + ctx.httpc_port;
			}
			if (ctx.httpc_host != null) {
				step.host = ctx.httpc_host_hash = HashUtil.hash(ctx.httpc_host);
				DataTextAgent.HTTPC_HOST.add(step.host, ctx.httpc_host);
				// A known host with no reported port defaults to 80.
				if (step.port == 0) {
					step.port = 80;
				}
			}

			if (conf.profile_httpc_resource_enabled) {
				if (conf.trace_cpu_step_enabled) {
					// CPU time and allocated bytes are stored relative to the transaction's
					// starting values, truncated to int.
					step.start_cpu = (int) (SysJMX.getCurrentThreadCPU() - ctx.start_cpu);
				}
				if (conf.trace_malloc_step_enabled) {
					step.start_mem = (int) (SysJMX.getCurrentThreadAllocBytes() - ctx.start_malloc);
				}
			}

			BuildPos.profileHttpcPos(step, ctx.httpc_url);
			ctx.profile.push(step);

			// This value blocks nested startHttpc calls until endHttpc clears it; when no URL was
			// found, step.url is 0 and the block is not set.
			ctx.active_httpc_hash = step.url;
			ctx.httpc_stime = step.start_time;

			return new HttpcContext(ctx, step, hookPoint, helper);

		} catch (Throwable t) {
			Logger.println("A126", 10, t);
		}
		return null;
	}

	public static boolean isMtraceSampleOk() {
		return false;
	}

	public static void resetMtraceRate() {
		mtrace_tot_old = mtrace_tot;
		mtrace_tot = 0;
		mtrace_ok_old = mtrace_ok;
		mtrace_ok = 0;
	}

	// assigns a multi-trace id once per context, sampled by mtrace_rate (percent)
	public static void setRatedMtraceKey(TraceContext ctx) {
		// mtid_build_checked makes the decision once per context, even when it leaves mtid at 0.
		// Example: next = -123456 gives -1234 % 100 = -34, abs 34; with mtrace_rate 50, 34 < 50,
		// so the key is kept.
		if (!ctx.mtid_build_checked) {
			if (ctx.mtid == 0) {
				long next = KeyGen.next();
				if (Math.abs(next / 100 % 100) < ConfMTrace.mtrace_rate)
					ctx.mtid = next;
			}
			ctx.mtid_build_checked = true;
		}
	}

	/**
	 * Expects the object returned by startHttpc; a null stat means the call was not traced and
	 * nothing is done.
	 */
	public static void endHttpc(Object stat, Object returnValue, Throwable thr) {
		if (stat == null)
			return;
		try {
			HttpcContext httpc_ctx = (HttpcContext) stat;
			TraceContext ctx = httpc_ctx.context;
			HttpcStepX step = (HttpcStepX) httpc_ctx.step;

			if (httpc_ctx.helper != null) {
				// The helper reads the call's return value through hookArgs to derive the status
				// and reason.
				httpc_ctx.hookArgs.returnValue = returnValue;
				HttpcTraceHelper.HttpcEndValue hs = httpc_ctx.helper.end(ctx, httpc_ctx.hookArgs, thr);
				if (hs != null) {
					step.status = hs.status;
					if (conf.httpc_status_error_enable) {
						checkStatus(ctx, step, hs.status_reason);
					}
				}
			}

			// A negative elapsed time is clamped to 0.
			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (step.elapsed < 0) {
				step.elapsed = 0;
			}

			// A status error recorded by checkStatus takes precedence; checkError runs only while
			// no error id is set.
			if (step.error == 0) {
				checkError(ctx, step, thr);
			}

			if (step.error == 0)
				LogSinkRemoteTrace.httpOk(ctx.httpc_host, step);

			// A nonzero step.error marks the call as failed in both the meter and the statistics.
			MeterHTTPC.getInstance().add(step.host, step.elapsed, step.error != 0);
			StatHttpc.getInstance().addHttpcTime(ctx.service_hash, step.url, step.host, step.port, step.elapsed,
					step.error != 0);

			// Only the synchronous path resets the per-call fields and clears active_httpc_hash,
			// which lets the next call on this thread be traced again.
			if (ctx.is_async_ctx) {
				TraceContextManager.closeAsync();
			} else {
				ctx.active_httpc_hash = 0;
				ctx.httpc_url = null;
				ctx.httpc_host = null;
				ctx.httpc_host_hash = 0;
				ctx.httpc_stime = 0;

				ctx.httpc_count++;
				ctx.httpc_time += step.elapsed;

				// 만일 async요청이 남아 있다면 profile pop을 할 수 없다.
				ctx.profile.pop(step);
			}
		} catch (Throwable t) {
			Logger.println("A127", 10, t);
		}

	}

	public static void checkStatus(TraceContext ctx, HttpcStepX step, String status_reason) {
		// Example: 404 / 100 = 4 counts as an error candidate; 302 / 100 = 3 returns at once.
		int status = step.status;
		// 응답 code가 4xx, 5xx인 경우만 error로 간주함.
		switch (status / 100) {
		case 4:
		case 5:
			break;
		default:
			return;
		}

		// Three filters can suppress the error: a global status list, status by URL hash, and
		// status by host hash.
		if (conf.httpc_status_ignore.contains(step.status))
			return;
		if (ignoreStatus(step.status, step.url))
			return;
		if (ignoreStatusPerHost(step.status, step.host))
			return;

		ErrorArg arg = new ErrorArg();
		arg.exception = VALVADEX_ERROR.httpc_error;
		arg.message = status_reason + "(status " + step.status + ")";
		arg.status = step.status;
		arg.setTraceCtx(ctx);
		// error의 top은 가장 상위의 call을 한 url로 잡는다.
		// 하지만 httpc의 root_url로 따로 표시함.
		arg.appendHttpc(step.url);
		// addError returns the error id kept on the step; a nonzero value is what endHttpc treats
		// as failure.
		step.error = StatError.getInstance().addError(arg);

		// In mode 2, a status on the alert-ignore list, either globally or for this URL hash, gets
		// arg.level 10 before the alert is raised.
		if (conf.httpc_status_error_mode == 2) {
			// 경보 제외 대상 검출
			if (conf.httpc_status_alert_ignore.contains(step.status)) {
				arg.level = 10;
			} else if (ignoreHttpcStatusAlert(step.status, step.url)) {
				arg.level = 10;
			}
		}

		ExceptionAlert.getInstance().httpc(ctx, arg, step.status, status_reason);

		// 로그 전송
		LogSinkRemoteTrace.httpError(ctx.httpc_host, ctx.httpc_url, step);
	}

	public static void checkError(TraceContext ctx, HttpcStepX step, Throwable thr) {
		if (thr != null) {
			// 로그 전송
			LogSinkRemoteTrace.httpError(ctx.httpc_host, ctx.httpc_url, step, thr);

			ErrorArg arg = new ErrorArg();
			arg.exception = thr;
			arg.message = thr.getMessage();
			arg.status = step.status;
			arg.setTraceCtx(ctx);
			// error의 top은 가장 상위의 call을 한 url로 잡는다.
			// 하지만 httpc의 root_url로 따로 표시함.
			arg.appendHttpc(step.url);
			step.error = StatError.getInstance().addError(arg);

			ExceptionAlert.getInstance().httpc(ctx, arg);
		} else {
			// With no exception, a call slower than profile_error_httpc_time_max, in the same unit
			// as getElapsedTime, is recorded as a slow_httpc error.
			if (step.elapsed > conf.profile_error_httpc_time_max) {
				ErrorArg arg = new ErrorArg();
				arg.exception = VALVADEX_ERROR.slow_httpc;
				arg.message = VALVADEX_ERROR.slow_httpc.getMessage();
				arg.status = step.status;
				arg.setTraceCtx(ctx);
				// error의 top은 가장 상위의 call을 한 url로 잡는다.
				// 하지만 httpc의 root_url로 따로 표시함.
				arg.appendHttpc(step.url);
				step.error = StatError.getInstance().addError(arg);

				ExceptionAlert.getInstance().httpc(ctx, arg);
			}
		}
	}

	/**
	 * The three ignore lookups share one shape: the _has flag short-circuits, a map goes from
	 * status to an IntSet of hashes, and a missing set means not ignored.
	 */
	static boolean ignoreHttpcStatusAlert(int status, int url) {
		if (!conf._has_httpc_status_url_alert_ignore_set)
			return false;
		IntSet set = conf.httpc_status_url_alert_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	static boolean ignoreStatus(int status, int url) {
		if (!conf._has_httpc_status_url_ignore_set)
			return false;
		IntSet set = conf.httpc_status_url_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(url);
	}

	static boolean ignoreStatusPerHost(int status, int host) {
		if (!conf._has_httpc_status_host_ignore_set)
			return false;
		IntSet set = conf.httpc_status_host_ignore_set.get(status);
		if (set == null)
			return false;
		return set.contains(host);
	}

	public static Object startSocket(Socket socket, SocketAddress addr, int timeout) {
		// Only InetSocketAddress targets are traced.
		if ((addr instanceof InetSocketAddress) == false)
			return null;

		TraceContext ctx = TraceContextManager.getLocalContext();

		if (ctx == null) {
			// Without a thread context the address may still be recorded in SocketTable, with a
			// zero service hash and txid.
			if (conf.trace_background_socket_enabled) {
				InetSocketAddress inet = (InetSocketAddress) addr;
				InetAddress host = inet.getAddress();
				int port = inet.getPort();
				// An unresolved address has no InetAddress, so ipaddr is null.
				byte[] ipaddr = host == null ? null : host.getAddress();
				SocketTable.add(ipaddr, port, 0/* serviceHash */, 0 /* txid */);
			}
			return null;
		}

		try {
			// The flag stays true until endSocket clears it.
			ctx.socket_connecting = true;
			SocketStep step = new SocketStep();
			step.start_time = ctx.getElapsedTime();

			InetSocketAddress inet = (InetSocketAddress) addr;
			InetAddress host = inet.getAddress();
			int port = inet.getPort();

			step.ipaddr = host == null ? null : host.getAddress();
			step.port = port;

			ctx.profile.push(step);
			return new LocalContext(ctx, step, socket);

		} catch (Throwable t) {
			Logger.println("A128", 10, "socket trace error", t);
			return null;
		}

	}

	/**
	 * Takes the LocalContext from startSocket, records elapsed time and any connect error, pops
	 * the step, then records the address with this transaction's service hash and txid.
	 */
	public static void endSocket(Object stat, Throwable thr) {
		if (stat == null)
			return;

		try {
			LocalContext lctx = (LocalContext) stat;
			TraceContext ctx = lctx.context;

			SocketStep step = (SocketStep) lctx.step;

			step.elapsed = ctx.getElapsedTime() - step.start_time;
			if (thr != null) {
				if (conf.profile_exception_stack) {
					ctx.profile(thr);
				}
				ErrorArg arg = new ErrorArg();
				arg.exception = thr;
				arg.message = thr.getMessage();
				arg.setTraceCtx(ctx);
				step.error = StatError.getInstance().addError(arg);

				LogSinkRemoteTrace.socketError("error", step.ipaddr, step.port, thr.getMessage());
			}
			ctx.socket_connecting = false;

			// This pop pairs with the push in startSocket.
			ctx.profile.pop(step);

			SocketTable.add(step.ipaddr, step.port, ctx.service_hash, ctx.txid);

		} catch (Throwable t) {
			Logger.println("A129", 10, "socket trace close error", t);
		}
	}

	/**
	 * Adds one MessageStep holding the file's text, or "null" for a null argument.
	 */
	public static void openWriteFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.disable_file_trace) {
			return;
		}

		// The write-open hash is computed before the try block, so a failure there is not caught
		// here.
		if (FILE_WRITE_OPEN == 0) {
			FILE_WRITE_OPEN = HashUtil.hash("FileWriteOpen");
			DataTextAgent.MESSAGE.add(FILE_WRITE_OPEN, "FileWriteOpen");
		}
		try {
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_WRITE_OPEN;
			step.desc = (file == null) ? "null" : file.toString();
			ctx.profile.add(step);

		} catch (Throwable t) {
		}
	}

	public static void openReadFile(Object file) {
		TraceContext ctx = TraceContextManager.getLocalContext();
		if (ctx == null || ctx.disable_file_trace) {
			return;
		}
		try {
			if (FILE_READ_OPEN == 0) {
				FILE_READ_OPEN = HashUtil.hash("FileReadOpen");
				DataTextAgent.MESSAGE.add(FILE_READ_OPEN, "FileReadOpen");
			}
			MessageStep step = new MessageStep();
			step.start_time = ctx.getElapsedTime();
			step.hash = FILE_READ_OPEN;

			// A null file is recorded under the name "noname".
			if (file == null) {
				step.desc = "noname";
				ctx.profile.add(step);
				return;
			}

			// With body profiling on, the description may include the start of the file's
			// contents.
			if (conf.profile_filebody_enabled) {
				step.desc = profileFileContent(ctx, file.toString());
			} else {
				step.desc = file.toString();
			}

			ctx.profile.add(step);
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	/**
	 * While disable_file_trace is set, openReadFile and openWriteFile return early, so any
	 * file-open hooks triggered by the read here add no steps; finally restores the flag on every
	 * path. Only files that end with the configured postfix, exist and are non-empty are read, and
	 * otherwise the path is returned alone.
	 */
	private static String profileFileContent(TraceContext ctx, String file) {
		ctx.disable_file_trace = true;
		try {
			if (file.endsWith(conf.profile_filebody_postfix) == false)
				return file;
			File f = new File(file);
			if (f.exists() == false)
				return file;
			if (f.length() == 0)
				return file;

			// Example: a 10000-byte file with profile_filebody_length 1024 reads into a 1024-byte
			// buffer.
			int len = Math.min((int) f.length(), conf.profile_filebody_length);
			byte buff[] = new byte[len];

			FileInputStream in = null;
			try {
				in = new FileInputStream(f);
				in.read(buff);
				return file + "\n" + new String(buff);
			} catch (Throwable thr) {
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (Exception ex) {
					}
				}
			}
		} catch (Throwable t) {
		}
		finally {
			ctx.disable_file_trace = false;
		}
		return file;
	}

//SocketInputStream wrapping
	public static InputStream getSocketInputStream(InputStream in, Socket sock) {
		if (conf.trace_socket_timeout_enabled)
			return new SocketInputStreamWrap(in, sock);
		else
			return in;
	}
}
