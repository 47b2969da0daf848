/*
 * Holds integer result codes as compile-time constants: 1 for success, negative values for errors
 * and the unknown case, and a positive CODE_LIMIT.
 */
package welderex.hub

class ErrorCodes {

    companion object {
        const val CODE_OK: Int = 1


        const val CODE_ERROR_10: Int = -10

        const val CODE_ERROR_12: Int = -12

        const val CODE_ERROR_13: Int = -13

        const val CODE_ERROR_14: Int = -14

        const val CODE_ERROR_15: Int = -15

        const val CODE_ERROR_16: Int = -16

        const val CODE_ERROR_17: Int = -17

        const val CODE_ERROR_18: Int = -18

        /**
         * Positive like CODE_OK, so a sign check alone does not tell them apart.
         */
        const val CODE_LIMIT: Int = 6

        const val CODE_UNKNOWN: Int = -9999
    }
}
