// Part of the backend replacement (stubs/server): password changes and the other account settings (issue 14).
package server;

class Settings {
	static void register(Backend b) {
	}
}
