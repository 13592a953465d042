package app.platform

import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.Log

/**
 * Permission detection service (Android implementation)
 */
class PermissionService private constructor() {

  companion object {
    /**
     * Created eagerly when the class loads, so no locking is needed.
     */
    private val instance = PermissionService()

    fun getInstance(): PermissionService{
      return instance
    }
  }

  private var context: Context? = null

  /**
   * Check cellular network permission status
   * 
   * Since there is no direct "cellular network permission" concept on Android,
   * we check for ACCESS_NETWORK_STATE and READ_PHONE_STATE permissions
   * which are required for accessing cellular network information
   * 
   * @return whether the app has necessary permissions to access cellular network
   */
  fun hasCellularPermission(): Boolean {
    Log.d("TLPermissionService", "Check cellular network permission")
    
    // Every check returns false until setContext is called.
    val applicationContext = context
    if (applicationContext == null) {
      Log.e("TLPermissionService", "Context not set")
      return false
    }

    return try {
      // Both permissions are required. READ_PHONE_STATE is a runtime permission, so this stays
      // false until the user grants it, even though ACCESS_NETWORK_STATE is granted at install.
      val hasNetworkStatePermission = applicationContext.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_GRANTED
      val hasPhoneStatePermission = applicationContext.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED
      
      val hasPermission = hasNetworkStatePermission && hasPhoneStatePermission
      Log.d("TLPermissionService", "Cellular network permission check result: $hasPermission")
      hasPermission
    } catch (e: Exception) {
      Log.e("TLPermissionService", "Error occurred while checking cellular network permission: ${e.message}")
      false
    }
  }

  /**
   * Check if cellular network is available
   * 
   * @return whether cellular network connection is available
   */
  fun isCellularNetworkAvailable(): Boolean {
    Log.d("TLPermissionService", "Check if cellular network is available")
    
    val applicationContext = context
    if (applicationContext == null) {
      Log.e("TLPermissionService", "Context not set")
      return false
    }

    return try {
      val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
      
      if (connectivityManager == null) {
        Log.e("TLPermissionService", "Cannot get ConnectivityManager")
        return false
      }

      // This is null when there is no active network. Null capabilities then give false.
      val activeNetwork = connectivityManager.activeNetwork
      val networkCapabilities = connectivityManager.getNetworkCapabilities(activeNetwork)
      
      // Only the default network is examined. A cellular link that is up while Wi-Fi is active
      // still gives false. A missing ACCESS_NETWORK_STATE throws a SecurityException, which is
      // caught and reported as false.
      val isCellularAvailable = networkCapabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ?: false
      Log.d("TLPermissionService", "Cellular network availability check result: $isCellularAvailable")
      isCellularAvailable
    } catch (e: Exception) {
      Log.e("TLPermissionService", "Error occurred while checking cellular network availability: ${e.message}")
      false
    }
  }

  /**
   * Check if currently a system alert is showing
   * 
   * Android does not provide a direct API to detect if a system alert is showing
   * 
   * @return whether currently a system alert is showing (always false)
   */
  fun isSystemAlertShowing(): Boolean {
    Log.d("TLPermissionService", "Check if system alert is showing")
    
    // Android has no direct API to detect system alerts, so no alert is reported
    Log.d("TLPermissionService", "System alert detection result: false (Android has no direct detection API)")
    return false
  }

  /**
   * Set Context, used for permission detection
   */
  fun setContext(context: Context) {
    // The application context is kept, not the caller's, so the singleton never holds on to an
    // Activity.
    this.context = context.applicationContext
  }
}
