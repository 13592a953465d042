/*
 * Wraps the native Rime bridge as a single engine per process that prepares data directories,
 * starts or refreshes the native engine, and maps local session ids to native session handles.
 * Initialization goes through startInitialize. It reuses a running task or a cached result, and
 * otherwise runs doInitialize on one background thread. The fields initialized, lastResult and
 * schemaIds carry state between runs and decide whether the next call does a full initialize, a
 * workspace refresh or nothing. Session calls need a successful initialize first, because
 * createSession returns 0 until initialized is true.
 */
package app.rime

import android.content.Context
import android.util.Log
import com.quadatec.mobile.keyboard.Services.RimeEngineService.RimeNativeBridge
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.FutureTask
import java.util.concurrent.atomic.AtomicLong
import kotlin.math.min

class RimeEngine private constructor(private val context: Context) {
  companion object {
    @Volatile
    private var instance: RimeEngine? = null
    /**
     * Double-checked locking: the volatile read serves the common case without locking, and the
     * synchronized re-check stops two first callers from building two engines. The application
     * context is stored rather than the caller's context.
     */
    fun getOrCreate(context: Context): RimeEngine {
      instance?.let { return it }
      return synchronized(this) {
        instance ?: RimeEngine(context.applicationContext).also { instance = it }
      }
    }
    /**
     * 在初始化线程中执行任务，执行结束后再清除 initTask。
     */
    private fun runInitTask(task: FutureTask<Map<String, Any?>>, engine: RimeEngine) {
      try {
        task.run()
      } finally {
        // Clears initTask only if it still points at this task, under the same lock
        // startInitialize uses, so a finished task never wipes out a newer one. Being in finally,
        // it runs however run() returns.
        synchronized(engine.lock) {
          if (engine.initTask === task) engine.initTask = null
        }
      }
    }
  }
  private val preparer = RimeResourceService(context)
  private val sessionIdCounter = AtomicLong(1L)
  /**
   * Maps the local session ids handed to callers to native session handles. A missed lookup makes
   * every per-session method return its neutral value.
   */
  private val sessions = ConcurrentHashMap<Long, Long>()
  @Volatile private var initialized = false
  @Volatile private var lastResult: Map<String, Any?>? = null
  @Volatile private var schemaIds: List<String> = emptyList()
  /**
   * A single thread, so queued initialize tasks never overlap in native code.
   */
  private val rimeInitExecutor: ExecutorService = Executors.newSingleThreadExecutor()
  /**
   * Guards initTask together with the decision to start a new task.
   */
  private val lock = Any()
  @Volatile private var initTask: FutureTask<Map<String, Any?>>? = null

  /**
   * 复用进行中的初始化任务；已初始化且方案列表未变时直接返回上次结果。
   */
  private fun startInitialize(
      force: Boolean,
      schemaIds: List<String>,
      startBackgroundFetch: Boolean,
  ): FutureTask<Map<String, Any?>> {
    // Blank ids are dropped, duplicates removed and the list sorted, so ["b","a","a",""] and
    // ["a","b"] both become ["a","b"] and compare equal to the stored schemaIds.
    val distinctSchemas = schemaIds.filter { it.isNotBlank() }.distinct().sorted()
    return synchronized(lock) {
      // A running task is returned as is, even when force or the schema list differ from what it
      // was started with.
      if (initTask != null) {
        return initTask!!
      }
      val last = lastResult
      // Cache hit: the stored result is wrapped in a FutureTask that is run on the caller's
      // thread, so get() returns at once.
      if (initialized && !force && last != null && this.schemaIds == distinctSchemas) {
        return FutureTask<Map<String, Any?>> { last }.also { it.run() }
      }
      // The task is published in initTask before it is queued, so a concurrent caller entering the
      // lock sees it and reuses it.
      val task = FutureTask<Map<String, Any?>> { doInitialize(force, distinctSchemas, startBackgroundFetch) }
      initTask = task
      rimeInitExecutor.execute { runInitTask(task, this) }
      task
    }
  }

