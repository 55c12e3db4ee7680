/*
 * Builds fixed, in-memory lists of model objects and display strings that screens can use as
 * sample rows or option lists. Every function in the companion creates a new ArrayList and new
 * items on each call, so a caller may change or sort a result without affecting later calls. The
 * status and notification option lists take their labels from string resources, so they follow the
 * app's locale, while the other three lists use literal text.
 */
package com.taltadex.drdsh.content

import android.content.Context
import com.taltadex.drdsh.R
import com.taltadex.drdsh.models.CannedMessage
import com.taltadex.drdsh.models.Status
import com.taltadex.drdsh.models.UserInformation
import com.taltadex.drdsh.models.UserWaitingOnline
import com.taltadex.drdsh.utils.MyApplication

/**
 * Holds only companion functions and keeps no state, so the class never needs to be constructed.
 */
class DummyContent {

    companion object {

        /**
         * Returns four waiting users in insertion order; the pending count is stored as text, so a
         * caller that needs a number must parse it.
         */
        fun userWaitingOnline(): ArrayList<UserWaitingOnline> {
            val userWaitingOnlineList = ArrayList<UserWaitingOnline>()
            val item = UserWaitingOnline()
            item.userName = "Alex"
            item.pendingMessageCount = "30"
            val item2 = UserWaitingOnline()
            item2.userName = "Blake"
            item2.pendingMessageCount = "10"
            val item3 = UserWaitingOnline()
            item3.userName = "Casey"
            item3.pendingMessageCount = "3"
            val item4 = UserWaitingOnline()
            item4.userName = "Dana"
            item4.pendingMessageCount = "15"
            userWaitingOnlineList.add(item)
            userWaitingOnlineList.add(item2)
            userWaitingOnlineList.add(item3)
            userWaitingOnlineList.add(item4)
            return userWaitingOnlineList
        }

        /**
         * Only the title is set on each canned message, and the list order follows the add calls
         * below, not the order the items are created.
         */
        fun cannedMessage(): ArrayList<CannedMessage> {
            val userWaitingOnlineList = ArrayList<CannedMessage>()
            val item3 = CannedMessage()
            item3.title = "Casey"
            val item4 = CannedMessage()
            item4.title = "Dana"
            val item = CannedMessage()
            item.title = "Alex"
            val item2 = CannedMessage()
            item2.title = "Blake"
            userWaitingOnlineList.add(item3)
            userWaitingOnlineList.add(item4)
            userWaitingOnlineList.add(item)
            userWaitingOnlineList.add(item2)
            return userWaitingOnlineList
        }

        /**
         * Returns five title/value rows in a fixed order of name, email, mobile, IP and subject,
         * suited to a two-column details list.
         */
        fun userInformation(): ArrayList<UserInformation> {
            val userWaitingOnlineList = ArrayList<UserInformation>()
            val item = UserInformation()
            item.title = "Name"
            item.value = "Dana"
            val item2 = UserInformation()
            item2.title = "Email"
            item2.value = "dana@mail.example"
            val item3 = UserInformation()
            item3.title = "Mobile"
            item3.value = "55500000"
            val item4 = UserInformation()
            item4.title = "IP"
            item4.value = "203.0.113.2"
            val item5 = UserInformation()
            item5.title = "Subject"
            item5.value = "MyApplication"
            userWaitingOnlineList.add(item)
            userWaitingOnlineList.add(item2)
            userWaitingOnlineList.add(item3)
            userWaitingOnlineList.add(item4)
            userWaitingOnlineList.add(item5)
            return userWaitingOnlineList
        }


        /**
         * Returns the four agent statuses with agentStatus codes 0 to 3 matching their list
         * positions, so index 2 of the result is the busy entry with code 2.
         */
        fun status(context: Context): ArrayList<Status> {
            val statusList = ArrayList<Status>()
            val online = Status()
            online.image = R.drawable.online
            // The label is read through a context built from the caller's current configuration,
            // so the text follows the locale in that configuration.
            online.text = context.createConfigurationContext(context.resources.configuration).resources.getString(R.string.online)
            online.agentStatus = 0
            val away = Status()
            away.image = R.drawable.away
            away.text = context.createConfigurationContext(context.resources.configuration).resources.getString(R.string.away)
            away.agentStatus = 1
            val busy = Status()
            busy.image = R.drawable.busy
            busy.text = context.createConfigurationContext(context.resources.configuration).resources.getString(R.string.busy)
            busy.agentStatus = 2
            val offline = Status()
            offline.image = R.drawable.offline
            offline.text = context.createConfigurationContext(context.resources.configuration).resources.getString(R.string.offline)
            offline.agentStatus = 3
            statusList.add(online)
            statusList.add(away)
            statusList.add(busy)
            statusList.add(offline)
            return statusList
        }


        /**
         * Each label is a number, a space and the localized unit; with a unit string of "seconds"
         * the first entry is "2 seconds". The labels are read from MyApplication.instance, so this
         * depends on that instance being available.
         */
        fun chatRequestNotificationInterval(): ArrayList<String> {
            val statusList = ArrayList<String>()
            statusList.add("2 " + MyApplication.instance.getString(R.string.second))
            statusList.add("5 " + MyApplication.instance.getString(R.string.second))
            statusList.add("15 " + MyApplication.instance.getString(R.string.second))
            statusList.add("20 " + MyApplication.instance.getString(R.string.second))
            statusList.add("25 " + MyApplication.instance.getString(R.string.second))
            return statusList
        }

        /**
         * Returns five localized repeat choices in a fixed order starting with the "always"
         * string; a caller that stores the chosen index depends on this order.
         */
        fun chatRequestNotificationRepeat(): ArrayList<String> {
            val statusList = ArrayList<String >()
            statusList.add(MyApplication.instance.getString(R.string.always).toString())
            statusList.add(MyApplication.instance.getString(R.string.once) .toString())
            statusList.add(MyApplication.instance.getString(R.string.twice).toString())
            statusList.add(MyApplication.instance.getString(R.string.three_times).toString())
            statusList.add(MyApplication.instance.getString(R.string.four_times).toString())
            return statusList
        }

    }


}
