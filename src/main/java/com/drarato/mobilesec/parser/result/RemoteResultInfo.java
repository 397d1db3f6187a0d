package com.drarato.mobilesec.parser.result;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.drarato.mobilesec.R;
import com.drarato.mobilesec.parser.remote.RemoteInfo;
import com.drarato.mobilesec.utils.FileUtils;
import com.drarato.mobilesec.utils.PackageManagerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xmlpull.v1.XmlSerializer;

public class RemoteResultInfo {
	
	public static final int STATUS_STARTING = R.string.remote_result_starting;
	public static final int STATUS_PROCESSING = R.string.remote_result_processing;
	public static final int STATUS_IGNORED = R.string.remote_result_ignored;
	public static final int STATUS_FAILED = R.string.remote_result_failed;
	public static final int STATUS_STOPPED = R.string.remote_result_stopped;
	public static final int STATUS_DONE = R.string.remote_result_done;
	
	public int id;
	public String key;
	public String time;
	public int status;
	public String detail;
	
	
	private RemoteResultInfo() {
		time = FileUtils.getDateTimeFormat(System.currentTimeMillis());
	}
	
	public static RemoteResultInfo create() {
		return new RemoteResultInfo();
	}
	
	/**
	 * Defaults to STATUS_FAILED with an empty detail.
	 */
	public static RemoteResultInfo create(RemoteInfo command) {
		return create(command, STATUS_FAILED, "");
	}
	
	
	public static RemoteResultInfo create(RemoteInfo command, int status, String detail) {
		RemoteResultInfo result = new RemoteResultInfo();
		result.id = command.id;
		result.key = command.key;
		result.status = status;
		// A null detail becomes an empty string so the ResultDetail element always gets a text
		// node.
		result.detail = detail == null ? "" : detail;
		result.time = FileUtils.getDateTimeFormat(System.currentTimeMillis());
		// Status must be one of the STATUS_ resource ids. Any other value is logged and null is
		// returned, so callers must check for null.
		switch (status) {
		case STATUS_DONE:
		case STATUS_FAILED:
		case STATUS_PROCESSING:
		case STATUS_IGNORED:
		case STATUS_STARTING:		
		case STATUS_STOPPED:
			break;
		default:
			Log.e("createRemoteResultInfo","Status is invalid");
			result = null;
			break;
		}
		return result;
	}
	
	private static void makeFile(String filePath) throws Exception {
        File file = new File(filePath);
		if (file != null) {
			// An existing file is left as it is. A missing one gets an empty Commands root so that
			// parsing finds a document element to append to.
			if (!file.exists()) {
				file.createNewFile();
				FileOutputStream fileOutput = new FileOutputStream(file);
				//创建xml文件
				XmlSerializer serializer = Xml.newSerializer();
				serializer.setOutput(fileOutput, "UTF-8");
				serializer.startDocument(null,true);
				serializer.startTag("", "Commands");
				serializer.endTag("", "Commands");
				serializer.endDocument();
				serializer.flush();
				fileOutput.close();
			}			
        }
	}
	
	private static void writeToFile(Document doc, String filePath) throws Exception{
		//将DOM树写入文件 
        TransformerFactory transformerFactory = TransformerFactory.newInstance();
        Transformer transformer = transformerFactory.newTransformer();
        DOMSource source = new DOMSource(doc); 
        StreamResult result = new StreamResult(new File(filePath));
        transformer.transform(source, result);             
	}
	
	private static Node newChild(Context context, Document doc, RemoteResultInfo info) {
		//<Command>的孩子节点
		Node command = doc.createElement("Command");
		Node child = command.appendChild(doc.createElement("CmdKey"));
		child.appendChild(doc.createTextNode(info.key));
		child = command.appendChild(doc.createElement("CmdStatus"));
		// The status is kept as a string resource id but written as its text, so the file content
		// follows the device language.
		child.appendChild(doc.createTextNode(context.getString(info.status)));
		child = command.appendChild(doc.createElement("ResultDetail"));
		child.appendChild(doc.createTextNode(info.detail));
		child = command.appendChild(doc.createElement("FinishTime"));
		child.appendChild(doc.createTextNode(info.time));
		// Child order is CmdKey, CmdStatus, ResultDetail, FinishTime, Cmdid.
		child = command.appendChild(doc.createElement("Cmdid"));
		child.appendChild(doc.createTextNode(Integer.toString(info.id)));
		return command;
	}
	
	/**
	 * Each entry re-reads and rewrites the whole file. Any exception is logged and reported as
	 * false.
	 */
	private static boolean add(Context context, RemoteResultInfo info) {
		boolean success = true;
		try {
			String commandFilePath = PackageManagerUtils.getCMCRemoteDir() + "/result.xml";
			makeFile(commandFilePath);
			//创建DOM树读取xml文件
	        FileInputStream fileInput = new FileInputStream(commandFilePath);
	        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
	        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
	        Document doc;
	        try {
	            doc=docBuilder.parse(fileInput);
	        } finally {
	            fileInput.close();
	        }
	        
	        //将节点插入到根节点下
	        doc.getDocumentElement().appendChild(RemoteResultInfo.newChild(context, doc, info));
			
			//将DOM树写入文件
	        writeToFile(doc, commandFilePath);
		} catch (Exception e) {
			Log.e("addRemoteResult","exception: " + e.getMessage());
			success = false;
		}
		return success;
	}

	/**
	 * A null list counts as success with nothing written.
	 */
	public static boolean add(Context context, ArrayList<RemoteResultInfo> infoList) {
		boolean success = true;
		if (infoList != null) {
			for (RemoteResultInfo info : infoList) {
				// Stops at the first failed entry. Entries written before it stay in the file, so
				// writing the same list again appends them a second time.
				if (!add(context, info)) {
					success = false;
					break;
				}
			}
		}
		
		return success;
	}
	
}
