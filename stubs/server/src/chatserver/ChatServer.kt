// Replaces the live-chat server the app talks to, which can't be had: a small working server with
// in-memory state loaded from stubs/server/data.json. One port serves the socket.io events (path
// /dc/socket-connect/io/socket.io, and the default /socket.io with namespace /dc/socket-connect that
// SocketService uses), the REST API under /api/v1 (Rest.kt) and the uploaded chat images.
// Agents are known by the handshake's agent_id (or joinAgentsRoom); visitors connect with
// visitor_id and act through the events at the end of this file.
package chatserver

import com.corundumstudio.socketio.AckRequest
import com.corundumstudio.socketio.Configuration
import com.corundumstudio.socketio.SocketIOChannelInitializer
import com.corundumstudio.socketio.SocketIOClient
import com.corundumstudio.socketio.SocketIONamespace
import com.corundumstudio.socketio.SocketIOServer
import com.corundumstudio.socketio.Transport
import com.corundumstudio.socketio.protocol.JacksonJsonSupport
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.ObjectMapper
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.channel.ChannelPipeline
import io.netty.handler.codec.http.FullHttpRequest
import java.io.File
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

typealias Json = MutableMap<String, Any?>

@Suppress("UNCHECKED_CAST")
class ChatServer(private val dataFile: File = File("stubs/server/data.json"), port: Int = 0) {
    val port: Int = if (port != 0) port else ServerSocket(0).use { it.localPort }
    val url = "http://127.0.0.1:${this.port}"
    val mapper = ObjectMapper()
    private val timer = Executors.newSingleThreadScheduledExecutor { Thread(it, "chat-server-timer").apply { isDaemon = true } }
    private lateinit var io: SocketIOServer

    // the state, reloaded by reset()
    lateinit var company: Json
    lateinit var agents: MutableList<Json>
    lateinit var visitors: MutableList<Json>
    lateinit var canned: MutableList<Json>
    lateinit var blocked: MutableList<Json>
    lateinit var offline: MutableList<Json>
    lateinit var chats: MutableList<Json>
    lateinit var config: MutableList<Json>
    val uploads = HashMap<String, ByteArray>()
    var maxWaitSeconds = 120L
    val tokens = HashMap<String, String>()          // token -> agent id
    val otps = HashMap<String, Array<String>>()     // agent email -> [code, token, agent id]
    val resets = HashMap<String, String>()          // reset token -> agent id
    /** Every mail the server "sends" (codes, transcripts, offline replies), newest last. */
    val outbox = ArrayList<Json>()
    private val agentClients = HashMap<String, MutableSet<SocketIOClient>>()
    private val visitorClients = HashMap<String, SocketIOClient>()

    fun start(): ChatServer {
        reset()
        val conf = Configuration()
        conf.hostname = "127.0.0.1"
        conf.port = port
        conf.context = CONTEXT
        conf.isAllowCustomRequests = true
        conf.maxFramePayloadLength = 20 * 1024 * 1024
        conf.maxHttpContentLength = 20 * 1024 * 1024
        // long polling only: under load, events sent while a client upgrades to websocket got lost
        conf.setTransports(Transport.POLLING)
        // keep the nulls: the app reads a missing deliveredAt / readAt as delivered / read
        conf.jsonSupport = object : JacksonJsonSupport() {
            override fun init(objectMapper: ObjectMapper) {
                super.init(objectMapper)
                objectMapper.setSerializationInclusion(JsonInclude.Include.ALWAYS)
            }
        }
        io = SocketIOServer(conf)
        val rest = Rest(this)
        io.setPipelineFactory(object : SocketIOChannelInitializer() {
            override fun addSocketioHandlers(pipeline: ChannelPipeline) {
                super.addSocketioHandlers(pipeline)
                pipeline.addAfter(HTTP_AGGREGATOR, "defaultPath", DefaultPathRewriter())
                pipeline.addBefore(WRONG_URL_HANDLER, "rest", rest)
            }
        })
        register(io.addNamespace(""))
        register(io.addNamespace("/dc/socket-connect"))
        io.start()
        log("chat server on $url")
        return this
    }

    fun stop() {
        io.stop()
        timer.shutdownNow()
    }

