/*
 * Mirrors bundled Rime configuration assets into app storage and keeps the deployed schema set in
 * step with the ids a caller asks for. prepareDirectories is the entry point. It compares a stored
 * marker with the package's last update time and, when they differ, wipes and refills rime/shared.
 * It then copies each schema's yaml and prebuilt .bin files, prunes files of schemas no longer
 * wanted, stages schema yaml and bins in rime/user/build and rewrites default.custom.yaml. After a
 * refresh it handles only the cached id list and reports deferFullSchemaMaintenance, leaving
 * deployDeferredSchemaAssets to mirror the full list later without overwriting. Schema groups come
 * from parsing the dictionary: and import_tables: entries in the bundled yaml.
 */
package app.rime.assets

import android.content.Context
import android.util.Log
import java.io.File
import java.util.concurrent.Executors

private const val RIME_TAG = "RimeResourceService"

/**
 * Keeps no mutable state of its own beyond assetGroupsLazy; the asset listing, default.yaml and
 * the files on disk are read again on each call.
 */
internal class RimeResourceService(private val context: Context) {

    companion object SchemaListHolder {
        @Volatile
        private var schemaListCache: List<String>? = null

        /**
         * (?m) lets ^ match at each line start, so an indented 'dictionary: luna' anywhere in the
         * schema text yields luna; the capture stops at the first whitespace, dropping any
         * trailing comment.
         */
        private val dictionaryPattern = Regex("""(?m)^\s*dictionary:\s+(\S+)""")
        /**
         * Applied to raw lines of an import_tables block: '  - extra  # note' captures extra,
         * while a hyphen with no whitespace after it does not match.
         */
        private val importTableItemPattern = Regex("""^\s*-\s+(\S+)""")

        /**
         * 当前设定的方案列表；未设定或为空时回退为 typeless_empty。
         */
        private fun defaultSchemaIds(): List<String> =
            schemaListCache?.takeIf { it.isNotEmpty() } ?: listOf("typeless_empty")

        /**
         * 更新方案列表（去首尾空白、去空值、去重）；结果为空时保持原值。
         */
        fun setSchemaIds(schemaIds: List<String>) {
            // Example: [" a ", "", "a", "b"] becomes [a, b], keeping first-seen order; [" "]
            // normalizes to nothing and so leaves the cache as it was.
            val normalized = schemaIds.map { it.trim() }
                .filter { it.isNotBlank() }
                .distinct()

            if (normalized.isEmpty()) return
            schemaListCache = normalized
        }
    }

    /**
     * Built once per instance, the first time allAssetGroups is called, and only the prefetch path
     * calls it; Kotlin's default lazy is synchronized, so concurrent first calls still build it
     * once, and later asset or default.yaml changes are not picked up.
     */
    private val assetGroupsLazy = lazy { loadAssetGroupsFromSchemaList() }

    /**
     * fileNames starts with the schema yaml, then its own dict and the dictionaries it references,
     * in discovery order; assetDir is the asset prefix those names are joined to, and
     * extraDirectories are paths relative to both that prefix and the shared root.
     */
    private data class SchemaAssetGroup(
        val schemaId: String,
        val assetDir: String,
        val fileNames: List<String>,
        val extraDirectories: List<String> = emptyList()
    )

    /**
     * deferFullSchemaMaintenance always equals assetsUpdated: when true, only the cached schema
     * list was copied and written to default.custom.yaml, and deployDeferredSchemaAssets fills in
     * the rest. schemaConfigUpdated is true only when default.custom.yaml was actually rewritten.
     */
    data class PrepareDirectoriesResult(
        val sharedDataDir: String,
        val userDataDir: String,
        val assetsUpdated: Boolean,
        val schemaConfigUpdated: Boolean,
        val deferFullSchemaMaintenance: Boolean,
    )

    /**
     * assetBundleVersion turns this value into a string, and the .asset_bundle_version marker is
     * compared against it, so each install or update of the package forces a full asset refresh.
     */
    private fun packageLastUpdateTime(): Long {
        return try {
            @Suppress("DEPRECATION")
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        } catch (throwable: Throwable) {
            Log.w(RIME_TAG, "read package lastUpdateTime failed: ${throwable.message}")
            // On failure the version becomes "0". That stays the same across runs, so once the
            // marker holds "0", repeated failures alone do not refresh on every start.
            0L
        }
    }

    private fun allAssetGroups(): List<SchemaAssetGroup> = assetGroupsLazy.value

    /**
     * An empty prefix means root-level assets: ("", "a.dict.yaml") gives a.dict.yaml, and ("lua",
     * "x.lua") gives lua/x.lua; slashes are never added twice or stripped.
     */
    private fun joinAssetPath(prefix: String, relativePath: String): String {
        return if (prefix.isEmpty()) relativePath else "$prefix/$relativePath"
    }

