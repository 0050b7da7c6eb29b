// Part of the backend replacement (stubs/server): the main screen's start-up data: reference data, configs, the update file, user data (issue 7).
package server;

class Main {
	static void register(Backend b) {
	}
}
