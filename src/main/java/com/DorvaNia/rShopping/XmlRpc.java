/*
 * Builds XML-RPC method calls as text, posts them over HTTP and turns the reply back into Java
 * objects. Client.call writes each parameter through writeValue, sends the UTF-8 bytes as a
 * fixed-length POST, checks for HTTP 200 and hands the body to readResponse. readResponse walks to
 * the first value element and decodes it through the mutually recursive readValue, readStruct and
 * readArray. A fault element seen before that value turns the decoded value into a CallException,
 * and the last connection is kept so close can disconnect it.
 */
package com.DorvaNia.rShopping;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A small XML-RPC client over HttpURLConnection, used by the online UPC lookup. */
class XmlRpc {

	/** A fault reply or a reply that cannot be read. */
	static class CallException extends Exception {
		CallException(String message) {
			super(message);
		}
	}

	static class Client {
		/**
		 * When the system property of this name is set, calls go to its URL instead of the one
		 * given, so tests and trial runs can use a local server.
		 */
		static final String URL_OVERRIDE_PROPERTY = "rShopping.xmlrpc.url";

		private final String url;
		private HttpURLConnection connection;

		Client(String url) {
			String override = System.getProperty(URL_OVERRIDE_PROPERTY);
			// An empty property counts as unset, so only a non-empty override replaces the given
			// URL.
			this.url = override != null && override.length() != 0 ? override : url;
		}

		/** Calls the method; a struct comes back as a HashMap, an array as a List. */
		Object call(String method, Object... params) throws CallException, IOException {
			StringBuilder body = new StringBuilder("<?xml version=\"1.0\"?><methodCall><methodName>");
			escape(body, method).append("</methodName><params>");
			for (Object param : params) {
				body.append("<param>");
				writeValue(body, param);
				body.append("</param>");
			}
			body.append("</params></methodCall>");
			// The streaming length must be the byte count, which differs from the character count
			// when the body holds non-ASCII text.
			byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);

			// Each call opens a new connection and replaces the stored one, so close reaches only
			// the most recent.
			connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setDoOutput(true);
			connection.setRequestMethod("POST");
			connection.setRequestProperty("Content-Type", "text/xml");
			connection.setFixedLengthStreamingMode(bytes.length);
			try (OutputStream out = connection.getOutputStream()) {
				out.write(bytes);
			}
			// Any status other than 200 becomes a CallException carrying the code, such as "HTTP
			// 500", before the body is read.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new CallException("HTTP " + connection.getResponseCode());
			try (InputStream in = connection.getInputStream()) {
				return readResponse(in);
			} catch (XmlPullParserException e) {
				throw new CallException(e.getMessage());
			}
		}

		void close() {
			if (connection != null)
				connection.disconnect();
			// Clearing the field makes a second close do nothing.
			connection = null;
		}

		private static StringBuilder escape(StringBuilder sb, String text) {
			for (int i = 0; i < text.length(); i++) {
				char c = text.charAt(i);
				if (c == '<')
					sb.append("&lt;");
				else if (c == '&')
					sb.append("&amp;");
				else if (c == '>')
					sb.append("&gt;");
				else
					sb.append(c);
			}
			return sb;
		}

		private static void writeValue(StringBuilder sb, Object value) {
			sb.append("<value>");
			// Integer is tested before Number, so it goes out as int, and Boolean is sent as 1 or
			// 0. Every other Number, Long included, goes out as double, so 5L is written as
			// <double>5</double>. Anything else, null included, becomes an escaped string through
			// String.valueOf.
			if (value instanceof Integer)
				sb.append("<int>").append(value).append("</int>");
			else if (value instanceof Boolean)
				sb.append("<boolean>").append((Boolean) value ? 1 : 0).append("</boolean>");
			else if (value instanceof Number)
				sb.append("<double>").append(value).append("</double>");
			else if (value instanceof Map) {
				sb.append("<struct>");
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
					sb.append("<member><name>");
					// Map keys of any type are written through String.valueOf.
					escape(sb, String.valueOf(e.getKey())).append("</name>");
					writeValue(sb, e.getValue());
					sb.append("</member>");
				}
				sb.append("</struct>");
			} else if (value instanceof List) {
				sb.append("<array><data>");
				for (Object o : (List<?>) value)
					writeValue(sb, o);
				sb.append("</data></array>");
			} else
				escape(sb.append("<string>"), String.valueOf(value)).append("</string>");
			sb.append("</value>");
		}

		private static Object readResponse(InputStream in)
				throws XmlPullParserException, IOException, CallException {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, null);
			boolean fault = false;
			for (int ev = parser.next(); ev != XmlPullParser.END_DOCUMENT; ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				// The fault flag stays set for the rest of the document. The first value after a
				// fault tag becomes the exception message, taken from faultString when that value
				// is a struct.
				if ("fault".equals(parser.getName()))
					fault = true;
				else if ("value".equals(parser.getName())) {
					Object value = readValue(parser);
					if (fault)
						throw new CallException(value instanceof Map
								? String.valueOf(((Map<?, ?>) value).get("faultString"))
								: String.valueOf(value));
					return value;
				}
			}
			// Reached when the document ends without any value element.
			throw new CallException("no value in reply");
		}

		/** Reads from a START_TAG "value" to its END_TAG. */
		private static Object readValue(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			Object result = null;
			StringBuilder text = new StringBuilder();
			// Stops at the matching closing value tag; nested values inside a struct or array are
			// consumed by readStruct or readArray, so their end tags never reach this loop.
			for (int ev = parser.next(); !(ev == XmlPullParser.END_TAG
					&& "value".equals(parser.getName())); ev = parser.next()) {
				if (ev == XmlPullParser.TEXT)
					text.append(parser.getText());
				else if (ev == XmlPullParser.START_TAG) {
					String type = parser.getName();
					if ("struct".equals(type))
						result = readStruct(parser);
					else if ("array".equals(type))
						result = readArray(parser);
					else
						result = convert(type, parser.nextText());
				}
			}
			// A value with no type element is read as its plain text, so <value>abc</value> gives
			// "abc".
			return result != null ? result : text.toString();
		}

		private static HashMap<String, Object> readStruct(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			HashMap<String, Object> map = new HashMap<>();
			String name = null;
			for (int ev = parser.next(); !(ev == XmlPullParser.END_TAG
					&& "struct".equals(parser.getName())); ev = parser.next()) {
				if (ev != XmlPullParser.START_TAG)
					continue;
				// Each name is kept until the next value arrives and becomes its key; a repeated
				// name overwrites the earlier entry.
				if ("name".equals(parser.getName()))
					name = parser.nextText();
				else if ("value".equals(parser.getName()))
					map.put(name, readValue(parser));
			}
			return map;
		}

		private static List<Object> readArray(XmlPullParser parser)
				throws XmlPullParserException, IOException {
			List<Object> list = new ArrayList<>();
			for (int ev = parser.next(); !(ev == XmlPullParser.END_TAG
					&& "array".equals(parser.getName())); ev = parser.next()) {
				if (ev == XmlPullParser.START_TAG && "value".equals(parser.getName()))
					list.add(readValue(parser));
			}
			return list;
		}

		private static Object convert(String type, String text) {
			switch (type) {
				case "int":
				case "i4":
					// Numbers are trimmed first, so " 42 " under i4 gives Integer 42. A boolean is
					// true only for the text "1", and other types such as string come back as raw
					// text.
					return Integer.valueOf(text.trim());
				case "boolean":
					return "1".equals(text.trim());
				case "double":
					return Double.valueOf(text.trim());
				default:
					return text;
			}
		}
	}
}
