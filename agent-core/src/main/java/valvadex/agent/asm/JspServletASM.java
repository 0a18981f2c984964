package valvadex.agent.asm;

import valvadex.agent.ClassDesc;
import valvadex.agent.asm.util.AsmUtil;
import valvadex.agent.asm.util.HookingSet;
import valvadex.agent.conf.ConfHook;
import valvadex.agent.trace.TraceMain;
import valvadex.org.objectweb.asm.ClassVisitor;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Type;

/**
 * Adds a JSP step: the arguments of the hooked method go to TraceMain.jspServlet, which takes the
 * third one as the page. Jasper's JspServlet.serviceJspFile(req, res, jspUri, precompile) is
 * hooked as well as hook_jsp_patterns.
 */
public class JspServletASM extends PatternASM {
	private static final String TRACEMAIN = TraceMain.class.getName().replace('.', '/');

	public JspServletASM() {
		super(ConfHook.hook_jsp_patterns, "", "");
		// This hook is added regardless of hook_jsp_patterns.
		AsmUtil.add(exact, "org/apache/jasper/servlet/JspServlet", "serviceJspFile");
	}

	@Override
	public ClassVisitor transform(ClassVisitor cv, String className, ClassDesc classDesc) {
		HookingSet mset = find(className, classDesc);
		if (mset == null)
			return cv;
		return new HookCV(cv, mset, className) {
			@Override
			protected MethodVisitor wrap(int access, String name, String desc, MethodVisitor mv) {
				final Type[] args = Type.getArgumentTypes(desc);
				final boolean isStatic = AsmUtil.isStatic(access);
				return new MethodVisitor(IASM.API, mv) {
					@Override
					public void visitCode() {
						// The call is made at entry only. No end call is woven for the JSP step.
						super.visitCode();
						// The whole argument array is passed, and jspServlet takes index 2 as the
						// page (jspUri for serviceJspFile). Methods added by pattern must keep the
						// page third.
						AsmUtil.loadArgArray(mv, args, isStatic);
						mv.visitMethodInsn(INVOKESTATIC, TRACEMAIN, "jspServlet", "([Ljava/lang/Object;)V", false);
					}
				};
			}
		};
	}
}
