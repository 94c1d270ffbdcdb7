/*
 * Stand-in for the SMS app's WhatsApp automations provider (authority
 * co.veldatec.qsms.whatsapp-automations) that CatalogueActions calls. There is no WhatsApp here:
 * it stands for a linked, online account, keeps a chat for each JID it is sent to with the last
 * text, and answers sendText, listChats and getStatus with a JSON string under "result".
 */
package standin

import android.content.ContentProvider
import android.content.ContentValues
import android.net.Uri
import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class WhatsAppAutomationsProvider : ContentProvider() {
    private val chats = LinkedHashMap<String, JSONObject>()

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle {
        val result = when (method) {
            "sendText" -> {
                val to = extras?.getString("to") ?: arg.orEmpty()
                val text = extras?.getString("text").orEmpty()
                if (!to.contains('@') || text.isBlank()) JSONObject().put("error", "send_failed")
                else {
                    chats[to] = JSONObject().put("jid", to).put("name", to.substringBefore('@'))
                        .put("group", to.endsWith("@g.us")).put("lastMessage", text)
                    JSONObject().put("ok", true).put("to", to)
                }
            }
            "listChats" -> JSONObject().put("linked", true).put("chats", JSONArray(chats.values))
            "getStatus" -> JSONObject().put("linked", true).put("connected", true)
            else -> JSONObject().put("error", "Unknown method: $method")
        }
        return Bundle().apply { putString("result", result.toString()) }
    }

    override fun onCreate() = true
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?) = null
    override fun getType(uri: Uri) = null
    override fun insert(uri: Uri, values: ContentValues?) = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0
}
