/*
 * Sealed result holding either no path (shared singleton) or one chosen FileSystemPath.
 */
package app.filesystem

import expo.modules.filesystem.FileSystemPath

sealed class PathChoice {
    object Empty : PathChoice()
    class Chosen(val path: FileSystemPath) : PathChoice()
}
