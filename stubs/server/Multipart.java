// Part of the backend replacement (stubs/server): reads multipart/form-data bodies into fields and files.
package server;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

class Multipart {
	static void parse(Backend.Req req, String boundary) {
		byte[] body = req.body, sep = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, sep, 0);
		while (pos >= 0) {
			int start = pos + sep.length + 2, headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			int next = indexOf(body, sep, start);
			if (headEnd < 0 || next < 0)
				return;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] value = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			if (name != null) {
				if (attribute(head, "filename") != null)
					req.files.put(name, value);
				else
					req.params.put(name, new String(value, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	private static String attribute(String head, String key) {
		int i = head.indexOf(" " + key + "=\"");
		return i < 0 ? null : head.substring(i + key.length() + 3, head.indexOf('"', i + key.length() + 3));
	}

	private static int indexOf(byte[] data, byte[] part, int from) {
		outer: for (int i = from; i <= data.length - part.length; i++) {
			for (int j = 0; j < part.length; j++)
				if (data[i + j] != part[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
