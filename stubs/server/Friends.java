// Part of the backend replacement (stubs/server): friends, requests, search, phone contacts, finding lawyers (issue 12).
package server;

class Friends {
	static void register(Backend b) {
	}
}
