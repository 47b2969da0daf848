// Stands in for the speech-recognition engine module (com.welderex.tools), which is not served.
// Only the engine start used by the framework is kept: it records the identity the engine is
// started with, for the recognizers to read.
package com.welderex.tools

object WelderexAsrTool {

    @Volatile
    var engineParams: Map<String, String>? = null
        private set

    /** Starting again replaces the identity of the previous start. */
    fun initAsrEngine(atype: String, version: String, clientId: String, ts: String) {
        engineParams = mapOf("atype" to atype, "version" to version, "cid" to clientId, "ts" to ts)
    }
}
