/*
 * Holds stateless helpers for ASM tree-based weaving. They copy or filter a MethodNode by
 * replaying it through a MethodVisitor into a fresh node made by newMethodNode. Other helpers
 * rewrite field and method owners, move, copy or merge annotations, and detect OriginMethod.call()
 * invocations and trivial no-arg constructors. toBytes turns a ClassNode back into bytes with a
 * writer chosen by class version.
 */
package valvadex.agent.asm.weaving;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import valvadex.agent.api.weaving.OriginMethod;
import valvadex.agent.asm.IASM;
import valvadex.agent.asm.ValvaDexClassWriter;
import valvadex.org.objectweb.asm.ClassWriter;
import valvadex.org.objectweb.asm.Label;
import valvadex.org.objectweb.asm.MethodVisitor;
import valvadex.org.objectweb.asm.Opcodes;
import valvadex.org.objectweb.asm.Type;
import valvadex.org.objectweb.asm.commons.JSRInlinerAdapter;
import valvadex.org.objectweb.asm.commons.Method;
import valvadex.org.objectweb.asm.tree.AbstractInsnNode;
import valvadex.org.objectweb.asm.tree.AnnotationNode;
import valvadex.org.objectweb.asm.tree.ClassNode;
import valvadex.org.objectweb.asm.tree.InsnList;
import valvadex.org.objectweb.asm.tree.LabelNode;
import valvadex.org.objectweb.asm.tree.MethodNode;

public final class WeaveUtil {

	public static final Type ORIGIN_CLASS = Type.getType(OriginMethod.class);
	public static final Method CALL_METHOD = new Method("call", Type.getType(Object.class), new Type[0]);

	/**
	 * The match uses the owner's internal name and the ()Ljava/lang/Object; descriptor built from
	 * CALL_METHOD.
	 */
	public static boolean isOriginMethodInvocation(String owner, String name, String desc) {
		return owner.equals(ORIGIN_CLASS.getInternalName()) && desc.equals(CALL_METHOD.getDescriptor());
	}
	
	/**
	 * Copies only the method header (access, name, descriptors, exceptions); the body is empty
	 * until something visits it.
	 */
	public static MethodNode newMethodNode(MethodNode source) {
		return new MethodNode(IASM.API, source.access, source.name, source.desc, source.signature,
				source.exceptions.toArray(new String[source.exceptions.size()]));

	}
	
	public static MethodNode copy(MethodNode source) {
		MethodNode result = WeaveUtil.newMethodNode(source);
		source.accept(result);
		return result;
	}
	
	/**
	 * Setting Label.info to its LabelNode lets ASM map this Label back to the same node when the
	 * method is visited or copied.
	 */
	public static LabelNode makeLabelNode() {
		LabelNode labelNode = new LabelNode();
		labelNode.getLabel().info = labelNode;
		return labelNode;
	}
	
	/**
	 * Returns the first method with matching name and descriptor, or null if there is none.
	 */
	public static MethodNode getMethodNode(ClassNode classnode, String methodName, String methodDesc) {
		for(MethodNode method:classnode.methods) {
			if(method.name.equals(methodName) && method.desc.equals(methodDesc)) {
				return method;
			}
		}
		return null;
	}
	
	/**
	 * Drops every visitLineNumber call, so the copy has no line-number entries; all other events
	 * pass through.
	 */
	public static MethodNode removeLineNumbers(MethodNode method) {
        MethodNode result = WeaveUtil.newMethodNode(method);
        method.accept(new MethodVisitor(IASM.API, result) {
            public void visitLineNumber(int line, Label start) {
            }
        });
        return result;
    }

	/**
	 * Label events are swallowed, so label positions are not emitted into the returned copy.
	 */
	public static MethodNode removeLabelNode(MethodNode method) {
        MethodNode result = WeaveUtil.newMethodNode(method);
        method.accept(new MethodVisitor(IASM.API, result) {
            public void visitLabel(Label label) {
            }
        });
        return result;
    }
	
	/**
	 * JSRInlinerAdapter is itself a MethodNode; at visitEnd it inlines JSR/RET subroutines and
	 * replays the result into the new node.
	 */
	public static MethodNode removeJSRInstructions(MethodNode method) {
        MethodNode result = WeaveUtil.newMethodNode(method);
        method.accept(new JSRInlinerAdapter(result, method.access, method.name, method.desc, method.signature,
                method.exceptions.toArray(new String[method.exceptions.size()])));
        return result;
    }
	
	/**
	 * Dotted names become slash paths, so a.b.C gives a/b/C.class; a name already ending in .class
	 * is returned unchanged.
	 */
	public static String getClassResourceName(final String internalName) {
        if (internalName.endsWith(".class")) {
            return internalName;
        }
        return internalName.replace('.', '/') + ".class";
    }
	
	public static byte[] toBytes(ClassNode n) {
		ClassWriter cw = getClassWriter(n.version);
		n.accept(cw);
		return cw.toByteArray();
	}
		
