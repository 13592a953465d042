/*
 * Turns the app's bundled Rime assets into two on-disk trees, rime/shared and rime/user under the
 * app's files directory, and keeps them in step with a chosen schema list. Control runs through
 * prepareDirectories: it resolves the ids, then refreshes shared wholesale when the stored marker
 * differs from ASSET_BUNDLE_VERSION. It then copies each schema group, prunes groups that are no
 * longer listed, mirrors schema files and compiled .bin files into user/build, and writes
 * default.custom.yaml. Pruning and mirroring read the files that the copy step has just written,
 * so the order matters. Schema groups are rebuilt on demand by loadSchemaGroup from asset listings
 * and small line-based YAML scanners. Most file steps catch Throwable and only log, so one failed
 * file does not stop the rest.
 */
package app.rime

import android.content.Context
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * Rime 资源准备服务（版本化资源管理 + default.yaml schema 组装）：
 * 1) Assets 缓存加速：按资源版本决定是否整体重新拷贝
 * 2) 多 Schema 组装：解析 assets/default.yaml schema_list，各 schema 一律来自 bundle：
 *    `{id}.schema.yaml`、可选 `{id}.dict.yaml`；词典 import 链递归补齐（见 [loadSchemaGroup]）。
 * 3) default.custom.yaml 生成：在 userDataDir 自动写入 schema_list
 * 4) 统一管理 sharedDataDir / userDataDir
 * 5) 后台拉取任务：为请求列表之外的 bundle schema 预拷资源，不阻塞调用线程
 * 6) 启动日志：[prepareDirectories] 末尾打印 `sharedDataDir` 下所有 `.bin`（相对路径+大小），便于确认是否已编译词典
 */
