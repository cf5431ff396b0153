/*
 * Stand-in for SQLCipher's Cursor: SQLCipher's native library does not load on a desktop JVM,
 * so the stand-in hands on to android.database.sqlite.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
