package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack

// The acknowledgement payload is read but not used.
val deliveredToUserAck = Ack { args ->
    args.getOrNull(0)?.toString()
}
