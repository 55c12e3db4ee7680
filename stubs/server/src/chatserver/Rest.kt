// The REST half of the chat server replacement (see ChatServer.kt): every call is a POST of a JSON
// body under /api/v1, answered with {"data": ...}; errors are non-2xx replies with a "message".
// The token from login comes back in the Authorization header. GET /uploads/m/<file> serves the
// chat images.
package chatserver

import io.netty.buffer.Unpooled
import io.netty.channel.ChannelFutureListener
import io.netty.channel.ChannelHandler
import io.netty.channel.ChannelHandlerContext
import io.netty.channel.ChannelInboundHandlerAdapter
import io.netty.handler.codec.http.DefaultFullHttpResponse
import io.netty.handler.codec.http.FullHttpRequest
import io.netty.handler.codec.http.HttpHeaderNames
import io.netty.handler.codec.http.HttpResponseStatus
import io.netty.handler.codec.http.HttpVersion
import io.netty.handler.codec.http.QueryStringDecoder
import java.nio.charset.StandardCharsets
import java.util.UUID

@ChannelHandler.Sharable
@Suppress("UNCHECKED_CAST")
class Rest(private val s: ChatServer) : ChannelInboundHandlerAdapter() {

    class Failure(val status: Int, message: String) : Exception(message)

    override fun channelRead(ctx: ChannelHandlerContext, msg: Any) {
        if (msg !is FullHttpRequest) {
            ctx.fireChannelRead(msg)
            return
        }
        val path = QueryStringDecoder(msg.uri()).path()
        try {
            when {
                path.startsWith("/api/v1/") -> {
                    val body = msg.content().toString(StandardCharsets.UTF_8)
                    val data = if (body.isBlank()) linkedMapOf() else s.mapper.readValue(body, Map::class.java) as Json
                    val token = msg.headers().get("Authorization")?.removePrefix("Bearer ")
                    val (status, reply) = try {
                        200 to s.locked { handle(path.removePrefix("/api/v1/"), data, token) }
                    } catch (e: Failure) {
                        e.status to mapOf("message" to e.message)
                    }
                    respond(ctx, status, "application/json", s.mapper.writeValueAsBytes(reply))
                }
                path.startsWith("/uploads/") -> {
                    val file = s.locked { s.uploads[path.substringAfterLast('/')] }
                    if (file == null) respond(ctx, 404, "text/plain", "no such file".toByteArray())
                    else respond(ctx, 200, "image/png", file)
                }
                else -> ctx.fireChannelRead(msg)
            }
        } finally {
            if (path.startsWith("/api/v1/") || path.startsWith("/uploads/")) msg.release()
        }
    }

