/*
 * Writes a list of file paths to the app-private file document.xml and reads such a file back into
 * a list. The XML is a Documents element holding one document element per path, with the path in
 * its filepath attribute. createXml first removes duplicates from the caller's list in place, then
 * builds the XML in memory through a SAX TransformerHandler. readXml takes the first attribute of
 * each document element, which matches what createXml writes.
 */
package com.melsalio.utils;

import android.content.Context;
import android.util.Xml;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.xml.sax.helpers.AttributesImpl;
import org.xmlpull.v1.XmlPullParser;

public class SaxCreateXml {
	public void createXml(Context content,List<String> path) {
		StringWriter xmlwriter=new StringWriter();	

		//去除重复路径
		for(int i=0;i < path.size()-1;i++){
			 for(int j = path.size()-1;j>i;j--)   
		        {   
		            if(path.get(j).equals(path.get(i)))   
		            {   
		            	path.remove(j);   
		            }   
		        }   	
		}
				
		try { 
			SAXTransformerFactory factory = (SAXTransformerFactory) SAXTransformerFactory.newInstance();
			TransformerHandler transformerHandler=factory.newTransformerHandler();  
			Transformer transformer=factory.newTransformer();
			//设置打印输出格式为indent（树状）格式
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			//设置字符编码
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			//设置版本号
			transformer.setOutputProperty(OutputKeys.VERSION, "1.0");
			StreamResult result=new StreamResult(xmlwriter);
			//设置保存地点
			transformerHandler.setResult(result);
			//开始写入document，写入后可以在result中查看写入内容
			transformerHandler.startDocument(); 		
			AttributesImpl attribute=new AttributesImpl();
			attribute.clear();
			transformerHandler.startElement("", "","Documents", attribute);
			for(int i =0;i < path.size(); i++){
				String document = path.get(i);
				attribute.clear();
				attribute.addAttribute("", "", "filepath", "", document);
				transformerHandler.startElement("", "", "document", attribute);
				transformerHandler.endElement("", "", "document");
			}
			transformerHandler.endElement("", "", "Documents");
			transformerHandler.endDocument();
		} catch (Exception e) {
			e.printStackTrace();
		} finally{
               try {
                   OutputStream fos = content.openFileOutput("document.xml", Context.MODE_PRIVATE);
                   OutputStreamWriter outw = new OutputStreamWriter(fos);
		            outw.write(xmlwriter.toString());
		            outw.close();
                   fos.close();
                   
                } catch (Exception e) {
                    e.printStackTrace();
                }
           } 
	}
	
	public List<String> readXml(InputStream xmlpath) throws Exception {

		List<String> path = null;
		String path2 = null;
		String strName = null;

		// 创建xmlPull解析器
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(xmlpath, "UTF-8"); // 为Pull解析器设置输入流，并制定编码方式

        //获取读取文件的类型
		int eventType = parser.getEventType();

		
		 //逐个处理解析事件
		while (eventType != XmlPullParser.END_DOCUMENT) {

			switch (eventType) {

				case XmlPullParser.START_DOCUMENT: // 文档开始事件,可以进行xml头标签的解析
					// START_DOCUMENT is the first event, so the list exists before any tag is
					// added.
					path = new ArrayList<String>();
					break;
	
				case XmlPullParser.START_TAG: // 开始元素事件
					strName = parser.getName(); // 获得[标签]名称
					if ("document".equals(strName)) {
						// Takes the attribute at index 0 whatever its name; a document element
						// without attributes makes this throw IndexOutOfBoundsException.
						path2 = parser.getAttributeValue(0); // 获得当前[标签]的属性值
						path.add(path2);
					}
					break;
					
				case XmlPullParser.END_TAG: // 结束元素事件
	
					break;
	
				case XmlPullParser.END_DOCUMENT: // 结束文档事件
	
					break;
			}
		eventType = parser.next(); // 获取下一个解析事件
		}
		
		return path;
	
	}
}