    /** Back to the data file's state, with every client dropped. */
    @Synchronized
    fun reset() {
        if (::io.isInitialized) io.allClients.toList().forEach { it.disconnect() }
        agentClients.clear(); visitorClients.clear(); tokens.clear(); otps.clear(); resets.clear(); outbox.clear(); uploads.clear()
        val data = mapper.readValue(dataFile, Map::class.java) as Json
        company = data["company"] as Json
        agents = data["agents"] as MutableList<Json>
        visitors = data["visitors"] as MutableList<Json>
        canned = data["canned"] as MutableList<Json>
        blocked = data["blocked"] as MutableList<Json>
        offline = data["offline"] as MutableList<Json>
        chats = data["chats"] as MutableList<Json>
        config = data["config"] as MutableList<Json>
        maxWaitSeconds = (data["maxWaitSeconds"] as Number).toLong()
        (data["uploads"] as Map<String, String>).forEach { (name, b64) -> uploads[name] = Base64.getDecoder().decode(b64) }
        for (v in visitors) {
            v["status"] = 0
            v["isActiveChangeAt"] = time(System.currentTimeMillis() - ((v["onlineMinutes"] as Number?)?.toLong() ?: 0) * 60000)
            if (v["online"] == true) session(v)
        }
    }

    // ---------------------------------------------------------------- state helpers

    fun agent(id: Any?) = agents.firstOrNull { it["_id"] == id }
    fun visitor(id: Any?) = visitors.firstOrNull { it["_id"] == id }
    fun chat(id: Any?) = chats.firstOrNull { it["_id"] == id }
    fun publicAgent(a: Json): Json = LinkedHashMap(a).apply { remove("password") }
    fun messages(chat: Json) = chat.getOrPut("messages") { ArrayList<Json>() } as MutableList<Json>

    /** The visitor's current chat session, a new one when there is none or it is over. */
    fun session(v: Json): Json {
        val current = chat(v["visitor_message_id"])
        if (current != null && current["status"] in listOf("browsing", "queued", "chatting")) return current
        val c: Json = linkedMapOf("_id" to newId("m"), "visitor_id" to v["_id"], "agent_id" to null, "status" to "browsing",
            "visitor_subject" to v["visitor_subject"], "createdAt" to now(), "transferLog" to "")
        chats.add(c)
        v["visitor_message_id"] = c["_id"]
        return c
    }

    /** A visitor as the app's DrdshUser reads it. */
    fun visitorUser(v: Json): Json {
        val u: Json = LinkedHashMap(v)
        u.remove("online"); u.remove("onlineMinutes")
        u["company_id"] = company["_id"]
        u["vd"] = mapOf("_id" to v["_id"])
        val c = chat(v["visitor_message_id"])
        if (c != null) {
            u["agent_id"] = c["agent_id"] ?: ""
            u["agent_name"] = agent(c["agent_id"])?.get("name") ?: ""
            u["chatStartedAt"] = c["chatStartedAt"] ?: ""
            u["transferLog"] = c["transferLog"] ?: ""
            u["message"] = messages(c).lastOrNull()?.get("message") ?: ""
        }
        return u
    }

    /** A chat message as the socket events carry it: agent and visitor as objects. */
    fun socketMessage(chat: Json, m: Json): Json {
        val out: Json = linkedMapOf("is_attachment" to "0", "attachment_file" to "", "file_type" to "null", "is_gif" to 0,
            "isHTML" to false, "isSystem" to false, "isWelcome" to false, "isDeleted" to "false", "isArchive" to "false",
            "deliveredAt" to null, "readAt" to null, "updatedAt" to m["createdAt"])
        out.putAll(m)
        out["company_id"] = company["_id"]
        out["visitor_message_id"] = chat["_id"]
        out["agent_id"] = agent(chat["agent_id"])?.let { publicAgent(it) } ?: linkedMapOf<String, Any?>()
        out["visitor_id"] = visitor(chat["visitor_id"])?.let { visitorUser(it) } ?: linkedMapOf<String, Any?>()
        return out
    }

