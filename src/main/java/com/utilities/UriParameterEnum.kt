package com.utilities

/**
 * Query parameters read from the app's links.
 */
enum class UriParameterEnum(val param: String) {
    REGION("region")
}
