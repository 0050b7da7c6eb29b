// Part of the backend replacement (stubs/server): chat messages both ways: sending, polling for new ones (issues 9, 11, 12).
package server;

class Im {
	static void register(Backend b) {
	}
}
