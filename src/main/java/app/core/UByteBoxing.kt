@file:JvmName("UByteBoxing")

package app.core

/**
 * The byte at [index] of [bytes], read unsigned (0 to 255) and boxed as a UByte, for Java callers
 * that can't name the unsigned types' mangled members.
 */
@OptIn(ExperimentalUnsignedTypes::class)
fun boxedUByteAt(bytes: ByteArray, index: Int): Any = bytes.asUByteArray()[index]
