package io.torvarex.mobile.apps

import android.content.Context
import android.content.pm.ApplicationInfo
import java.io.File
import java.util.zip.ZipFile

// Reads the installed apps and what their APKs are made of.
object Apps {
    // Libraries of known packers, which hide the real code until run time.
    private val packers = listOf("libjiagu", "libsecexe", "libDexHelper", "libshella", "libprotectClass")

    // Libraries of known protection products, found by name.
    private val shields = listOf("libpairipcore", "libdexprotector", "libarxan", "libapp_protect")

    /** Every installed app except this one, sorted by label. */
    fun installed(ctx: Context): List<InstalledApp> {
        val pm = ctx.packageManager
        return pm.getInstalledApplications(0)
            .filter { it.packageName != ctx.packageName }
            .map { InstalledApp(it.packageName, pm.getApplicationLabel(it).toString(), abi(it)) }
            .sortedBy { it.label.lowercase() }
    }

    /** The app's label, or the package name when it isn't installed. */
    fun label(ctx: Context, pkg: String): String {
        val pm = ctx.packageManager
        return runCatching { pm.getApplicationLabel(pm.getApplicationInfo(pkg, 0)).toString() }.getOrDefault(pkg)
    }

    /** Facts read from the app's installed APK files. */
    fun read(ctx: Context, pkg: String, label: String): AppFacts {
        val files = apks(ctx.packageManager.getApplicationInfo(pkg, 0))
        val libs = files.flatMap { libEntries(it) }.map { it.substringAfterLast('/') }.distinct()
        val flutter = "libflutter.so" in libs
        val framework = when {
            flutter -> "Flutter"
            "libreactnativejni.so" in libs -> "React Native"
            libs.isNotEmpty() -> "Native"
            else -> "Java/Kotlin"
        }
        return AppFacts(
            pkg = pkg,
            label = label,
            sizeMb = Math.round(files.sumOf { it.length() } / (1024.0 * 1024.0)).toInt(),
            framework = framework,
            flutter = flutter,
            cronet = libs.any { it.contains("cronet") },
            packed = libs.any { lib -> packers.any { lib.startsWith(it) } },
            shieldLibs = libs.filter { lib -> shields.any { lib.startsWith(it) } },
            nativeLibs = libs,
        )
    }

    // The base APK and any split APKs.
    private fun apks(info: ApplicationInfo): List<File> =
        (listOfNotNull(info.sourceDir) + info.splitSourceDirs.orEmpty()).map(::File)

    // "lib/<abi>/<name>.so" entries of one APK; an unreadable file has none.
    private fun libEntries(apk: File): List<String> = runCatching {
        ZipFile(apk).use { zip ->
            zip.entries().asSequence().map { it.name }.filter { it.startsWith("lib/") && it.endsWith(".so") }.toList()
        }
    }.getOrDefault(emptyList())

    // The extracted native libraries' ABI, else the first ABI the APK carries.
    private fun abi(info: ApplicationInfo): String {
        val dir = info.nativeLibraryDir?.let(::File)
        if (dir != null && dir.listFiles()?.any { it.name.endsWith(".so") } == true) {
            return when (dir.name) {
                "arm64" -> "arm64-v8a"
                "arm" -> "armeabi-v7a"
                else -> dir.name
            }
        }
        return apks(info).firstNotNullOfOrNull { apk -> libEntries(apk).firstOrNull()?.split('/')?.get(1) }
            ?: "no native code"
    }
}
