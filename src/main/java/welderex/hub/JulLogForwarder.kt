/*
 * A java.util.logging Handler that forwards each record's logger name, mapped priority, formatted
 * message and throwable to LogDispatcher. flush and close do nothing because nothing is buffered
 * here.
 */
package welderex.hub

import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.SimpleFormatter

object JulLogForwarder : Handler() {
    override fun publish(record: LogRecord) {
        LogDispatcher.log(record.loggerName, LogLevels.toPriority(record), SimpleFormatter().formatMessage(record), record.thrown)
    }

    override fun flush() {
    }

    override fun close() {
    }
}