    fun addMessage(chat: Json, sendBy: String, text: String, extra: Map<String, Any?> = emptyMap()): Json {
        val m: Json = linkedMapOf("_id" to newId("msg"), "send_by" to sendBy, "message" to text, "createdAt" to now(),
            "deliveredAt" to null, "readAt" to null)
        m.putAll(extra)
        messages(chat).add(m)
        return m
    }

    fun endChat(chat: Json) {
        chat["status"] = "ended"
        chat["chatEndAt"] = now()
        visitor(chat["visitor_id"])?.let { it["status"] = 0 }
    }

    fun chatsOf(agentId: Any?) = chats.filter { it["agent_id"] == agentId && it["status"] == "chatting" }
    fun onlineAgentIds() = agentClients.filter { it.value.isNotEmpty() }.keys

    fun toAgent(agentId: Any?, event: String, vararg data: Any?) {
        agentClients[agentId]?.toList()?.forEach { it.sendEvent(event, *data) }
    }

    fun toAgents(event: String, data: Any?, onlyAvailable: Boolean = false) {
        for (id in onlineAgentIds().toList()) {
            if (!onlyAvailable || (agent(id)?.get("agent_status") as Number?)?.toInt() == 0) toAgent(id, event, data)
        }
    }

    fun toVisitor(visitorId: Any?, event: String, data: Any?) {
        visitorClients[visitorId]?.sendEvent(event, data)
    }

    fun sendMail(kind: String, to: Any?, body: String, extra: Map<String, Any?> = emptyMap()) {
        outbox.add(linkedMapOf<String, Any?>("type" to kind, "to" to to, "body" to body).apply { putAll(extra) })
        log("mail ($kind) to $to: $body")
    }

    fun isBlocked(ip: Any?) = blocked.any { it["ip_address"] == ip }

    // ---------------------------------------------------------------- socket events

