/*
 * Exposes one Rime input engine to React Native as a promise-based bridge module: every JS call
 * turns its numeric session id into a Long, calls the engine, and answers with a code/message/data
 * map instead of rejecting the promise. Key, candidate, T9 and text-input calls share
 * resolveAfterProcessKey or buildInputResultMap, which read back the composition, input, preedit,
 * status and first page of candidates after the engine has acted. Module-level state (default
 * schema, candidate page size, per-session schema map, listener flag) is set by initialize and by
 * schema or session calls, and is reset by destroy and finalize. initialize must run before
 * createSession succeeds, and events reach JS only after addListener has been called.
 */
package com.quadatec.mobile.keyboard.Bridges.RimeEngineModule

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.ReadableType
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.modules.core.DeviceEventManagerModule
import app.rime.RimeEngine
import app.rime.RimeResourceService
import java.util.concurrent.ConcurrentHashMap

/**
 * RimeEngineModule
 *
 * React Native 模块，封装 [RimeEngine]。
 *
 * 当前输入契约：
 * - setInput(sessionId, inputText): 设置“整段输入文本”，返回该 session 内
 *   composition/candidates 等更新，用于 React Native 页面预览与候选渲染。
 * - processKey(sessionId, keyCode, modifiers): 原始键入接口。
 * - processChar(sessionId, char): 便捷字符输入接口（内部转换为 keyCode）。
 * - processBackspace(sessionId): 退格语义接口。
 * - getContext(sessionId, maxCandidates): 获取当前会话输入与候选上下文。
 * - getInput(sessionId): 获取当前会话“字符拼写序列”。
 * - selectCandidate(sessionId, index): 选词提交。
 * - setSchema(sessionId, schemaId): 切换当前会话输入方案（schema）。
 * - clearComposition(sessionId): 清空当前会话拼写输入，不影响会话本身。
 * - commitComposition(sessionId): 显式提交当前会话 composition text 到宿主上屏，并清空 composition。
 * - 引擎返回的 composition/candidates/input 会通过以下宿主 getter 暴露给界面层读取：
 *   - getCompositionText(sessionId)
 *   - getCommitText(sessionId)
 *   - getCandidates(sessionId, offset, limit)
 *
 * 约定：
 * 1. processKey 的 modifiers 使用 libRime 接口语义 bit mask。
 * 2. 方法返回值统一为 `code/message/data` 结构。
 *
 * 错误码约定：
 * - 0: 成功
 * - -1: 失败
 */
