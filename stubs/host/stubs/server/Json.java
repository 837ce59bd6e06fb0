// Stand-in for the app's server: the JSON its answers are written in and the upload head it reads.
package stubs.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class Json {

	private final String s;
	private int i;

	private Json(String s) {
		this.s = s;
	}

	static String write(Object v) {
		if (v instanceof Map) {
			StringBuilder sb = new StringBuilder("{");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet())
				sb.append(sb.length() > 1 ? "," : "").append(write(e.getKey().toString())).append(':').append(write(e.getValue()));
			return sb.append('}').toString();
		}
		if (v instanceof List) {
			StringBuilder sb = new StringBuilder("[");
			for (Object o : (List<?>) v)
				sb.append(sb.length() > 1 ? "," : "").append(write(o));
			return sb.append(']').toString();
		}
		if (v instanceof Number || v instanceof Boolean) return v.toString();
		if (v == null) return "null";
		StringBuilder sb = new StringBuilder("\"");
		for (char c : v.toString().toCharArray()) {
			if (c == '"' || c == '\\') sb.append('\\').append(c);
			else if (c < 0x20 || c == 0x2028 || c == 0x2029) sb.append(String.format("\\u%04x", (int) c));
			else sb.append(c);
		}
		return sb.append('"').toString();
	}

	static Object parse(String s) {
		return new Json(s.trim()).value();
	}

	private char peek() {
		while (Character.isWhitespace(s.charAt(i))) i++;
		return s.charAt(i);
	}

	private Object value() {
		char c = peek();
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			i++;
			while (peek() != '}') {
				String k = (String) value();
				peek();
				i++; // ':'
				m.put(k, value());
				if (peek() == ',') i++;
			}
			i++;
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			i++;
			while (peek() != ']') {
				l.add(value());
				if (peek() == ',') i++;
			}
			i++;
			return l;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			while ((c = s.charAt(++i)) != '"') {
				if (c == '\\') {
					c = s.charAt(++i);
					if (c == 'u') {
						c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
						i += 4;
					} else if ("bfnrt".indexOf(c) > -1) c = "\b\f\n\r\t".charAt("bfnrt".indexOf(c));
				}
				sb.append(c);
			}
			i++;
			return sb.toString();
		}
		int j = i;
		while (i < s.length() && ",}]".indexOf(s.charAt(i)) < 0) i++;
		String t = s.substring(j, i).trim();
		if (t.equals("true") || t.equals("false")) return Boolean.valueOf(t);
		if (t.equals("null")) return null;
		return Double.valueOf(t);
	}
}
