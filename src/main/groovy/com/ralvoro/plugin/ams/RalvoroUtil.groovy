/*
 * Checks on class names and access flags that RalvoroClassVisitor relies on.
 */
package com.ralvoro.plugin.ams

import org.objectweb.asm.Opcodes

class RalvoroUtil {

    /** Internal names of the fragment base classes whose direct subclasses get probes. */
    static final Set<String> FRAGMENT_CLASSES = ['android/app/Fragment', 'android/support/v4/app/Fragment',
                                                 'androidx/fragment/app/Fragment'] as Set

    static boolean isFragment(String superName) {
        FRAGMENT_CLASSES.contains(superName)
    }

    static boolean isPublic(int access) {
        (access & Opcodes.ACC_PUBLIC) != 0
    }

    static boolean isStatic(int access) {
        (access & Opcodes.ACC_STATIC) != 0
    }
}
