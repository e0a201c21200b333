package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9 : la monture d'un cavalier qui passe d'alpha a beta par /mtp. */
class MonturesEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;
	private static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("alpha", "beta");
		alpha = reseau.serveur("alpha");
		beta = reseau.serveur("beta");
		// /mtp beta answers "not reachable" until alpha's directory lists beta, so the status is
		// typed again until both names show.
		alpha.jusqua("joignable(s) : alpha, beta", "myriade etat");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	/** Le cavalier monte un cheval a alpha et part pour beta ; rend la liste des montures en consigne. */
	private static String partir(String cavalier) {
		// Rider is made an operator because /mtp needs myriade.mtp, which operators have by
		// default.
		alpha.taper("rejoindre " + cavalier, "op " + cavalier, "monter " + cavalier + " HORSE", "cmd " + cavalier + " mtp beta");
		// 25566 is beta's port in CLES.
		alpha.attendre(cavalier + " transfere vers 127.0.0.1:25566");
		return alpha.executer("myriade montures liste");
	}

	/** Le dossier de consigne des montures d'alpha. */
	private static Path consigneDAlpha() throws Exception {
		try (var dossiers = Files.list(reseau.dossier)) {
			return dossiers.filter(dossier -> dossier.getFileName().toString().startsWith("alpha-")).findFirst().orElseThrow()
				.resolve("plugins/myriade/montures-en-consigne");
		}
	}

	/** Un appel aux services au nom de ce serveur du reseau d'exemple ; rend le corps de la reponse. */
	private static String services(String nom, String chemin, String corps) throws Exception {
		// The request is sent with the server's identifier (index 0) and key (index 1). With no
		// body it stays a GET.
		var requete = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + reseau.services.port() + chemin))
			.header("Authorization", "ApiKey " + ReseauDEssai.CLES.get(nom)[1])
			.header("X-Albespin-Serveur", ReseauDEssai.CLES.get(nom)[0])
			.header("Content-Type", "application/json");
		if (corps != null) {
			requete.POST(HttpRequest.BodyPublishers.ofString(corps));
		}
		return HttpClient.newHttpClient().send(requete.build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	@Test
	void laMontureSuitSonCavalierOuRevient() throws Exception {
		// Consignee, envoyee, installee sous son cavalier a l'arrivee ; alpha vide alors sa consigne.
		String consigne = partir("Rider");
		assertTrue(consigne.contains("HORSE de Rider vers le serveur 2"), consigne);
		Path fichier;
		try (var fichiers = Files.list(consigneDAlpha())) {
			// This is the first departure, so the consignment directory holds exactly one file.
			fichier = fichiers.findFirst().orElseThrow();
		}
		// The file is read now because alpha empties its consignment once beta has installed the
		// mount.
		String monture = Files.readString(fichier);
		beta.taper("rejoindre Rider transfere").attendre("Rider > ◆ Ta monture t'a suivi.");
		String entites = beta.executer("entites");
		assertTrue(entites.contains("passagers : Rider"), entites);
		alpha.attendre("Monture HORSE de Rider installee sur le serveur 2, consigne videe.");

		// La meme enveloppe renvoyee par alpha apres l'installation : beta l'acquitte sans rien installer ni refuser.
		String idMonture = fichier.getFileName().toString().replace(".json", "");
		// The file name is reused as idMessage, so beta receives an exact duplicate of an envelope
		// it has already handled.
		services("alpha", "/courrier", "{\"idMessage\":\"" + idMonture + "\",\"type\":\"myriade.monture.v1\","
			+ "\"idExpediteur\":1,\"idDestinataire\":2,\"payload\":" + monture + "}");
		// Beta's mailbox is polled every 100 ms, up to 300 times (about 30 s), until the duplicate
		// has been acknowledged.
		for (int essai = 0; essai < 300 && services("beta", "/courrier/2?max=64", null).contains(idMonture); essai++) {
			Thread.sleep(100);
		}
		entites = beta.executer("entites");
		assertFalse(beta.journal().contains("Monture HORSE du serveur 1 non installee"), entites);

		// Rendue a la main par /myriade montures restituer.
		String liste = partir("Remi");
		// The identifier is the first word of the console line about Remi's horse.
		String id = liste.lines().filter(ligne -> ligne.startsWith("console >") && ligne.contains("HORSE de Remi")).findFirst().orElseThrow()
			.replace("console >", "").strip().split(" ")[0];
		String rendue = alpha.executer("myriade montures restituer " + id, "entites");
		assertTrue(rendue.contains("Monture HORSE restituee la ou elle etait partie.") && rendue.contains("entite HORSE"), rendue);

		// Un fichier de consigne illisible reste en place, meme demande par son identifiant.
		String illisible = UUID.randomUUID().toString();
		Path fichierIllisible = consigneDAlpha().resolve(illisible + ".json");
		Files.writeString(fichierIllisible, "{");
		alpha.executer("myriade montures restituer " + illisible);
		assertTrue(Files.exists(fichierIllisible));

		// Sans cavalier a l'echeance de beta (15 s, son plancher), elle revient a alpha.
		reseau.services.modifierServeur(2, fiche -> fiche.getAsJsonObject("reglages").getAsJsonObject("montures")
			.addProperty("attenteSecondes", 15));
		beta.taper("myriade rafraichir").attendre("Montures : envoi");
		partir("Sam");
		beta.attendre("n'est pas arrive, renvoyee au serveur 1.");
		alpha.attendre("Monture HORSE de Sam refusee par le serveur 2 (CAVALIER_ABSENT) : restituee.");
	}
}
