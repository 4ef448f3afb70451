/*
 * Checks the plugin's registration and the bytecode rewriting end to end. page builds a minimal
 * class that overrides only onResume. instrument runs that class through RalvoroClassVisitor with
 * the same reader and writer flags as the transform, and methods reduces any class to a map that
 * can be compared. The Android build interfaces the transform needs are built from Groovy maps, so
 * whole jar and directory inputs can be driven from temporary folders.
 */
package com.ralvoro.plugin

import com.android.build.api.transform.*
import com.android.build.gradle.AppPlugin
import com.ralvoro.plugin.ams.RalvoroASMTransform
import com.ralvoro.plugin.ams.RalvoroClassVisitor
import org.gradle.api.Project
import org.gradle.api.logging.Logging
import org.gradle.api.plugins.ExtensionContainer
import org.gradle.api.plugins.PluginContainer
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter
import org.objectweb.asm.tree.ClassNode
import org.objectweb.asm.util.CheckClassAdapter

import java.util.zip.*

import static org.objectweb.asm.Opcodes.*

class RalvoroPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder()

    /** A class with the given super class whose onResume calls super.onResume. */
    static byte[] page(String superName, String annotation = null) {
        def cw = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        cw.visit(V1_8, ACC_PUBLIC, 'demo/Page', null, superName, null)
        if (annotation) {
            // The annotation is written as invisible, yet ClassReader still reports it, so the
            // visitor sees it as it would for compiled app code.
            cw.visitAnnotation("Lcom/analysys/allegro/annotations/${annotation};", false).visitEnd()
        }
        def mv = cw.visitMethod(ACC_PUBLIC, 'onResume', '()V', null, null)
        mv.visitVarInsn(ALOAD, 0)
        mv.visitMethodInsn(INVOKESPECIAL, superName, 'onResume', '()V', false)
        mv.visitInsn(RETURN)
        // The zero values are placeholders that COMPUTE_MAXS replaces with the real stack and
        // local counts.
        mv.visitMaxs(0, 0)
        cw.toByteArray()
    }

    /** Runs the class through the visitor the way the transform does, checking ASM's call order. */
    static byte[] instrument(byte[] bytes) {
        def cw = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        // With checkDataFlow false, CheckClassAdapter validates only the order and arguments of
        // visitor calls, not stack contents.
        new ClassReader(bytes).accept(new RalvoroClassVisitor(new CheckClassAdapter(cw, false)), ClassReader.EXPAND_FRAMES)
        cw.toByteArray()
    }

    /** Each method's name+desc with its opcodes, then the name+desc of each probe it calls. */
    static Map<String, List> methods(byte[] bytes) {
        def node = new ClassNode()
        new ClassReader(bytes).accept(node, 0)
        node.methods.collectEntries { m ->
            def insns = m.instructions.toArray().findAll { it.opcode >= 0 }
            // For example, a probed onResume maps to its opcodes followed by
            // 'onFragmentResume(Ljava/lang/Object;Z)V'.
            [(m.name + m.desc): insns*.opcode + insns.findAll { it.opcode == INVOKESTATIC && it.owner == 'com/analysys/allegro/PageViewProbe' }.collect { it.name + it.desc }]
        }
    }

    @Test
    void registersTheTransformOnlyWithTheAndroidAppPlugin() {
        [true, false].each { hasApp ->
            def registered = []
            def android = new Expando(registerTransform: { registered << it })
            // The coerced proxy answers only these three methods, and any other Project call
            // throws UnsupportedOperationException.
            new RalvoroPlugin().apply([
                    getLogger    : { Logging.getLogger('test') },
                    getPlugins   : { [hasPlugin: { Class type -> hasApp && type == AppPlugin }] as PluginContainer },
                    getExtensions: { [findByName: { it == 'android' ? android : null }] as ExtensionContainer }
            ] as Project)
            // The Expando has recorded exactly one RalvoroASMTransform when AppPlugin is present
            // and nothing otherwise.
            assert registered*.class == (hasApp ? [RalvoroASMTransform] : [])
        }
    }

    @Test
    void transformInstrumentsDirectoryAndJarInputs() {
        // newFolder creates classes/demo, and parentFile gives the classes root that the transform
        // walks.
        def classes = tmp.newFolder('classes', 'demo').parentFile
        new File(classes, 'demo/Page.class').bytes = page('android/app/Fragment')
        new File(classes, 'notes.txt').text = 'kept'
        def jar = tmp.newFile('lib.jar')
        new ZipOutputStream(jar.newOutputStream()).withStream {
            it.putNextEntry(new ZipEntry('demo/Page.class'))
            it.write(page('android/app/Fragment'))
        }
        def out = tmp.newFolder('out')
        // One map satisfies both DirectoryInput and JarInput, with empty content types and scopes.
        def content = { name, file -> [getName: { name }, getFile: { file }, getContentTypes: { [] as Set }, getScopes: { [] as Set }] }
        def input = [getDirectoryInputs: { [content('dir', classes) as DirectoryInput] }, getJarInputs: { [content('jar', jar) as JarInput] }] as TransformInput
        // Each output lands at out/<input name>, so the directory goes to out/dir and the jar to
        // the single file out/jar.
        def provider = [deleteAll: {}, getContentLocation: { String name, types, scopes, format -> new File(out, name) }] as TransformOutputProvider
        new RalvoroASMTransform(null).transform([getInputs: { [input] }, getOutputProvider: { provider }] as TransformInvocation)

        def probed = { byte[] bytes -> methods(bytes)['onResume()V'].contains('onFragmentResume(Ljava/lang/Object;Z)V') }
        assert probed(new File(out, 'dir/demo/Page.class').bytes)
        assert new File(out, 'dir/notes.txt').text == 'kept'
        new ZipFile(new File(out, 'jar')).withCloseable { assert probed(it.getInputStream(it.getEntry('demo/Page.class')).bytes) }
    }

    @Test
    void addsProbeToOnResumeAndGeneratesMissingMethods() {
        // Each generated override loads this and its flag, calls super, then calls the probe with
        // this, the flag and false.
        def hint = [ALOAD, ILOAD, INVOKESPECIAL, ALOAD, ILOAD, ICONST_0, INVOKESTATIC, RETURN]
        // The input declares only onResume, so both boolean methods in the result must have been
        // generated by the visitor.
        assert methods(instrument(page('androidx/fragment/app/Fragment'))) == [
                'onResume()V'           : [ALOAD, INVOKESPECIAL, ALOAD, ICONST_0, INVOKESTATIC, RETURN, 'onFragmentResume(Ljava/lang/Object;Z)V'],
                'setUserVisibleHint(Z)V': hint + 'setFragmentUserVisibleHint(Ljava/lang/Object;ZZ)V',
                'onHiddenChanged(Z)V'   : hint + 'onFragmentHiddenChanged(Ljava/lang/Object;ZZ)V'
        ]
    }

    @Test
    void autoPagePassesTrueToEveryProbe() {
        def opcodes = methods(instrument(page('android/support/v4/app/Fragment', 'AnalysysAutoPage'))).values().flatten()
        // There are three probes, each taking one constant, so AutoPage has to turn every one of
        // them into true.
        assert opcodes.count(ICONST_1) == 3 && !opcodes.contains(ICONST_0)
    }

    @Test
    void leavesIgnoredFragmentsAndOtherClassesAlone() {
        [page('android/app/Fragment', 'AnalysysIgnorePage'), page('java/lang/Object')].each {
            // Comparing methods before and after shows that neither the ignore annotation nor a
            // non-fragment super class gets any change.
            assert methods(instrument(it)) == methods(it)
        }
    }
}
