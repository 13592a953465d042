/*
 * Keeps one process-wide Rime engine manager that prepares data directories through
 * RimeResourceService, starts the native engine on a single background thread, and maps
 * caller-facing session numbers to native session handles. Initialization goes through
 * scheduleInitialize, which hands back an in-flight FutureTask or a cached result before it queues
 * doInitialize on the executor. doInitialize records initialized, schemaIds and lastResult.
 * Session calls look up the local id in the sessions map and return a neutral value (false, empty,
 * -1 or a default map) when the id is absent. createSession works only once initialized is true,
 * and resetAllSessions drops every session and clears the cached state.
 */
package app.rime.assets

import android.content.Context
import android.util.Log

import com.quadatec.mobile.keyboard.Services.RimeEngineService.RimeNativeBridge

import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicLong

/**
 * Rime 引擎单例：负责目录准备、原生初始化以及会话管理。
 */
class RimeEngineManager private constructor(private val context: Context) {
    companion object {
        private const val TAG = "RimeEngineService"

        @Volatile
        private var instance: RimeEngineManager? = null

        /**
         * Double-checked locking: the volatile read skips the lock once an instance exists, and
         * the second check inside synchronized stops two threads from each creating one. Only the
         * application context is kept, so the singleton holds no Activity.
         */
        fun getInstance(context: Context): RimeEngineManager {
            return instance ?: synchronized(this) {
                instance ?: RimeEngineManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Starts initialization in the background with the schema list bundled in `default.yaml`.
         * Does nothing if that list is empty.
         */
        fun scheduleBackgroundWarmUp(context: Context) {
            val app = context.applicationContext
            // An empty bundled schema list ends warm-up with only a warning, and the native engine
            // is not touched.
            val schemaIds = RimeResourceService(app).readBundledSchemaList()
            if (schemaIds.isEmpty()) {
                Log.w(TAG, "scheduleBackgroundWarmUp skipped: bundled default.yaml schema_list empty")
                return
            }
            // Exceptions are logged and swallowed, so warm-up never passes a failure to its
            // caller, and the call returns without waiting for the task.
            try {
                getInstance(app).startInitialize(false, schemaIds)
            } catch (e: Throwable) {
                Log.w(TAG, "scheduleBackgroundWarmUp failed: ${e.message}")
            }
        }
    }

    private val resourceService = RimeResourceService(context)
    /**
     * Local ids start at 1, so 0 stays free as the failure value returned by createSession.
     */
    private val sessionIdCounter = AtomicLong(1)
    /**
     * Lets session lookups and removals run without taking the lock.
     */
    private val sessions = ConcurrentHashMap<Long, Long>() // localSessionId -> nativeSessionId
    /**
     * A single worker thread runs at most one doInitialize at a time, in submission order.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Guards pendingTask and the cache check in scheduleInitialize.
     */
    private val lock = Any()

    @Volatile
    private var initialized: Boolean = false

    @Volatile
    private var lastResult: Map<String, Any?>? = null
    @Volatile
    private var pendingTask: FutureTask<Map<String, Any?>>? = null
    @Volatile
    private var schemaIds: List<String> = emptyList()

    /**
     * Queues or reuses initialization and returns at once; the task's result is not examined.
     */
    fun startInitialize(
        maintenanceFullCheck: Boolean,
        schemaIds: List<String>,
    ) {
        scheduleInitialize(maintenanceFullCheck, schemaIds, startBackgroundFetch = true)
    }

    fun initialize(
        maintenanceFullCheck: Boolean,
        schemaIds: List<String>,
    ): Map<String, Any?> {
        return try {
            // Blocks the calling thread until the shared task finishes. If another request is
            // pending, its result is returned even when maintenanceFullCheck or schemaIds differ.
            scheduleInitialize(maintenanceFullCheck, schemaIds, startBackgroundFetch = true).get()
        } catch (t: Throwable) {
            Log.w(TAG, "initialize task failed: ${t.message}")
            // Any failure, including interruption or an exception thrown inside doInitialize,
            // marks the engine uninitialized and caches a fallback map with empty directory paths.
            initialized = false
            mapOf(
                "initialized" to false,
                "nativeReady" to RimeNativeBridge.y(),
                "sharedDataDir" to "",
                "userDataDir" to "",
                "assetsUpdated" to false,
            ).also { result ->
                lastResult = result
            }
        }
    }

    fun isInitialized(): Boolean = initialized

    fun isSessionActive(sessionId: Long): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        return RimeNativeBridge.c(nativeSessionId)
    }

    fun setT9ConfirmIndex(sessionId: Long, index: Int): Boolean {
        return setOption(sessionId, "t9_confirm_index", index.toString())
    }

    fun createSession(): Long {
        if (!initialized) {
            Log.w(TAG, "createSession skipped because engine is not initialized")
            return 0L
        }
        // The counter advances even when the native call then fails, so ids can have gaps.
        val localSessionId = sessionIdCounter.getAndIncrement()
        val nativeSessionId = RimeNativeBridge.d()
        // A native handle of 0 is treated as failure, and nothing is stored.
        if (nativeSessionId == 0L) {
            Log.w(TAG, "createSession failed, nativeSessionId=$nativeSessionId")
            return 0L
        }
        Log.i(TAG, "createSession success, localSessionId=$localSessionId, nativeSessionId=$nativeSessionId")
        sessions[localSessionId] = nativeSessionId
        return localSessionId
    }

    fun resetAllSessions(): Boolean {
        // Each stored native handle is passed to e before the map is cleared. Afterwards f runs
        // only when initialized was true.
        sessions.values.forEach { RimeNativeBridge.e(it) }
        sessions.clear()
        if (initialized) {
            RimeNativeBridge.f()
        }
        initialized = false
        // Clearing lastResult makes the next scheduleInitialize run doInitialize instead of
        // reusing the cache.
        lastResult = null
        return true
    }

    fun destroySession(sessionId: Long): Boolean {
        // remove returns null for unknown or already destroyed ids, so a second destroy returns
        // false without a native call.
        val nativeSessionId = sessions.remove(sessionId) ?: return false
        RimeNativeBridge.e(nativeSessionId)
        return true
    }

    fun processKey(sessionId: Long, keyCode: Int, modifiers: Int): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        return RimeNativeBridge.B(nativeSessionId, keyCode, modifiers)
    }

