/*
 * Parses small XML documents with Android's pull parser into entity objects or a flat string list.
 * parseXml dispatches on the requested class to one of three private parsers. Each of these
 * remembers the last start tag and routes each non-empty trimmed text node to a setter chosen by
 * that tag name. The entity is created lazily, so a document with no text yields null.
 * parseFontFileList reads font mappings from an external-storage file and falls back to the
 * bundled font.xml asset when that fails. Exceptions are logged and swallowed, so callers get null
 * or an empty list instead of an error.
 */
package com.melsalio.utils;

import android.content.Context;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.melsalio.MainApp;
import com.melsalio.data.EverydayDrawEntity;
import com.melsalio.data.FontListEntity;
import com.melsalio.data.UpdateCheckEntity;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DataParser {

	/**
	 * 解析版本更新数据
	 * @param in
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static UpdateCheckEntity parseUpdateInfo(InputStream in)
			throws XmlPullParserException, IOException {
		UpdateCheckEntity updateCheckBean = null;
		// The tag name persists after its end tag, so non-blank text that appears before the next
		// start tag is still assigned to the previous tag.
		String curTagName = "";
		XmlPullParser xmlParse = Xml.newPullParser();

		xmlParse.setInput(in, "utf-8");

		int eventType = xmlParse.getEventType();
		while (XmlPullParser.END_DOCUMENT != eventType) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				curTagName = xmlParse.getName();
				break;
			case XmlPullParser.TEXT:
				// Turns each literal backslash-n pair into a real line break, so the text a\nb
				// becomes two lines; text under tags not listed below is ignored.
				String text = xmlParse.getText().trim().replace("\\n", "\n");
				if (0 != text.length()) { // 内容不为空
					if (null == updateCheckBean) {
						updateCheckBean = new UpdateCheckEntity();
					}
					if (curTagName.equals("result")) { // 版本检测结果
						// Numeric tags go through MainApp.String2Int, with 0 as its second
						// argument.
						updateCheckBean.setResult(MainApp.String2Int(text, 0));
					} else if (curTagName.equals("file_url")) { // 新版本URL
						updateCheckBean.setUpdateUrl(text);
					} else if (curTagName.equals("desc")) { // 新版本描述
						updateCheckBean.setDesc(text);
					} else if (curTagName.equals("ver_code")) { // 新版本号
						updateCheckBean.setVersionCode(MainApp.String2Int(text, 0));
					} else if (curTagName.equals("ver_name")) { // 新版本名
						updateCheckBean.setVersionName(text);
					} else if (curTagName.equals("images")) { // 图片
						updateCheckBean.setImages(text);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParse.next();
		}
		return updateCheckBean;
	}
	
	/**
	 * 解析日图数据
	 * @param in
	 * @return
	 * @throws XmlPullParserException
	 * @throws IOException
	 */
	private static EverydayDrawEntity parseEverydayDrawInfo(InputStream in)
			throws XmlPullParserException, IOException {
		EverydayDrawEntity everydayDrawInfo = null;
		String curTagName = "";
		XmlPullParser xmlParse = Xml.newPullParser();

		xmlParse.setInput(in, "utf-8");

		int eventType = xmlParse.getEventType();
		while (XmlPullParser.END_DOCUMENT != eventType) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				curTagName = xmlParse.getName();
				break;
			case XmlPullParser.TEXT:
				String text = xmlParse.getText().trim();
				if (0 != text.length()) { // 内容不为空
					if (null == everydayDrawInfo) {
						everydayDrawInfo = new EverydayDrawEntity();
					}
					if (curTagName.equals("file_name")) { // 文件名
						everydayDrawInfo.setName(text);
					} else if (curTagName.equals("code")) { // 防伪码
						everydayDrawInfo.setCode(text);
					} else if (curTagName.equals("file_size")) { // 文件大小
						everydayDrawInfo.setSize(text);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParse.next();
		}
		return everydayDrawInfo;
	}

	private static FontListEntity parseFontListInfo(InputStream in) throws Exception {
		String curTagName = "";
		FontListEntity fontInfo = null;
		XmlPullParser xmlParse = Xml.newPullParser();

		xmlParse.setInput(in, "utf-8");

		int eventType = xmlParse.getEventType();
		while (XmlPullParser.END_DOCUMENT != eventType) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				curTagName = xmlParse.getName();
				break;
			case XmlPullParser.TEXT:
				String text = xmlParse.getText().trim();
				if (0 != text.length()) { // 内容不为空
					if (null == fontInfo) {
						fontInfo = new FontListEntity();
					}
					if (curTagName.equals("new_version")) { // 版本号
						fontInfo.setmVersion(text);
					} else if (curTagName.equals("font_url")) { // 字体地址
						fontInfo.setmUrl(text);
					}
				}
				break;
			default:
				break;
			}
			eventType = xmlParse.next();
		}
		
		return fontInfo;
	}

	/**
	 * Each font element appends two entries, its src value and then its dst value, with an empty
	 * string for a missing one, so the list alternates: <font src="a" dst="b"/> adds "a" then "b".
	 */
	private static void parseFontFileList(InputStream in,
			List<String> dst) throws XmlPullParserException, IOException {
		String acInfo = "";
		XmlPullParser xmlParse = Xml.newPullParser();

		xmlParse.setInput(in, "utf-8");

		int eventType = xmlParse.getEventType();
		while (XmlPullParser.END_DOCUMENT != eventType) {
			switch (eventType) {
			case XmlPullParser.START_TAG:
				acInfo = xmlParse.getName();
				if (acInfo.equals("font")) {
					acInfo = xmlParse.getAttributeValue(null, "src");
					if (null == acInfo) {
						dst.add("");
					} else {
						dst.add(acInfo);
					}
					
					acInfo = xmlParse.getAttributeValue(null, "dst");
					if (null == acInfo) {
						dst.add("");
					} else {
						dst.add(acInfo);
					}
				}
				break;
			case XmlPullParser.TEXT:
				String text = xmlParse.getText().trim();
				if (0 != text.length()) { // 内容不为空
					
				}
				break;
			default:
				break;
			}
			eventType = xmlParse.next();
		}
	}

	/**
	 * The cast is unchecked, so the result is only right when clazz matches the parser chosen; any
	 * other class, or any parse exception, returns null.
	 */
	public static <Type> Type parseXml(InputStream in, Class<Type> clazz) {
		Type returnBean = null;
		try {
			if (clazz.equals(UpdateCheckEntity.class)) {
				returnBean = (Type) parseUpdateInfo(in);
			} else if (clazz.equals(EverydayDrawEntity.class)) {
				returnBean = (Type) parseEverydayDrawInfo(in);
			} else if (clazz.equals(FontListEntity.class)) {
				returnBean = (Type) parseFontListInfo(in);
			}
		} catch (Exception e) {
			Log.w("DataParser.parseXml()", "Exp:" + e.getMessage());
		}
		return returnBean;
	}
	
	/**
	 * Any exception from close is discarded, including the NullPointerException thrown when is is
	 * null after a failed open.
	 */
	public static void closeInputStream(InputStream is) {
		try {
			
			is.close();
		} catch (Exception e) {
			
		}
	}
	
	/**
	 * The returned list is never null; if both sources fail, it comes back empty or holding
	 * whatever the asset parse added before its error.
	 */
	public static List<String> parseFontFileList(String fontFileCode, Context context) {
		List<String> fontFileList = new ArrayList<String>();
		boolean parseFlag = true;
		InputStream is = null;
		StringBuilder filePath = new StringBuilder();

		Log.i("DataParser.parseFontFileList()", "fontfilecode=" + fontFileCode);
		try {
			filePath.append(Environment.getExternalStorageDirectory());
			filePath.append("/MiniCAD/font/");
			// For code "12" the path becomes <external storage>/MiniCAD/font/.font12.xml.
			filePath.append(".font").append(fontFileCode).append(".xml");
			is = new FileInputStream(filePath.toString());
			parseFontFileList(is, fontFileList);
		} catch (Exception e) {
			// An exception after some fonts were added still triggers the fallback, and the list
			// is cleared first so partial results are not mixed with the asset's.
			parseFlag = false;
			Log.w("DataParser.parseFontFileList(0)", "Exp:"+e.getMessage());
		}
		closeInputStream(is);
		
		// 如果读取外部存储文件字体信息失败, 读取内部默认字体
		if (!parseFlag) {
			try {
				fontFileList.clear();
				is = context.getAssets().open("font.xml");
				parseFontFileList(is, fontFileList);
			} catch (Exception e) {
				Log.w("DataParser.parseFontFileList(1)", "Exp:"+e.getMessage());
			}
			
			closeInputStream(is);
		}
		
		return fontFileList;
	}
	
}
