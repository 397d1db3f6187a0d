package com.drarato.mobilesec.parser.sms;

import com.drarato.mobilesec.phone.Sms;

import java.util.List;

public interface SmsParser {

   /**
    * SmsPullParser returns null, not an empty list, when parsing fails.
    */
   public abstract List<Sms> parse();

   public abstract void writeXml(List<Sms> messages, String newxmlfilename)
         throws Exception;

}
