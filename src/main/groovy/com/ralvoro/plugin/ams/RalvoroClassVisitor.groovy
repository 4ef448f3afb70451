/*
 * An ASM class visitor that adds page-view probe calls to classes whose direct superclass name
 * RalvoroUtil.isFragment accepts. visit records the class name, the superclass name and the
 * fragment flag. visitAnnotation records whether the class carries the ignore or auto-page
 * annotation. visitMethod wraps each method, and for a public, non-static method whose name plus
 * descriptor is a key in RalvoroHookConfig.FRAGMENT_METHODS, the wrapper emits a static probe
 * call and records the key. visitEnd then generates, for each configured key not recorded, a
 * public method that calls the superclass version and then the probe. None of this happens for
 * classes carrying the ignore annotation.
 */
package com.ralvoro.plugin.ams

import org.objectweb.asm.AnnotationVisitor
import org.objectweb.asm.ClassVisitor
import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.Type

class RalvoroClassVisitor extends ClassVisitor implements Opcodes {

    private int mVer
    /**
     * Kept so visitEnd can add generated methods straight to the next visitor, which skips this
     * class's own visitMethod wrapping.
     */
    private ClassVisitor classVisitor
    private String mClassName
    private String mSuperName
    /**
     * These three flags start false and are set in visit and visitAnnotation. ASM visits class
     * annotations before methods, so they are settled by the time the method wrappers and visitEnd
     * read them.
     */
    private boolean isFragmentClass
    private boolean hasIgnorePvAnn
    private boolean hasTrackPvAnn

    RalvoroClassVisitor(ClassVisitor cv) {
        super(Opcodes.ASM6, cv)
        classVisitor = cv
    }

