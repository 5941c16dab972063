/*
 * Stand-in for expo-file-system's FileSystemPath, which npm ships only as sources. Nothing here
 * calls a member of it: app.filesystem.PathChoice only holds one.
 */
package expo.modules.filesystem

open class FileSystemPath
