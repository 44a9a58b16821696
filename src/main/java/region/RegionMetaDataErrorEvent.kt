/*
 * Carries an error code and message as public read-only properties.
 */
package region

class RegionMetaDataErrorEvent(
    val errorCode: String,
    val errorMsg: String
)
