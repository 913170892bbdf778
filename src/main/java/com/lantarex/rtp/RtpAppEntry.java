package com.lantarex.rtp;

import unnamed.AudioCategory;

/**
 * Represents the ID and count values of an RTP application.
 *
 * @category RTP
 */
public class RtpAppEntry extends AudioCategory {

   //~ Constructors ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

   /**
    * Construct an RtpAppEntry with the specified ID value.
    *
    * @param id  RTP application ID.
    * @param ver RTP application data.
    */
   public RtpAppEntry (int id, int ver) {
      // The id and ver values are passed unchanged to AudioCategory, which RtpSender reads as
      // getAppId and getAppRole.
      super (id, ver);
   }

}
