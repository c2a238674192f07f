package com.obvidor.mastermold;

/**
 * Server addresses held as mutable statics, read across the application.
 */
public final class ServerConfig {
	public static String[] serverUrls = { "" };

	public static String resourceUrl = "http://resources.example/sites/all/scripts/get_recurso.php";
} // Fin class ServerConfig
