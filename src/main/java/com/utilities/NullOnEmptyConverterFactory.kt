package com.utilities

import okhttp3.ResponseBody
import retrofit2.Converter
import retrofit2.Retrofit
import java.lang.reflect.Type

/**
 * This converter factory handles empty responses from the server.
 * If the response body is empty, it returns `null` instead of passing it to the next converter.
 */
class NullOnEmptyConverterFactory : Converter.Factory() {

    override fun responseBodyConverter(
        type: Type,
        annotations: Array<out Annotation>,
        retrofit: Retrofit
    ): Converter<ResponseBody, *>? {
        val delegate: Converter<ResponseBody, Any> =
            retrofit.nextResponseBodyConverter(this, type, annotations)
        // An unknown length returns -1 and is still passed on, so only a declared length of zero
        // maps to null.
        return Converter<ResponseBody, Any?> { body ->
            // If the response body is empty, return null instead of trying to parse it
            if (body.contentLength() == 0L) null else delegate.convert(body)
        }
    }
}
