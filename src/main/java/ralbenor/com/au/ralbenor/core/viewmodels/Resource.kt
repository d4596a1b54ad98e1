package ralbenor.com.au.ralbenor.core.viewmodels

/** The state of a request: under way, answered with data, or failed. */
sealed class Resource<out T>

object LoadingResource : Resource<Nothing>()

class SuccessResource<T>(val data: T) : Resource<T>()

class ErrorResource(val error: Throwable?) : Resource<Nothing>()
