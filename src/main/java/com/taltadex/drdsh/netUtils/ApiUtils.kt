/*
 * Builds one HashMap<String, Any> per server call, holding that call's fields under fixed string
 * keys. Each builder is a stateless companion function that creates a new map, fills it and
 * returns it. Nothing is shared between calls, and the calls can be made in any order. Every
 * builder also writes device_unique_id and operating_systems, so those two keys appear in each
 * map. Values are stored exactly as passed, always as Strings, with no trimming or checking, so
 * empty strings go through as empty values.
 */
package com.taltadex.drdsh.netUtils

import java.util.HashMap

/**
 * Has no members of its own; all behaviour sits in the companion object.
 */
class  ApiUtils
{


  companion object
  {
    // Five entries. fcm_id is stored as given, so an empty or stale value goes out unchanged.
    fun loginUser(username : String,password : String,deviceUniqueId: String,operating_systems: String,fcm_id:String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["username"] = username
      modal["password"] = password
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operating_systems
      modal["fcm_id"] =  fcm_id
      return modal
    }
    // page is a String, so "2" is stored as the text "2", not as a number.
    fun offlineMessageListing(page : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["page"] = page
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    // Key styles are mixed: perPage, startAt and endAt are camelCase while the device keys are
    // snake_case, and each key must match the receiving side exactly. All nine keys are always
    // present, so unused filters carry whatever the caller passed, for example empty strings.
    fun visitorListing(deviceUniqueId: String, operatingSystems: String,perPage : String,page : String,name : String,email : String,mobile : String,startAt : String,endAt : String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      modal["perPage"] =  perPage
      modal["page"] = page
      modal["name"] = name
      modal["email"] = email
      modal["mobile"] = mobile
      modal["startAt"] = startAt
      modal["endAt"] = endAt
      return modal
    }
    // Uses the same perPage and page pair as visitorListing, narrowed to one visitor by
    // visitor_id.
    fun visitorMessageListing(deviceUniqueId: String, operatingSystems: String,perPage : String,page : String,visitor_id:String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      modal["perPage"] =  perPage
      modal["page"] =  page
      modal["visitor_id"] = visitor_id
      return modal
    }
    // Holds only the two device keys, so the map has exactly two entries.
    fun agentSetting(deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] = deviceUniqueId
      modal["operating_systems"] = operatingSystems
      return modal
    }
    // Ten entries. The camelCase parameters map to snake_case keys, so
    // chatRequestNotificationRepeat becomes chat_request_notification_repeat. Flag-like settings
    // such as auto_accept travel as Strings in whatever textual form the caller chooses.
    fun updateSetting(email : String,greetingMessage: String,disableAudioAlert: String,disable_notification_message: String,chatRequestNotificationInterval : String,chatRequestNotificationRepeat : String,invitationWaitingTime : String,autoAccept : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["email"] = email
      modal["greeting_message"] = greetingMessage
      modal["disable_audio_alert"] = disableAudioAlert
      modal["disable_notification_message"] = disable_notification_message
      modal["chat_request_notification_interval"] = chatRequestNotificationInterval
      modal["chat_request_notification_repeat"] =  chatRequestNotificationRepeat
      modal["invitation_waiting_time"] =  invitationWaitingTime
      modal["auto_accept"] =   autoAccept
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    // The target is passed under the generic key id, next to the reply text under message.
    fun offlineMessageReply(message : String,id : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["message"] = message
      modal["id"] = id
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    fun addCannedMessage(title : String,description : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["title"] = title
      modal["description"] = description
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    // ip_address is not checked for format, so any string, including an empty one, is stored.
    fun blockedIpPram( ipAddress : String, comment :  String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["ip_address"] = ipAddress
      modal["comment"] = comment
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    // The ipAddress parameter is written under the key id, not ip_address. Unlike the map from
    // blockedIpPram, this map has no ip_address entry.
    fun unBlockedIpPram( ipAddress : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["id"] = ipAddress
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    // Three entries: username plus the device keys.
    fun forgotPassword(username : String,deviceUniqueId: String,operating_systems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["username"] = username
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operating_systems
      return modal
    }
    // accountID is stored under the key id. The password is stored exactly as passed, alongside
    // the token.
    fun updatePasswordService(accountID : String,token : String,password : String,deviceUniqueId: String,operating_systems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["id"] = accountID
      modal["token"] =  token
      modal["password"] =  password
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operating_systems
      return modal
    }

    // agent_status takes any string; no set of allowed statuses is enforced here.
    fun changeAgentStatus(agentStatus : String, deviceUniqueId: String, operating_systems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["agent_status"] = agentStatus
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operating_systems
      return modal
    }
    // Only device identity is sent; no username or token key is added.
    fun logout(deviceUniqueId: String,operating_systems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operating_systems
      return modal
    }
    // Shares username and the device keys with resendOtp, and adds token and otp for five entries.
    fun verifyOtp(username : String,token: String,otp: String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["username"] = username
      modal["token"] = token
      modal["otp"] = otp
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }
    fun resendOtp(username : String,deviceUniqueId: String,operatingSystems: String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["username"] = username
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      return modal
    }

    // Uses the same visitor_id key as visitorMessageListing.
    fun visitorInformation(deviceUniqueId: String,operatingSystems: String,visitorId:String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      modal["visitor_id"] =  visitorId
      return modal
    }

    // Paged like visitorMessageListing, but keyed by visitor_message_id rather than visitor_id.
    fun visitorChatHistoryMessage(deviceUniqueId: String,operatingSystems: String,perPage : String,page : String,visitor_message_id : String): HashMap<String, Any>
    {
      val modal =  HashMap<String , Any>()
      modal["device_unique_id"] =  deviceUniqueId
      modal["operating_systems"] =  operatingSystems
      modal["perPage"] =  perPage
      modal["page"] =  page
      modal["visitor_message_id"] =  visitor_message_id
      return modal
    }

  }







}
