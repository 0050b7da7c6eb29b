// Part of the backend replacement (stubs/server): push message fetches and organisations (issue 15).
package server;

class Push {
	static void register(Backend b) {
	}
}
