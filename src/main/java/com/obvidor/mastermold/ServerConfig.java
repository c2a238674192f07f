package com.obvidor.mastermold;

/**
 * Server addresses held as mutable statics, read across the application.
 */
public final class ServerConfig {
	public static String[] serverUrls = { "" };

	public static String resourceUrl = "http://resources.example/sites/all/scripts/get_recurso.php";

	/**
	 * Every URL the application opens passes here. When the system property server.url is set
	 * (for example http://127.0.0.1:8080), the scheme, host and port of url are replaced by it and
	 * the path and query are kept; when it is unset, url is returned unchanged.
	 */
	public static String redirect(String url) {
		String server = System.getProperty("server.url");
		return server == null ? url : server + url.substring(url.indexOf('/', url.indexOf("//") + 2));
	}
} // Fin class ServerConfig
