package com.quadatec.mobile.mainapp.Bridges.PictureInPictureModule

import android.app.Activity
import android.app.PictureInPictureParams
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.Rect
import android.os.Build
import android.util.Log
import android.util.Rational
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

/**
 * React Native bridge for picture-in-picture; every method settles its promise exactly once, with
 * a reject code or a resolved value.
 */
class PictureInPictureModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    companion object {
        private const val TAG = "PictureInPictureModule"
    }

    override fun getName(): String {
        return "PictureInPictureModule"
    }
    
    @ReactMethod
    fun enterPictureInPictureMode(aspectWidth: Int, aspectHeight: Int, promise: Promise) {
        try {
            val currentActivity: Activity? = reactApplicationContext.currentActivity
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No current activity available")
                return
            }
            
            // Check if device supports picture-in-picture mode
            val sdkVersion = Build.VERSION.SDK_INT
            // Rejects NOT_SUPPORTED before any parameters are built, so the version branches below
            // only run on devices that have the feature.
            if (!currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                promise.reject("NOT_SUPPORTED", "Device does not support Picture-in-Picture")
                return
            }
            
            // Create picture-in-picture parameters
            val pipParams: PictureInPictureParams? = if (sdkVersion >= Build.VERSION_CODES.O) {
                // Change width and height parameters to ensure portrait mode
                // If width is greater than height, swap the values
                val (actualAspectWidth, actualAspectHeight) = if (aspectWidth > aspectHeight) {
                    Log.d(TAG, "Change width and height parameters to ensure portrait ratio: $aspectHeight:$aspectWidth")
                    // The swap keeps width at or below height, so for positive inputs the ratio is
                    // at most 1.0; 16:9 becomes 9:16, about 0.5625.
                    Pair(aspectHeight, aspectWidth) // Swap, ensuring height is always greater than width
                } else {
                    Pair(aspectWidth, aspectHeight) // Keep unchanged
                }
                
                // Calculate aspect ratio (at most 1.0)
                // Ensure aspect ratio is within system allowed range (0.4 to 2.39)
                val originalRatio = Rational(actualAspectWidth, actualAspectHeight)
                val ratioValue = originalRatio.numerator.toFloat() / originalRatio.denominator
                // With positive inputs the ratio after the swap is never above 1, so only the 0.4
                // bound applies, e.g. 1:4 = 0.25 becomes 2:5. The 2.39 branch is reached only with
                // negative inputs, e.g. -3:-1 = 3.0.
                val clampedRatio = when {
                    ratioValue < 0.4f -> {
                        Log.w(TAG, "Aspect ratio $ratioValue is below the system minimum value 0.4, adjusted to 0.4")
                        Rational(2, 5) // 0.4 = 2/5
                    }
                    ratioValue > 2.39f -> {
                        Log.w(TAG, "Aspect ratio $ratioValue is above the system maximum value 2.39, adjusted to 2.39")
                        Rational(239, 100) // 2.39 = 239/100
                    }
                    else -> originalRatio
                }
                
                // This clamped value, not the requested one, drives the window size below.
                val finalRatioValue = clampedRatio.numerator.toFloat() / clampedRatio.denominator
                Log.d(TAG, "Set Picture-in-Picture aspect ratio: ${clampedRatio.numerator}:${clampedRatio.denominator} = $finalRatioValue")
                
                val builder = PictureInPictureParams.Builder()
                    .setAspectRatio(clampedRatio)
                
                // Set appropriate window size and position
                // Calculate maximum size based on final ratio
                try {
                    // Get screen size - compatible with new API
                    val screenBounds = if (sdkVersion >= Build.VERSION_CODES.R) {
                        // Android 11+ uses new API
                        val windowMetrics = currentActivity.windowManager.currentWindowMetrics
                        windowMetrics.bounds
                    } else {
                        // Android 10 and below use old API
                        @Suppress("DEPRECATION")
                        val display = currentActivity.windowManager.defaultDisplay
                        val size = Point()
                        @Suppress("DEPRECATION")
                        display.getSize(size)
                        Rect(0, 0, size.x, size.y)
                    }
                    
                    val screenWidth = screenBounds.width()
                    val screenHeight = screenBounds.height()
                    
                    // Calculate maximum window height (using 50% of screen height)
                    val maxHeightRatio = 0.5
                    // maxHeight holds half the screen height and is used as the window height; a
                    // 2400 px tall screen gives 1200, and with ratio 0.5625 the width is 675.
                    val maxHeight = (screenHeight * maxHeightRatio).toInt()
                    // Calculate corresponding width based on maximum height and final ratio
                    val calculatedWidth = (maxHeight * finalRatioValue).toInt()
                    
                    Log.d(TAG, "Screen size: ${screenWidth}x${screenHeight}, Picture-in-Picture window size: ${calculatedWidth}x${maxHeight}")
                    
                    // Place window at bottom right corner with some margin
                    val margin = 40
                    // Example on 1080x2400: left = 1080 - 675 - 40 = 365, top = 2400 - 1200 - 120
                    // = 1080, giving Rect(365, 1080, 1040, 2280).
                    val leftPosition = screenWidth - calculatedWidth - margin
                    val bottomOffset = 120 // Bottom margin
                    val topPosition = screenHeight - maxHeight - bottomOffset
                    
                    // Clamping at 0, plus the min() on right and bottom, keeps the rect on screen;
                    // when it bites, the rect no longer matches the aspect ratio.
                    val left = Math.max(leftPosition, 0)
                    val top = Math.max(topPosition, 0)
                    
                    // Create rect with bounds checking
                    val rect = Rect(
                        left,
                        top,
                        Math.min(left + calculatedWidth, screenWidth),
                        Math.min(top + maxHeight, screenHeight)
                    )
                    builder.setSourceRectHint(rect)
                    
                    Log.d(TAG, "Source rectangle hint: ${rect.left},${rect.top},${rect.right},${rect.bottom}")
                } catch (e: Exception) {
                    // A failure here only drops the source rect hint; the params are still built
                    // with the aspect ratio.
                    Log.e(TAG, "Failed to set source rectangle hint: ${e.message}")
                    // Continue with default parameters
                }
                
                builder.build()
            } else {
                // Picture-in-Picture parameters require Android 8.0 (API 26)
                null
            }
            
            // Enter picture-in-picture mode
            if (sdkVersion >= Build.VERSION_CODES.O && pipParams != null) {
                // Android 12 (API 31) and above: also set parameters on the activity
                if (sdkVersion > Build.VERSION_CODES.R) {
                    // Applies only above Android 11. These params use the raw, unswapped and
                    // unclamped request, so an out-of-range ratio throws here and is only logged.
                    try {
                        // Parameters with the requested (unswapped) aspect ratio
                        val updatedParams = PictureInPictureParams.Builder()
                            .setAspectRatio(Rational(aspectWidth, aspectHeight))
                            .build()
                        
                        currentActivity.setPictureInPictureParams(updatedParams)
                    } catch (e: Exception) {
                        Log.e(TAG, "Failed to set automatic enter Picture-in-Picture parameters: ${e.message}")
                        // Do not affect basic functionality
                    }
                }
                // Reached with the swapped, clamped params whenever the version is 8.0 or higher,
                // since pipParams is never null there.
                currentActivity.enterPictureInPictureMode(pipParams)
            } else {
                // Simple logic for Android 7.x and below
                currentActivity.enterPictureInPictureMode()
            }
            
            // Resolves true once the call returns without throwing; the result of the enter call
            // is not inspected.
            promise.resolve(true)
        } catch (e: Exception) {
            // Any exception above, including an out-of-range ratio rejected by the platform, ends
            // here as ERROR.
            promise.reject("ERROR", "Failed to enter Picture-in-Picture mode: ${e.message}", e)
        }
    }

    /**
     * Ratios are fractions of the screen size; positions run from 0 (left or top edge) to 1 (right
     * or bottom edge) across the space the window leaves free.
     */
    @ReactMethod
    fun enterAdvancedPictureInPictureMode(
        widthRatio: Double,
        heightRatio: Double,
        positionX: Double,
        positionY: Double,
        promise: Promise
    ) {
        try {
            val currentActivity: Activity? = reactApplicationContext.currentActivity
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No current activity available")
                return
            }
            
            // Check if device supports picture-in-picture mode
            val sdkVersion = Build.VERSION.SDK_INT
            // Checked before the feature test because PictureInPictureParams.Builder needs API 26.
            if (sdkVersion < Build.VERSION_CODES.O) {
                promise.reject("UNSUPPORTED", "Advanced Picture-in-Picture requires Android 8.0 (API 26) or higher")
                return
            }
            
            if (!currentActivity.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
                promise.reject("NOT_SUPPORTED", "Device does not support Picture-in-Picture")
                return
            }
            
            // Validate parameters
            val clampedWidthRatio = widthRatio.coerceIn(0.1, 0.8)
            // Width and height fractions are clamped independently to 0.1..0.8; the aspect ratio
            // below has its own clamp.
            val clampedHeightRatio = heightRatio.coerceIn(0.1, 0.8)
            val clampedPositionX = positionX.coerceIn(0.0, 1.0)
            val clampedPositionY = positionY.coerceIn(0.0, 1.0)
            
            Log.d(TAG, "Advanced Picture-in-Picture parameters: widthRatio=$clampedWidthRatio, heightRatio=$clampedHeightRatio, positionX=$clampedPositionX, positionY=$clampedPositionY")
            
            // Calculate aspect ratio from dimension ratios of the screen
            val screenSize = currentActivity.resources.displayMetrics
            val aspectWidth = (clampedWidthRatio * screenSize.widthPixels).toInt()
            // On a 1080x2400 screen 0.3 and 0.6 give 324:1440 = 0.225, the window's own shape.
            val aspectHeight = (clampedHeightRatio * screenSize.heightPixels).toInt()
            val originalRatio = Rational(aspectWidth, aspectHeight)
            
            // Ensure aspect ratio is within system allowed range (0.4 to 2.39)
            val ratioValue = originalRatio.numerator.toFloat() / originalRatio.denominator
            // Example on a 1080x2400 screen: 0.1 and 0.8 give 108:1920, raised to 2:5; 0.8 and 0.1
            // give 864:240, lowered to 239:100.
            val clampedRatio = when {
                ratioValue < 0.4f -> Rational(2, 5) // 0.4
                ratioValue > 2.39f -> Rational(239, 100) // 2.39
                else -> originalRatio
            }
            
            // Create picture-in-picture parameters
            val builder = PictureInPictureParams.Builder()
                .setAspectRatio(clampedRatio)
            
            // Calculate source rectangle based on position ratios
            try {
                val screenBounds = if (sdkVersion >= Build.VERSION_CODES.R) {
                    val windowMetrics = currentActivity.windowManager.currentWindowMetrics
                    windowMetrics.bounds
                } else {
                    @Suppress("DEPRECATION")
                    val display = currentActivity.windowManager.defaultDisplay
                    val size = Point()
                    @Suppress("DEPRECATION")
                    display.getSize(size)
                    Rect(0, 0, size.x, size.y)
                }
                
                val screenWidth = screenBounds.width()
                val screenHeight = screenBounds.height()
                
                // Calculate PiP window size based on ratios
                val pipWidth = (screenWidth * clampedWidthRatio).toInt()
                // Each fraction scales its own screen side, as for the aspect ratio: on a
                // 1080x2400 screen 0.3 and 0.6 give 324x1440.
                val pipHeight = (screenHeight * clampedHeightRatio).toInt()
                
                // Calculate position based on position ratios
                val availableWidth = screenWidth - pipWidth
                // Never negative, because each fraction is at most 0.8; e.g. 1080 - 324 = 756, and
                // positionX 1.0 puts the window at left 756, right 1080.
                val availableHeight = screenHeight - pipHeight
                
                val leftPosition = (availableWidth * clampedPositionX).toInt()
                val topPosition = (availableHeight * clampedPositionY).toInt()
                
                // Create rect with bounds checking
                val rect = Rect(
                    Math.max(leftPosition, 0),
                    Math.max(topPosition, 0),
                    Math.min(leftPosition + pipWidth, screenWidth),
                    Math.min(topPosition + pipHeight, screenHeight)
                )
                
                builder.setSourceRectHint(rect)
                // Logs the values before the max/min clamping applied to the rect.
                Log.d(TAG, "Advanced mode source rectangle: left=$leftPosition, top=$topPosition, width=$pipWidth, height=$pipHeight")
                
            } catch (e: Exception) {
                Log.e(TAG, "Failed to set advanced mode source rectangle: ${e.message}")
                // Continue without source rect hint
            }
            
            // Enter picture-in-picture mode
            currentActivity.enterPictureInPictureMode(builder.build())
            
            promise.resolve(true)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to enter advanced Picture-in-Picture mode: ${e.message}", e)
        }
    }
    
    @ReactMethod
    fun isSupported(promise: Promise) {
        // Uses the application's package manager, so this works without a current activity.
        val isSupported = reactApplicationContext.packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)
        promise.resolve(isSupported)
    }
    
    @ReactMethod
    fun isInPictureInPictureMode(promise: Promise) {
        try {
            val currentActivity: Activity? = reactApplicationContext.currentActivity
            if (currentActivity == null) {
                // With no activity this resolves false rather than rejecting.
                promise.resolve(false)
                return
            }
            
            // Check if currently in Picture-in-Picture mode
            val isInPipMode = currentActivity.isInPictureInPictureMode
            promise.resolve(isInPipMode)
        } catch (e: Exception) {
            promise.reject("ERROR", "Failed to check Picture-in-Picture mode: ${e.message}", e)
        }
    }
}