    private fun register(ns: SocketIONamespace) {
        ns.addConnectListener { client -> locked { connected(client) } }
        ns.addDisconnectListener { client -> locked { disconnected(client) } }
        fun on(event: String, handler: (SocketIOClient, Json, AckRequest) -> Unit) =
            ns.addEventListener(event, Map::class.java) { client, data, ack ->
                if (VERBOSE) log("<- $event ${client.get<String>("agent") ?: client.get<String>("visitor")} $data")
                locked { handler(client, (data as Json?) ?: linkedMapOf(), ack) }
            }

        // from the agents' app
        on("joinAgentsRoom") { client, data, ack ->
            joinAgent(client, data["id"] as String?)
            ack.reply(data["id"])
        }
        on("getAppConfig") { _, _, ack -> ack.reply("200", config) }
        on("visitorsListings") { _, _, ack -> ack.reply(null, visitors.filter { it["online"] == true }.map { visitorUser(it) }) }
        on("visitorChattingQueueListings") { _, _, ack ->
            ack.reply(null, chats.filter { it["status"] == "queued" }.mapNotNull { visitor(it["visitor_id"]) }.map { visitorUser(it) })
        }
        on("getConnectedWithAgentVisitors") { client, data, ack ->
            ack.reply(chatsOf(data["agent_id"] ?: client.get("agent")).mapNotNull { visitor(it["visitor_id"]) }.map { visitorUser(it) })
        }
        on("visitorLoadChatHistory") { _, data, ack ->
            val c = chat(data["mid"])
            ack.reply(if (c == null) emptyList() else messages(c).map { socketMessage(c, it) })
        }
        on("acceptVisitorChatRequest") { client, data, ack -> acceptRequest(client, data, ack) }
        on("sendAgentMessage") { _, data, ack -> agentMessage(data, ack) }
        on("isDelivered") { _, data, ack -> visitorMessageSeen(data["_id"], "deliveredAt", "messageDelivered"); ack.reply("ok") }
        on("isRead") { _, data, ack -> visitorMessageSeen(data["_id"], "readAt", "messageRead"); ack.reply("ok") }
        on("agentTyping") { _, data, ack -> toVisitor(data["vid"], "agentTyping", data); ack.reply("ok") }
        on("emailChatTranscript") { _, data, ack ->
            val c = chat(data["mid"])
            if (c != null) {
                val v = visitor(c["visitor_id"])
                val lines = messages(c).joinToString("\n") {
                    (if (it["send_by"] == "1") agent(c["agent_id"])?.get("name") else v?.get("name")).toString() + ": " + it["message"]
                }
                sendMail("transcript", data["email"], lines, mapOf("chat" to c["_id"]))
            }
            ack.reply("ok")
        }
        on("onlineAgentListings") { _, _, ack ->
            ack.reply(null, onlineAgentIds().mapNotNull { agent(it) }.filter { (it["agent_status"] as Number).toInt() == 0 }.map {
                linkedMapOf("id" to it["_id"], "socketId" to agentClients[it["_id"]]!!.first().sessionId.toString(),
                    "account_id" to it["account_id"], "company_id" to it["company_id"], "image" to it["image"], "name" to it["name"],
                    "agent_status" to it["agent_status"], "account_type" to it["account_type"], "auto_accept" to it["auto_accept"],
                    "max_number_of_chats" to it["max_number_of_chats"])
            })
        }
        on("transferVisitorToOther") { _, data, ack ->
            val c = chatsOf(data["agent_id"]).firstOrNull { it["visitor_id"] == data["vid"] }
            val to = agent(data["new_agent_id"])
            if (c == null || to == null) return@on ack.reply("Failed")
            val from = agent(c["agent_id"])!!
            c["agent_id"] = to["_id"]
            c["transferLog"] = "${from["name"]} -> ${to["name"]}"
            ack.reply("Success")
            toAgent(to["_id"], "buildConversationUI", visitorUser(visitor(c["visitor_id"])!!))
            toAgent(from["_id"], "connectedWithAgentVisitors", chatsOf(from["_id"]).mapNotNull { visitor(it["visitor_id"]) }.map { visitorUser(it) })
            toVisitor(c["visitor_id"], "chatTransferred", mapOf("agent_name" to to["name"]))
        }
        on("agentEndChatSession") { _, data, ack ->
            val c = chatsOf(data["agent_id"]).firstOrNull { it["visitor_id"] == data["vid"] }
            if (c != null) {
                endChat(c)
                toVisitor(c["visitor_id"], "chatEnded", mapOf("by" to "agent"))
                toAgent(data["agent_id"], "connectedWithAgentVisitors", chatsOf(data["agent_id"]).mapNotNull { visitor(it["visitor_id"]) }.map { visitorUser(it) })
            }
            ack.reply("ok")
        }
        on("inviteVisitor") { _, data, ack ->
            val v = visitor(data["vid"])
            val a = agent(data["agent_id"])
            if (v == null || a == null || v["online"] != true) return@on ack.reply()
            val c = session(v)
            if (c["status"] != "browsing") return@on ack.reply()
            c["status"] = "chatting"; c["agent_id"] = a["_id"]; c["invitedAt"] = now(); c["chatStartedAt"] = now()
            v["status"] = 2
            addMessage(c, "1", data["greeting_message"]?.toString() ?: "")
            ack.reply(mapOf("success" to true, "visitor_message_id" to c["_id"]))
            toVisitor(v["_id"], "invited", mapOf("agent_name" to a["name"], "message" to data["greeting_message"]))
            toAgent(a["_id"], "buildConversationUI", visitorUser(v))
        }

        // from the visitors (tests act as visitors with the same socket.io client)
        on("requestChat") { client, data, _ ->
            val v = visitor(client.get<String>("visitor")) ?: return@on
            if (isBlocked(v["ip_address"])) return@on client.sendEvent("blocked", mapOf("ip_address" to v["ip_address"]))
            val c = session(v)
            if (c["status"] != "browsing") return@on
            data["subject"]?.let { v["visitor_subject"] = it; c["visitor_subject"] = it }
            c["status"] = "queued"; c["createdAt"] = now()
            v["status"] = 1
            toAgents("newChatRequest", visitorUser(v), onlyAvailable = true)
            timer.schedule({ locked { maxWaitExceeded(c) } }, maxWaitSeconds, TimeUnit.SECONDS)
        }
        on("leaveQueue") { client, _, _ ->
            val v = visitor(client.get<String>("visitor")) ?: return@on
            val c = chat(v["visitor_message_id"])
            if (c?.get("status") == "queued") leftQueue(v, c)
        }
        on("sendMessage") { client, data, _ ->
            val v = visitor(client.get<String>("visitor")) ?: return@on
            val c = chat(v["visitor_message_id"])?.takeIf { it["status"] == "chatting" } ?: return@on
            val m = addMessage(c, "2", data["message"]?.toString() ?: "")
            toAgent(c["agent_id"], "visitorSendNewMessage", socketMessage(c, m))
            client.sendEvent("messageSaved", m)
        }
        on("typing") { client, data, _ ->
            val v = visitor(client.get<String>("visitor")) ?: return@on
            val c = chat(v["visitor_message_id"])?.takeIf { it["status"] == "chatting" } ?: return@on
            toAgent(c["agent_id"], "visitorTypingListener", linkedMapOf("_id" to v["_id"], "message" to (data["message"] ?: ""),
                "typingText" to (data["typingText"] ?: ""), "stop" to (data["stop"] == true)))
        }
        on("delivered") { client, data, _ -> agentMessageSeen(client, data["_id"], "deliveredAt", "isDeliveredListener") }
        on("read") { client, data, _ -> agentMessageSeen(client, data["_id"], "readAt", "isReadListener") }
        on("endChat") { client, _, _ ->
            val v = visitor(client.get<String>("visitor")) ?: return@on
            val c = chat(v["visitor_message_id"])?.takeIf { it["status"] == "chatting" } ?: return@on
            endChat(c)
            toAgent(c["agent_id"], "chatSessionTerminatedWithAgent", mapOf("vid" to v["_id"]))
        }
    }

