/*
 * The method wrapper RalvoroClassVisitor puts around each method: an ASM AdviceAdapter whose
 * onMethodEnter and onMethodExit hooks the visitor overrides.
 */
package com.ralvoro.plugin.ams

import org.objectweb.asm.MethodVisitor
import org.objectweb.asm.Opcodes
import org.objectweb.asm.commons.AdviceAdapter

class RalvoroDefaultMethodVisitor extends AdviceAdapter {

    RalvoroDefaultMethodVisitor(MethodVisitor mv, int access, String name, String desc) {
        super(Opcodes.ASM6, mv, access, name, desc)
    }
}
