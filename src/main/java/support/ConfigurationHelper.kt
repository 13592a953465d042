package support

import android.content.res.Configuration

object ConfigurationHelper {
    /** Sets the font weight adjustment (API 31+), so the system's bold text setting is pinned like fontScale. */
    fun setFontWeightAdjustment(configuration: Configuration, fontWeightAdjustment: Int) {
        configuration.fontWeightAdjustment = fontWeightAdjustment
    }
}
