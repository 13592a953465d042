/*
 * Tracks, as one process-wide instance, whether the app started cold or warm and why, and reports
 * the result once it settles. Each mark call cancels pending steps, resets the state and schedules
 * two delayed steps on the main-looper handler. After 500 ms, a reason still unresolved falls back
 * to ICON. After a further delay the listener receives buildLaunchInfo's map.
 * updateReasonFromIntent may fill in the reason during the wait, or at any time with force, and
 * applyLaunchIntent holds the intent rules both paths share, while awaitingLaunch decides whether
 * the fallback and non-forced updates may still act.
 */
package app.launch

import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log

/**
 * App 启动状态管理器
 * 
 * 记录启动类型（冷/热启动）与启动原因，
 * 并在状态最终确认后通过 statusListener 通知监听方。
 */
class AppLaunchStatusManager private constructor() {

    // ============================================
    // 单例
    // ============================================
    
    companion object {
        @Volatile
        private var instance: AppLaunchStatusManager? = null
        
        fun getInstance(): AppLaunchStatusManager {
            // Double-checked locking: the unsynchronized read avoids locking once created,
            // @Volatile lets that read see a fully built instance, and the second check inside
            // synchronized stops two racing threads from each constructing one.
            return instance ?: synchronized(this) {
                instance ?: run {
                    AppLaunchStatusManager().also { instance = it }
                }
            }
        }
    }

    // ============================================
    // 启动类型
    // ============================================
    
    enum class LaunchType(val value: String) {
        UNKNOWN("unknown"),
        COLD("cold"),
        WARM("warm")
    }

    // ============================================
    // 启动原因
    // ============================================
    
    enum class LaunchReason(val value: String) {
        ICON("icon"),                           // 用户点击图标
        NOTIFICATION("notification"),           // 点击通知
        URL_SCHEME("url_scheme"),               // 自定义 URL Scheme
        UNIVERSAL_LINK("universal_link"),       // 通用链接
        SHORTCUT("shortcut"),                   // 桌面快捷方式
        WIDGET("widget"),                      // Widget 点击
        UNKNOWN("unknown")                      // 未知
    }

    // ============================================
    // 状态存储
    // ============================================
    
    private var launchType: LaunchType = LaunchType.COLD
    private var launchReason: LaunchReason = LaunchReason.UNKNOWN
    private var launchUrl: String? = null
    private var launchTimestamp: Long = System.currentTimeMillis()
    /**
     * True from a mark call until a recognized intent, an accepted updateReasonFromIntent or the
     * 500 ms step clears it; while true, non-forced updates are applied and the ICON fallback can
     * still fire.
     */
    private var awaitingLaunch: Boolean = false

    // ============================================
    // 监听器
    // ============================================

    /**
     * 状态变化监听器，当状态最终确认后通知
     */
    private var statusListener: ((Map<String, Any?>) -> Unit)? = null

    /**
     * 设置状态监听器
     */
    fun setStatusListener(listener: ((Map<String, Any?>) -> Unit)?) {
        // Invoked on the main thread by the delayed steps, but on the caller's thread when
        // updateReasonFromIntent runs with force.
        this.statusListener = listener
    }

    // ============================================
    // 定时器
    // ============================================
    
    private val handler = Handler(Looper.getMainLooper())

    // ============================================
    // 公开方法
    // ============================================

    /**
     * 标记冷启动
     * 解析 intent 中的启动原因
     */
    fun markColdStart(intent: Intent?) {
        // An earlier mark's pending steps would confirm this launch early with their own state.
        handler.removeCallbacksAndMessages(null)
        launchType = LaunchType.COLD
        launchTimestamp = System.currentTimeMillis()
        launchUrl = null
        launchReason = LaunchReason.UNKNOWN
        awaitingLaunch = true
        
        // 解析 intent 中的原因
        if (intent != null) {
            applyLaunchIntent(intent)
        }
        // Timing for a cold mark at t=0: the fallback runs at 500 ms and the listener is called at
        // about 2000 ms. If the intent here already matched, for example a notification,
        // awaitingLaunch is false and the reason is kept.
        handler.postDelayed({
            // 未检测到外部启动原因时，视为点击图标启动
            if (awaitingLaunch && launchReason == LaunchReason.UNKNOWN) {
                launchReason = LaunchReason.ICON
                Log.d("TLAppLaunchStatusManager", "markColdStart: no external launch detected, set to ICON")
            }
            awaitingLaunch = false
            handler.postDelayed({ notifyStatusConfirmed() }, 1500)
        }, 500)
        
        // The logged reason reflects only the intent passed here and may still change before the
        // listener is called.
        Log.d("TLAppLaunchStatusManager", "markColdStart: type=${launchType.value}, reason=${launchReason.value}, url=$launchUrl")
    }

