package com.taltadex.drdsh.utils

class Constant {
      companion object{
         /**
          * Prefix for image paths; the trailing slash means paths are appended without one.
          */
         val IMAGEBASEURL:String? ="https://www.chatservice.example/uploads/images/"
         val CHARURL:String? ="https://www.chatservice.example/uploads/m/"
     }
}
