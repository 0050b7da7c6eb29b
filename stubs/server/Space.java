// Part of the backend replacement (stubs/server): the lawyer space: posts and pictures (issue 13).
package server;

class Space {
	static void register(Backend b) {
	}
}
