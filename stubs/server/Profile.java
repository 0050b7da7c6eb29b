// Part of the backend replacement (stubs/server): a lawyer's profile, pictures and certification (issue 10).
package server;

class Profile {
	static void register(Backend b) {
	}
}
