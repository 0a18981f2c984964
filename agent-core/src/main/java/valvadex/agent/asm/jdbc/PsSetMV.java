/*
 * Records bind values for a prepared statement. The static table maps each known setter name to
 * its descriptor, and getSetSignature exposes it so callers can decide what to wrap. Each wrapped
 * setter then calls TraceSQL.set at entry with this.param, the index from slot 1 and the value
 * from slot 2.
 */
package valvadex.agent.asm.jdbc;

import java.util.HashMap;
import java.util.Map;

import valvadex.agent.asm.IASM;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.LocalVariablesSorter;

/**
 * A bind setter of a PreparedStatement (pre_main only): at entry TraceSQL.set(this.param, index,
 * value) records the value, boxed; setNull records null.
 */
public class PsSetMV extends LocalVariablesSorter implements Opcodes {
	private static final String TRACESQL = JdbcAsm.TRACE_SQL;
	private static final String PARAM_DESC = Type.getDescriptor(SqlParameter.class);
	private static final String SIGNATURE = "(" + PARAM_DESC + "ILjava/lang/Object;)V";

	/**
	 * Filled once in the static block and only read afterwards; setNull and setInt share the
	 * descriptor (II)V.
	 */
	private static final Map<String, String> setters = new HashMap<String, String>();
	static {
		setters.put("setNull", "(II)V");
		setters.put("setBoolean", "(IZ)V");
		setters.put("setByte", "(IB)V");
		setters.put("setShort", "(IS)V");
		setters.put("setInt", "(II)V");
		setters.put("setLong", "(IJ)V");
		setters.put("setFloat", "(IF)V");
		setters.put("setDouble", "(ID)V");
		setters.put("setBigDecimal", "(ILjava/math/BigDecimal;)V");
		setters.put("setString", "(ILjava/lang/String;)V");
		setters.put("setNString", "(ILjava/lang/String;)V");
		setters.put("setBytes", "(I[B)V");
		setters.put("setDate", "(ILjava/sql/Date;)V");
		setters.put("setTime", "(ILjava/sql/Time;)V");
		setters.put("setTimestamp", "(ILjava/sql/Timestamp;)V");
		setters.put("setObject", "(ILjava/lang/Object;)V");
	}

	/**
	 * The descriptor of the known setter, or null when name is not one.
	 */
	public static String getSetSignature(String methodName) {
		return setters.get(methodName);
	}

	private String owner;
	private boolean isNull;
	private Type valueType;

	public PsSetMV(int access, String name, String desc, MethodVisitor mv, String owner) {
		super(IASM.API, access, desc, mv);
		this.owner = owner;
		this.isNull = "setNull".equals(name);
		// The value is the second argument, so desc needs at least two arguments or this index
		// throws. For setNull the second argument is the SQL type code, which is not recorded.
		this.valueType = Type.getArgumentTypes(desc)[1];
	}

	@Override
	public void visitCode() {
		super.visitCode();
		mv.visitVarInsn(ALOAD, 0);
		mv.visitFieldInsn(GETFIELD, owner, JdbcAsm.PSTMT_PARAM_FIELD, PARAM_DESC);
		mv.visitVarInsn(ILOAD, 1);
		if (isNull) {
			mv.visitInsn(ACONST_NULL);
		} else {
			// Slot 0 holds this and slot 1 the int index, so the value starts at slot 2. For
			// setLong(int, long) it is loaded from slot 2 as a long and boxed to a Long.
			AsmUtil.loadArg(mv, valueType, 2);
			AsmUtil.box(mv, valueType);
		}
		mv.visitMethodInsn(INVOKESTATIC, TRACESQL, "set", SIGNATURE, false);
	}
}