  private fun doInitialize(
    force: Boolean,
    schemaIds: List<String>,
    startBackgroundFetch: Boolean,
  ): Map<String, Any?> {
    val t0 = System.currentTimeMillis()
    val dirs = preparer.prepareDirectories(schemaIds, startBackgroundFetch)
    val t1 = System.currentTimeMillis()
    val shared = dirs.sharedDataDir
    val user = dirs.userDataDir
    // A full check is needed when forced or when the prepared assets changed. Only without it can
    // an engine that is already initialized just apply workspace changes.
    val fullCheck = force || dirs.assetsUpdated
    val nativeReady = RimeNativeBridge.INSTANCE.isLoaded()
    val useWorkspace = initialized && nativeReady && !fullCheck

    // Before a full reinitialize the running native engine is released and the flag dropped, so a
    // native failure below leaves initialized false.
    if (initialized && fullCheck) {
      RimeNativeBridge.INSTANCE.release()
      initialized = false
    }

    val t2 = System.currentTimeMillis()
    // When the native library is not loaded, nothing native is called and the result is false.
    val ok = if (nativeReady) {
      if (useWorkspace) {
        RimeNativeBridge.INSTANCE.applyWorkspaceChanges()
      } else {
        RimeNativeBridge.INSTANCE.initialize(shared, user, fullCheck)
      }
    } else false
    val t3 = System.currentTimeMillis()
    // The second workspace refresh happens inside the log message string. It runs only when the
    // patch was written, and removing that log line would also drop the refresh.
    if (ok) {
      if (preparer.writeTypelessLuaGcPatch(
            File(user),
            RimeNativeBridge.INSTANCE.isLuaModuleAvailable(),
          )) {
        Log.i(
          "RimeEngineService",
          "Rime lua periodic GC patch installed (librime-lua), workspace refresh=${
            RimeNativeBridge.INSTANCE.applyWorkspaceChanges()
          }",
        )
      } else {
        Log.i(
          "RimeEngineService",
          "Rime lua periodic GC patch not installed (librime-lua)",
        )
      }
    }
    // initialized follows the native result, and schemaIds is stored even when ok is false. A
    // later call with the same schemas and no force returns the cached map only if ok was true.
    initialized = ok
    this.schemaIds = schemaIds
    val nativeStep = if (useWorkspace) "rime_workspace_refresh" else "rime_initialize"
    Log.i(
      "RimeEngineService",
      "initialize, nativeReady=$nativeReady, nativeInitialized=$ok, " +
          "fullCheck=$fullCheck, schemaIds=$schemaIds, shared=$shared",
    )
    Log.i(
      "RimeEngineService",
      "rime init timing: prepareDirectories=${t1 - t0}ms, $nativeStep=${t3 - t2}ms " +
          "(assetsUpdated=${dirs.assetsUpdated}, schemaConfigUpdated=${dirs.schemaConfigUpdated})",
    )

