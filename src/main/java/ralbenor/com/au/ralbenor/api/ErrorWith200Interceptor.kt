package ralbenor.com.au.ralbenor.api

import com.google.gson.JsonObject
import com.google.gson.JsonParseException
import com.google.gson.JsonParser
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The backend reports some failures as a 200 whose JSON body holds an "error" member, e.g.
 * `{"error": "User name already taken"}`. Such a response reaches the caller as an IOException
 * carrying that message.
 */
class ErrorWith200Interceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        if (response.code != 200) return response
        val error = try {
            (JsonParser.parseString(response.peekBody(Long.MAX_VALUE).string()) as? JsonObject)?.get("error")
        } catch (e: JsonParseException) {
            null
        }
        if (error == null || error.isJsonNull) return response
        response.close()
        throw IOException(if (error.isJsonPrimitive) error.asString else error.toString())
    }
}
