/*
 * Builds book API URLs by appending an endpoint name to one fixed root.
 */
package app.book.detail;

public class BookApi {
    private static String root = "http://market.example/site/api/book/";
    public static String buildUrl(String endpoint) {
        return root + endpoint;
    }
}
