/*
 * Stores a flag as a file's existence, so it survives restarts.
 */
package it.selvitro.skipper.data

import java.io.File

/** Tiny persistent "have I done X yet?" flag, backed by a zero-byte file in a caller-chosen directory. */
class LocalFlag(private val dir: File, private val name: String) {

    fun isSet(): Boolean = File(dir, name).exists()

    fun set() {
        // Errors are swallowed, so isSet may stay false afterwards.
        runCatching {
            // createNewFile needs the directory to exist first.
            dir.mkdirs()
            File(dir, name).createNewFile()
        }
    }
}
