/*
 * Weaves the small Stmt class with PreparedStatementCV and checks when the field named
 * JdbcAsm.PSTMT_PARAM_FIELD appears: absent without AgentBoot.pre_main, present with the
 * SqlParameter descriptor under it, and absent again once Stmt's internal name is in
 * JDBCPreparedStatementASM.noField.
 */
package valvadex.agent.asm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.InputStream;

import org.junit.After;
import org.junit.Test;

import valvadex.agent.asm.jdbc.JdbcAsm;
import valvadex.agent.boot.AgentBoot;
import valvadex.agent.trace.SqlParameter;
import valvadex.org.objectweb.asm.ClassReader;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.FieldNode;
import valvadex.util.FileUtil;

public class PreparedStatementCVTest {

	public static class Stmt {
		public String sql;

		public Stmt(String sql) {
			this.sql = sql;
		}

		public boolean execute() {
			return sql != null;
		}
	}

	/**
	 * Both the flag and the noField set are static and shared, so they are put back after each
	 * test.
	 */
	@After
	public void reset() {
		AgentBoot.pre_main = false;
		JDBCPreparedStatementASM.noField.remove(Type.getInternalName(Stmt.class));
	}

	/**
	 * Fields can be added only before a class is first loaded: a retransform (agent_main) that
	 * added one would be rejected by the JVM.
	 */
	@Test
	public void parameterFieldOnlyUnderPreMain() throws Exception {
		AgentBoot.pre_main = false;
		assertNull(paramField(weave()));

		AgentBoot.pre_main = true;
		FieldNode f = paramField(weave());
		assertEquals(Type.getDescriptor(SqlParameter.class), f.desc);

		JDBCPreparedStatementASM.noField.add(Type.getInternalName(Stmt.class));
		assertNull(paramField(weave()));
	}

	/**
	 * Reads Stmt's own class file from the class path, passes it through PreparedStatementCV into
	 * a ClassWriter that computes max stack and locals, and reads the output back into a tree so
	 * its fields can be inspected.
	 */
	private static ClassNode weave() throws Exception {
		InputStream in = Stmt.class.getClassLoader().getResourceAsStream(Type.getInternalName(Stmt.class) + ".class");
		ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
		new ClassReader(FileUtil.readAll(in)).accept(new PreparedStatementCV(cw, "Ljava/lang/String;"),
				ClassReader.EXPAND_FRAMES);
		in.close();
		ClassNode node = new ClassNode();
		new ClassReader(cw.toByteArray()).accept(node, 0);
		return node;
	}

	private static FieldNode paramField(ClassNode node) {
		for (FieldNode f : node.fields) {
			if (f.name.equals(JdbcAsm.PSTMT_PARAM_FIELD))
				return f;
		}
		return null;
	}
}
