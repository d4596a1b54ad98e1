package ralbenor.com.au.ralbenor.util

import android.graphics.BitmapFactory
import android.widget.ImageView
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ralbenor.com.au.ralbenor.R

private val imageClient by lazy { OkHttpClient() }

/**
 * Shows the placeholder, then the image fetched from the url off the main thread. A view rebound to
 * another url meanwhile keeps the newer image.
 */
fun ImageView.loadImage(url: String?) {
    setImageResource(R.drawable.image_placeholder)
    tag = url
    val httpUrl = url?.toHttpUrlOrNull() ?: return
    imageClient.newCall(Request.Builder().url(httpUrl).build()).enqueue(object : Callback {
        override fun onFailure(call: Call, e: IOException) {}

        override fun onResponse(call: Call, response: Response) {
            val bytes = response.use { if (it.isSuccessful) it.body?.bytes() else null } ?: return
            val bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: return
            post { if (tag == url) setImageBitmap(bitmap) }
        }
    })
}
