package siwa.myriade.myriade.configuration;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.function.UnaryOperator;

/**
 * Les adresses des services Myriade, choisies par l'environnement inscrit dans le jar par le build, jamais par le serveur. 
 * Un {@code config.yml} recopié d'un serveur de test n'a donc pas d'effet : c'est le {@code .jar}
 * de production qui parle à la production. Hors production, des propriétés Java peuvent remplacer les adresses.
 * 
 * @param environnement prod, test ou dev, tel qu'écrit pendant le build
 * @param urlData l'adresse du service Data
 * @param urlTransfert l'adresse du service de transfert
 * @param redirige vrai si une propriété Java a remplacé une adresse du jar. Toujours faux en production,
 *  où les propriétés sont ignorées.
 */
public record ServicesMyriade(String environnement, String urlData, String urlTransfert, boolean redirige) {

	public static final String RESSOURCE = "myriade-services.properties";
	public static ServicesMyriade duJar() {
	// getResourceAsStream returns null when the resource is missing. lire handles null, and
	// try-with-resources skips closing a null resource.
	try (InputStream flux = ServicesMyriade.class.getClassLoader().getResourceAsStream(RESSOURCE)) {
	return lire(flux, System::getProperty);
	} catch (IOException illisible) {
	// Only an IOException from closing the stream reaches this point. The addresses are read again
	// with no file, so the defaults apply.
	return lire(null, System::getProperty);
	}
	}

	/** Lit les adresses du jar ; hors production, {@code proprietesJava} peut les remplacer
	 * par {@code myriade.services.data} et {@code myriade.services.transfert}.
	 */
	static ServicesMyriade lire(InputStream flux, UnaryOperator<String> proprietesJava) {
		Properties lues = new Properties();
		if (flux != null) {
			try { lues.load(flux); } catch (IOException ignore) {
				// fichier illisible : les valeurs par défaut s'appliquent
			}
		}

		// A missing file or key gives "?", which does not count as production, so Java properties
		// can still replace the addresses.
		String environnement = lues.getProperty("environnement", "?");
		// An empty address is kept as is. problemes() later reports it as a damaged jar.
		String data = sansBarreFinale(lues.getProperty("services.data", ""));
		String transfert = sansBarreFinale(lues.getProperty("services.transfert", ""));

		boolean redirige = false;
		// In production the properties are never consulted, so redirige stays false.
		if (!"prod".equals(environnement)) {
			String autreData = proprietesJava.apply("myriade.services.data");
			String autreTransfert = proprietesJava.apply("myriade.services.transfert");
			// A blank property is ignored. Each address is replaced independently of the other.
			if (autreData != null && !autreData.isBlank()) {
				data = sansBarreFinale(autreData);
				redirige = true;
			}
			if (autreTransfert != null && !autreTransfert.isBlank()) {
				transfert = sansBarreFinale(autreTransfert);
				redirige = true;
			}
		}
		return new ServicesMyriade(environnement, data, transfert, redirige);
	}

	/** Vrai pour le {@code .jar} de production, le seul que donne le panel. */
	public boolean estProd() {
		return "prod".equals(environnement);
	}

	private static String sansBarreFinale(String url) {
		String propre = url == null ? "" : url.trim();
		return propre.endsWith("/") ? propre.substring(0, propre.length() - 1) : propre;
	}
}