	/**
	 * For Java 6 and older formats only max stack and locals are recomputed; newer versions also
	 * get stack map frames, which they require.
	 */
	public static ClassWriter getClassWriter(int version) {
		ClassWriter cw;
		switch (version) {
		case 45:
		case Opcodes.V1_2:
		case Opcodes.V1_3:
		case Opcodes.V1_4:
		case Opcodes.V1_5:
		case Opcodes.V1_6:
		case Opcodes.V1_1:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS);
			break;
		default:
			cw = new ValvaDexClassWriter(ClassWriter.COMPUTE_MAXS | ClassWriter.COMPUTE_FRAMES);
			break;
		}
		return cw;

	}
	
	
	//weavingClass를 targetClass로 변경한다.
	public static MethodNode replace(final MethodNode method, final String weaveClass, final String targetClass) {
		// When the names are equal, the same MethodNode is returned without a copy. Otherwise only
		// the owners of field and method instructions are rewritten, and descriptors and type
		// instructions stay as they are.
		if (weaveClass.equals(targetClass)) {
			return method;
		} else {
			MethodNode out = WeaveUtil.newMethodNode(method);

			method.accept(new MethodVisitor(IASM.API, out) {
				@Override
				public void visitFieldInsn(int opcode, String owner, String name, String descriptor) {
					if (owner.equals(weaveClass))
						owner = targetClass;
					super.visitFieldInsn(opcode, owner, name, descriptor);
				}

				@Override
				public void visitMethodInsn(int opcode, String owner, String name, String descriptor, boolean isInterface) {
					if (owner.equals(weaveClass))
						owner = targetClass;
					super.visitMethodInsn(opcode, owner, name, descriptor, isInterface);
				}
				
			});
			return out;
		}
	}
	
	/**
	 * Replaces dest's lists rather than appending to them; the AnnotationNode objects are shared,
	 * not cloned.
	 */
	public static void moveAnnotation(MethodNode src, MethodNode dest) {
		if(src.visibleAnnotations!=null && src.visibleAnnotations.size()>0) {
			dest.visibleAnnotations = new ArrayList<>();
			for(AnnotationNode a: src.visibleAnnotations) {
				dest.visibleAnnotations.add(a);
			}
			// Clears the source by giving it a new empty list, so the annotations now live only on
			// dest.
			src.visibleAnnotations = new ArrayList<>(1);
		}
		if(src.invisibleAnnotations!=null && src.invisibleAnnotations.size()>0) {
			dest.invisibleAnnotations = new ArrayList<>();
			for(AnnotationNode a: src.invisibleAnnotations) {
				dest.invisibleAnnotations.add(a);
			}
			src.invisibleAnnotations = new ArrayList<>(1);
		}

	}
	
	/**
	 * Unlike moveAnnotation, src keeps its lists. dest's existing lists are still replaced
	 * whenever src has entries.
	 */
	public static void copyAnnotation(MethodNode src, MethodNode dest) {
		if(src.visibleAnnotations!=null && src.visibleAnnotations.size()>0) {
			dest.visibleAnnotations = new ArrayList<>();
			for(AnnotationNode a: src.visibleAnnotations) {
				dest.visibleAnnotations.add(a);
			}
		}
		if(src.invisibleAnnotations!=null && src.invisibleAnnotations.size()>0) {
			dest.invisibleAnnotations = new ArrayList<>();
			for(AnnotationNode a: src.invisibleAnnotations) {
				dest.invisibleAnnotations.add(a);
			}
		}


	}
	
	/**
	 * Merges by annotation descriptor, and src wins on a clash. For example, dest [A(x), B] and
	 * src [A(y)] give {A(y), B}. Order is not kept because the result comes from a HashMap.
	 */
	public static List<AnnotationNode> merge(List<AnnotationNode> src, List<AnnotationNode> dest){
		// An empty src returns the dest list object itself. An empty dest returns a fresh copy of
		// src.
		if(src==null || src.isEmpty()) {
			return dest;
		}else if(dest==null || dest.isEmpty()) {
			return new ArrayList<>(src);
		}

		Map<String, AnnotationNode> annotationMap = new HashMap<>();
		for(AnnotationNode compositeAnnotation:dest) {
			annotationMap.put(compositeAnnotation.desc, compositeAnnotation);
		}
		for(AnnotationNode weaveAnnotation:src) {
			annotationMap.put(weaveAnnotation.desc, weaveAnnotation);
		}
		return new ArrayList<>(annotationMap.values());
	}
	
	/**
	 * Accepts only the exact shape ALOAD, INVOKESPECIAL, RETURN, with nothing else allowed in
	 * between.
	 */
	public static boolean isEmptyConst(MethodNode method) {
		// Check the method has empty constructor
		if (!method.name.equals("<init>") || !method.desc.equals("()V")) {
			return false;
		}
		
		// Any non-null annotation list, even an empty one, rejects the method.
		if(method.visibleAnnotations!=null || method.invisibleAnnotations!=null) {
			return false;
		}

		// The state advances START to ALOAD to METHOD; any opcode out of that order returns false
		// at once.
		int STAT_START=0;
		int STAT_ALOAD=1;
		int STAT_METHOD=2;
		int state=STAT_START;
		
		InsnList instructions = method.instructions;
		int size = instructions.size();
		for (int i = 0; i < size; ++i) {
			AbstractInsnNode node = instructions.get(i);
			switch (node.getOpcode()) {
			case Opcodes.ALOAD:
				if(state!=STAT_START) {
					return false;
				}
				state=STAT_ALOAD;
				break;
			case Opcodes.RETURN:
				if(state==STAT_METHOD) {
					return  true;
				}
				return false;
			case Opcodes.INVOKESPECIAL:
				if(state!=STAT_ALOAD) {
					return false;
				}
				state=STAT_METHOD;
				break;
			// Labels, line numbers and frames report opcode -1, so they land here and are skipped.
			default:
				// line numbers, labels and frames are allowed
				if(node.getType()!=AbstractInsnNode.LINE && node.getType()!=AbstractInsnNode.LABEL && node.getType()!=AbstractInsnNode.FRAME) {
					return false;
				}
				break;
			}
		}
		// Reached when the instructions end without a RETURN.
		return false;
	 }

}