    /**
     * 统计 shared/build 与 user/build 下的 .bin 文件数量与大小并写入日志。
     */
    private fun logBinarySnapshots(
        sharedBuild: File,
        userBuild: File,
        assetsRefresh: Boolean,
        requestedSchemaIds: List<String>
    ) {
        // Only logs: nothing on disk changes, and any failure is swallowed, so a snapshot cannot
        // abort preparation.
        try {
            if (requestedSchemaIds.isEmpty()) {
                Log.w(
                    RIME_TAG,
                    "rime prepare: requestedSchemaIds is empty — no per-schema assets (including .bin) were copied this run"
                )
            }
            val sharedFiles = if (sharedBuild.exists()) {
                sharedBuild.walkTopDown().filter { it.isFile && it.name.endsWith(".bin") }.toList()
            } else {
                emptyList()
            }
            if (sharedFiles.isEmpty()) {
                Log.w(
                    RIME_TAG,
                    "rime binary snapshot: no .bin under ${sharedBuild.path} (assetsRefreshed=$assetsRefresh)"
                )
            } else {
                // Sizes are summed in bytes and shown with integer division, so 1500 bytes in
                // total is logged as 1KB.
                val total = sharedFiles.sumOf { it.length() }
                Log.i(
                    RIME_TAG,
                    "rime binary snapshot (shared/build): ${sharedFiles.size} files, ${total / 1024}KB (assetsRefreshed=$assetsRefresh)"
                )
            }
            // Unlike the shared build directory, which warns when it holds no bins, an empty user
            // build directory produces no log line.
            val userFiles = if (userBuild.exists()) {
                userBuild.walkTopDown().filter { it.isFile && it.name.endsWith(".bin") }.toList()
            } else {
                emptyList()
            }
            if (userFiles.isNotEmpty()) {
                val total = userFiles.sumOf { it.length() }
                Log.i(
                    RIME_TAG,
                    "rime binary snapshot (user/build staging): ${userFiles.size} files, ${total / 1024}KB"
                )
            }
        } catch (e: Throwable) {
            Log.w(RIME_TAG, "rime binary snapshot failed: ${e.message}")
        }
    }

    /**
     * Once a trimmed line starts with import_tables:, each following indented '- name' item is
     * collected until the first non-blank, non-comment line that starts in column zero. For
     * 'import_tables:', '  - base', '  # x', '  - ext', 'next:' the result is [base, ext]. Values
     * written inline on the import_tables: line itself are not read, and only the first such block
     * is scanned.
     */
    private fun parseImportTables(content: String): List<String> {
        val result = mutableListOf<String>()
        var inImportSection = false
        for (line in content.lines()) {
            val trimmedLine = line.trim()
            if (!inImportSection) {
                if (trimmedLine.startsWith("import_tables:")) inImportSection = true
                continue
            }
            // Blank lines and comment lines neither end the block nor add items, even when they
            // are unindented.
            if (trimmedLine.isEmpty() || trimmedLine.startsWith("#")) continue
            // Indentation is tested on the untrimmed line; that is the only signal that the block
            // has ended.
            if (!line.startsWith(" ") && !line.startsWith("\t")) break

            val match = importTableItemPattern.find(line)
            if (match != null) {
                result.add(match.groupValues[1])
            }
        }
        return result
    }

    /**
     * Looks for the first indented page_size: after a line whose trimmed text starts with menu:,
     * stopping at the next line with no leading space or tab. '  page_size: 9 # candidates' yields
     * 9. A non-numeric value returns null at once instead of searching further, and a missing menu
     * block or page_size also gives null.
     */
    private fun parsePageSize(content: String): Int? {
        var inMenu = false
        for (line in content.lines()) {
            val trimmedEnd = line.trimEnd()
            val trimmed = trimmedEnd.trim()
            if (trimmed.isEmpty() || trimmed.startsWith("#")) continue

            if (!inMenu) {
                if (trimmed.startsWith("menu:")) inMenu = true
                continue
            }

            // Only the presence of leading whitespace is checked, not its depth, so a page_size
            // nested further under menu still counts.
            if (!trimmedEnd.startsWith(" ") && !trimmedEnd.startsWith("\t")) {
                break
            }

            if (trimmed.startsWith("page_size:")) {
                return trimmed.substringAfter("page_size:", "")
                    .substringBefore("#")
                    .trim()
                    .toIntOrNull()
            }
        }
        return null
    }

    /**
     * Collects the '- schema:' items that follow schema_list: until the first unindented non-blank
     * line. '  - schema: "luna" # main' becomes luna: the capture is cut at '#', trimmed, then
     * stripped of surrounding quotes. Unlike parseImportTables, comment lines are not skipped, so
     * an unindented one ends the list.
     */
    private fun parseSchemaList(content: String): List<String> {
        val result = mutableListOf<String>()
        var inSchemaList = false
        val regex = Regex("-\\s*schema:\\s*(.+)")
        for (line in content.lines()) {
            val trimmedEnd = line.trimEnd()
            val trimmed = trimmedEnd.trim()
            if (!inSchemaList) {
                if (trimmed.startsWith("schema_list:")) inSchemaList = true
                continue
            }
            if (trimmed.isEmpty()) continue

            if (!trimmedEnd.startsWith(" ") && !trimmedEnd.startsWith("\t")) {
                break
            }

            val match = regex.find(trimmed)?.groupValues?.get(1)
                ?.substringBefore('#')
                ?.trim()
                ?.trim('"', '\'')
            // Items that are empty after the comment and quotes are removed, such as '- schema:
            // ""', are dropped; duplicates are kept here and removed later by mergeSchemaIds and
            // loadAssetGroupsFromSchemaList.
            if (!match.isNullOrEmpty()) {
                result.add(match)
            }
        }
        return result
    }

    /**
     * Copies the groups of every bundled schema that is not active now on a new plain thread, with
     * overwrite off, so files already copied stay as they are; prepareDirectories does not wait
     * for it. No thread is started when every bundled group is already active.
     */
    private fun prefetchSchemaAssetsAsync(sharedRoot: File, activeSchemaIds: List<String>) {
        val inactiveGroups = allAssetGroups().filterNot { it.schemaId in activeSchemaIds }
        if (inactiveGroups.isEmpty()) return

        Thread {
            prefetchSchemaAssets(inactiveGroups, sharedRoot)
        }.start()
    }

    private fun prefetchSchemaAssets(assetGroups: List<SchemaAssetGroup>, sharedRoot: File) {
        try {
            // The build/ listing is taken once and shared by all groups; if listing fails, the
            // empty array means only yaml files are copied and no .bin files.
            val buildAssets = try { context.assets.list("build") } catch (t: Throwable) {
                Log.w(RIME_TAG, "prefetch: list asset dir failed, error=${t.message}")
                null
            } ?: emptyArray()
            assetGroups.forEach { group ->
                copyAssetGroup(sharedRoot, group, false, buildAssets)
            }
            Log.i(RIME_TAG, "schema asset prefetch finished: ${assetGroups.map { it.schemaId }}")
        } catch (throwable: Throwable) {
            Log.w(RIME_TAG, "schema asset prefetch failed: ${throwable.message}")
        }
    }

