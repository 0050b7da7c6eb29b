// Part of the backend replacement (stubs/server): registering as a lawyer: SMS codes, new accounts (issue 16).
package server;

class Join {
	static void register(Backend b) {
	}
}