    @Override
    void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
        mVer = version
        mClassName = name
        mSuperName = superName
        super.visit(version, access, name, signature, superName, interfaces)
        isFragmentClass = RalvoroUtil.isFragment(mSuperName)
    }

    @Override
    AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // desc is a type descriptor, so the match needs the L...; form of the annotation's class
        // name.
        if('Lcom/analysys/allegro/annotations/AnalysysIgnorePage;' == desc) {
            hasIgnorePvAnn = true
            println("发现 ${mClassName}$desc 注解 @AnalysysIgnorePage")
        } else if ('Lcom/analysys/allegro/annotations/AnalysysAutoPage;' == desc) {
            println("发现 ${mClassName}$desc 注解 @AnalysysAutoPage")
            hasTrackPvAnn = true
        }

        // Annotations pass through unchanged; only the flags are recorded.
        return super.visitAnnotation(desc, visible)
    }

    /**
     * Holds name+desc keys in FRAGMENT_METHODS form, filled by the method wrappers before visitEnd
     * reads it.
     */
    private HashSet<String> visitedFragMethods = new HashSet<>()

    void visitEnd() {
        if (!hasIgnorePvAnn && isFragmentClass) {
            MethodVisitor mv = null
            // 处理 需要添加的方法
            for (Map.Entry<String, RalvoroMethodCell> entry : RalvoroHookConfig.FRAGMENT_METHODS.entrySet()) {
                String key = entry.getKey()
                RalvoroMethodCell methodCell = entry.getValue()
                if (!visitedFragMethods.contains(key)) {
                    // Name and descriptor come from the config cell; the method has no generic
                    // signature and no declared exceptions.
                    mv = classVisitor.visitMethod(ACC_PUBLIC, methodCell.name, methodCell.desc, null, null)
                    mv.visitCode()
                    // 调用 super.method(p1, p2 ...)
                    visitMethodWithLoadedParams(mv, INVOKESPECIAL, mSuperName, methodCell.name, methodCell.desc, methodCell.paramsStart, methodCell.paramsCount - 1, methodCell.opcodes)
                    // 根据 AnalysysAutoPage 注解，将参数命令集的最后一个替换为 ICONST_1 / ICONST_0
                    def trackOpcode = hasTrackPvAnn ? Opcodes.ICONST_1 : Opcodes.ICONST_0
                    // Writes into the config cell's opcode list, so its last load becomes a
                    // constant telling the probe whether auto-page was set. The super call above
                    // loads one fewer value and never reads that slot.
                    methodCell.opcodes[methodCell.opcodes.size() - 1] = trackOpcode
                    // 调用 埋点方法
                    visitMethodWithLoadedParams(mv, INVOKESTATIC, RalvoroHookConfig.PAGE_VIEW_PROBE, methodCell.agentName, methodCell.agentDesc, methodCell.paramsStart, methodCell.paramsCount, methodCell.opcodes)
                    mv.visitInsn(RETURN)
                    // Max stack and max locals are both set to the cell's parameter count.
                    mv.visitMaxs(methodCell.paramsCount, methodCell.paramsCount)
                    mv.visitEnd()
                }
            }
        }
        super.visitEnd()
    }

    @Override
    MethodVisitor visitMethod(
            int access, String name, String desc, String signature, String[] exceptions) {
        if(isFragmentClass) {
            println("方法详情：access=${access};\tname=${name};\tdesc=${desc};\tsignature=${signature};\texceptions=${exceptions};\n")
        }

        MethodVisitor visitor = super.visitMethod(access, name, desc, signature, exceptions)

        RalvoroDefaultMethodVisitor defaultMethodVisitor = new RalvoroDefaultMethodVisitor(visitor, access, name, desc) {
            private String nameDesc
            private boolean pubAndNoStaticAcc

            @Override
            protected void onMethodEnter() {
                super.onMethodEnter()

                // For a method x with desc ()V the lookup key becomes x()V.
                nameDesc = name + desc
                pubAndNoStaticAcc = RalvoroUtil.isPublic(access) && !RalvoroUtil.isStatic(access)
            }

            @Override
            protected void onMethodExit(int opcode) {
                super.onMethodExit(opcode)

                // Emitted on the unwrapped visitor, so the probe call lands in the method's own
                // body.
                if (!hasIgnorePvAnn && pubAndNoStaticAcc && isFragmentClass) {
                    RalvoroMethodCell methodCell = RalvoroHookConfig.FRAGMENT_METHODS.get(nameDesc)
                    if (methodCell != null) {
                        // Recording the key stops visitEnd from generating a second method with
                        // the same signature.
                        visitedFragMethods.add(nameDesc)
                        def trackOpcode = hasTrackPvAnn ? Opcodes.ICONST_1 : Opcodes.ICONST_0
                        methodCell.opcodes[methodCell.opcodes.size() - 1] = trackOpcode
                        visitMethodWithLoadedParams(visitor, INVOKESTATIC, RalvoroHookConfig.PAGE_VIEW_PROBE, methodCell.agentName, methodCell.agentDesc, methodCell.paramsStart, methodCell.paramsCount, methodCell.opcodes)
                    }

                }
            }
        }

        return defaultMethodVisitor
    }

    /**
     * Finds a parameter's local slot recursively: slot 0 holds this unless the method is static,
     * and each earlier parameter adds its size. For an instance method (JI), index 1 gives 1 + 2 =
     * 3.
     */
    private int getVisitPosition(Type[] types, int index, boolean isStaticMethod) {
        if (types == null || index < 0 || index >= types.length) {
            throw new Error("getVisitPosition error")
        }
        if (index == 0) {
            return isStaticMethod ? 0 : 1
        } else {
            return getVisitPosition(types, index - 1, isStaticMethod) + types[index - 1].getSize()
        }
    }

    private static void visitMethodWithLoadedParams(
            MethodVisitor mv,
            int opcode,
            String owner,
            String methodName,
            String methodDesc,
            int start,
            int count,
            List<Integer> paramOpcodes) {
        println("\n\n"+ owner + "." + methodName + methodDesc + " call")
        // Slot i is paired with opcode entry i - start, and slots advance by one per entry.
        for (int i = start; i < start + count; i++) {
            // 访问 load 参数命一条指令
            int paramOpcode = paramOpcodes[i - start]
            // NOP through DCONST_1 are operand-free constant pushes, so they go through visitInsn.
            // This is how the ICONST_1/ICONST_0 flag reaches the probe.
            if (paramOpcode >= Opcodes.NOP && paramOpcode <= Opcodes.DCONST_1) {
                println("mv.visitInsn("+ paramOpcode +") ")
                mv.visitInsn(paramOpcode)
            } else {
                println("mv.visitVarInsn(paramOpcodes[" + (i - start) + "], " + i+ ") ")
                mv.visitVarInsn(paramOpcode, i)
            }
        }
        // The false argument marks the owner as a class rather than an interface.
        mv.visitMethodInsn(opcode, owner, methodName, methodDesc, false)
        println("mv.visitMethodInsn("+ opcode +", "+ owner +"," +methodName + " , " + methodDesc + ", " + false + ") ")
    }
}
