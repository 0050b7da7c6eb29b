// Part of the backend replacement (stubs/server): products, the shop, comments, promotion (issue 11).
package server;

class Shop {
	static void register(Backend b) {
	}
}