    private fun respond(ctx: ChannelHandlerContext, status: Int, type: String, bytes: ByteArray) {
        val res = DefaultFullHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.valueOf(status), Unpooled.wrappedBuffer(bytes))
        res.headers().set(HttpHeaderNames.CONTENT_TYPE, type)
        res.headers().set(HttpHeaderNames.CONTENT_LENGTH, bytes.size)
        res.headers().set(HttpHeaderNames.CONNECTION, "close")
        ctx.writeAndFlush(res).addListener(ChannelFutureListener.CLOSE)
    }

    private fun str(data: Json, key: String) = data[key]?.toString()?.trim().orEmpty()

    private fun int(data: Json, key: String) = str(data, key).toIntOrNull() ?: throw Failure(400, "$key must be a number")

    private fun page(data: Json, list: List<Json>, size: Int): List<Json> {
        val per = str(data, "perPage").toIntOrNull() ?: size
        val page = str(data, "page").toIntOrNull() ?: 0
        return list.drop(page * per).take(per)
    }

    private fun handle(call: String, data: Json, token: String?): Any {
        when (call) {
            "agent/login" -> {
                val a = s.agents.firstOrNull { it["username"] == str(data, "username") && it["password"] == data["password"] }
                    ?: throw Failure(401, "Wrong user name or password")
                // the same agent logging in elsewhere ends the session it had
                s.toAgent(a["_id"], "logoutAgentSessionEvent", mapOf("reason" to "logged in elsewhere"))
                val t = UUID.randomUUID().toString()
                s.tokens[t] = a["_id"] as String
                return mapOf("data" to mapOf("token" to t, "data" to s.publicAgent(a)))
            }
            "forgot/password" -> {
                val a = s.agents.firstOrNull { it["username"] == str(data, "username") } ?: throw Failure(404, "No agent has this user name")
                return mapOf("data" to mapOf("token" to sendCode(a), "email" to a["email"]))
            }
            "resend/otp" -> {
                val a = s.agents.firstOrNull { it["email"] == str(data, "username") } ?: throw Failure(404, "No agent has this email")
                return mapOf("data" to mapOf("token" to sendCode(a)))
            }
            "forgot/password/verify/otp" -> {
                val pending = s.otps[str(data, "username")]
                if (pending == null || pending[1] != str(data, "token") || pending[0] != str(data, "otp")) throw Failure(400, "Wrong or expired code")
                s.otps.remove(str(data, "username"))
                val reset = UUID.randomUUID().toString()
                s.resets[reset] = pending[2]
                return mapOf("data" to mapOf("token" to reset, "id" to pending[2]))
            }
            "update/new/password" -> {
                if (s.resets[str(data, "token")] != str(data, "id")) throw Failure(400, "This reset link is no longer valid")
                val password = data["password"]?.toString().orEmpty()
                if (password.length < 8) throw Failure(400, "The password is too short")
                s.resets.remove(str(data, "token"))
                s.agent(str(data, "id"))!!["password"] = password
                return mapOf("data" to mapOf<String, Any>())
            }
        }
        val agent = s.agent(s.tokens[token]) ?: throw Failure(401, "Please log in again")
        when (call) {
            "agent/logout" -> {
                s.tokens.remove(token)
                return mapOf("data" to mapOf<String, Any>())
            }
            "my/settings" -> return mapOf("data" to s.publicAgent(agent))
            "update/settings" -> {
                val email = str(data, "email")
                if (email.isEmpty() || str(data, "greeting_message").isEmpty()) throw Failure(400, "Email and greeting message are required")
                val ints = listOf("disable_audio_alert", "disable_notification_message", "chat_request_notification_interval",
                    "chat_request_notification_repeat", "invitation_waiting_time", "auto_accept").associateWith { int(data, it) }
                agent["email"] = email
                agent["greeting_message"] = str(data, "greeting_message")
                agent.putAll(ints)
                return mapOf("data" to s.publicAgent(agent))
            }
            "change/agent/status" -> {
                val status = int(data, "agent_status")
                if (status !in 0..3) throw Failure(400, "Unknown status")
                agent["agent_status"] = status
                return mapOf("data" to s.publicAgent(agent))
            }
            "canned/listings" -> return mapOf("data" to page(data, s.canned, 10))
            "create/canned" -> {
                if (str(data, "title").isEmpty() || str(data, "description").isEmpty()) throw Failure(400, "Title and description are required")
                val item: Json = linkedMapOf("_id" to ChatServer.newId("cm"), "title" to str(data, "title"), "description" to str(data, "description"))
                s.canned.add(0, item)
                return mapOf("data" to item)
            }
            "blocked/ip/listings" -> return mapOf("data" to s.blocked)
            "block/ip" -> {
                val ip = str(data, "ip_address")
                if (ip.isEmpty() || str(data, "comment").isEmpty()) throw Failure(400, "IP address and comment are required")
                val item: Json = linkedMapOf("_id" to ChatServer.newId("b"), "ip_address" to ip, "comment" to str(data, "comment"),
                    "createdAt" to ChatServer.now(), "company_id" to agent["company_id"], "agent_id" to agent["_id"])
                s.blocked.add(item)
                // a waiting request from that IP is dropped
                for (c in s.chats.filter { it["status"] == "queued" }) {
                    val v = s.visitor(c["visitor_id"]) ?: continue
                    if (v["ip_address"] == ip) {
                        c["status"] = "blocked"; v["status"] = 0
                        s.toAgents("visitorChattingQueueLeft", mapOf("dc_vid" to v["_id"]))
                        s.toVisitor(v["_id"], "blocked", mapOf("ip_address" to ip))
                    }
                }
                return mapOf("data" to item)
            }
            "unblock/ip" -> {
                if (!s.blocked.removeIf { it["_id"] == str(data, "id") }) throw Failure(404, "Not blocked")
                return mapOf("data" to mapOf<String, Any>())
            }
            "offline/message/listings" -> return mapOf("data" to page(data, s.offline, 20))
            "send/offline/message/reply" -> {
                val message = s.offline.firstOrNull { it["_id"] == str(data, "id") } ?: throw Failure(404, "No such message")
                if (str(data, "message").isEmpty()) throw Failure(400, "The reply is empty")
                s.offline.remove(message)
                s.sendMail("offline reply", message["email"], str(data, "message"), mapOf("offline_id" to message["_id"], "agent_id" to agent["_id"]))
                return mapOf("data" to mapOf<String, Any>())
            }
            "visitor/listings" -> {
                val list = s.visitors.filter { v ->
                    listOf("name", "email", "mobile").all { v[it].toString().contains(str(data, it), ignoreCase = true) } &&
                        (str(data, "startAt").isEmpty() || v["createdAt"].toString().take(10) >= str(data, "startAt")) &&
                        (str(data, "endAt").isEmpty() || v["createdAt"].toString().take(10) <= str(data, "endAt"))
                }.sortedByDescending { it["createdAt"].toString() }.map {
                    linkedMapOf("_id" to it["_id"], "name" to it["name"], "ip_address" to it["ip_address"], "mobile" to it["mobile"],
                        "email" to it["email"], "createdAt" to it["createdAt"], "country" to it["country"])
                }
                return mapOf("data" to page(data, list, 20))
            }
            "visitor/details" -> {
                val v = s.visitor(str(data, "visitor_id")) ?: throw Failure(404, "No such visitor")
                val last = s.chats.filter { it["visitor_id"] == v["_id"] && it["chatStartedAt"] != null }.maxByOrNull { it["chatStartedAt"].toString() }
                val out: Json = LinkedHashMap(v)
                out.remove("online"); out.remove("onlineMinutes")
                out["chatStartedAt"] = last?.get("chatStartedAt")
                out["chatEndAt"] = last?.get("chatEndAt")
                return mapOf("data" to out)
            }
            "visitor/message/listings" -> {
                val v = s.visitor(str(data, "visitor_id")) ?: throw Failure(404, "No such visitor")
                val list = s.chats.filter { it["visitor_id"] == v["_id"] && it["chatStartedAt"] != null }
                    .sortedByDescending { it["chatStartedAt"].toString() }.map { chatRecord(v, it) }
                return mapOf("data" to page(data, list, 20))
            }
            "visitor/message/chat-history" -> {
                val c = s.chat(str(data, "visitor_message_id")) ?: throw Failure(404, "No such chat")
                val a = s.agent(c["agent_id"])
                val list = s.messages(c).map { m ->
                    linkedMapOf<String, Any?>("is_attachment" to "0", "attachment_file" to "", "file_type" to "null", "is_gif" to 0,
                        "isHTML" to false, "isSystem" to false, "isDeleted" to false).apply {
                        putAll(m)
                        put("visitor_id", c["visitor_id"]); put("agent_id", c["agent_id"]); put("agent_name", a?.get("name"))
                        put("visitor_message_id", c["_id"])
                    }
                }
                return mapOf("data" to page(data, list, 20))
            }
        }
        throw Failure(404, "No such call: $call")
    }

    private fun chatRecord(v: Json, c: Json): Json {
        val start = ChatServer.parse(c["chatStartedAt"])
        val end = ChatServer.parse(c["chatEndAt"]) ?: start
        val created = ChatServer.parse(c["createdAt"]) ?: start
        return linkedMapOf("_id" to c["_id"], "name" to v["name"], "ip_address" to v["ip_address"], "email" to v["email"],
            "mobile" to v["mobile"], "country" to v["country"], "location" to v["city"], "visitor_subject" to c["visitor_subject"],
            "browser" to v["browser"], "domain" to v["domain"], "full_url" to v["full_url"], "resolution" to v["resolution"],
            "visitor_id" to v["_id"], "agent_id" to c["agent_id"], "agent_name" to s.agent(c["agent_id"])?.get("name"),
            "company_id" to s.company["_id"], "createdAt" to c["createdAt"], "invitedAt" to c["invitedAt"],
            "chatStartedAt" to c["chatStartedAt"], "chatEndAt" to c["chatEndAt"],
            "chatDuration" to (if (start != null && end != null) ((end - start) / 1000).toInt() else 0),
            "waitingDuration" to (if (start != null && created != null) ((start - created) / 1000).toInt() else 0))
    }

    /** A new one-time code for the agent, "mailed" to the agent's email; returns the code's token. */
    private fun sendCode(a: Json): String {
        val code = (1000..9999).random().toString()
        val token = UUID.randomUUID().toString()
        s.otps[a["email"] as String] = arrayOf(code, token, a["_id"] as String)
        s.sendMail("code", a["email"], "Your verification code is $code", mapOf("code" to code))
        return token
    }
}
