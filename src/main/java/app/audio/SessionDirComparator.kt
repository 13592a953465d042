/*
 * Orders directories by last-modified time, newest first, by comparing dir2 against dir1.
 */
package app.audio

import java.io.File

class SessionDirComparator : Comparator<File> {
    override fun compare(dir1: File, dir2: File): Int {
        return dir2.lastModified().compareTo(dir1.lastModified())
    }
}
