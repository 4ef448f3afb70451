/*
 * Gradle plugin that logs a banner and, in projects already using the Android application plugin,
 * registers an ASM-based bytecode transform on the android extension.
 */
package com.ralvoro.plugin

import com.ralvoro.plugin.ams.RalvoroASMTransform
import com.android.build.gradle.AppPlugin
import org.gradle.api.Plugin
import org.gradle.api.Project

class RalvoroPlugin implements Plugin<Project> {
    @Override
    void apply(Project project) {
        def log = project.logger
        log.error("========================")
        log.error("欢迎使用示例自动埋点插件!")
        log.error("========================")

        // The check runs at apply time, so the Android app plugin must be applied before this one
        // or no transform is registered.
        if (project.plugins.hasPlugin(AppPlugin)) {
            //注册一个Transform
            def android = project.extensions.findByName("android")
            android.registerTransform(new RalvoroASMTransform(project))
        }
    }
}
