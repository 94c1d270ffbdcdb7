/*
 * Stand-in for the chat-completions endpoint that AiWriter posts to (an OpenAI-compatible
 * "/chat/completions" API). There is no AI here: it checks the Bearer key, reads the request's
 * messages and answers with a short reply built from the user message's first line, in the same
 * reply shape (choices[0].message.content), or with an error body and status as the API does.
 */
package standin

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.json.JSONArray
import org.json.JSONObject

class ChatCompletionsServer(private val key: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    /** The URL to point AiWriter's endpoint setting at. */
    val url get() = "http://127.0.0.1:${server.address.port}/openai/v1/chat/completions"

    fun start(): ChatCompletionsServer {
        server.createContext("/openai/v1/chat/completions") { ex ->
            val request = JSONObject(ex.requestBody.readBytes().decodeToString())
            val (code, body) = when {
                ex.requestHeaders.getFirst("Authorization") != "Bearer $key" ->
                    401 to error("Invalid API Key")
                !request.has("model") -> 400 to error("model is required")
                else -> 200 to reply(request)
            }
            val bytes = body.toString().toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
        return this
    }

    fun stop() = server.stop(0)

    /** The user message's first line, after its label if it has one, as the assistant's reply. */
    private fun reply(request: JSONObject): JSONObject {
        val messages = request.getJSONArray("messages")
        val user = (0 until messages.length()).map { messages.getJSONObject(it) }.last { it.optString("role") == "user" }
        val line = user.optString("content").lineSequence().first()
        val text = line.substringAfter(": ").trim()
        return JSONObject().put("model", request.getString("model")).put("choices", JSONArray().put(JSONObject()
            .put("index", 0).put("finish_reason", "stop")
            .put("message", JSONObject().put("role", "assistant").put("content", text))))
    }

    private fun error(message: String) = JSONObject().put("error", JSONObject().put("message", message))
}
