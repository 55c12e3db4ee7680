/*
 * Acknowledgement for the read-to-user report: a non-null first argument is turned into a string,
 * and nothing else is done.
 */
package com.taltadex.drdsh.activity

import com.github.nkzawa.socketio.client.Ack

object IsReadToUserAck :Ack{
    override fun call(vararg args: Any?) {
        if (args.isNotEmpty()&& args[0]!= null){
            args[0].toString()
        }
    }
}
