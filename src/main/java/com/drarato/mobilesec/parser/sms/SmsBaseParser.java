package com.drarato.mobilesec.parser.sms;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class SmsBaseParser implements SmsParser {
    final File file;

   public static final String MESSAGES_TAG = "messages";
   public static final String NUMBER_TAG = "number";
   public static final String MESSAGE_TAG = "message";
   public static final String DATE_TAG = "date";
   public static final String ADDRESS_TAG = "address";
   public static final String TYPE_TAG = "type";
   public static final String BODY_TAG = "body";
   
   /**
    * The path is only wrapped here and is not checked until a stream is opened.
    */
   protected SmsBaseParser(final String path) {
      this.file = new File(path);
   }

   /**
    * An IOException, such as a missing file, is rethrown unchecked. The stream is returned open,
    * and the caller must close it.
    */
   protected InputStream getInputStream() {
      try {
         return new BufferedInputStream(new FileInputStream(this.file));
      } catch (IOException e) {
         throw new RuntimeException(e);
      }
   }
}
