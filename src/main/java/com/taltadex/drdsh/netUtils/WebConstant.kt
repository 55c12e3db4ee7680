/*
 * Holds shared configuration strings in one companion object: server addresses, named event
 * strings and image path prefixes.
 */
package com.taltadex.drdsh.netUtils

class WebConstant {
    /**
     * Every entry except PLAY_STORE_URL is a var, so any code can reassign it at runtime and all
     * later readers see the new value.
     */
    companion object {
        var KEY_PREF_USER_LANGUAGE = "ar"
        var BASE_URL = "https://www.support-portal.example"
        var DEBUG_URL = "https://www.support-portal.example"
        var API_URL = "https://www.support-portal.example"
        // SocketService's own socket, when no screen has made the shared one
        var SOCKET_URL = "https://www.socket.example/dc/socket-connect"
        var LOCALE = "locale"
        var VISITOR_NEW_REQUEST = "newChatRequest"
        var VISITOR_CHATTING_QUEUE_LEFT = "visitorChattingQueueLeft"
        /**
         * Holds the same string as VISITOR_CONNECTED_WITH_AGENT, so the two names are
         * interchangeable.
         */
        var VISTIOR_SEND_NEW_MESSAGE = "visitorConnectedWithAgent"
        var BUILD_CONVERSATION_UI = "buildConversationUI"
        var CHAT_SESSION_TERMINATED_BY_VISTIOR = "chatSessionTerminatedWithAgent"
        var MAX_WAIT_TIME_EXCEEDED = "maxWaitTimeExceeded"
        var VISITOR_CONNECTED_WITH_AGENT = "visitorConnectedWithAgent"
        const val PLAY_STORE_URL: String = ""

        var IMAGE_SERVICE_PATH_URL = "http://workshop-images.example/uploads/workshop_service_images/"
        var COUNTRY_IMAGE_PATH_URL = "http://flags-host.example/learn-chinese/uploads/country_flags/"
    }
}
