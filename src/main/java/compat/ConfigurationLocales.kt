/*
 * Returns the configuration's locale list, read directly from Configuration.locales.
 */
package compat

import android.content.res.Configuration
import android.os.LocaleList

object ConfigurationLocales {
    fun getLocales(configuration: Configuration): LocaleList = configuration.locales
}
