/*
 * Returns the java.util.logging logger named after the class's full name.
 */
package app.logging

import java.util.logging.Logger

object LoggerFactory {
    @JvmStatic
    fun getLogger(type: Class<*>): Logger = Logger.getLogger(type.name)
}
