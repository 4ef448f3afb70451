/*
 * The bytecode transform RalvoroPlugin registers: every class of the app's directories and jars goes
 * through RalvoroClassVisitor; other files are copied unchanged.
 */
package com.ralvoro.plugin.ams

import com.android.build.api.transform.Format
import com.android.build.api.transform.QualifiedContent
import com.android.build.api.transform.Transform
import com.android.build.api.transform.TransformInvocation
import com.android.build.gradle.internal.pipeline.TransformManager
import groovy.io.FileType
import org.gradle.api.Project
import org.objectweb.asm.ClassReader
import org.objectweb.asm.ClassWriter

import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

/**
 * Runs as a whole-project, non-incremental class transform that rebuilds its output on every
 * invocation. Directory inputs are walked file by file, and jar inputs are rewritten entry by
 * entry. Every file or entry passes through instrument, which sends only names ending in .class
 * through the ASM reader and writer.
 */
class RalvoroASMTransform extends Transform {

    private Project project

    RalvoroASMTransform(Project project) {
        this.project = project
    }

    @Override
    String getName() {
        'RalvoroASMTransform'
    }

    @Override
    Set<QualifiedContent.ContentType> getInputTypes() {
        TransformManager.CONTENT_CLASS
    }

    @Override
    Set<? super QualifiedContent.Scope> getScopes() {
        // SCOPE_FULL_PROJECT also covers subprojects and external libraries, so dependency jars
        // reach the jarInputs loop as well as the app's own classes.
        TransformManager.SCOPE_FULL_PROJECT
    }

    @Override
    boolean isIncremental() {
        false
    }

    @Override
    void transform(TransformInvocation invocation) {
        def outputProvider = invocation.outputProvider
        // Because the transform is not incremental, outputs from an earlier build are cleared
        // first, so that no stale files sit beside the rewritten ones.
        outputProvider.deleteAll()
        invocation.inputs.each { input ->
            input.directoryInputs.each { dir ->
                File dest = outputProvider.getContentLocation(dir.name, dir.contentTypes, dir.scopes, Format.DIRECTORY)
                dir.file.eachFileRecurse(FileType.FILES) { File file ->
                    File target = new File(dest, dir.file.toURI().relativize(file.toURI()).path)
                    // The output tree is empty after deleteAll, so each parent directory has to be
                    // created before writing.
                    target.parentFile.mkdirs()
                    target.bytes = instrument(file.name, file.bytes)
                }
            }
            input.jarInputs.each { jar ->
                File dest = outputProvider.getContentLocation(jar.name, jar.contentTypes, jar.scopes, Format.JAR)
                dest.parentFile.mkdirs()
                new ZipFile(jar.file).withCloseable { ZipFile zip ->
                    new ZipOutputStream(dest.newOutputStream()).withStream { out ->
                        zip.entries().each { ZipEntry entry ->
                            out.putNextEntry(new ZipEntry(entry.name))
                            // Each entry is read fully into memory before instrument decides
                            // whether to rewrite it.
                            out.write(instrument(entry.name, zip.getInputStream(entry).bytes))
                            out.closeEntry()
                        }
                    }
                }
            }
        }
    }

    private static byte[] instrument(String name, byte[] bytes) {
        // The decision rests on the file or entry name alone, so a non-class file keeps its exact
        // bytes.
        if (!name.endsWith('.class')) {
            return bytes
        }
        // COMPUTE_MAXS recomputes max stack and max locals, which covers the operands pushed by
        // the added probe calls.
        ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS)
        // AdviceAdapter, under the visitor's method wrappers, takes expanded frames only.
        new ClassReader(bytes).accept(new RalvoroClassVisitor(writer), ClassReader.EXPAND_FRAMES)
        writer.toByteArray()
    }
}
