package welderex.hub

import java.util.logging.Handler
import java.util.logging.LogRecord

/**
 * Forwards java.util.logging records to LogDispatcher. Nothing is buffered here, so flush and
 * close do nothing.
 */
object JulLogForwarder : Handler() {
    override fun publish(record: LogRecord) {
        LogDispatcher.log(record.loggerName, LogLevels.toPriority(record), record.message, record.thrown)
    }

    override fun flush() {
    }

    override fun close() {
    }
}
