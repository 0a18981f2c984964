/*
 * Weaves java.sql.DriverManager so that DbcOpenCV measures one getConnection overload as a
 * connection open. reserved registers the class name. transform returns the visitor unchanged
 * unless hook_dbopen_enabled is on and the class being loaded is exactly DriverManager.
 */
package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.Opcodes;

/**
 * DriverManager.getConnection(url, info, caller), where every getConnection overload ends, is
 * measured as a connection open (DbcOpenCV).
 */
public class JDBCDriverManagerOpenASM extends IASM implements Opcodes {
	private static final String DRIVER_MANAGER = "java/sql/DriverManager";

	private HookingSet mset = new HookingSet(DRIVER_MANAGER);

	public JDBCDriverManagerOpenASM() {
		// The entry is a full name plus descriptor, so only the overload taking (String,
		// Properties, Class) matches; the other getConnection overloads are not woven by this set.
		mset.add("getConnection(Ljava/lang/String;Ljava/util/Properties;Ljava/lang/Class;)Ljava/sql/Connection;");
	}

	@Override
	public void reserved(ReservedSet classSet) {
		classSet.addClass(DRIVER_MANAGER);
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		if (!ConfHook.hook_dbopen_enabled || !DRIVER_MANAGER.equals(className))
			return cv;
		return new DbcOpenCV(cv, mset, className);
	}
}
