/*
 * Acknowledgement for the agent-typing event: a non-null first argument is converted to a string,
 * and nothing else happens.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack

object AgentTypingAck : Ack {
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()&& args[0]!= null){
            args[0].toString()
        }
    }
}
