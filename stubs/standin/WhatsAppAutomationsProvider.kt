/*
 * Stand-in for the SMS app's WhatsApp automations provider (authority
 * co.veldatec.qsms.whatsapp-automations) that CatalogueActions calls. There is no WhatsApp here:
 * it stands for a linked, online account, keeps a chat for each JID it is sent to with the last
 * text, and answers sendText, listChats and getStatus with a JSON string under "result".
 */
package standin

import android.os.Bundle
import org.json.JSONArray
import org.json.JSONObject

class WhatsAppAutomationsProvider : CallOnlyProvider() {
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
}