    val result = mapOf(
      "initialized" to initialized,
      "nativeReady" to nativeReady,
      "sharedDataDir" to shared,
      "userDataDir" to user,
      "assetsUpdated" to dirs.assetsUpdated,
      "schemaConfigUpdated" to dirs.schemaConfigUpdated,
    )
    lastResult = result
    return result
  }
  val isInitialized: Boolean get() = initialized
  fun initializeSync(force: Boolean, schemaIds: List<String>): Map<String, Any?> {
    // Blocks until the shared task finishes. Any failure from get(), including an exception thrown
    // inside doInitialize, becomes a fallback map and clears initialized, so the cache in
    // startInitialize is not hit next time.
    return try {
      startInitialize(force, schemaIds, startBackgroundFetch = false).get()
    } catch (t: Throwable) {
      Log.w("RimeEngineService", "initialize task failed: ${t.message}")
      initialized = false
      // Unlike a normal result, the fallback has no schemaConfigUpdated key.
      val fallback = mapOf(
        "initialized" to false,
        "nativeReady" to RimeNativeBridge.INSTANCE.isLoaded(),
        "sharedDataDir" to "",
        "userDataDir" to "",
        "assetsUpdated" to false,
      )
      lastResult = fallback
      fallback
    }
  }
  fun initializeAsync(force: Boolean, schemaIds: List<String>) {
    // Starts or joins initialization without waiting; the outcome shows later through
    // isInitialized.
    startInitialize(force, schemaIds, startBackgroundFetch = false)
  }
  fun createSession(): Long {
    if (!initialized) {
      Log.w("RimeEngineService", "createSession skipped because engine is not initialized")
      return 0L
    }
    // Ids come from a counter starting at 1, so 0 stays free as the failure value. An id is used
    // up even when the native call then fails.
    val localId = sessionIdCounter.getAndIncrement()
    val nativeSessionId = RimeNativeBridge.INSTANCE.createSession()
    if (nativeSessionId == 0L) {
      Log.w("RimeEngineService", "createSession failed, nativeSessionId=$nativeSessionId")
      return 0L
    }
    Log.i("RimeEngineService", "createSession success, localSessionId=$localId, nativeSessionId=$nativeSessionId")
    sessions[localId] = nativeSessionId
    return localId
  }
  fun destroySession(sessionId: Long): Boolean {
    // Unknown or already destroyed ids return false without touching native code.
    val nativeId = sessions.remove(sessionId) ?: return false
    RimeNativeBridge.INSTANCE.destroySession(nativeId)
    return true
  }
  fun destroyAllSessions(): Boolean {
    // Native sessions are destroyed before the engine is released. lastResult is cleared so the
    // next initialize runs doInitialize instead of returning the cached map.
    sessions.values.forEach { RimeNativeBridge.INSTANCE.destroySession(it) }
    sessions.clear()
    if (initialized) {
      RimeNativeBridge.INSTANCE.release()
    }
    initialized = false
    lastResult = null
    return true
  }
  fun processKey(sessionId: Long, keyCode: Int, modifiers: Int): Boolean {
    // Like every per-session call below, a missing local id short-circuits to false, an empty
    // string, an empty list or -1 without reaching native code.
    val nativeId = sessions[sessionId] ?: return false
    return RimeNativeBridge.INSTANCE.processKey(nativeId, keyCode, modifiers)
  }
  fun simulateInput(sessionId: Long, input: String): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    return RimeNativeBridge.INSTANCE.setInput(nativeId, input)
  }
  fun selectCandidate(sessionId: Long, index: Int): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    return RimeNativeBridge.INSTANCE.selectCandidate(nativeId, index)
  }
  fun commitComposition(sessionId: Long): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    return RimeNativeBridge.INSTANCE.commitComposition(nativeId)
  }
  fun clearComposition(sessionId: Long): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    // Returns true once the id is known, whatever the native call did.
    RimeNativeBridge.INSTANCE.clearComposition(nativeId)
    return true
  }
  fun setProperty(sessionId: Long, name: String, value: String): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    RimeNativeBridge.INSTANCE.setProperty(nativeId, name, value)
    return true
  }
  fun selectSchema(sessionId: Long, schemaId: String): Boolean {
    val nativeId = sessions[sessionId] ?: return false
    return RimeNativeBridge.INSTANCE.selectSchema(nativeId, schemaId)
  }
  fun listSchemas(): List<Map<String, Any?>> {
    val ids = RimeNativeBridge.INSTANCE.listSchemaIds()
    val names = RimeNativeBridge.INSTANCE.listSchemaNames()
    // Ids and names are paired by position and cut to the shorter list: 3 ids and 2 names give 2
    // entries.
    val count = min(ids.size, names.size)
    return buildList(count) {
      for (i in 0 until count) {
        add(mapOf("id" to ids[i], "name" to names[i]))
      }
    }
  }
  fun getCandidateComments(sessionId: Long, maxCandidates: Int): List<String> {
    val nativeId = sessions[sessionId] ?: return emptyList()
    return RimeNativeBridge.INSTANCE.getCandidateComments(nativeId, maxCandidates).toList()
  }
  fun getCandidateCommentsRange(sessionId: Long, index: Int, maxCandidates: Int): List<String> {
    val nativeId = sessions[sessionId] ?: return emptyList()
    return RimeNativeBridge.INSTANCE.getCandidateCommentsFromIndex(nativeId, index, maxCandidates).toList()
  }
  fun getCandidates(sessionId: Long, maxCandidates: Int): List<String> {
    val nativeId = sessions[sessionId] ?: return emptyList()
    return RimeNativeBridge.INSTANCE.getCandidates(nativeId, maxCandidates).toList()
  }
  fun getCandidatesRange(sessionId: Long, index: Int, maxCandidates: Int): List<String> {
    val nativeId = sessions[sessionId] ?: return emptyList()
    return RimeNativeBridge.INSTANCE.getCandidatesFromIndex(nativeId, index, maxCandidates).toList()
  }
  fun getCommitText(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getCommitText(nativeId)
  }
  fun getComposerConfirmed(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getComposerConfirmed(nativeId)
  }
  fun getComposerSplits(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getComposerSplits(nativeId)
  }
  fun getCompositionText(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getCompositionText(nativeId)
  }
  fun getHighlightedCandidateIndex(sessionId: Long): Int {
    val nativeId = sessions[sessionId] ?: return -1
    return RimeNativeBridge.INSTANCE.getHighlightedCandidateIndex(nativeId)
  }
  fun getInput(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getInput(nativeId)
  }
  fun setT9ConfirmIndex(sessionId: Long, index: Int): Boolean {
    // The index is sent as a session property string, so 2 becomes "2". An unknown session gives
    // false.
    return setProperty(sessionId, "t9_confirm_index", index.toString())
  }
  fun getPreedit(sessionId: Long): String {
    val nativeId = sessions[sessionId] ?: return ""
    return RimeNativeBridge.INSTANCE.getPreeditText(nativeId)
  }
  fun getSessionStatus(sessionId: Long): Map<String, Any?> {
    // An unknown session yields a fixed status of empty names and false flags instead of failing.
    val nativeId = sessions[sessionId] ?: return mapOf(
      "schemaId" to "",
      "schemaName" to "",
      "isComposing" to false,
      "isAsciiMode" to false,
      "isDisabled" to false,
    )
    return mapOf(
      "schemaId" to RimeNativeBridge.INSTANCE.getSchemaId(nativeId),
      "schemaName" to RimeNativeBridge.INSTANCE.getSchemaName(nativeId),
      "isComposing" to RimeNativeBridge.INSTANCE.isComposing(nativeId),
      "isAsciiMode" to RimeNativeBridge.INSTANCE.isAsciiMode(nativeId),
      "isDisabled" to RimeNativeBridge.INSTANCE.isDisabled(nativeId),
    )
  }
}