    private fun connected(client: SocketIOClient) {
        client.handshakeData.getSingleUrlParam("agent_id")?.let { joinAgent(client, it) }
        val v = visitor(client.handshakeData.getSingleUrlParam("visitor_id")) ?: return
        client.set("visitor", v["_id"])
        visitorClients[v["_id"] as String] = client
        v["online"] = true
        v["isActiveChangeAt"] = now()
        v["status"] = 0
        session(v)
        toAgents("visitorArrivedOnline", visitorUser(v))
    }

    private fun joinAgent(client: SocketIOClient, agentId: String?) {
        val a = agent(agentId) ?: return
        client.set("agent", a["_id"])
        agentClients.getOrPut(a["_id"] as String) { HashSet() }.add(client)
    }

    private fun disconnected(client: SocketIOClient) {
        client.get<String>("agent")?.let { agentClients[it]?.remove(client) }
        val vid = client.get<String>("visitor") ?: return
        if (visitorClients[vid] != client) return
        visitorClients.remove(vid)
        val v = visitor(vid) ?: return
        v["online"] = false
        v["isActiveChangeAt"] = now()
        val c = chat(v["visitor_message_id"])
        when (c?.get("status")) {
            "queued" -> leftQueue(v, c)
            "chatting" -> { endChat(c); toAgent(c["agent_id"], "chatSessionTerminatedWithAgent", mapOf("vid" to vid)) }
        }
        toAgents("visitorGoesOffline", linkedMapOf("_id" to vid, "vd" to mapOf("_id" to vid)))
    }

    private fun leftQueue(v: Json, c: Json) {
        c["status"] = "left"
        v["status"] = 0
        toAgents("visitorChattingQueueLeft", mapOf("dc_vid" to v["_id"]))
    }

    private fun maxWaitExceeded(c: Json) {
        if (c["status"] != "queued") return
        val v = visitor(c["visitor_id"]) ?: return
        c["status"] = "missed"
        v["status"] = 0
        toAgents("maxWaitTimeExceeded", visitorUser(v))
        toVisitor(v["_id"], "maxWaitTimeExceeded", mapOf("visitor_message_id" to c["_id"]))
    }

    private fun acceptRequest(client: SocketIOClient, data: Json, ack: AckRequest) {
        val c = chat(data["mid"])
        val a = agent(data["agent_id"] ?: client.get("agent"))
        if (c == null || a == null || c["status"] != "queued") return ack.reply("404", "request_not_found_in_queue")
        c["status"] = "chatting"; c["agent_id"] = a["_id"]; c["chatStartedAt"] = now()
        val v = visitor(c["visitor_id"])!!
        v["status"] = 2
        data["greeting_message"]?.toString()?.takeIf { it.isNotEmpty() }?.let { addMessage(c, "1", it) }
        ack.reply("200", visitorUser(v))
        toAgents("visitorConnectedWithAgent", visitorUser(v))
        toVisitor(v["_id"], "chatAccepted", mapOf("agent_name" to a["name"], "visitor_message_id" to c["_id"]))
    }

