package support

import com.quadatec.mobile.R

/** The theme the keyboard service sets before its input window is created. */
object KeyboardTheme {
    val themeId: Int = R.style.KeyboardTheme
}