@ReactModule(name = "RimeEngineModule")
class RimeEngineModule(reactContext: ReactApplicationContext) :
    ReactContextBaseJavaModule(reactContext) {

    /**
     * The single engine handle that every bridge method goes through; it is obtained once per
     * module instance from the React application context.
     */
    private val rimeEngineService = RimeEngine.getOrCreate(reactContext)
    /**
     * Concurrent map from session id to the schema id last applied through createSession or a
     * successful setSchema; selectSchema leaves it unchanged, destroySession and endSession remove
     * the entry, and shutdown clears it.
     */
    private val sessionSchemaMap = ConcurrentHashMap<Long, String>()
    @Volatile
    private var candidatePageSize: Int = resolveInitialCandidatePageSize(reactContext)
    @Volatile
    private var defaultSchemaId: String = ""
    /**
     * A single flag, not a listener count: one addListener turns events on and any removeListeners
     * call turns them off.
     */
    private var hasListeners = false

    override fun getName(): String = "RimeEngineModule"

    /**
     * 注册 JS 事件监听。
     */
    @ReactMethod
    fun addListener(eventName: String) {
        // Any event name enables emission; emitEvent always sends under EVENT_NAME and does not
        // filter by the name passed here.
        hasListeners = true
        Log.d(TAG, "listener added: $eventName")
    }

    /**
     * 关闭或释放所有 session，并清理当前 module 维护的会话缓存与默认配置。
     */
    @ReactMethod
    fun finalize(promise: Promise) {
        // Same path as destroy: module caches are reset and all engine sessions are destroyed.
        runEngineShutdown(promise)
    }

    /**
     * 取消 JS 事件监听。
     */
    @ReactMethod
    fun removeListeners(count: Int) {
        // Cleared whatever count is passed, so later emitEvent calls return early until
        // addListener is called again.
        hasListeners = false
        Log.d(TAG, "listeners removed: $count")
    }

    /**
     * 返回当前 session 的 composition、候选与输入状态快照。
     */
    @ReactMethod
    fun getContext(sessionId: Double, maxCandidates: Double, promise: Promise) {
        // Session ids arrive from JS as Double and are truncated to Long, as in every method
        // below.
        val id = sessionId.toLong()
        val limit = maxCandidates.toInt()
        // Texts and comments are fetched in two separate calls with the same limit and then paired
        // by position.
        val candidates = rimeEngineService.getCandidates(id, limit)
        val comments = rimeEngineService.getCandidateComments(id, limit)
        val candidateArray = Arguments.createArray().apply {
            candidates.forEachIndexed { index, text ->
                pushMap(
                    Arguments.createMap().apply {
                        putString("text", text)
                        // Comments are paired to candidates by position; a candidate without one
                        // gets an empty comment.
                        putString("comment", if (index < comments.size) comments[index] else "")
                    },
                )
            }
        }
        promise.resolve(
            successMap(
                Arguments.createMap().apply {
                    putString("composition", rimeEngineService.getCompositionText(id))
                    putArray("candidates", candidateArray)
                    putInt("highlightedIndex", rimeEngineService.getHighlightedCandidateIndex(id))
                    // A missing or non-Boolean isComposing entry counts as false; unlike
                    // buildInputResultMap, a non-empty composition does not force it to true here.
                    val isComposing = rimeEngineService.getSessionStatus(id)["isComposing"] as? Boolean ?: false
                    putBoolean("isComposing", isComposing)
                },
            ),
        )
    }

    /**
     * 获取当前会话的输入码。
     */
    @ReactMethod
    fun getInput(sessionId: Double, promise: Promise) {
        // The id is converted before the try, so the catch below covers only the engine call.
        val id = sessionId.toLong()
        try {
            val input = rimeEngineService.getInput(id)
            // Builds the envelope inline because data is a plain string; on failure data is an
            // empty string rather than null.
            promise.resolve(
                Arguments.createMap().apply {
                    putInt("code", 0)
                    putString("message", "")
                    putString("data", input)
                }
            )
        } catch (t: Throwable) {
            promise.resolve(
                Arguments.createMap().apply {
                    putInt("code", -1)
                    putString("message", "getInput failed: ${t.message}")
                    putString("data", "")
                }
            )
        }
    }

    /**
     * 分页获取当前会话的候选。
     *
     * @param offset 候选起始偏移，从 0 开始。
     * @param limit 候选最大数量。
     */
    @ReactMethod
    fun getCandidates(sessionId: Double, offset: Double, limit: Double, promise: Promise) {
        try {
            val id = sessionId.toLong()
            // Negative offsets and limits are clamped to 0, e.g. offset -3 with limit 5 reads from
            // index 0.
            val startIndex = offset.toInt().coerceAtLeast(0)
            val pageSize = limit.toInt().coerceAtLeast(0)
            // A zero page size answers an empty, final page without touching the engine.
            if (pageSize == 0) {
                promise.resolve(successMap(Arguments.createMap().apply {
                    putArray("candidates", Arguments.createArray())
                    putBoolean("hasMore", false)
                }))
                return
            }
            val candidateTexts = rimeEngineService.getCandidatesRange(id, startIndex, pageSize)
            val comments = rimeEngineService.getCandidateCommentsRange(id, startIndex, pageSize)
            val array = Arguments.createArray().apply {
                candidateTexts.forEachIndexed { index, text ->
                    pushMap(Arguments.createMap().apply {
                        putString("text", text)
                        putString("comment", if (index < comments.size) comments[index] else "")
                        // The index is absolute within the candidate list, e.g. offset 10 and
                        // position 2 give index 12.
                        putInt("index", startIndex + index)
                    })
                }
            }
            promise.resolve(successMap(Arguments.createMap().apply {
                putArray("candidates", array)
                // hasMore is a guess from a full page: with limit 5, five returned texts give true
                // even if no sixth exists, so the next call may return an empty page with hasMore
                // false.
                putBoolean("hasMore", candidateTexts.size == pageSize)
            }))
        } catch (t: Throwable) {
            promise.resolve(errorMap("getCandidates failed: ${t.message}"))
        }
    }

    /**
     * 向引擎请求当前 composition（未确认输入）文本。
     */
    @ReactMethod
    fun getCompositionText(sessionId: Double, promise: Promise) {
        promise.resolve(
            successMap(
                Arguments.createMap().apply {
                    putString("text", rimeEngineService.getCompositionText(sessionId.toLong()))
                }
            )
        )
    }

    /**
     * 返回当前提交文本。
     */
    @ReactMethod
    fun getCommitText(sessionId: Double, promise: Promise) {
        promise.resolve(
            successMap(
                Arguments.createMap().apply {
                    putString("text", rimeEngineService.getCommitText(sessionId.toLong()))
                }
            )
        )
    }

    /**
     * 向引擎请求当前会话的输入状态快照。
     *
     * @param sessionId 输入会话 ID
     * @return 统一返回包，data 为会话状态。
     */
    @ReactMethod
    fun getStatus(sessionId: Double, promise: Promise) {
        // The engine's status map is converted as-is, so its keys and value types are whatever
        // getSessionStatus returns.
        promise.resolve(
            successMap(
                Arguments.makeNativeMap(rimeEngineService.getSessionStatus(sessionId.toLong())),
            )
        )
    }

    /**
     * 初始化 rime-engine，可传入 fullCheck、schemaIds 与 candidatePageSize。
     *
     * @return 统一返回包，data 为是否初始化成功。
     */
    @ReactMethod
    fun initialize(initialData: ReadableMap?, promise: Promise) {
        try {
            // fullCheck is true only when the key holds a real Boolean true; absent, null or other
            // types give false.
            val fullCheck = initialData.readOptionalBoolean("fullCheck")
            val uniqueSchemaIds = mutableListOf<String>()
            // Used only to drop duplicates; uniqueSchemaIds keeps first-seen order, e.g. [" s1 ",
            // "s1", "", "s2"] becomes ["s1", "s2"].
            val seen = linkedSetOf<String>()
            initialData?.getArray("schemaIds")?.let { array ->
                for (index in 0 until array.size()) {
                    val schemaId = array.getString(index)?.trim()
                    if (!schemaId.isNullOrBlank() && seen.add(schemaId)) {
                        uniqueSchemaIds += schemaId
                    }
                }
            }
            // With no usable schema ids the previous default is kept rather than cleared.
            defaultSchemaId = uniqueSchemaIds.firstOrNull() ?: defaultSchemaId
            // An absent or non-numeric candidatePageSize keeps the current size; numbers below the
            // minimum are clamped by the reader.
            initialData.readOptionalCandidatePageSize()?.let { candidatePageSize = it }
            // The default schema and page size are updated before this call, so they stay changed
            // even if initialization throws.
            val result = rimeEngineService.initializeSync(fullCheck, uniqueSchemaIds)
            // The raw result map is forwarded to JS listeners, if any, before the promise
            // resolves.
            emitEvent("initialized", Arguments.makeNativeMap(result))
            val initialized = result["initialized"] as? Boolean
            // The envelope code is 0 even when the engine reports not initialized; callers must
            // check the Boolean in data.
            promise.resolve(successWithBoolean(initialized ?: false))
        } catch (t: Throwable) {
            promise.resolve(
                errorMapWithBoolean("initialize failed: ${t.message}", false)
            )
        }
    }

    /**
     * 释放 native rime-engine 与当前维护的全部输入会话，并清理 module 内缓存状态。
     *
     * @return 统一返回包，data 为 true 表示已完成清理。
     */
    @ReactMethod
    fun destroy(promise: Promise) {
        runEngineShutdown(promise)
    }

    /**
     * 创建会话。
     */
    @ReactMethod
    fun createSession(promise: Promise) {
        try {
            // Without this check a session could be requested from an engine that initialize has
            // not set up.
            if (!rimeEngineService.isInitialized) {
                promise.resolve(errorMapWithDouble("Engine not initialized", 0.0))
                return
            }
            val newSessionId = rimeEngineService.createSession()
            // A zero id from the engine marks failure; error answers carry 0.0 so data stays
            // numeric on both paths.
            if (newSessionId == 0L) {
                promise.resolve(errorMapWithDouble("Failed to create session", 0.0))
            } else {
                val schemaId = defaultSchemaId.trim()
                if (schemaId.isNotEmpty()) {
                    // New sessions start on the default schema, and the id is recorded in
                    // sessionSchemaMap after the select call.
                    rimeEngineService.selectSchema(newSessionId, schemaId)
                    sessionSchemaMap[newSessionId] = schemaId
                }
                // The Long id is sent back as a Double, the only numeric type JS receives; later
                // calls truncate it back.
                promise.resolve(successWithDouble(newSessionId.toDouble()))
            }
        } catch (t: Throwable) {
            promise.resolve(errorMapWithDouble("createSession failed: ${t.message}", 0.0))
        }
    }

    /**
     * 销毁会话并移除模块缓存映射。
     *
     * @return 统一返回包，data 为 true 表示销毁成功。
     */
    @ReactMethod
    fun destroySession(sessionId: Double, promise: Promise) {
        val id = sessionId.toLong()
        try {
            // Removes the module's schema entry before asking the engine to destroy the session.
            val destroyed = destroySessionInternal(id)
            promise.resolve(successWithBoolean(destroyed))
        } catch (t: Throwable) {
            promise.resolve(
                errorMapWithBoolean("destroySession failed: ${t.message}", false)
            )
        }
    }

    /**
     * 清空当前会话的输入内容。
     * 调用后会将会话中的输入与组合 composition 重置，但不销毁会话。
     */
    @ReactMethod
    fun clearComposition(sessionId: Double, promise: Promise) {
        // The envelope code is always 0 here; whether anything was cleared is reported only in
        // data.success.
        val cleared = rimeEngineService.clearComposition(sessionId.toLong())
        promise.resolve(
            successMap(
                Arguments.createMap().apply {
                    putBoolean("success", cleared)
                }
            )
        )
    }

    /**
     * 显式提交当前 composition text 到宿主输入框。
     * 调用后当前 composition 会清空，但不会销毁 session。
     */
    @ReactMethod
    fun commitComposition(sessionId: Double, promise: Promise) {
        // As with clearComposition, failure shows only as success false inside a code-0 envelope.
        val committed = rimeEngineService.commitComposition(sessionId.toLong())
        promise.resolve(
            successMap(
                Arguments.createMap().apply {
                    putBoolean("success", committed)
                }
            )
        )
    }

    /**
     * 新会话别名。
     */
    @ReactMethod
    fun startSession(promise: Promise) {
        // Unlike createSession, this path neither checks isInitialized nor applies the default
        // schema, and it returns the id inside a sessionId map.
        val id = rimeEngineService.createSession()
        if (id == 0L) {
            promise.resolve(errorMap("startSession failed: native createSession returned 0"))
            return
        }
        promise.resolve(
            successMap(
                Arguments.createMap().apply { putDouble("sessionId", id.toDouble()) }
            )
        )
    }

    /**
     * 销毁会话（语义等同 destroySession，提供兼容别名）。
     */
    @ReactMethod
    fun endSession(sessionId: Double, promise: Promise) {
        // The result is reported under removed, with code 0 whether or not the engine destroyed
        // the session.
        val removed = destroySessionInternal(sessionId.toLong())
        promise.resolve(
            successMap(Arguments.createMap().apply { putBoolean("removed", removed) })
        )
    }

    /**
     * 枚举可用输入方案。
     */
    @ReactMethod
    fun listSchemas(promise: Promise) {
        try {
            val schemas = rimeEngineService.listSchemas()
            val list = Arguments.createArray()
            // Each schema map from the engine becomes one native map, keeping its keys unchanged.
            schemas.forEach { schema -> list.pushMap(Arguments.makeNativeMap(schema)) }
            promise.resolve(successWithArray(list))
        } catch (t: Throwable) {
            // On failure data is an empty array so JS can iterate it without a null check.
            promise.resolve(errorMapWithArray("listSchemas failed: ${t.message}"))
        }
    }

    /**
     * 设置输入方案。
     */
    @ReactMethod
    fun selectSchema(sessionId: Double, schemaId: String?, promise: Promise) {
        // A null or blank schema id is rejected before any engine call.
        val normalizedSchemaId = schemaId?.trim().orEmpty()
        if (normalizedSchemaId.isEmpty()) {
            promise.resolve(errorMap("schemaId is required"))
            return
        }
        // Unlike setSchema, this does not update sessionSchemaMap and returns only a Boolean.
        val selected = rimeEngineService.selectSchema(
            sessionId.toLong(),
            normalizedSchemaId,
        )
        promise.resolve(
            successMap(Arguments.createMap().apply { putBoolean("success", selected) })
        )
    }

    /**
     * 切换当前会话输入方案。
     * 若切换失败，返回会话状态快照并在 message 中说明原因。
     */
    @ReactMethod
    fun setSchema(sessionId: Double, schemaId: String?, promise: Promise) {
        try {
            val normalizedSchemaId = schemaId?.trim().orEmpty()
            if (normalizedSchemaId.isEmpty()) {
                promise.resolve(errorMapWithWritable("schemaId is required", emptyStatusMap()))
                return
            }

            val id = sessionId.toLong()
            val selected = rimeEngineService.selectSchema(id, normalizedSchemaId)
            // Status is read after the selection, so on success it reflects the new schema; on
            // failure it is still returned as the error data.
            val statusMap = Arguments.makeNativeMap(rimeEngineService.getSessionStatus(id))
            if (selected) {
                sessionSchemaMap[id] = normalizedSchemaId
                promise.resolve(successMap(statusMap))
            } else {
                promise.resolve(errorMapWithWritable("Failed to set schema", statusMap))
            }
        } catch (t: Throwable) {
            promise.resolve(errorMapWithWritable("setSchema failed: ${t.message}", emptyStatusMap()))
        }
    }

    /**
     * 设置当前会话输入文本。
     * @param inputText 模拟输入字符串
     */
    @ReactMethod
    fun setInput(sessionId: Double, inputText: String?, promise: Promise) {
        val id = sessionId.toLong()
        try {
            // Null input is treated as empty text and still passed to simulateInput.
            val normalizedInput = inputText ?: ""
            rimeEngineService.simulateInput(id, normalizedInput)
            val commitText = rimeEngineService.getCommitText(id)
            // consumed is always true for this path, since the whole text is fed to the engine.
            promise.resolve(
                successMap(
                    buildInputResultMap(
                        sessionId = id,
                        consumed = true,
                        commitText = commitText,
                    ),
                ),
            )
        } catch (t: Throwable) {
            promise.resolve(errorMapWithWritable("setInput failed: ${t.message}", emptyInputResultMap()))
        }
    }

    /**
     * 选取当前 composition 中 index 位置的候选项。
     */
    @ReactMethod
    fun selectCandidate(sessionId: Double, index: Double, promise: Promise) {
        val id = sessionId.toLong()
        try {
            // The JS index is truncated to Int; the engine decides what an out-of-range index
            // does.
            val consumed = rimeEngineService.selectCandidate(id, index.toInt())
            val commitText = rimeEngineService.getCommitText(id)
            promise.resolve(
                successMap(
                    buildInputResultMap(
                        sessionId = id,
                        consumed = consumed || commitText.isNotEmpty(),
                        commitText = commitText,
                    ),
                ),
            )
        } catch (t: Throwable) {
            promise.resolve(errorMapWithWritable("selectCandidate failed: ${t.message}", emptyInputResultMap()))
        }
    }

    /**
     * 在 T9 九宫格输入后按下标确认音节，返回更新后的输入结果。
     *
     * @param index 音节候选下标。
     */
    @ReactMethod
    fun confirmT9Syllable(sessionId: Double, index: Double, promise: Promise) {
        val id = sessionId.toLong()
        try {
            // consumed is reported as true regardless of what the engine did with the index.
            rimeEngineService.setT9ConfirmIndex(id, index.toInt())
            val commitText = rimeEngineService.getCommitText(id)

            promise.resolve(
                successMap(
                    buildInputResultMap(
                        sessionId = id,
                        consumed = true,
                        commitText = commitText,
                    ),
                ),
            )
        } catch (t: Throwable) {
            promise.resolve(
                errorMapWithWritable("confirmT9Syllable failed: ${t.message}", emptyInputResultMap()),
            )
        }
    }

    /**
     * 按字符输入触发处理键，映射为引擎可接受的 keyCode。
     */
    @ReactMethod
    fun processChar(sessionId: Double, char: String?, promise: Promise) {
        val charValue = char ?: ""
        // Length is counted in UTF-16 units, so a single-character string such as "a" passes and
        // an emoji stored as a surrogate pair is rejected.
        if (charValue.length != 1) {
            promise.resolve(errorMapWithWritable("char must be a single character", emptyInputResultMap()))
            return
        }
        // The UTF-16 code unit is used directly as the key code, e.g. "a" gives 97 and a space
        // gives 0x20, the same as RIME_KEY_SPACE.
        resolveAfterProcessKey(
            sessionId = sessionId,
            keyCode = charValue[0].code,
            modifiers = 0,
            promise = promise,
        )
    }

    /**
     * 退格操作。
     */
    @ReactMethod
    fun processBackspace(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_BACKSPACE, 0, promise)
    }

    /**
     * 处理 ESC。
     */
    @ReactMethod
    fun processEscape(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_ESCAPE, 0, promise)
    }

    /**
     * 处理回车键。
     */
    @ReactMethod
    fun processReturn(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_RETURN, 0, promise)
    }

    /**
     * 处理空格键。
     */
    @ReactMethod
    fun processSpace(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_SPACE, 0, promise)
    }

    /**
     * 上一页（PageUp）。
     */
    @ReactMethod
    fun pageUp(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_PAGE_UP, 0, promise)
    }

    /**
     * 下一页（PageDown）。
     */
    @ReactMethod
    fun pageDown(sessionId: Double, promise: Promise) {
        resolveAfterProcessKey(sessionId, RIME_KEY_PAGE_DOWN, 0, promise)
    }

    /**
     * 通用按键接口（支持数字、方向键、Ctrl 组合等）。
     */
    @ReactMethod
    fun processKeyCode(sessionId: Double, keyCode: Double, modifiers: Double, promise: Promise) {
        // Same as processKey, but answers with the full input result instead of just the handled
        // flag.
        resolveAfterProcessKey(
            sessionId = sessionId,
            keyCode = keyCode.toInt(),
            modifiers = modifiers.toInt(),
            promise = promise,
        )
    }

    /**
     * 发送 keyCode，使用 libRime 接口语义 bit mask。
     */
    @ReactMethod
    fun processKey(sessionId: Double, keyCode: Double, modifiers: Double, promise: Promise) {
        // This variant has no try/catch and returns only whether the engine handled the key.
        val handled = rimeEngineService.processKey(
            sessionId.toLong(),
            keyCode.toInt(),
            modifiers.toInt(),
        )
        promise.resolve(
            successMap(
                Arguments.createMap().apply { putBoolean("handled", handled) }
            )
        )
    }

    /**
     * Shared by all key helpers: sends one key, reads any commit text it produced, and answers
     * with a full input result.
     */
    private fun resolveAfterProcessKey(
        sessionId: Double,
        keyCode: Int,
        modifiers: Int,
        promise: Promise,
    ) {
        val id = sessionId.toLong()
        try {
            // Commit text is read after the key so text committed by this key, such as by space or
            // return, is included.
            val consumed = rimeEngineService.processKey(id, keyCode, modifiers)
            val commitText = rimeEngineService.getCommitText(id)
            promise.resolve(
                successMap(
                    buildInputResultMap(
                        sessionId = id,
                        consumed = consumed || commitText.isNotEmpty(),
                        commitText = commitText,
                    ),
                ),
            )
        } catch (t: Throwable) {
            // The raw exception message is used as the error message, with a fixed fallback when
            // it is null.
            promise.resolve(
                errorMapWithWritable(
                    t.message ?: "processKey failed",
                    emptyInputResultMap(),
                ),
            )
        }
    }

    private fun buildInputResultMap(
        sessionId: Long,
        consumed: Boolean,
        commitText: String,
    ): WritableMap {
        // Read the volatile page size once so the candidate fetch, the comment fetch and isLastPage
        // all use the same value even if initialize or a shutdown changes it mid-build.
        val safePageSize = candidatePageSize
        // Each piece of session state is read in its own engine call, so they are separate
        // snapshots taken in quick succession.
        val preedit = rimeEngineService.getPreedit(sessionId)
        val composition = rimeEngineService.getCompositionText(sessionId)
        val composerInput = rimeEngineService.getInput(sessionId)
        val status = rimeEngineService.getSessionStatus(sessionId)
        val candidateTexts = rimeEngineService.getCandidates(sessionId, safePageSize)
        val comments = rimeEngineService.getCandidateComments(sessionId, safePageSize)
        val candidates = Arguments.createArray().apply {
            candidateTexts.forEachIndexed { index, text ->
                pushMap(
                    Arguments.createMap().apply {
                        putString("text", text)
                        putString("comment", if (index < comments.size) comments[index] else "")
                    },
                )
            }
        }
        // Composing is true when the engine says so or when any composition text remains.
        val isComposing = (status["isComposing"] as? Boolean ?: false) || composition.isNotEmpty()
        return Arguments.createMap().apply {
            putBoolean("consumed", consumed)
            putString("input", composerInput)
            putString("preedit", preedit)
            putString("composition", composition)
            putString("composerSplits", rimeEngineService.getComposerSplits(sessionId))
            putString("composerConfirmed", rimeEngineService.getComposerConfirmed(sessionId))
            putArray("candidates", candidates)
            putInt("highlightedIndex", rimeEngineService.getHighlightedCandidateIndex(sessionId))
            // Always 0 because candidates are taken from the start of the list through
            // getCandidates with the current page size.
            putInt("pageNo", 0)
            // Fewer candidates than the page size means the list ended, e.g. size 5 with 3 texts
            // gives true; exactly 5 texts gives false even if none follow.
            putBoolean("isLastPage", candidateTexts.size < safePageSize)
            // An empty commit is sent as null so JS can tell "nothing committed" from a committed
            // empty string.
            if (commitText.isEmpty()) {
                putNull("commit")
            } else {
                putString("commit", commitText)
            }
            putBoolean(
                "isComposing",
                isComposing,
            )
        }
    }

    /**
     * Success envelope: code 0, empty message, map data; the sibling helpers below differ only in
     * the type of data.
     */
    private fun successMap(data: WritableMap): WritableMap =
        Arguments.createMap().apply {
            putInt("code", 0)
            putString("message", "")
            putMap("data", data)
        }

    /**
     * Does nothing unless a listener flag is set, so events raised with no JS subscriber are
     * dropped rather than queued.
     */
    private fun emitEvent(action: String, params: Any?) {
        if (!hasListeners) {
            return
        }
        reactApplicationContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
            .emit(
                EVENT_NAME,
                Arguments.createMap().apply {
                    putString("action", action)
                    // Only writable maps and arrays are forwarded; any other params value is sent
                    // as null.
                    when (params) {
                        is WritableMap -> putMap("params", params)
                        is WritableArray -> putArray("params", params)
                        else -> putNull("params")
                    }
                },
            )
    }

    /**
     * Resets the module's caches to their starting values; the page size is read again from
     * resources rather than from the last initialize.
     */
    private fun clearModuleState() {
        sessionSchemaMap.clear()
        defaultSchemaId = ""
        candidatePageSize = resolveInitialCandidatePageSize(reactApplicationContext)
    }

    /**
     * Schema entry is dropped first, so it is gone even if the engine call throws.
     */
    private fun destroySessionInternal(sessionId: Long): Boolean {
        sessionSchemaMap.remove(sessionId)
        return rimeEngineService.destroySession(sessionId)
    }

    /**
     * Module state is cleared before the engine teardown, so caches are reset even if
     * destroyAllSessions throws.
     */
    private fun runEngineShutdown(promise: Promise) {
        try {
            clearModuleState()
            val destroyed = rimeEngineService.destroyAllSessions()
            emitEvent(
                "destroyed",
                Arguments.createMap().apply {
                    putBoolean("success", destroyed)
                },
            )
            // data carries the engine's result, so a failed teardown still answers with code 0 and
            // data false.
            promise.resolve(successWithBoolean(destroyed))
        } catch (t: Throwable) {
            // Both finalize and destroy report failures with the same finalize prefix.
            promise.resolve(
                errorMapWithBoolean("finalize failed: ${t.message}", false)
            )
        }
    }

    private fun successWithArray(array: WritableArray): WritableMap =
        Arguments.createMap().apply {
            putInt("code", 0)
            putString("message", "")
            putArray("data", array)
        }

    private fun successWithDouble(data: Double): WritableMap =
        Arguments.createMap().apply {
            putInt("code", 0)
            putString("message", "")
            putDouble("data", data)
        }

    private fun successWithBoolean(data: Boolean): WritableMap =
        Arguments.createMap().apply {
            putInt("code", 0)
            putString("message", "")
            putBoolean("data", data)
        }

    private fun errorMap(message: String): WritableMap =
        Arguments.createMap().apply {
            putInt("code", -1)
            putString("message", message)
            putNull("data")
        }

    /**
     * Error envelopes keep data in the type the method returns on success, so JS sees the same
     * shape on both paths.
     */
    private fun errorMapWithArray(message: String): WritableMap =
        Arguments.createMap().apply {
            putInt("code", -1)
            putString("message", message)
            putArray("data", Arguments.createArray())
        }

    private fun errorMapWithDouble(message: String, data: Double): WritableMap =
        Arguments.createMap().apply {
            putInt("code", -1)
            putString("message", message)
            putDouble("data", data)
        }

    private fun errorMapWithBoolean(message: String, data: Boolean): WritableMap =
        Arguments.createMap().apply {
            putInt("code", -1)
            putString("message", message)
            putBoolean("data", data)
        }

    private fun errorMapWithWritable(message: String, data: WritableMap): WritableMap =
        Arguments.createMap().apply {
            putInt("code", -1)
            putString("message", message)
            putMap("data", data)
        }

    /**
     * Default status shape used when no session status can be read; its keys are fixed here, not
     * taken from the engine.
     */
    private fun emptyStatusMap(): WritableMap =
        Arguments.createMap().apply {
            putString("schemaId", "")
            putString("schemaName", "")
            putBoolean("isComposing", false)
            putBoolean("isAsciiMode", false)
            putBoolean("isDisabled", false)
        }

    /**
     * Error-path counterpart of buildInputResultMap with the same keys; highlightedIndex -1 marks
     * no highlighted candidate.
     */
    private fun emptyInputResultMap(): WritableMap =
        Arguments.createMap().apply {
            putBoolean("consumed", false)
            putString("input", "")
            putString("preedit", "")
            putString("composition", "")
            putString("composerSplits", "")
            putString("composerConfirmed", "")
            putArray("candidates", Arguments.createArray())
            putInt("highlightedIndex", -1)
            putInt("pageNo", 0)
            putBoolean("isLastPage", true)
            putNull("commit")
            putBoolean("isComposing", false)
        }

    /**
     * Any non-Boolean value, as well as an absent or null key or a null map, reads as false.
     */
    private fun ReadableMap?.readOptionalBoolean(key: String): Boolean {
        if (this == null || !hasKey(key) || isNull(key)) {
            return false
        }
        return when (getType(key)) {
            ReadableType.Boolean -> getBoolean(key)
            else -> false
        }
    }

    // Values below the minimum are logged and clamped to the minimum.
    private fun ReadableMap?.readOptionalCandidatePageSize(): Int? {
        if (this == null || !hasKey("candidatePageSize") || isNull("candidatePageSize")) {
            return null
        }
        return when (getType("candidatePageSize")) {
            ReadableType.Number -> {
                // Fractions are truncated, e.g. 7.9 becomes 7 and 0.5 becomes 0, which is then
                // clamped to 1.
                val pageSize = getDouble("candidatePageSize").toInt()
                if (pageSize >= MIN_CANDIDATE_PAGE_SIZE) {
                    pageSize
                } else {
                    Log.w(TAG, "initialize: ignored invalid candidatePageSize=$pageSize")
                    MIN_CANDIDATE_PAGE_SIZE
                }
            }
            else -> null
        }
    }

    companion object {
        private const val TAG = "RimeEngineModule"
        private const val EVENT_NAME = "rime_engine_event"

        /**
         * Lower bound for every candidate page size this module sets, whether from resources or
         * from initialize.
         */
        private const val MIN_CANDIDATE_PAGE_SIZE = 1

        /**
         * Key codes passed to processKey by the fixed-key helpers above; they are sent with
         * modifiers 0.
         */
        private const val RIME_KEY_RETURN = 0xFF0D
        private const val RIME_KEY_ESCAPE = 0xFF1B
        private const val RIME_KEY_BACKSPACE = 0xFF08
        private const val RIME_KEY_SPACE = 0x0020
        private const val RIME_KEY_PAGE_UP = 0xFF55
        private const val RIME_KEY_PAGE_DOWN = 0xFF56
    }

    /**
     * Used while the module is constructed and again on shutdown; a missing or too-small stored
     * value falls back to MIN_CANDIDATE_PAGE_SIZE.
     */
    private fun resolveInitialCandidatePageSize(context: ReactApplicationContext): Int =
        RimeResourceService(context).readPageSize()
            ?.takeIf { it >= MIN_CANDIDATE_PAGE_SIZE }
            ?: MIN_CANDIDATE_PAGE_SIZE
}
