/*
 * Holds two mutable, nullable base URL strings for shared, app-wide access.
 */
package com.taltadex.drdsh.utils

class Constant {
      companion object{
         var IMAGEBASEURL:String? ="https://www.chatservice.example/uploads/images/"
         var CHARURL:String? ="https://www.chatservice.example/uploads/m/"
     }
}