    fun getCandidates(sessionId: Long, maxCandidates: Int): List<String> {
        val nativeSessionId = sessions[sessionId] ?: return emptyList()
        return RimeNativeBridge.g(nativeSessionId, maxCandidates).toList()
    }

    fun getCandidateWindow(sessionId: Long, pageIndex: Int, pageSize: Int): List<String> {
        val nativeSessionId = sessions[sessionId] ?: return emptyList()
        return RimeNativeBridge.h(nativeSessionId, pageIndex, pageSize).toList()
    }

    fun selectCandidate(sessionId: Long, index: Int): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        return RimeNativeBridge.C(nativeSessionId, index)
    }

    fun selectSchema(sessionId: Long, schemaId: String): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        return RimeNativeBridge.D(nativeSessionId, schemaId)
    }

    fun inputText(sessionId: Long, input: String): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        return RimeNativeBridge.E(nativeSessionId, input)
    }

    fun getCommitText(sessionId: Long): String {
        val nativeSessionId = sessions[sessionId] ?: return ""
        return RimeNativeBridge.k(nativeSessionId)
    }

    fun setOption(sessionId: Long, name: String, value: String): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        // Returns true whenever the session exists; the native call's outcome is not reported.
        RimeNativeBridge.F(nativeSessionId, name, value)
        return true
    }

    fun getSchemaId(sessionId: Long): String {
        val nativeSessionId = sessions[sessionId] ?: return ""
        return RimeNativeBridge.l(nativeSessionId)
    }

    fun getSchemaName(sessionId: Long): String {
        val nativeSessionId = sessions[sessionId] ?: return ""
        return RimeNativeBridge.m(nativeSessionId)
    }

    fun listSchemas(): List<Map<String, Any?>> {
        val schemaIds = RimeNativeBridge.z()
        val schemaNames = RimeNativeBridge.A()
        // Ids and names are paired by position, and extras in the longer array are dropped; for
        // example, 3 ids and 2 names give 2 entries.
        val size = minOf(schemaIds.size, schemaNames.size)
        return buildList(size) {
            for (index in 0 until size) {
                add(
                    mapOf(
                        "id" to schemaIds[index],
                        "name" to schemaNames[index],
                    )
                )
            }
        }
    }

    fun getOptions(sessionId: Long, maxOptions: Int): List<String> {
        val nativeSessionId = sessions[sessionId] ?: return emptyList()
        return RimeNativeBridge.i(nativeSessionId, maxOptions).toList()
    }

    fun getOptionWindow(sessionId: Long, pageIndex: Int, pageSize: Int): List<String> {
        val nativeSessionId = sessions[sessionId] ?: return emptyList()
        return RimeNativeBridge.j(nativeSessionId, pageIndex, pageSize).toList()
    }

    fun getHighlightedIndex(sessionId: Long): Int {
        // -1 marks an unknown session.
        val nativeSessionId = sessions[sessionId] ?: return -1
        return RimeNativeBridge.p(nativeSessionId)
    }

    fun getStatusText(sessionId: Long): String {
        val nativeSessionId = sessions[sessionId] ?: return ""
        return RimeNativeBridge.q(nativeSessionId)
    }

    fun getSessionStatus(sessionId: Long): Map<String, Any?> {
        // An unknown session yields empty strings and all flags false rather than null.
        val nativeSessionId = sessions[sessionId] ?: return mapOf(
            "schemaId" to "",
            "schemaName" to "",
            "isComposing" to false,
            "isAsciiMode" to false,
            "isDisabled" to false,
        )
        return mapOf(
            "schemaId" to RimeNativeBridge.r(nativeSessionId),
            "schemaName" to RimeNativeBridge.s(nativeSessionId),
            "isComposing" to RimeNativeBridge.v(nativeSessionId),
            "isAsciiMode" to RimeNativeBridge.u(nativeSessionId),
            "isDisabled" to RimeNativeBridge.w(nativeSessionId),
        )
    }

    fun getCursorPositions(sessionId: Long): IntArray {
        val nativeSessionId = sessions[sessionId] ?: return IntArray(0)
        return RimeNativeBridge.n(nativeSessionId)
    }

    fun getPreeditText(sessionId: Long): String {
        val nativeSessionId = sessions[sessionId] ?: return ""
        return RimeNativeBridge.o(nativeSessionId)
    }

    fun resetSession(sessionId: Long): Boolean {
        val nativeSessionId = sessions[sessionId] ?: return false
        // Like setOption, returns true whenever the session exists.
        RimeNativeBridge.b(nativeSessionId)
        return true
    }

    private fun scheduleInitialize(
        maintenanceFullCheck: Boolean,
        schemaIds: List<String>,
        startBackgroundFetch: Boolean,
    ): FutureTask<Map<String, Any?>> {
        // Normalization happens before locking, so the cache comparison uses the same form that
        // doInitialize stores in this.schemaIds.
        val normalizedSchemaIds = resourceService.normalizeSchemaIds(schemaIds)
        synchronized(lock) {
            // A pending task takes precedence over every argument, so concurrent requests share
            // one run.
            pendingTask?.let { return it }
            val cached = lastResult
            // Reuse needs an initialized engine, no maintenance check, a cached map and the same
            // schema list. For example, ["a","b"] after a run with ["a","b"] returns the cached
            // map, while ["a"] queues a new run.
            if (
                initialized &&
                !maintenanceFullCheck &&
                cached != null &&
                this.schemaIds == normalizedSchemaIds
            ) {
                // Running the FutureTask on the calling thread completes it at once, so get()
                // returns without waiting.
                return FutureTask { cached }.also { it.run() }
            }
            val task = FutureTask {
                doInitialize(maintenanceFullCheck, normalizedSchemaIds, startBackgroundFetch)
            }
            // Set before execute, so a caller arriving while the task is still queued sees it.
            pendingTask = task
            executor.execute {
                try {
                    task.run()
                } finally {
                    synchronized(lock) {
                        // Cleared only if it is still this task, so a later task's entry is never
                        // removed. The clearing sits in finally, and FutureTask.run keeps
                        // exceptions inside the task.
                        if (pendingTask === task) {
                            pendingTask = null
                        }
                    }
                }
            }
            return task
        }
    }

    private fun doInitialize(
        maintenanceFullCheck: Boolean,
        schemaIds: List<String>,
        startBackgroundFetch: Boolean,
    ): Map<String, Any?> {
        // Timestamps t0 to t3 feed only the timing log.
        val t0 = System.currentTimeMillis()
        val prepareResult = resourceService.prepareDirectories(schemaIds, startBackgroundFetch)
        val t1 = System.currentTimeMillis()

        val sharedDataDir = prepareResult.sharedDataDir
        val userDataDir = prepareResult.userDataDir
        val userDir = File(userDataDir)

        val nativeReady = RimeNativeBridge.y()
        resourceService.writeLuaGcPatch(userDir, RimeNativeBridge.x())

        // Snapshot taken before the possible reset below, so canRefreshWorkspace reflects the
        // state on entry.
        val workspaceAlreadyReady = initialized
        // The a() path is used only when the engine was already initialized, y() returned true, no
        // assets changed and no full check was requested.
        val canRefreshWorkspace = workspaceAlreadyReady &&
            nativeReady &&
            !prepareResult.assetsUpdated &&
            !maintenanceFullCheck

        // On an initialized engine, changed assets or a full check lead to f and a cleared
        // initialized flag, and t is then called with both directories.
        if (workspaceAlreadyReady && (prepareResult.assetsUpdated || maintenanceFullCheck)) {
            RimeNativeBridge.f()
            initialized = false
        }

        val t2 = System.currentTimeMillis()
        // If y() returns false, ok is false and no native start is attempted.
        val ok = if (!nativeReady) {
            false
        } else if (canRefreshWorkspace) {
            RimeNativeBridge.a()
        } else {
            RimeNativeBridge.t(sharedDataDir, userDataDir, maintenanceFullCheck)
        }
        val t3 = System.currentTimeMillis()

        if (ok) {
            val luaPatchWritten = resourceService.writeLuaGcPatch(userDir, RimeNativeBridge.x())
            if (luaPatchWritten) {
                Log.i(TAG, "Rime lua periodic GC patch installed (librime-lua), workspace refresh=${RimeNativeBridge.a()}")
            } else if (!File(userDir, "typeless_chinese.custom.yaml").exists() && !RimeNativeBridge.x()) {
                Log.i(TAG, "Rime lua periodic GC patch not installed (librime-lua)")
            }
        }

        // Deferred schema work runs only after a successful start. On any exception, the engine is
        // marked uninitialized, f is called, and a failure map is cached and returned without
        // updating schemaIds.
        if (ok && prepareResult.deferFullSchemaMaintenance) {
            val mergedSchemaIds = schemaIds.toList()
            try {
                resourceService.deployDeferredSchemaAssets(sharedDataDir, userDataDir, mergedSchemaIds)
                resourceService.writeDefaultCustomYamlFor(File(userDataDir), mergedSchemaIds)
                RimeNativeBridge.a()
            } catch (t: Throwable) {
                Log.w(TAG, "deferred schema_list maintenance failed: ${t.message}")
                initialized = false
                RimeNativeBridge.f()
                return mapOf(
                    "initialized" to false,
                    "nativeReady" to RimeNativeBridge.y(),
                    "sharedDataDir" to sharedDataDir,
                    "userDataDir" to userDataDir,
                    "assetsUpdated" to prepareResult.assetsUpdated,
                    "schemaConfigUpdated" to prepareResult.schemaConfigUpdated,
                    "maintenanceFullCheck" to maintenanceFullCheck,
                    "deferFullSchemaMaintenance" to prepareResult.deferFullSchemaMaintenance,
                ).also { result ->
                    lastResult = result
                }
            }
        }

        // initialized is set even when ok is false, and schemaIds is stored either way, so the
        // cache check relies on initialized being true.
        initialized = ok
        this.schemaIds = schemaIds
        val initOp = if (canRefreshWorkspace) "rime_workspace_refresh" else "rime_initialize"
        Log.i(
            TAG,
            "initialize, nativeReady=$nativeReady, nativeInitialized=$ok, maintenanceFullCheck=$maintenanceFullCheck, " +
                "assetsUpdated=${prepareResult.assetsUpdated}, schemaIds=$schemaIds, shared=$sharedDataDir",
        )
        Log.i(
            TAG,
            "rime init timing: prepareDirectories=${t1 - t0}ms, $initOp=${t3 - t2}ms " +
                "(assetsUpdated=${prepareResult.assetsUpdated}, schemaConfigUpdated=${prepareResult.schemaConfigUpdated})",
        )
        // The map reads initialized after the assignment, so it equals ok. The map becomes
        // lastResult for reuse by scheduleInitialize.
        return mapOf(
            "initialized" to initialized,
            "nativeReady" to nativeReady,
            "sharedDataDir" to sharedDataDir,
            "userDataDir" to userDataDir,
            "assetsUpdated" to prepareResult.assetsUpdated,
            "schemaConfigUpdated" to prepareResult.schemaConfigUpdated,
            "maintenanceFullCheck" to maintenanceFullCheck,
            "deferFullSchemaMaintenance" to prepareResult.deferFullSchemaMaintenance,
        ).also { result ->
            lastResult = result
        }
    }
}