    private fun agentMessage(data: Json, ack: AckRequest) {
        val c = chat(data["dc_mid"])?.takeIf { it["visitor_id"] == data["dc_vid"] }
            ?: visitor(data["dc_vid"])?.let { chat(it["visitor_message_id"]) }
            ?: return ack.reply()
        val extra: Json = linkedMapOf("is_attachment" to (data["is_attachment"] ?: "0"), "file_type" to (data["file_type"] ?: "null"))
        val base64 = data["attachment_file"]?.toString().orEmpty()
        if (extra["is_attachment"] == "1" && base64.isNotEmpty()) {
            val name = newId("img") + ".png"
            uploads[name] = Base64.getMimeDecoder().decode(base64.replace(Regex("\\s"), ""))
            extra["attachment_file"] = name
        }
        val m = addMessage(c, "1", data["message"]?.toString() ?: "", extra)
        val out = socketMessage(c, m)
        ack.reply(out)
        toVisitor(c["visitor_id"], "newAgentMessage", out)
    }

    /** The agent saw a visitor's message: the visitor is told. */
    private fun visitorMessageSeen(id: Any?, field: String, event: String) {
        for (c in chats) for (m in messages(c)) if (m["_id"] == id && m["send_by"] == "2") {
            if (m[field] == null) m[field] = now()
            if (field == "readAt" && m["deliveredAt"] == null) m["deliveredAt"] = m[field]
            toVisitor(c["visitor_id"], event, mapOf("_id" to id, field to m[field]))
        }
    }

    /** The visitor saw an agent's message: the agent's ticks change. */
    private fun agentMessageSeen(client: SocketIOClient, id: Any?, field: String, event: String) {
        val v = visitor(client.get<String>("visitor")) ?: return
        val c = chat(v["visitor_message_id"]) ?: return
        val m = messages(c).firstOrNull { it["_id"] == id && it["send_by"] == "1" } ?: return
        if (m[field] == null) m[field] = now()
        toAgent(c["agent_id"], event, linkedMapOf("_id" to id, "visitor_id" to v["_id"], "message" to m["message"], field to m[field]))
    }

    fun <T> locked(block: () -> T): T = synchronized(this) { block() }

    /** Acks with these arguments (a list stays one argument). */
    private fun AckRequest.reply(vararg args: Any?) = sendAckData(args.toList())

    /** SocketService's socket uses the default /socket.io path: served like the app's own path. */
    private class DefaultPathRewriter : ChannelInboundHandlerAdapter() {
        override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
            if (msg is FullHttpRequest && msg.uri().startsWith("/socket.io/")) msg.setUri(CONTEXT + msg.uri().removePrefix("/socket.io"))
            ctx.fireChannelRead(msg)
        }
    }

    companion object {
        const val CONTEXT = "/dc/socket-connect/io/socket.io"
        private val VERBOSE = System.getProperty("chatserver.verbose") != null
        private var counter = 0
        private val format = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH).apply { timeZone = TimeZone.getTimeZone("UTC") }

        fun time(millis: Long): String = synchronized(format) { format.format(Date(millis)) }
        fun now() = time(System.currentTimeMillis())
        fun parse(value: Any?): Long? = try { synchronized(format) { format.parse(value.toString()).time } } catch (e: Exception) { null }
        @Synchronized fun newId(prefix: String) = prefix + (++counter) + UUID.randomUUID().toString().take(6)
        fun log(line: String) = println("[chat-server] $line")

        /** Starts the server by itself: ChatServer [port] [data file]. */
        @JvmStatic
        fun main(args: Array<String>) {
            val server = ChatServer(File(args.getOrElse(1) { "stubs/server/data.json" }), args.getOrNull(0)?.toInt() ?: 8090).start()
            log("point the app at it with -D${"drdsh.server"}=${server.url}")
            Thread.currentThread().join()
        }
    }
}
