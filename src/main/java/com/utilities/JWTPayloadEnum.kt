package com.utilities

/**
 * Names of the JWT claims (and deep-link parameters) the app reads.
 */
enum class JWTPayloadEnum(val payload: String) {
    EXPIRATION("exp"),
    EMAIL("email"),
    TOKEN("token"),
    INSTITUTE_ID("iid"),
    REGION("region"),
    ACCESS_CODE("accesscode")
}
