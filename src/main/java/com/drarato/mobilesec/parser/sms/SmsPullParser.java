package com.drarato.mobilesec.parser.sms;

import android.util.Log;
import android.util.Xml;

import com.drarato.mobilesec.phone.Sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class SmsPullParser extends SmsBaseParser {
   public SmsPullParser(String path) {
      super(path);
   }

   public List<Sms> parse() {
      List<Sms> messages = null;

      XmlPullParser parser = Xml.newPullParser();
      InputStream in = null;
      try {
         in = getInputStream();
         parser.setInput(in, null);
         int eventType = parser.getEventType();
         Sms currentMessage = null;
         boolean done = false;
         // Parsing stops at the closing messages tag, so anything after it is ignored.
         while (eventType != XmlPullParser.END_DOCUMENT && !done) {
            String name = null;
            switch (eventType) {
            case XmlPullParser.START_DOCUMENT:
               messages = new ArrayList<Sms>();
               break;
            case XmlPullParser.START_TAG:
               name = parser.getName();
               if (name.equalsIgnoreCase(MESSAGE_TAG)) {
                  currentMessage = new Sms();
               } else if (currentMessage != null) {
                  if (name.equalsIgnoreCase(DATE_TAG)) {
                     // A non-numeric date or type throws, and the whole parse then returns null
                     // instead of a partial list.
                     currentMessage.date = Long.parseLong(parser
                        .nextText());
                  } else if (name.equalsIgnoreCase(ADDRESS_TAG)) {
                     currentMessage.address = parser.nextText();
                  } else if (name.equalsIgnoreCase(TYPE_TAG)) {
                     currentMessage.type = Integer.parseInt(parser.nextText());
                  } else if(name.equalsIgnoreCase(BODY_TAG)){
                      currentMessage.body = parser.nextText();
                  }else{
                     Log.i("SmsPullParser", "unknown tag");
                  }
               }
               break;
            case XmlPullParser.END_TAG:
               name = parser.getName();
               // A message is added only when its end tag closes it, so a message cut off before
               // that is not returned.
               if (name.equalsIgnoreCase(MESSAGE_TAG) && currentMessage != null) {
                  messages.add(currentMessage);
               } else if (name.equalsIgnoreCase(MESSAGES_TAG)) {
                  done = true;
               }
               break;
            }
            eventType = parser.next();
         }
      } catch (Exception e) {
    	  Log.e("SmsPullParser",e.getMessage()+"");
    	  messages = null;
      } finally {
         if (in != null) {
            try {
               in.close();
            } catch (IOException e) {
               Log.e("SmsPullParser", e.getMessage() + "");
            }
         }
      }
      return messages;
   }

   public void writeXml(List<Sms> list, String newxmlfilename)
			throws Exception {

		File newxmlfile = new File(newxmlfilename);
		// An existing file is truncated by the stream below and fully overwritten.
		if (!newxmlfile.exists()) {
			newxmlfile.createNewFile();
		}

		// 将短信列表的内容写到newxmlfilename文件中

		FileOutputStream fileos = new FileOutputStream(newxmlfile);
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(fileos, "UTF-8");
			serializer.startDocument(null, true);
			serializer.startTag("", MESSAGES_TAG);
			// The number attribute holds the count, e.g. 3 for three messages. The parser never reads
			// it back.
			serializer.attribute("", NUMBER_TAG, String.valueOf(list.size()));
			for (Sms msg : list) {
				serializer.startTag("", MESSAGE_TAG);
				serializer.startTag("", DATE_TAG);
				// String concatenation writes a null address or body as the text "null".
				serializer.text(""+msg.date);
				serializer.endTag("", DATE_TAG);
				serializer.startTag("", ADDRESS_TAG);
				serializer.text(""+msg.address);
				serializer.endTag("", ADDRESS_TAG);
				serializer.startTag("", TYPE_TAG);
				serializer.text(""+msg.type);
				serializer.endTag("", TYPE_TAG);
				serializer.startTag("", BODY_TAG);
				serializer.text(""+msg.body);
				serializer.endTag("", BODY_TAG);
				
				serializer.endTag("", MESSAGE_TAG);
			}
			serializer.endTag("", MESSAGES_TAG);
			serializer.endDocument();
		} finally {
			fileos.close();
		}
	}

}
