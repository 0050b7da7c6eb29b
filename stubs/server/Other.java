// Part of the backend replacement (stubs/server): the other versions' screens: the document library and the pickers (issue 17).
package server;

class Other {
	static void register(Backend b) {
	}
}