class RimeResourceService(
    private val context: Context
) {
    /**
     * Returned by prepareDirectories: the absolute paths of the two directories, whether the
     * version marker forced a full refresh of shared, and whether default.custom.yaml was
     * rewritten with new content.
     */
    data class PrepareDirectoriesResult(
        val sharedDataDir: String,
        val userDataDir: String,
        val assetsUpdated: Boolean,
        val schemaConfigUpdated: Boolean
    )

    /**
     * 单个 schema 组（对应 `{schemaId}.schema.yaml` 及其关联的 `*.dict.yaml`）。
     * [assetDir] 为 [fileNames] 在 assets 中的前缀（空串表示 assets 根目录）。
     * [extraDirectories] 为相对 shared 根目录的附加目录。
     */
    private data class SchemaAssetGroup(
        val schemaId: String,
        val assetDir: String,
        val fileNames: List<String>,
        val extraDirectories: List<String> = emptyList()
    )

    /**
     * 当前 bundle 的 schema 组清单（由 [buildSchemaGroups] 扫描 assets 动态组装）。
     * 用于启动后台拉取任务（仅资源准备，不触发 Rime 部署）。
     * lazy：不在 prepareDirectories 首次调用前解析。
     */
    private val schemaGroups: List<SchemaAssetGroup> by lazy { buildSchemaGroups() }

    /**
     * 启动后台线程拉取 schema 资源（不阻塞调用线程）。
     *
     * 仅拷贝 [schemaGroups] 中不在 [currentSchemaIds] 内的 schema 组，且不覆盖已有文件。
     */
    private fun startBackgroundFetchTask(
        sharedDataDir: File,
        currentSchemaIds: List<String>
    ) {
        // Groups whose ids are already in the list that prepareDirectories copied are left out.
        // Reading schemaGroups here may also trigger its lazy asset scan on the calling thread.
        val missingGroups = schemaGroups.filter { it.schemaId !in currentSchemaIds }
        // Returning early avoids starting a thread that has nothing to do.
        if (missingGroups.isEmpty()) {
            return
        }
        // The copy runs on a new thread and the caller returns at once. Because overwrite is
        // false, files already in shared are never replaced. A Throwable that escapes one group
        // stops the remaining groups and is only logged.
        Thread {
            try {
                missingGroups.forEach { group ->
                    copySchemaGroup(sharedDataDir, group, overwrite = false)
                }
                android.util.Log.i(
                    "RimeResourceService",
                    "schema asset prefetch finished: ${missingGroups.map { it.schemaId }}"
                )
            } catch (e: Throwable) {
                android.util.Log.w(
                    "RimeResourceService",
                    "schema asset prefetch failed: ${e.message}"
                )
            }
        }.start()
    }

    /**
     * Runs synchronously on the calling thread and does all of its disk work there. The requested
     * ids are merged with the bundled list first, so every later step works on the resolved list
     * and not on schemaIds directly.
     */
    fun prepareDirectories(
        schemaIds: List<String>,
        startBackgroundFetch: Boolean
    ): PrepareDirectoriesResult {
        // All three directories are fixed children of context.filesDir. The version marker sits in
        // rime/, beside shared and not inside it, so the deleteRecursively of shared below does
        // not remove it.
        val rimeRootDir = File(context.filesDir, "rime")
        val sharedDataDir = File(context.filesDir, "rime/shared")
        val userDataDir = File(context.filesDir, "rime/user")
        val assetVersionFile = File(rimeRootDir, ASSET_BUNDLE_VERSION_FILE)

        // 合并 bundle 自带的 schema_list 与请求的 schema，并保证包含 typeless_empty。
        val resolvedSchemaIds = resolveSchemaIds(schemaIds)

        if (!rimeRootDir.exists()) {
            rimeRootDir.mkdirs()
        }
        if (!sharedDataDir.exists()) {
            sharedDataDir.mkdirs()
        }
        if (!userDataDir.exists()) {
            userDataDir.mkdirs()
        }

        // A missing or unreadable marker reads as an empty string and is compared like any stored
        // value. A read error is only logged. trim drops the trailing newline or spaces that an
        // edited marker file might carry.
        val previousAssetVersion = try {
            if (assetVersionFile.exists()) {
                assetVersionFile.readText().trim()
            } else {
                ""
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "read asset bundle version failed: ${e.message}")
            ""
        }

        // 资源版本变化时，清空并重新拷贝 shared 资源。
        val assetsUpdated = previousAssetVersion != ASSET_BUNDLE_VERSION
        // On a version change shared is wiped before copying, so files from an older bundle that
        // are gone from assets cannot linger. copyAllAssets then copies every root asset and
        // directory except build/. Schema .bin files arrive later through copySchemaGroups, which
        // also overwrites on this run.
        if (assetsUpdated) {
            if (sharedDataDir.exists()) {
                sharedDataDir.deleteRecursively()
            }
            sharedDataDir.mkdirs()
            copyAllAssets(sharedDataDir)
            try {
                // The marker is written only after copying. If writing fails, the next call still
                // sees the old marker and repeats the whole refresh.
                assetVersionFile.writeText(ASSET_BUNDLE_VERSION)
            } catch (e: Throwable) {
                android.util.Log.w("RimeResourceService", "write asset bundle version failed: ${e.message}")
            }
            android.util.Log.i(
                "RimeResourceService",
                "rime assets refreshed, version=$ASSET_BUNDLE_VERSION"
            )
        }
        // 按 schema 把资源拷贝到 shared。
        copySchemaGroups(sharedDataDir = sharedDataDir, schemaIds = resolvedSchemaIds, overwrite = assetsUpdated)
        // 清理 shared 中不在当前 schema 列表内的旧 schema 资源。
        removeUnrequestedArtifacts(sharedDataDir = sharedDataDir, requestedSchemaIds = resolvedSchemaIds)
        // Must run after the copy and prune steps: it lists shared to pick which schema yaml and
        // .bin files to mirror into user/build, and it deletes whatever it does not pick.
        copyBuildArtifacts(
            sharedDataDir = sharedDataDir,
            userDataDir = userDataDir,
            requestedSchemaIds = resolvedSchemaIds
        )
        // True only when the text of default.custom.yaml actually changed and the write succeeded.
        val schemaConfigUpdated = writeDefaultCustomYaml(userDataDir, resolvedSchemaIds)
        // 按需额外启动后台拉取任务，不阻塞当前主流程。
        if (startBackgroundFetch) {
            startBackgroundFetchTask(sharedDataDir, resolvedSchemaIds)
        }
        // Logging runs last, so the snapshot shows shared as it stands after copying and pruning.
        logBinarySnapshot(
            sharedDataDir = sharedDataDir,
            assetsUpdated = assetsUpdated,
            requestedSchemaIds = resolvedSchemaIds
        )

        return PrepareDirectoriesResult(
            sharedDataDir = sharedDataDir.absolutePath,
            userDataDir = userDataDir.absolutePath,
            assetsUpdated = assetsUpdated,
            schemaConfigUpdated = schemaConfigUpdated
        )
    }

    /** 从 assets/default.yaml 读取 menu/page_size。 */
    fun readPageSize(): Int? {
        // A failure to open or read the bundled default.yaml returns null without throwing. An
        // absent menu block or a non-integer page_size also gives null through parsePageSize.
        val content = try {
            context.assets.open("default.yaml").bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "read bundled default.yaml for page_size failed: ${e.message}")
            return null
        }
        return parsePageSize(content)
    }

    /**
     * 当前打包 `assets/default.yaml` 里 `schema_list` 中的 schema id。
     */
    fun readBundledSchemaList(): List<String> {
        // An unreadable default.yaml gives an empty list. resolveSchemaIds and buildSchemaGroups
        // both build on this list, so in that case only the requested ids plus typeless_empty
        // remain, and no background groups exist.
        val content = try {
            context.assets.open("default.yaml").bufferedReader(Charsets.UTF_8).use { it.readText() }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "read bundled default.yaml failed: ${e.message}")
            return emptyList()
        }
        return parseSchemaList(content)
    }

    /**
     * Typeless Chinese Lua：为 librime-lua 写入定时 GC 补丁（见 librime-lua issue #307）。
     * 仅在 [luaSupported] 时写入；用户已有同名 custom 文件则跳过。
     */
    fun writeTypelessLuaGcPatch(userDataDir: File, luaSupported: Boolean): Boolean {
        // Returns true only when this call created the file. False covers three cases: Lua is
        // unsupported, the file already exists, or the write failed.
        if (!luaSupported) return false
        val outFile = File(userDataDir, "typeless_chinese.custom.yaml")
        if (outFile.exists()) {
            android.util.Log.i(
                "RimeResourceService",
                "typeless_chinese.custom.yaml already present, skip auto lua GC patch (merge manually if needed)"
            )
            return false
        }
        return try {
            outFile.writeText(
                buildString {
                    // The text is a Rime patch. The engine/processors/+ key appends one
                    // lua_processor named typeless_periodic_gc to the processor list. The
                    // top-level typeless_periodic_gc section gives that processor its lua_file.
                    appendLine("# typeless_lua_gc_patch: auto-generated when librime-lua is detected.")
                    appendLine("# Mitigate Lua heap growth (librime-lua issue #307). Safe to delete if unused.")
                    appendLine("patch:")
                    appendLine("  engine/processors/+:")
                    appendLine("    - lua_processor@typeless_periodic_gc")
                    appendLine("")
                    appendLine("typeless_periodic_gc:")
                    appendLine("  lua_file: lua/typeless_periodic_gc.lua")
                }
            )
            android.util.Log.i(
                "RimeResourceService",
                "wrote typeless_chinese.custom.yaml (lua periodic GC)"
            )
            true
        } catch (e: Throwable) {
            android.util.Log.w(
                "RimeResourceService",
                "write typeless_chinese.custom.yaml failed: ${e.message}"
            )
            false
        }
    }

    /**
     * Example: the lines "schema_list:", "  - schema: abc # note", "  - schema: \"xyz\"" and
     * "menu:" give [abc, xyz]. The inline comment and the quotes are stripped, and the unindented
     * menu: line ends the scan.
     */
    private fun parseSchemaList(defaultYamlContent: String): List<String> {
        val out = mutableListOf<String>()
        // The regex runs on the trimmed line and captures everything after "schema:". Trailing
        // text is kept until the # cut below removes it.
        val schemaRegex = Regex("""-\s*schema:\s*(.+)""")
        var insideSchemaList = false
        for (raw in defaultYamlContent.lineSequence()) {
            val line = raw.trimEnd()
            val trimmed = line.trim()
            if (!insideSchemaList) {
                // Lines before the header are ignored. The header is matched after trim, so it
                // need not start at column zero.
                if (trimmed.startsWith("schema_list:")) {
                    insideSchemaList = true
                }
                continue
            }
            // Blank lines inside the list are skipped, but an unindented comment line counts as
            // the end of the list.
            if (trimmed.isEmpty()) {
                continue
            }
            // 遇到未缩进的行即 schema_list 结束
            if (!(line.startsWith(" ") || line.startsWith("\t"))) {
                break
            }
            // Indented lines without "- schema:" are passed over instead of ending the list.
            val m = schemaRegex.find(trimmed) ?: continue
            val value = m.groupValues[1].substringBefore("#").trim().trim('"', '\'')
            if (value.isNotEmpty()) out += value
        }
        return out
    }

    /**
     * Each root entry is classified by listing it. Zero children means a file (an empty directory
     * looks the same), and any children mean a directory. Nothing is overwritten, which after the
     * wipe in prepareDirectories simply fills the fresh shared tree.
     */
    private fun copyAllAssets(targetDir: File) {
        // 遍历 assets 根目录：独立文件直接拷贝，子目录递归拷贝。
        val roots = try {
            // If the root listing itself fails, nothing is copied and no warning is logged.
            context.assets.list("") ?: emptyArray()
        } catch (_: Throwable) {
            return
        }
        roots.forEach { name ->
            if (name.isEmpty()) return@forEach
            val subCount = try {
                context.assets.list(name)?.size ?: 0
            } catch (_: Throwable) {
                0
            }
            // Root files land directly in targetDir. Root directories keep their name as a
            // subdirectory of targetDir.
            if (subCount == 0) {
                copyAssetFileIfMissing(name, targetDir)
            } else if (name != ASSET_BUILD_DIR) {
                // build/ 下的 .bin 由 [copyBuildBinaries] 按 schema 单独拷贝。
                copyAssetDirectory(name, File(targetDir, name))
            }
        }
    }

    /**
     * Creates outputDir only when the asset path really has children, then hands the copy to
     * copyAssetsTree. Errors are logged as a skip and are not rethrown.
     */
    private fun copyAssetDirectory(assetPath: String, outputDir: File) {
        try {
            val children = context.assets.list(assetPath) ?: emptyArray()
            if (children.isEmpty()) {
                return
            }
            if (!outputDir.exists()) {
                outputDir.mkdirs()
            }
            copyAssetsTree(assetPath, outputDir)
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "copy asset directory skipped: $assetPath, error=${e.message}")
        }
    }

    /**
     * Unlike copyAssetsTree, this honours overwrite. targetDir names the destination for assetPath
     * itself. When assetPath turns out to be a single file, the file is written beside it under
     * its own last segment. For example, asset lua/x.lua with targetDir shared/lua/x.lua writes
     * shared/lua/x.lua.
     */
    private fun copyAssetDirectoryRecursive(assetPath: String, targetDir: File, overwrite: Boolean) {
        try {
            val children = context.assets.list(assetPath) ?: emptyArray()
            if (children.isEmpty()) {
                val targetFile = File(targetDir.parentFile, assetPath.substringAfterLast('/'))
                copyAssetFile(assetPath, targetFile, overwrite)
                return
            }

            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            // Each child costs one extra list call to tell files from directories. An exception
            // there is caught by the outer try, so the remaining siblings in that directory are
            // not copied.
            children.forEach { child ->
                val childAssetPath = "$assetPath/$child"
                val childTarget = File(targetDir, child)
                val childFiles = context.assets.list(childAssetPath) ?: emptyArray()
                if (childFiles.isEmpty()) {
                    copyAssetFile(childAssetPath, childTarget, overwrite)
                } else {
                    copyAssetDirectoryRecursive(childAssetPath, childTarget, overwrite)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "copy asset directory failed: $assetPath, error=${e.message}")
        }
    }

    /**
     * Copies a tree without ever overwriting existing files. Both branches below reach the same
     * destination path, File(targetDir, child), because copyAssetFileIfMissing appends the asset's
     * last segment to the directory it is given.
     */
    private fun copyAssetsTree(assetPath: String, targetDir: File) {
        try {
            val children = context.assets.list(assetPath) ?: emptyArray()
            if (children.isEmpty()) {
                copyAssetFileIfMissing(assetPath, targetDir)
                return
            }
            children.forEach { child ->
                val childAssetPath = joinAssetPath(assetPath, child)
                val childTarget = File(targetDir, child)
                val childFiles = context.assets.list(childAssetPath) ?: emptyArray()
                if (childFiles.isEmpty()) {
                    copyAssetFileIfMissing(childAssetPath, childTarget.parentFile ?: targetDir)
                } else {
                    if (!childTarget.exists()) {
                        childTarget.mkdirs()
                    }
                    copyAssetsTree(childAssetPath, childTarget)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "copy assets failed: ${e.message}")
        }
    }

    /**
     * 删除 sharedDataDir 中不在 [requestedSchemaIds] 内的 schema 及其词典与 `.bin`。
     */
    private fun removeUnrequestedArtifacts(sharedDataDir: File, requestedSchemaIds: List<String>) {
        // With an empty id list nothing is deleted; otherwise every installed schema would count
        // as unrequested.
        if (requestedSchemaIds.isEmpty() || !sharedDataDir.exists()) {
            return
        }
        val requested = requestedSchemaIds.toSet()
        try {
            // Files a requested schema uses (a shared dictionary, say) stay with their .bin.
            val keepFileNames = requestedSchemaIds.mapNotNull { loadSchemaGroup(it) }.flatMap { it.fileNames }.toSet()
            // Installed schemas are found only from *.schema.yaml files at the top level of
            // shared. Dictionaries or .bin files without a matching schema file are not visited
            // here.
            val installedSchemaIds = sharedDataDir
                .listFiles()
                ?.filter { it.isFile && it.name.endsWith(".schema.yaml") }
                ?.map { it.name.removeSuffix(".schema.yaml") }
                ?.filterNot { it.isBlank() }
                ?.distinct()
                ?: emptyList()
            installedSchemaIds.forEach { schemaId ->
                if (schemaId in requested) {
                    return@forEach
                }
                // Ids still present in the bundle are removed through their full group, including
                // imported dictionaries. Ids whose assets are gone fall back to removing their own
                // schema, dict and .bin files by name.
                val group = loadSchemaGroup(schemaId)
                if (group != null) {
                    removeSchemaGroupArtifacts(sharedDataDir, group, keepFileNames)
                } else {
                    removeSchemaArtifacts(sharedDataDir, schemaId)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "remove unrequested schema artifacts failed: ${e.message}")
        }
    }

    /** 删除 schema 组内的文件、对应的 `.bin` 以及附加目录（[keepFileNames] 中的文件及其 `.bin` 保留）。 */
    private fun removeSchemaGroupArtifacts(sharedDataDir: File, group: SchemaAssetGroup, keepFileNames: Set<String>) {
        (group.fileNames - keepFileNames).forEach { fileName ->
            File(sharedDataDir, fileName).delete()
        }
        // Only .schema.yaml and .dict.yaml names produce base names. Other group files do not
        // select any .bin, and base names of kept files keep theirs.
        val baseNames = group.fileNames.mapNotNull { fileName ->
            val stripped = fileName.removeSuffix(".schema.yaml").removeSuffix(".dict.yaml")
            // Example: group files x.schema.yaml, x.dict.yaml and common.dict.yaml, with
            // common.dict.yaml kept, give base names {x}. So x.table.bin is deleted and
            // common.table.bin stays. The dot at the end of the prefix stops xy.table.bin from
            // matching x.
            if (stripped != fileName) stripped else null
        }.toSet() - keepFileNames.map { it.removeSuffix(".schema.yaml").removeSuffix(".dict.yaml") }.toSet()
        // If shared cannot be listed, both the .bin sweep and the removal of extra directories
        // below are skipped.
        val files = sharedDataDir.listFiles() ?: return
        files.forEach { file ->
            if (!file.isFile) {
                return@forEach
            }
            val name = file.name
            if (name.endsWith(".bin") &&
                baseNames.any { baseName -> name.startsWith("$baseName.") && name.endsWith(".bin") }
            ) {
                file.delete()
            }
        }
        // Extra directories are removed whole, with no check against keepFileNames.
        group.extraDirectories.forEach { relativeDir ->
            File(sharedDataDir, relativeDir).deleteRecursively()
        }
    }

    /** bundle 中已无此 schema 时，按文件名删除其 schema/dict 与 `.bin`。 */
    private fun removeSchemaArtifacts(sharedDataDir: File, schemaId: String) {
        // The prefix "$schemaId." includes the dot, so removing abc leaves abcd.table.bin alone.
        File(sharedDataDir, "$schemaId.schema.yaml").delete()
        File(sharedDataDir, "$schemaId.dict.yaml").delete()
        sharedDataDir.listFiles()?.forEach { file ->
            if (file.isFile) {
                val name = file.name
                if (name.startsWith("$schemaId.") && name.endsWith(".bin")) {
                    file.delete()
                }
            }
        }
    }

    /**
     * 把请求 schema 的 `.schema.yaml` 及相关 `.bin` 从 shared 拷到 `userDataDir/build`，
     * 并删除 build 中的 `.dict.yaml` 与不再需要的文件。
     * 仅在内容不同时覆盖（见 [copyFile]）。
     */
    private fun copyBuildArtifacts(sharedDataDir: File, userDataDir: File, requestedSchemaIds: List<String>) {
        // user/build is created if needed before any copy targets it.
        val targetRoot = File(userDataDir, USER_BUILD_DIR)
        if (!targetRoot.exists()) {
            targetRoot.mkdirs()
        }
        // Collects every file the final sweep must spare, across all requested schemas. Any file
        // not added here is deleted at the end.
        val keepFileNames = mutableSetOf<String>()

        // shared is listed once, and the same snapshot is matched against every schema's base
        // names.
        val binaryCandidates = sharedDataDir
            .listFiles()
            ?.filter { it.isFile }
            ?: emptyList()

        requestedSchemaIds.forEach { schemaId ->
            val group = loadSchemaGroup(schemaId) ?: return@forEach
            group.fileNames.forEach { fileName ->
                if (fileName.endsWith(".schema.yaml")) {
                    val source = File(sharedDataDir, fileName)
                    // A schema yaml missing from shared is neither copied nor kept, so an older
                    // copy in build is removed by the sweep.
                    if (source.exists()) {
                        val outFile = File(targetRoot, fileName)
                        copyFile(source, outFile)
                        // Schema file names go into keepFileNames too, so the sweep below keeps
                        // them.
                        keepFileNames.add(outFile.name)
                    }
                }
            }
            // Example: group files x.schema.yaml, x.dict.yaml and base.dict.yaml give {x, base}.
            // The shared files x.prism.bin, x.table.bin and base.table.bin are then copied and
            // kept.
            val baseNames = group.fileNames.mapNotNull { fileName ->
                when {
                    fileName.endsWith(".schema.yaml") -> fileName.removeSuffix(".schema.yaml")
                    fileName.endsWith(".dict.yaml") -> fileName.removeSuffix(".dict.yaml")
                    else -> null
                }
            }.toSet()

            binaryCandidates.forEach { file ->
                val name = file.name
                if (name.endsWith(".bin") && baseNames.any { baseName -> name.startsWith("$baseName.") }) {
                    val outFile = File(targetRoot, name)
                    copyFile(file, outFile)
                    keepFileNames.add(outFile.name)
                }
            }
            // librime compiles into this folder too: its own tables for these dictionaries stay.
            targetRoot.listFiles()?.forEach { file ->
                if (file.name.endsWith(".bin") && baseNames.any { file.name.startsWith("$it.") }) {
                    keepFileNames.add(file.name)
                }
            }
        }
        // librime's compiled default.yaml (with the schema list) stays as well.
        keepFileNames.add("default.yaml")

        // Afterwards build holds only what this call copied or matched and librime's own compiled
        // files for these schemas: any .dict.yaml and anything left from earlier schemas are
        // deleted.
        targetRoot.listFiles()
            ?.filter { it.isFile }
            .orEmpty()
            .forEach { file ->
                if (file.name.endsWith(".dict.yaml") || file.name !in keepFileNames) {
                    file.delete()
                }
            }
    }

    /**
     * Any failure, a missing asset included, becomes null. Callers treat null as nothing to read.
     */
    private fun readAssetText(assetPath: String): String? =
        runCatching {
            context.assets.open(assetPath).bufferedReader(Charsets.UTF_8).use { it.readText() }
        }.getOrNull()

    /**
     * Example: the lines "import_tables:", "  - base # shared", "  - ext" and "columns:" give
     * [base, ext]. The regex stops at whitespace, so the inline comment is dropped, and columns:
     * ends the block.
     */
    private fun parseImportTables(dictYamlContent: String): List<String> {
        val out = mutableListOf<String>()
        var insideImportTables = false
        for (raw in dictYamlContent.lineSequence()) {
            val line = raw.trimEnd()
            val trimmed = line.trim()
            if (!insideImportTables) {
                if (trimmed.startsWith("import_tables:")) {
                    insideImportTables = true
                }
                continue
            }
            // Unlike parseSchemaList, comment lines here are skipped even when unindented, so they
            // do not end the block.
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue
            }
            // 遇到未缩进的行即 import_tables 结束
            val indented = raw.startsWith(" ") || raw.startsWith("\t")
            if (!indented) {
                break
            }
            // Indented lines that are not "- name" entries are skipped.
            val m = IMPORT_TABLE_REGEX.find(raw) ?: continue
            out += m.groupValues[1]
        }
        return out
    }

    /**
     * 构建 schemaGroups：按 `assets/default.yaml` 的 `schema_list` 逐个加载 schema 组，
     * 找不到资源的 schema 记录警告后跳过，重复的 schema id 只保留一次。
     */
    private fun buildSchemaGroups(): List<SchemaAssetGroup> {
        // Groups keep the order of schema_list. Deduplication is keyed on the group's id, so an id
        // listed twice yields one group, and ids with no schema yaml are dropped with a warning.
        val bundledSchemaList = readBundledSchemaList()
        if (bundledSchemaList.isEmpty()) {
            return emptyList()
        }

        return buildList {
            val added = mutableSetOf<String>()
            bundledSchemaList.forEach { schemaId ->
                val group = findSchemaGroup(schemaId)
                if (group == null) {
                    android.util.Log.w(
                        "RimeResourceService",
                        "default.yaml schema_list: no bundled assets for schema " +
                            "(add $schemaId.schema.yaml to rime/<lang>/): $schemaId"
                    )
                    return@forEach
                }
                if (added.add(group.schemaId)) {
                    add(group)
                }
            }
        }
    }

    /**
     * Opens the asset and closes it immediately. Any exception, such as a missing file, gives
     * false.
     */
    private fun assetExists(assetPath: String): Boolean {
        return try {
            context.assets.open(assetPath).use {  }
            true
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * 为 [baseSchemaId] 收集资源：`.schema.yaml`（必需）、同名 `.dict.yaml`、schema 中 `dictionary:` 指向的词典，
     * 以及沿 `import_tables` 递归引用的所有词典。
     */
    private fun loadSchemaGroup(baseSchemaId: String): SchemaAssetGroup? {
        // Blank ids and ids whose schema yaml is absent return null. The asset directory is listed
        // once, and every candidate file name is checked against that set.
        if (baseSchemaId.isEmpty()) return null
        val baseAssetDir = resolveAssetDir(baseSchemaId) ?: return null

        val assetDirFiles = runCatching {
            context.assets.list(baseAssetDir)?.toSet() ?: emptySet()
        }.getOrDefault(emptySet())

        val schemaYamlName = "$baseSchemaId.schema.yaml"
        // A second check against the listing. A listing failure gives an empty set, which also
        // returns null here.
        if (schemaYamlName !in assetDirFiles) {
            return null
        }

        // The linked set keeps insertion order and drops duplicates. The order is the schema, its
        // own dict, the dictionary: targets, then imports in breadth-first order.
        val requiredFileNames = linkedSetOf<String>()
        requiredFileNames += schemaYamlName
        val dictYamlName = "$baseSchemaId.dict.yaml"
        if (dictYamlName in assetDirFiles) {
            requiredFileNames += dictYamlName
        }

        val schemaYamlText = readAssetText(joinAssetPath(baseAssetDir, schemaYamlName)).orEmpty()
        // DICTIONARY_REGEX matches every dictionary: key in the schema text, so a schema with
        // several translators pulls in each dictionary found in assets. Names not present in the
        // asset directory are ignored.
        DICTIONARY_REGEX.findAll(schemaYamlText).forEach { m ->
            val dictName = dictFileName(m.groupValues[1])
            if (dictName in assetDirFiles) {
                requiredFileNames += dictName
            }
        }

        // Breadth-first walk of import_tables. A file is queued only when add succeeds, so each
        // dictionary is read at most once, and a cycle such as a importing b importing a ends.
        val queue = ArrayDeque<String>()
        requiredFileNames.filter { it.endsWith(".dict.yaml") }.forEach { queue.add(it) }
        while (queue.isNotEmpty()) {
            val dictFileName = queue.removeFirst()
            // An unreadable dictionary adds no imports but stays in the group.
            val dictText = readAssetText(joinAssetPath(baseAssetDir, dictFileName)) ?: continue
            parseImportTables(dictText).forEach { baseName ->
                val importFile = dictFileName(baseName)
                if (importFile in assetDirFiles && requiredFileNames.add(importFile)) {
                    queue.add(importFile)
                }
            }
        }

        // extraDirectories keeps its empty default here.
        return SchemaAssetGroup(schemaId = baseSchemaId, assetDir = baseAssetDir, fileNames = requiredFileNames.toList())
    }

    /**
     * Examples: base, base.dict and " base.dict.yaml " all give base.dict.yaml. Trimming comes
     * first, then .yaml and .dict are stripped before the full suffix is added back.
     */
    private fun dictFileName(baseName: String): String =
        baseName.trim().removeSuffix(".yaml").removeSuffix(".dict") + ".dict.yaml"

    /** 按去除首尾空白后的 id 加载 schema 组。 */
    private fun findSchemaGroup(baseSchemaId: String) =
        loadSchemaGroup(baseSchemaId.trim())

    /**
     * An empty parent means the assets root, giving child rather than a path with a leading slash.
     */
    private fun joinAssetPath(parent: String, child: String): String {
        return if (parent.isEmpty()) child else "$parent/$child"
    }

    /**
     * `assets/{schemaId}.schema.yaml` 存在时返回其所在前缀，否则返回 null。
     */
    private fun resolveAssetDir(schemaId: String): String? {
        // 仅查找 assets 根目录，不做子目录探测。
        return if (assetExists("$schemaId.schema.yaml")) ACTIVE_ASSET_DIR else null
    }

    /**
     * Each id is loaded afresh, and groups are not cached here. Ids without a bundled schema yaml
     * are logged and skipped.
     */
    private fun copySchemaGroups(sharedDataDir: File, schemaIds: List<String>, overwrite: Boolean) {
        schemaIds.forEach { schemaId ->
            val group = findSchemaGroup(schemaId)
            if (group == null) {
                android.util.Log.w("RimeResourceService", "schema asset group missing: $schemaId")
                return@forEach
            }
            copySchemaGroup(sharedDataDir, group, overwrite)
        }
    }

    /**
     * For each group file the yaml is copied first, then copyBuildBinaries adds that file's
     * precompiled .bin files from assets/build. As a result, shared holds the yaml and its
     * binaries side by side at the top level.
     */
    private fun copySchemaGroup(
        sharedDataDir: File,
        group: SchemaAssetGroup,
        overwrite: Boolean
    ) {
        val baseAssetDir = group.assetDir
        group.fileNames.forEach { fileName ->
            copyAssetFile(
                assetPath = joinAssetPath(baseAssetDir, fileName),
                targetFile = File(sharedDataDir, fileName),
                overwrite = overwrite
            )
            copyBuildBinaries(fileName, sharedDataDir, overwrite)
        }
        group.extraDirectories.forEach { relativeDir ->
            copyAssetDirectoryRecursive(
                assetPath = joinAssetPath(baseAssetDir, relativeDir),
                targetDir = File(sharedDataDir, relativeDir),
                overwrite = overwrite
            )
        }
    }

    /**
     * 对 `.schema.yaml` / `.dict.yaml` 文件，把 `assets/build/{name}.*.bin` 拷贝到 shared 根目录。
     */
    private fun copyBuildBinaries(
        fileName: String,
        sharedDataDir: File,
        overwrite: Boolean
    ) {
        // Example: x.dict.yaml gives x, so build/x.table.bin and build/x.prism.bin are copied. A
        // name with neither suffix stays unchanged and the method returns at once.
        val effectiveName = fileName
            .removeSuffix(".schema.yaml")
            .removeSuffix(".dict.yaml")
        if (effectiveName == fileName) return
        // The build directory is listed again for every yaml file of every group. A listing
        // failure copies nothing and is logged.
        val assetFiles = try {
            context.assets.list(ASSET_BUILD_DIR) ?: emptyArray()
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "list asset dir failed: $ASSET_BUILD_DIR, error=${e.message}")
            emptyArray()
        }
        assetFiles.forEach { assetFileName ->
            val match = assetFileName.startsWith("$effectiveName.") && assetFileName.endsWith(".bin")
            if (match) {
                copyAssetFile(
                    assetPath = "$ASSET_BUILD_DIR/$assetFileName",
                    targetFile = File(sharedDataDir, assetFileName),
                    overwrite = overwrite
                )
            }
        }
    }

    /**
     * With overwrite false an existing target is kept. With true it is replaced in full. Failures,
     * a missing asset included, are logged per file and do not throw.
     */
    private fun copyAssetFile(assetPath: String, targetFile: File, overwrite: Boolean) {
        try {
            if (targetFile.exists() && !overwrite) {
                return
            }
            val parent = targetFile.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            context.assets.open(assetPath).use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "copy asset file failed: $assetPath, error=${e.message}")
        }
    }

    /**
     * Unlike copyAssetFile, the target name is the asset's last path segment inside targetDir, and
     * an existing file is never replaced.
     */
    private fun copyAssetFileIfMissing(assetPath: String, targetDir: File) {
        try {
            if (!targetDir.exists()) {
                targetDir.mkdirs()
            }
            val targetFile = File(targetDir, assetPath.substringAfterLast('/'))
            if (targetFile.exists()) {
                return
            }
            context.assets.open(assetPath).use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "copy asset failed: $assetPath, error=${e.message}")
        }
    }

    /**
     * Example: "menu:" followed by "  page_size: 9 # candidates" gives 9. "page_size: abc" gives
     * null, and the first unindented line after menu: ends the search with null.
     */
    private fun parsePageSize(defaultYamlContent: String): Int? {
        var insideMenu = false
        defaultYamlContent.lineSequence().forEach { rawLine ->
            val line = rawLine.trim()
            // Blank and comment lines are skipped before the indent test, so they never close the
            // menu block.
            if (line.isEmpty() || line.startsWith("#")) return@forEach
            if (!insideMenu) {
                if (line.startsWith("menu:")) insideMenu = true
                return@forEach
            }
            // menu: 后的缩进行
            if (!rawLine.startsWith(" ") && !rawLine.startsWith("\t")) {
                return null
            }
            if (line.startsWith("page_size:")) {
                val raw = line.removePrefix("page_size:").substringBefore("#").trim()
                return raw.toIntOrNull()
            }
        }
        return null
    }

    private fun copyFile(source: File, target: File) {
        try {
            val parent = target.parentFile
            if (parent != null && !parent.exists()) {
                parent.mkdirs()
            }
            // A target with the same content is kept.
            if (target.exists() && target.length() == source.length() && target.readBytes().contentEquals(source.readBytes())) {
                return
            }
            FileInputStream(source).use { input ->
                FileOutputStream(target).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (e: Throwable) {
            android.util.Log.w(
                "RimeResourceService",
                "copy file failed: ${source.path} -> ${target.path}, error=${e.message}"
            )
        }
    }

    /** 写入 default.custom.yaml；内容有变化且写入成功时返回 true。 */
    private fun writeDefaultCustomYaml(userDataDir: File, schemaIds: List<String>): Boolean {
        // Example: ids [abc, xyz] produce "patch:", "  schema_list:", "    - schema: abc" and "
        // - schema: xyz", each ending in a newline. On a change the whole file is replaced, so
        // other lines in it do not survive.
        val outFile = File(userDataDir, "default.custom.yaml")
        val newContent = buildString {
            appendLine("patch:")
            appendLine("  schema_list:")
            schemaIds.forEach { schemaId ->
                appendLine("    - schema: $schemaId")
            }
        }
        // A read error is treated like a missing file, so a write is attempted.
        val oldContent = try {
            if (outFile.exists()) outFile.readText() else ""
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "read default.custom.yaml failed: ${e.message}")
            ""
        }
        // Equal text means no write and a false result, so repeated calls with the same ids keep
        // schemaConfigUpdated false.
        if (oldContent == newContent) {
            return false
        }
        return try {
            outFile.writeText(newContent)
            true
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "write default.custom.yaml failed: ${e.message}")
            false
        }
    }

    /**
     * 每次 [prepareDirectories] 结束后打印 `sharedDataDir` 内全部 `.bin`（含子目录），用于确认预编译二进制是否齐备。
     */
    private fun logBinarySnapshot(
        sharedDataDir: File,
        assetsUpdated: Boolean,
        requestedSchemaIds: List<String>
    ) {
        try {
            if (requestedSchemaIds.isEmpty()) {
                android.util.Log.w(
                    "RimeResourceService",
                    "rime prepare: requestedSchemaIds is empty — no per-schema assets (including .bin) were copied this run"
                )
            }
            if (!sharedDataDir.exists()) {
                android.util.Log.w("RimeResourceService", "rime binary snapshot: sharedDataDir missing: ${sharedDataDir.path}")
                return
            }
            // The walk includes subdirectories, unlike the top-level listings used for copying and
            // pruning.
            val bins = sharedDataDir.walkTopDown()
                .filter { it.isFile && it.name.endsWith(".bin") }
                .toList()
            if (bins.isEmpty()) {
                android.util.Log.w(
                    "RimeResourceService",
                    "rime binary snapshot: no .bin under ${sharedDataDir.path} " +
                        "(assetsRefreshed=$assetsUpdated). If dicts exist only as .dict.yaml, first init will compile and be slow."
                )
                return
            }
            // Example: three files totalling 1500 bytes are logged as 1KB, because the integer
            // division truncates.
            val totalBytes = bins.sumOf { it.length() }
            android.util.Log.i(
                "RimeResourceService",
                "rime binary snapshot: ${bins.size} files, ${totalBytes / 1024}KB total (assetsRefreshed=$assetsUpdated, schemas=$requestedSchemaIds)"
            )
            // At most 48 paths are logged, sorted by path. With 50 files the last line reads "...
            // and 2 more .bin files".
            val maxLogLines = 48
            bins
                .sortedBy { it.path }
                .take(maxLogLines)
                .forEach { f ->
                    val rel = f.path.removePrefix(sharedDataDir.path).trimStart('/')
                    android.util.Log.i("RimeResourceService", "  .bin: $rel (${f.length()} bytes)")
                }
            if (bins.size > maxLogLines) {
                android.util.Log.i("RimeResourceService", "  ... and ${bins.size - maxLogLines} more .bin files")
            }
        } catch (e: Throwable) {
            android.util.Log.w("RimeResourceService", "rime binary snapshot failed: ${e.message}")
        }
    }

    /**
     * 合并 bundle 的 schema_list 与请求的 schema（去空白项、去重、保持顺序），并确保包含 `typeless_empty`。
     */
    private fun resolveSchemaIds(requestedSchemaIds: List<String>): List<String> {
        // Example: bundled [abc, xyz] and requested [xyz, " ", def] give [abc, xyz, def,
        // typeless_empty]. Ids are not trimmed here, so " abc" and "abc" would stay distinct
        // entries.
        val bundled = readBundledSchemaList().filterNot { it.isBlank() }
        val requested = requestedSchemaIds.filterNot { it.isBlank() }
        val merged = linkedSetOf<String>()
        bundled.forEach { merged.add(it) }
        requested.forEach { merged.add(it) }
        // When absent, typeless_empty is appended last. When it is already listed, it keeps its
        // position.
        if ("typeless_empty" !in merged) {
            merged.add("typeless_empty")
        }
        return merged.toList()
    }

    companion object {
        /**
         * Compared with the marker file in rime/. Changing this string makes the next
         * prepareDirectories wipe and recopy shared.
         */
        private const val ASSET_BUNDLE_VERSION = "2026-04-22-flat-v1"
        /**
         * Asset folder of precompiled .bin files. copyAllAssets skips it, and copyBuildBinaries
         * reads it per schema. USER_BUILD_DIR shares the name but lives under userDataDir.
         */
        private const val ASSET_BUILD_DIR = "build"
        /** userDataDir 下存放 schema 与 .bin 的子目录。 */
        private const val USER_BUILD_DIR = "build"
        /**
         * The marker is kept in rime/, beside shared and user, so wiping shared leaves it in
         * place.
         */
        private const val ASSET_BUNDLE_VERSION_FILE = ".asset_bundle_version"

        /** schema 资源所在的 assets 前缀（空串即 assets 根目录）。 */
        private const val ACTIVE_ASSET_DIR = ""

        /**
         * Multiline mode lets ^ match at every line start, so dictionary: is found at any indent
         * anywhere in the schema. At least one whitespace must follow the colon. The capture stops
         * at whitespace, so "dictionary: abc # note" gives abc.
         */
        private val DICTIONARY_REGEX = Regex("(?m)^\\s*dictionary:\\s+(\\S+)")
        /**
         * Applied to each raw line. "  - base" gives base, and at least one space must follow the
         * dash.
         */
        private val IMPORT_TABLE_REGEX = Regex("^\\s*-\\s+(\\S+)")
    }
}
