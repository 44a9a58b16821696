/*
 * Pairs an error code with its message, both held as private read-only values.
 */
package region

class RegionErrorInfo(
    private val errorCode: String,
    private val errorMsg: String
)