    /**
     * Returns null for a missing or unreadable asset; buildAssetGroup either treats that as empty
     * text or skips that dictionary.
     */
    private fun readAssetText(assetPath: String): String? {
        return try {
            context.assets.open(assetPath).bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Used for a local schema that has no bundled group. It removes that id's schema and dict yaml
     * from the shared root and the given build root, and its bins from the shared root,
     * shared/build and the build root. delete() on an absent file just returns false.
     */
    private fun removeSchemaArtifactsFor(sharedRoot: File, buildRoot: File, schemaId: String) {
        File(sharedRoot, "$schemaId.schema.yaml").delete()
        File(sharedRoot, "$schemaId.dict.yaml").delete()
        File(buildRoot, "$schemaId.schema.yaml").delete()
        File(buildRoot, "$schemaId.dict.yaml").delete()

        deleteBinFilesFor(schemaId, sharedRoot)
        deleteBinFilesFor(schemaId, File(sharedRoot, "build"))
        deleteBinFilesFor(schemaId, buildRoot)
    }

    private fun deleteBinFilesFor(schemaId: String, root: File) {
        root.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            val name = file.name
            // The '.' after the id matches luna.prism.bin for luna but spares
            // luna_pinyin.prism.bin.
            if (name.startsWith("$schemaId.") && name.endsWith(".bin")) {
                file.delete()
            }
        }
    }

    /**
     * Example: group a is [a.schema.yaml, a.dict.yaml, common.dict.yaml] and keepFileNames is
     * [b.schema.yaml, common.dict.yaml]. a.schema.yaml and a.dict.yaml are deleted and
     * common.dict.yaml stays. baseNames becomes {a, common} minus {b, common} = {a}, so only a.*
     * bins are removed.
     */
    private fun removeSchemaArtifacts(
        sharedRoot: File,
        buildRoot: File,
        assetGroup: SchemaAssetGroup,
        keepFileNames: Set<String>
    ) {
        (assetGroup.fileNames - keepFileNames).forEach { fileName ->
            File(sharedRoot, fileName).delete()
            File(buildRoot, fileName).delete()
        }
        // Ids come from both .schema.yaml and .dict.yaml names, so bins of imported dicts are
        // removed too, except those of files a requested schema still uses.
        val baseNames = assetGroup.fileNames
            .mapNotNull { fileName ->
                (fileName.removeSuffix(".schema.yaml").removeSuffix(".dict.yaml")).takeIf { it != fileName }
            }
            .toSet() - keepFileNames.map { it.removeSuffix(".schema.yaml").removeSuffix(".dict.yaml") }.toSet()

        deleteStaleBins(baseNames, sharedRoot)
        deleteStaleBins(baseNames, File(sharedRoot, "build"))
        deleteStaleBins(baseNames, buildRoot)

        // Extra directories are deleted recursively without checking keepFileNames.
        assetGroup.extraDirectories.forEach { relativeDir ->
            File(sharedRoot, relativeDir).deleteRecursively()
            File(buildRoot, relativeDir).deleteRecursively()
        }
    }

    /**
     * Not recursive: only files directly inside root are checked, and only .bin names starting
     * with one of the base names plus '.' are deleted; an empty set deletes nothing.
     */
    private fun deleteStaleBins(baseNames: Set<String>, root: File) {
        root.listFiles()?.forEach { file ->
            if (!file.isFile) return@forEach
            val name = file.name
            if (!name.endsWith(".bin")) return@forEach
            if (baseNames.any { baseName -> name.startsWith("$baseName.") }) {
                file.delete()
            }
        }
    }

    /**
     * Installed schemas are found from *.schema.yaml files directly in sharedRoot, so a schema
     * whose yaml is already gone is not visited again. An empty request list returns before
     * anything is listed, which keeps an empty input from removing every schema. Any failure stops
     * the sweep and is only logged.
     */
    private fun removeUnrequestedSchemaArtifacts(
        sharedRoot: File,
        buildRoot: File,
        requestedSchemaIds: List<String>
    ) {
        if (requestedSchemaIds.isEmpty() || !sharedRoot.exists()) return
        val requested = requestedSchemaIds.toSet()

        try {
            // Files a requested schema uses (a shared dictionary, say) stay with their bins.
            val keepFileNames = requestedSchemaIds.mapNotNull { buildAssetGroup(it) }.flatMap { it.fileNames }.toSet()
            val localSchemaIds = sharedRoot.listFiles()
                ?.filter { it.isFile && it.name.endsWith(".schema.yaml") }
                ?.map { it.name.removeSuffix(".schema.yaml") }
                ?.filter { it.isNotBlank() }
                ?.distinct()
                ?: emptyList()

            localSchemaIds.forEach { schemaId ->
                if (schemaId in requested) return@forEach

                // With bundled assets the group's files, imported dicts and their bins are
                // removed unless a requested schema uses them; otherwise only the id's own yaml
                // files and bins.
                val assetGroup = buildAssetGroup(schemaId)
                if (assetGroup != null) {
                    removeSchemaArtifacts(sharedRoot, buildRoot, assetGroup, keepFileNames)
                } else {
                    removeSchemaArtifactsFor(sharedRoot, buildRoot, schemaId)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "remove unrequested schema artifacts failed: ${t.message}")
        }
    }

    /**
     * Order is the bundled schema_list first, then requested ids not already seen, then
     * typeless_empty if absent; ids are not trimmed. Bundled [a, b] with requested [b, c] gives
     * [a, b, c, typeless_empty], and the result is never empty.
     */
    private fun mergeSchemaIds(requestedSchemaIds: List<String>): List<String> {
        val merged = linkedSetOf<String>()
        merged.addAll(readBundledSchemaList().filter { it.isNotBlank() })
        merged.addAll(requestedSchemaIds.filter { it.isNotBlank() })
        if (!merged.contains("typeless_empty")) {
            merged.add("typeless_empty")
        }
        return merged.toList()
    }

    /**
     * Trims the id before lookup, so " a " resolves to group a; buildAssetGroup itself rejects an
     * empty id.
     */
    private fun findAssetGroup(schemaId: String): SchemaAssetGroup? {
        return buildAssetGroup(schemaId.trim())
    }

    /**
     * For each active schema with a bundled group, the staging directory ends up holding its
     * .schema.yaml copied from the shared root. It also keeps any .bin already in staging whose
     * name starts with one of the group's schema or dict ids plus '.'; everything else there is
     * deleted. For group luna with luna.dict.yaml and an imported base.dict.yaml, luna.prism.bin
     * and base.table.bin stay while other.table.bin goes.
     */
    private fun copyBuildArtifacts(
        assetSharedRoot: File,
        stagingRoot: File,
        activeSchemaIds: List<String>
    ) {
        if (!stagingRoot.exists()) {
            stagingRoot.mkdirs()
        }
        val keepEssential = linkedSetOf<String>()

        // Listed before the yaml copies, so this snapshot only supplies bins to match; the freshly
        // copied yaml files are kept through their names in keepEssential.
        val stagingFiles = stagingRoot.listFiles()?.filter { it.isFile } ?: emptyList()
        activeSchemaIds.forEach { schemaId ->
            val assetGroup = buildAssetGroup(schemaId) ?: return@forEach
            assetGroup.fileNames.forEach { fileName ->
                if (!fileName.endsWith(".schema.yaml")) return@forEach

                val assetFile = File(assetSharedRoot, fileName)
                if (!assetFile.exists()) return@forEach

                val targetFile = File(stagingRoot, fileName)
                // copyFile always overwrites, so the staged yaml matches the shared copy after
                // every call.
                copyFile(assetFile, targetFile)
                keepEssential.add(targetFile.name)
            }

            val essentialIds = assetGroup.fileNames
                .mapNotNull { fileName ->
                    when {
                        fileName.endsWith(".schema.yaml") -> fileName.removeSuffix(".schema.yaml")
                        fileName.endsWith(".dict.yaml") -> fileName.removeSuffix(".dict.yaml")
                        else -> null
                    }
                }
                .toSet()

            stagingFiles
                .filter { it.name.endsWith(".bin") && essentialIds.any { id -> it.name.startsWith("$id.") } }
                .forEach {
                    keepEssential.add(it.name)
                }
        }

        // staging 中只保留本次方案的 .schema.yaml 与对应 .bin，其余文件（含 .dict.yaml）删除
        stagingRoot.listFiles()
            ?.filter { it.isFile }
            ?.forEach { file ->
                if (!file.name.endsWith(".dict.yaml") && file.name in keepEssential) return@forEach
                file.delete()
            }
    }

    /**
     * Fast path: openFd only works for assets stored uncompressed in the package. The bytes are
     * moved from the descriptor's startOffset for declaredLength straight into the target channel.
     * Any exception returns false, and copyAssetFile then falls back to a stream copy.
     */
    private fun copyAssetToFile(assetPath: String, targetFile: File): Boolean {
        return try {
            context.assets.openFd(assetPath).use { afd ->
                java.io.FileInputStream(afd.fileDescriptor).channel.use { inChannel ->
                    java.io.FileOutputStream(targetFile).channel.use { outChannel ->
                        inChannel.transferTo(afd.startOffset, afd.declaredLength, outChannel)
                    }
                }
            }
            true
        } catch (_: Exception) {
            // 压缩资源无法走 openFd 时回退到流式复制
            false
        }
    }

    /**
     * For [a, b] the content is 'patch:', '  schema_list:', '    - schema: a', '    - schema: b',
     * each followed by a newline; an empty list still writes the two header lines. The file is
     * written only when its text differs, so unchanged ids return false and leave the file
     * untouched.
     */
    private fun writeDefaultCustomYaml(userDataDir: File, requestedSchemaIds: List<String>): Boolean {
        val target = File(userDataDir, "default.custom.yaml")

        val content = buildString {
            append("patch:").appendLine()
            append("  schema_list:").appendLine()
            requestedSchemaIds.forEach { schemaId ->
                appendLine("    - schema: $schemaId")
            }
        }

        var changed = false
        // An unreadable file counts as empty, so a rewrite is still attempted.
        val current = try {
            if (target.exists()) target.readText() else ""
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "read default.custom.yaml failed: ${t.message}")
            ""
        }
        if (current != content) {
            try {
                target.writeText(content)
                changed = true
            } catch (t: Throwable) {
                changed = false
                Log.w(RIME_TAG, "write default.custom.yaml failed: ${t.message}")
            }
        }
        // True only when a write was attempted and succeeded.
        return changed
    }

    /**
     * Builds one group per bundled schema_list id, trimmed and in list order. Ids with no
     * root-level .schema.yaml asset are logged and skipped, and a repeated id keeps only its first
     * group.
     */
    private fun loadAssetGroupsFromSchemaList(): List<SchemaAssetGroup> {
        val schemaList = readBundledSchemaList()
        if (schemaList.isEmpty()) {
            return emptyList()
        }
        val groups = mutableListOf<SchemaAssetGroup>()
        val seenIds = linkedSetOf<String>()
        schemaList.forEach { schemaId ->
            val group = buildAssetGroup(schemaId.trim()) ?: run {
                Log.w(
                    RIME_TAG,
                    "default.yaml schema_list: no bundled assets for schema (add ${schemaId}.schema.yaml to rime/<lang>/): $schemaId"
                )
                return@forEach
            }
            if (seenIds.add(group.schemaId)) {
                groups.add(group)
            }
        }
        return groups
    }

    /**
     * Opens the asset and closes it at once; anything that cannot be opened gives false.
     */
    private fun assetExists(assetPath: String): Boolean {
        return try {
            context.assets.open(assetPath).use { true }
        } catch (_: Throwable) {
            false
        }
    }

    /**
     * An asset path that lists no entries is skipped; otherwise its tree goes through
     * copyAssetTree, which keeps any file that already exists.
     */
    private fun copyAssetDirectoryIfNonEmpty(assetDir: String, targetDir: File) {
        try {
            val entries = context.assets.list(assetDir) ?: emptyArray()
            if (entries.isEmpty()) return
            if (!targetDir.exists()) targetDir.mkdirs()
            copyAssetTree(assetDir, targetDir)
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy asset directory skipped: $assetDir, error=${t.message}")
        }
    }

    /**
     * Recursive copy that honours overwrite. A path with no entries is treated as a file and
     * written into targetDir's parent under the asset's last path segment. A child counts as a
     * directory only when its own listing is non-empty, so an empty asset folder is handed to
     * copyAssetFile like a file.
     */
    private fun copyAssetDirectory(assetDir: String, targetDir: File, overwrite: Boolean) {
        try {
            val entries = context.assets.list(assetDir) ?: emptyArray()
            if (entries.isEmpty()) {
                val leafName = assetDir.substringAfterLast('/')
                copyAssetFile(assetDir, File(targetDir.parentFile, leafName), overwrite)
                return
            }
            if (!targetDir.exists()) targetDir.mkdirs()
            entries.forEach { entry ->
                val childAsset = "$assetDir/$entry"
                val childTarget = File(targetDir, entry)
                val isDir = !context.assets.list(childAsset).isNullOrEmpty()
                if (isDir) {
                    copyAssetDirectory(childAsset, childTarget, overwrite)
                } else {
                    copyAssetFile(childAsset, childTarget, overwrite)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy asset directory failed: $assetDir, error=${t.message}")
        }
    }

    /**
     * With overwrite off, an existing target is left untouched. Otherwise parent directories are
     * created and the descriptor fast path is tried; when it returns false, a stream copy with a 1
     * MiB buffer follows. Any failure is only logged.
     */
    private fun copyAssetFile(assetPath: String, targetFile: File, overwrite: Boolean) {
        try {
            if (targetFile.exists() && !overwrite) return
            targetFile.parentFile?.let { parent ->
                if (!parent.exists()) parent.mkdirs()
            }
            if (copyAssetToFile(assetPath, targetFile)) return

            // 压缩资源回退复制
            context.assets.open(assetPath).use { input ->
                java.io.FileOutputStream(targetFile).use { output ->
                    input.copyTo(output, bufferSize = 1024 * 1024)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy asset file failed: $assetPath, error=${t.message}")
        }
    }

    /**
     * Non-overwriting recursive copy used for top-level asset directories. Entries with empty
     * listings, whether files or empty folders, go to copyAssetFileSingle, which skips targets
     * that already exist; entries with contents recurse into a created subdirectory.
     */
    private fun copyAssetTree(assetPath: String, targetDir: File) {
        try {
            val entries = context.assets.list(assetPath) ?: emptyArray()
            // When called on a bare file path, the file lands directly inside targetDir.
            if (entries.isEmpty()) {
                copyAssetFileSingle(assetPath, targetDir)
                return
            }

            entries.forEach { entry ->
                val fullAssetPath = joinAssetPath(assetPath, entry)
                val childTarget = File(targetDir, entry)
                val nestedEntries = context.assets.list(fullAssetPath) ?: emptyArray()
                if (nestedEntries.isEmpty()) {
                    // 可能是资源文件，也可能是空目录
                    copyAssetFileSingle(fullAssetPath, childTarget.parentFile ?: targetDir)
                } else {
                    if (!childTarget.exists()) childTarget.mkdirs()
                    copyAssetTree(fullAssetPath, childTarget)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy assets failed: ${t.message}")
        }
    }

    /**
     * Only names ending in .schema.yaml or .dict.yaml get past the base check; for any other name
     * nothing is stripped, so it returns. For luna.dict.yaml the base is luna:
     * build/luna.table.bin is copied to buildRoot/luna.table.bin, but build/luna_pinyin.table.bin
     * is not, because of the '.' after the base.
     */
    private fun copyBuildBinsFor(
        assetName: String,
        buildRoot: File,
        overwrite: Boolean,
        buildAssets: Array<String>
    ) {
        val base = assetName
            .removeSuffix(".schema.yaml")
            .removeSuffix(".dict.yaml")
        if (base == assetName) return
        buildAssets.forEach { candidate ->
            if (candidate.startsWith("$base.") && candidate.endsWith(".bin")) {
                val target = File(buildRoot, candidate)
                copyAssetFile("build/$candidate", target, overwrite)
            }
        }
    }

    /**
     * Always overwrites the target; failures are logged and do not stop the caller.
     */
    private fun copyFile(sourceFile: File, targetFile: File) {
        try {
            targetFile.parentFile?.let { parent ->
                if (!parent.exists()) parent.mkdirs()
            }

            java.io.FileInputStream(sourceFile).use { input ->
                java.io.FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy file failed: ${sourceFile.path} -> ${targetFile.path}, error=${t.message}")
        }
    }

    /**
     * Zero or one id runs inline. More ids run on a pool of at most four threads, one task per id,
     * and the call waits for every task before the pool is shut down in finally. get() rethrows a
     * task's exception wrapped in ExecutionException.
     */
    private fun copyAssetGroups(
        sharedRoot: File,
        requestedSchemaIds: List<String>,
        overwrite: Boolean
    ) {
        // 一次性枚举 build/ 目录，供各 schema 复用
        val buildAssets = try { context.assets.list("build") } catch (t: Throwable) {
            Log.w(RIME_TAG, "list asset dir failed: build, error=${t.message}")
            null
        } ?: emptyArray()

        // 多个 schema 时用线程池并行复制
        if (requestedSchemaIds.size <= 1) {
            requestedSchemaIds.forEach { schemaId ->
                val assetGroup = findAssetGroup(schemaId)
                if (assetGroup == null) {
                    Log.w(RIME_TAG, "schema asset group missing: $schemaId")
                    return@forEach
                }
                copyAssetGroup(sharedRoot, assetGroup, overwrite, buildAssets)
            }
        } else {
            // For 10 ids the pool has min(10, 4) = 4 threads; for 2 ids it has 2.
            val pool = Executors.newFixedThreadPool(minOf(requestedSchemaIds.size, 4))
            try {
                val futures = requestedSchemaIds.map { id ->
                    pool.submit {
                        val assetGroup = findAssetGroup(id)
                        if (assetGroup == null) {
                            Log.w(RIME_TAG, "schema asset group missing: $id")
                        } else {
                            copyAssetGroup(sharedRoot, assetGroup, overwrite, buildAssets)
                        }
                    }
                }
                futures.forEach { it.get() }
            } finally {
                pool.shutdown()
            }
        }
    }

    /**
     * Each yaml is copied to sharedRoot, then the bins sharing its base name go to
     * sharedRoot/build. overwrite applies to both, so a refresh replaces them while the other
     * paths keep what is already there.
     */
    private fun copyAssetGroup(
        sharedRoot: File,
        assetGroup: SchemaAssetGroup,
        overwrite: Boolean,
        buildAssets: Array<String>
    ) {
        val srcDir = assetGroup.assetDir
        val buildDir = File(sharedRoot, "build")
        assetGroup.fileNames.forEach { fileName ->
            copyAssetFile(joinAssetPath(srcDir, fileName), File(sharedRoot, fileName), overwrite)
            copyBuildBinsFor(fileName, buildDir, overwrite, buildAssets)
        }
        assetGroup.extraDirectories.forEach { relativeDir ->
            copyAssetDirectory(joinAssetPath(srcDir, relativeDir), File(sharedRoot, relativeDir), overwrite)
        }
    }

    /**
     * Runs only on a version change, right after sharedRoot is emptied. Top-level files other than
     * schema and dict yaml, including a bundled default.yaml, land in sharedRoot without
     * overwrite, and directories other than build are copied whole. Schema yaml and build/ bins
     * arrive afterwards through copyAssetGroups, per schema.
     */
    private fun copyAllTopLevelAssets(sharedRoot: File) {
        val entries = try { context.assets.list("") } catch (_: Throwable) { null } ?: return
        entries.forEach { name ->
            if (name.isEmpty()) return@forEach
            // 这些由单独流程复制
            if (name.endsWith(".schema.yaml") || name.endsWith(".dict.yaml")) return@forEach
            // A name whose listing is empty, or whose listing throws, is treated as a file.
            val isFile = try {
                context.assets.list(name).isNullOrEmpty()
            } catch (_: Throwable) {
                true
            }
            if (isFile) {
                copyAssetFileSingle(name, sharedRoot)
            } else if (name != "build") {
                // 子目录整体复制到 sharedRoot
                copyAssetDirectoryIfNonEmpty(name, File(sharedRoot, name))
            }
        }
    }

    /**
     * The target is the asset path's last segment inside targetDir. An existing target is never
     * replaced, so a file from an earlier run survives unless sharedRoot was wiped.
     */
    private fun copyAssetFileSingle(assetPath: String, targetDir: File) {
        try {
            if (!targetDir.exists()) targetDir.mkdirs()
            val targetFile = File(targetDir, assetPath.substringAfterLast('/'))
            if (targetFile.exists()) return
            context.assets.open(assetPath).use { input ->
                java.io.FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "copy asset failed: $assetPath, error=${t.message}")
        }
    }

    /**
     * Reduces a dictionary reference to a file name: luna, luna.dict and luna.dict.yaml all become
     * luna.dict.yaml after trimming.
     */
    private fun dictFileName(baseName: String): String {
        return baseName.trim().removeSuffix(".yaml").removeSuffix(".dict") + ".dict.yaml"
    }

    /**
     * Returns null unless the id's .schema.yaml exists at the asset root. The group then gets the
     * id's own dict yaml if bundled, every dictionary named on a dictionary: line of the schema
     * text, and, breadth-first, every dictionary reached through import_tables. Only files present
     * in the asset listing count. A listed file that cannot be read is kept but not followed.
     */
    private fun buildAssetGroup(schemaId: String): SchemaAssetGroup? {
        if (schemaId.isEmpty()) return null
        val assetDir = resolveAssetDir(schemaId) ?: return null

        val assetEntries = try { context.assets.list(assetDir)?.toSet() } catch (_: Throwable) { null }
            ?: emptySet()
        val schemaFileName = "$schemaId.schema.yaml"
        if (!assetEntries.contains(schemaFileName)) return null

        val fileNames = linkedSetOf(schemaFileName)
        val dictionaryFile = "$schemaId.dict.yaml"
        if (assetEntries.contains(dictionaryFile)) {
            fileNames.add(dictionaryFile)
        }

        val schemaText = readAssetText(joinAssetPath(assetDir, schemaFileName)).orEmpty()
        dictionaryPattern.findAll(schemaText).forEach { match ->
            val dictName = dictFileName(match.groupValues[1])
            if (dictName in assetEntries) {
                fileNames.add(dictName)
            }
        }

        // Seeded with the dictionaries found so far. If a.dict.yaml imports b and b imports a,
        // b.dict.yaml is added once and a is not queued again, because the linked set's add
        // returns false for repeats.
        val pending = ArrayDeque(fileNames.filter { it.endsWith(".dict.yaml") })
        while (pending.isNotEmpty()) {
            val currentDict = pending.removeFirst()
            val dictText = readAssetText(joinAssetPath(assetDir, currentDict)) ?: continue
            parseImportTables(dictText).forEach { importId ->
                val importFile = dictFileName(importId)
                if (importFile in assetEntries && fileNames.add(importFile)) {
                    pending.add(importFile)
                }
            }
        }

        val extraDirectories = emptyList<String>()
        return SchemaAssetGroup(
            schemaId = schemaId,
            assetDir = assetDir,
            fileNames = fileNames.toList(),
            extraDirectories = extraDirectories
        )
    }

    /**
     * 方案资源位于 assets 根目录；存在对应 schema 文件时返回空前缀。
     */
    private fun resolveAssetDir(schemaId: String): String? {
        return if (assetExists("$schemaId.schema.yaml")) "" else null
    }

    /**
     * The fallback is used when the bundled default.yaml is missing, blank or yields no ids; the
     * deployed path is where copyAllTopLevelAssets puts a top-level default.yaml. If both sources
     * fail, the result is an empty list, which loadAssetGroupsFromSchemaList treats as no groups.
     */
    private fun readBundledSchemaList(): List<String> {
        // 1) 优先读取 assets/default.yaml
        val assetContent = try {
            context.assets.open("default.yaml").bufferedReader().use { it.readText() }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "read bundled default.yaml failed: ${t.message}")
            null
        }
        if (!assetContent.isNullOrBlank()) {
            val parsed = parseSchemaList(assetContent)
            if (parsed.isNotEmpty()) {
                return parsed
            }
        }

        // 2) 回退到已部署的 rime/shared/default.yaml
        val deployedDefault = File(context.filesDir, "rime/shared/default.yaml")
        return try {
            if (deployedDefault.isFile) {
                val parsed = parseSchemaList(deployedDefault.readText())
                if (parsed.isNotEmpty()) {
                    Log.i(RIME_TAG, "read schema_list from deployed file (${deployedDefault.path}, ${parsed.size} ids)")
                }
                parsed
            } else {
                emptyList()
            }
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "read deployed default.yaml failed: ${t.message}")
            emptyList()
        }
    }

    /** 读取 default.yaml 中 menu/page_size 的候选条数；包内文件不可读时回退到已部署文件。 */
    fun getPageSize(): Int? {
        // The deployed file is read only when opening the bundled asset throws; a bundled file
        // without page_size gives null without consulting the deployed one.
        val content = try {
            context.assets.open("default.yaml").bufferedReader().use { it.readText() }
        } catch (_: Throwable) {
            val deployedDefault = File(context.filesDir, "rime/shared/default.yaml")
            try {
                if (deployedDefault.isFile) deployedDefault.readText() else null
            } catch (t: Throwable) {
                Log.w(RIME_TAG, "read deployed default.yaml for page_size failed: ${t.message}")
                null
            }
        }
        return if (!content.isNullOrBlank()) parsePageSize(content) else null
    }

    private fun assetBundleVersion(): String {
        return packageLastUpdateTime().toString()
    }
    /**
     * Unlike the order-keeping merge used inside this class, the result is sorted: bundled [b, a]
     * plus requested [c] gives [a, b, c, typeless_empty].
     */
    fun normalizeSchemaIds(schemaIds: List<String>): List<String> = mergeSchemaIds(schemaIds).distinct().sorted()

    /**
     * 检测到 librime-lua 时写入周期性 Lua GC 补丁；补丁文件已存在则跳过。
     */
    fun writeLuaGcPatch(userDataDir: File, rimeLuaEnabled: Boolean): Boolean {
        // Returns true only on the run that creates the file, because an existing file is never
        // replaced, whatever its content.
        if (!rimeLuaEnabled) return false

        val patchFile = File(userDataDir, "typeless_chinese.custom.yaml")
        if (patchFile.exists()) {
            Log.i(RIME_TAG, "typeless_chinese.custom.yaml already present, skip auto lua GC patch (merge manually if needed)")
            return false
        }
        return try {
            // The patch adds a lua_processor to the engine/processors list through the '/+' append
            // key and points its lua_file at lua/typeless_periodic_gc.lua.
            val patchYaml = buildString {
                appendLine("# typeless_lua_gc_patch: auto-generated when librime-lua is detected.")
                appendLine("# Mitigate Lua heap growth (librime-lua issue #307). Safe to delete if unused.")
                appendLine("patch:")
                appendLine("  engine/processors/+:")
                appendLine("    - lua_processor@typeless_periodic_gc")
                appendLine()
                appendLine("typeless_periodic_gc:")
                appendLine("  lua_file: lua/typeless_periodic_gc.lua")
            }
            patchFile.writeText(patchYaml)
            Log.i(RIME_TAG, "wrote typeless_chinese.custom.yaml (lua periodic GC)")
            true
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "write typeless_chinese.custom.yaml failed: ${t.message}")
            false
        }
    }

    /**
     * Creates rime, rime/shared and rime/user. On a bundle change it then refreshes shared assets
     * and clears user/build. Copying, cleanup, staging, default.custom.yaml, the optional prefetch
     * and the snapshot log follow in that order, and the caller is blocked until the copy of the
     * groups handled now is done.
     */
    fun prepareDirectories(
        requestedSchemaIds: List<String>,
        startBackgroundFetch: Boolean
    ): PrepareDirectoriesResult {
        val rimeRoot = File(context.filesDir, "rime")
        val sharedRoot = File(context.filesDir, "rime/shared")
        val userRoot = File(context.filesDir, "rime/user")
        val assetVersionMarker = File(rimeRoot, ".asset_bundle_version")
        // Includes every bundled schema_list id plus typeless_empty, so the cleanup and staging
        // below keep all bundled schemas, not only the ones requested.
        val normalizedRequestedSchemaIds = mergeSchemaIds(requestedSchemaIds)

        if (!rimeRoot.exists()) {
            rimeRoot.mkdirs()
        }
        if (!sharedRoot.exists()) {
            sharedRoot.mkdirs()
        }
        if (!userRoot.exists()) {
            userRoot.mkdirs()
        }

        var assetsUpdated = false
        val installedAssetVersion = try {
            if (assetVersionMarker.exists()) assetVersionMarker.readText().trim() else ""
        } catch (t: Throwable) {
            Log.w(RIME_TAG, "read asset bundle version failed: ${t.message}")
            ""
        }
        // Any mismatch, including a missing or unreadable marker, empties sharedRoot and reseeds
        // its non-schema files.
        if (installedAssetVersion != assetBundleVersion()) {
            assetsUpdated = true
            if (sharedRoot.exists()) {
                sharedRoot.deleteRecursively()
            }
            sharedRoot.mkdirs()
            copyAllTopLevelAssets(sharedRoot)
        }

        // 资源包刷新时清空用户数据下的 build/
        val userBuildDir = File(userRoot, "build")
        // Cleared before copyBuildArtifacts refills it, so bins left from the previous bundle are
        // not kept.
        if (assetsUpdated) {
            if (userBuildDir.exists()) {
                userBuildDir.deleteRecursively()
            }
            userBuildDir.mkdirs()
        }

        // 资源刷新时先只处理当前设定的方案列表，完整列表稍后处理
        val currentRequestedSchemaIds = if (assetsUpdated) {
            // After a refresh only the list cached by setSchemaIds, or typeless_empty, is copied,
            // with overwrite on; the remaining bundled schemas wait for
            // deployDeferredSchemaAssets.
            defaultSchemaIds()
        } else {
            normalizedRequestedSchemaIds
        }

        if (assetsUpdated) {
            copyAssetGroups(sharedRoot, currentRequestedSchemaIds, true)
        } else {
            copyAssetGroups(sharedRoot, normalizedRequestedSchemaIds, false)
        }
        // Cleanup uses the full merged list even after a refresh, so bundled schemas not yet
        // copied are not treated as unrequested.
        removeUnrequestedSchemaArtifacts(sharedRoot, userBuildDir, normalizedRequestedSchemaIds)
        // Runs after cleanup, so staging reflects the final shared files; after a refresh
        // userBuildDir is empty at this point, so only schema yaml gets staged.
        copyBuildArtifacts(sharedRoot, userBuildDir, normalizedRequestedSchemaIds)

        val schemaIdsForCustom: List<String> = if (assetsUpdated) {
            Log.i(
                RIME_TAG,
                "rime: bootstrap default.custom schema_list=$currentRequestedSchemaIds (defer full schema_list + maintenance after fast init)"
            )
            currentRequestedSchemaIds
        } else {
            normalizedRequestedSchemaIds
        }
        val schemaConfigUpdated = writeDefaultCustomYaml(userRoot, schemaIdsForCustom)

        // Prefetch skips the ids just handled. After a refresh that leaves every other bundled
        // schema; without one, the merged list already covers all bundled groups, so no thread
        // starts.
        if (startBackgroundFetch) {
            prefetchSchemaAssetsAsync(sharedRoot, currentRequestedSchemaIds)
        }

        logBinarySnapshots(File(sharedRoot, "build"), userBuildDir, assetsUpdated, normalizedRequestedSchemaIds)

        // The marker is written last, so if preparation stops before this point, the next call
        // still sees the old marker and refreshes again.
        if (assetsUpdated) {
            try {
                assetVersionMarker.writeText(assetBundleVersion())
                Log.i(RIME_TAG, "rime assets refreshed, version=${assetBundleVersion()}")
            } catch (t: Throwable) {
                Log.w(RIME_TAG, "write asset bundle version failed: ${t.message}")
            }
        }

        return PrepareDirectoriesResult(
            sharedDataDir = sharedRoot.absolutePath,
            userDataDir = userRoot.absolutePath,
            assetsUpdated = assetsUpdated,
            schemaConfigUpdated = schemaConfigUpdated,
            deferFullSchemaMaintenance = assetsUpdated
        )
    }

    /**
     * 补齐全部方案资源到 sharedData（已存在的文件不覆盖），并清理未请求方案的产物。
     */
    fun deployDeferredSchemaAssets(
        sharedDataDirAbsolutePath: String,
        userDataDirAbsolutePath: String,
        normalizedSchemaIds: List<String>
    ) {
        val sharedRoot = File(sharedDataDirAbsolutePath)
        val userRoot = File(userDataDirAbsolutePath)
        val userBuildDir = File(userRoot, "build")
        // Merging again keeps ids already present in place and adds any missing bundled id and
        // typeless_empty.
        val merged = mergeSchemaIds(normalizedSchemaIds)
        Log.i(
            RIME_TAG,
            "rime: deferred full schema asset mirror (${merged.size} schemas, overwrite=false for existing)"
        )
        // overwrite=false keeps the files the fast path already copied and adds the rest of the
        // bundled groups with their bins; default.custom.yaml is not touched here, and
        // writeDefaultCustomYamlFor is the way to update it.
        copyAssetGroups(sharedRoot, merged, false)
        removeUnrequestedSchemaArtifacts(sharedRoot, userBuildDir, merged)
        copyBuildArtifacts(sharedRoot, userBuildDir, merged)
        logBinarySnapshots(File(sharedRoot, "build"), userBuildDir, false, merged)
    }

    /**
     * 仅更新 default.custom.yaml 的 schema_list，不复制资源。
     */
    fun writeDefaultCustomYamlFor(userDataDir: File, requestedSchemaIds: List<String>): Boolean {
        return writeDefaultCustomYaml(userDataDir, requestedSchemaIds)
    }
}
