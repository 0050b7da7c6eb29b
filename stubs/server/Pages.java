// Part of the backend replacement (stubs/server): the web pages the app opens (Client/guide, Settlement...),
// served as plain pages that name what they are.
package server;

class Pages {
	static String page(Backend backend, Backend.Req req) {
		String name = req.path.replaceAll("^/+(Client/)?", "").replaceAll("/+$", "");
		String title = name.isEmpty() ? "律伴" : name;
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title
				+ "</h1><p>" + req.params + "</p></body></html>";
	}
}
