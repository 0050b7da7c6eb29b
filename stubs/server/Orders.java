// Part of the backend replacement (stubs/server): new orders and accepting them, the home dashboard's counts, auto-accept (issue 8).
package server;

class Orders {
	static void register(Backend b) {
	}
}
