// Part of the backend replacement (stubs/server): a lawyer's orders, their details, logs, status changes (issue 9).
package server;

class Task {
	static void register(Backend b) {
	}
}