    /**
     * 标记热启动
     */
    fun markWarmStart() {
        handler.removeCallbacksAndMessages(null)
        launchType = LaunchType.WARM
        launchTimestamp = System.currentTimeMillis()
        launchUrl = null

        // reason 先置为 UNKNOWN，等待 updateReasonFromIntent 更新
        launchReason = LaunchReason.UNKNOWN
        // Warm marks parse no intent themselves, so the reason comes from updateReasonFromIntent
        // within 500 ms or falls back to ICON; the listener follows about 1000 ms after the mark.
        awaitingLaunch = true
        handler.postDelayed({
            if (awaitingLaunch && launchReason == LaunchReason.UNKNOWN) {
                launchReason = LaunchReason.ICON
                Log.d("TLAppLaunchStatusManager", "markWarmStart: no external launch detected, set to ICON")
            }
            awaitingLaunch = false
            handler.postDelayed({ notifyStatusConfirmed() }, 500)
        }, 500)

        Log.d("TLAppLaunchStatusManager", "markWarmStart: type=${launchType.value}, reason=${launchReason.value}")
    }

    /**
     * 确认状态已应用，通知监听方
     */
    private fun notifyStatusConfirmed() {
        // The map is built when the notification runs, so it includes updates made after the mark.
        val info = buildLaunchInfo()
        statusListener?.invoke(info)
        Log.d("TLAppLaunchStatusManager", "notifyStatusConfirmed: notified with info=$info")
    }

    /**
     * 更新 reason
     * 从 intent 解析 URL、Notification、Shortcut 等启动原因
     */
    fun updateReasonFromIntent(intent: Intent, force: Boolean) {
        // 仅在强制更新或仍在等待启动原因时处理
        if (force || awaitingLaunch) {
            launchTimestamp = System.currentTimeMillis()
            applyLaunchIntent(intent)
            // Cleared even when the intent matched no branch, so the pending fallback then leaves
            // an UNKNOWN reason as UNKNOWN, for example after a plain ACTION_MAIN intent.
            awaitingLaunch = false
            Log.d("TLAppLaunchStatusManager", "updateReasonFromIntent: reason=${launchReason.value}, url=$launchUrl, force=$force")
            // force=true 时立即通知
            if (force) {
                // Pending handler steps are not removed here, so a forced update during the wait
                // can be followed by another listener call from those steps.
                notifyStatusConfirmed()
            }
        }
    }

    /**
     * 清除状态
     */
    fun clear() {
        // Scheduled handler steps and launchTimestamp are left untouched, so a notification still
        // pending reports these reset values.
        launchType = LaunchType.UNKNOWN
        launchReason = LaunchReason.UNKNOWN
        launchUrl = null
        awaitingLaunch = false
        Log.d("TLAppLaunchStatusManager", "clear: cleared")
    }

    /**
     * 构建启动信息 Map
     * @return Map<String, Any?> 包含 launchType, launchReason, launchURL, launchTimestamp
     */
    fun buildLaunchInfo(): Map<String, Any?> {
        // launchURL can be null, and the timestamp is the epoch-millisecond value converted to
        // Double.
        return mapOf(
            "launchType" to launchType.value,
            "launchReason" to launchReason.value,
            "launchURL" to launchUrl,
            "launchTimestamp" to launchTimestamp.toDouble()
        )
    }

    // ============================================
    // 内部方法
    // ============================================

    /**
     * 从 Intent 提取状态信息（统一逻辑）
     */
    private fun applyLaunchIntent(intent: Intent) {
        val action = intent.action
        val data = intent.data
        
        // Branch order decides precedence: notification extras win over data, so a notification
        // intent that carries a URI reports NOTIFICATION and leaves launchUrl unset. The shortcut
        // branch is reached only when there is no data.
        when {
            // Push notification
            intent.hasExtra("notification_data") || intent.getBooleanExtra("from_notification", false) -> {
                launchReason = LaunchReason.NOTIFICATION
                awaitingLaunch = false
            }

            // URL Scheme / Universal Link
            data != null -> {
                launchReason = resolveLaunchReason(data)
                launchUrl = data.toString()
                awaitingLaunch = false
            }

            // Shortcut
            (action == Intent.ACTION_VIEW || action == Intent.ACTION_MAIN) &&
            intent.getStringExtra("shortcut_id") != null -> {
                launchReason = LaunchReason.SHORTCUT
                awaitingLaunch = false
            }

            // VIEW without data
            action == Intent.ACTION_VIEW -> {
                // 不设置 launchUrl，reason 保持不变
            }
        }
    }

    /**
     * 根据 URL 判断 LaunchReason
     */
    private fun resolveLaunchReason(uri: Uri): LaunchReason {
        // A missing host becomes an empty string, which matches neither host check, so only the
        // query source or the scheme decides.
        val host = uri.host?.lowercase() ?: ""
        val source = uri.getQueryParameter("source")?.lowercase()
        
        return when {
            host == "widget" || source == "widget" -> LaunchReason.WIDGET
            host == "shortcut" || source == "shortcut" -> LaunchReason.SHORTCUT
            uri.scheme == "http" || uri.scheme == "https" -> LaunchReason.UNIVERSAL_LINK
            else -> LaunchReason.URL_SCHEME
        }
    }
}
