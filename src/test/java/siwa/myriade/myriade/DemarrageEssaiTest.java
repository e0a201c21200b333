/*
 * Starts a test network with an alpha server whose http debug is on, then runs three ordered
 * scenarios checked against server logs and command replies: start, status, help, refresh and
 * reload on alpha; servers started with no config, a refused key, unreachable services, transfers
 * refused, or a key whose server is unlinked; then alpha's key refused mid-run and a reload with
 * an emptied config. The scenarios share the static network and alpha, and @Order keeps them in
 * sequence because the third one leaves alpha with an empty configuration.
 */
package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Le démarrage, l'arrêt et l'administration (jobs 1, 6 et 16), la clé refusée en route, les services injoignables. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DemarrageEssaiTest {

	/**
	 * The text counted in the output of the services command: its number of occurrences shows how
	 * many times the public API is registered, 1 when active and 0 when inert.
	 */
	static final String API = "IMyriadeApi (myriade)";
	static ReseauDEssai reseau;
	static ReseauDEssai.Serveur alpha;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer();
		// Le debug http montre les appels retenus par une clé refusée.
		alpha = reseau.lancer("alpha", ReseauDEssai.config("alpha")
			+ "debug: true\ndebug-categories: [http]\n");
		alpha.attendre("bilan de demarrage");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	@Test
	@Order(1)
	void demarreSAdministreEtSeRecharge() {
		assertTrue(alpha.journal().contains("Authentifie : raccorde au reseau en tant que serveur alpha (id 1)."));
		alpha.attendre("===== Pret en");
		String etat = alpha.executer("myriade etat");
		assertTrue(etat.contains("Serveur : alpha (id 1)"), etat);
		assertTrue(etat.contains("Authentification : cle du plugin, identifiant a1fa00000000000000000001"), etat);
		String aide = alpha.executer("myriade aide");
		for (String mot : new String[] {"/myriade etat", "/myriade rafraichir", "/myriade recharger", "/myriade montures"}) {
			assertTrue(aide.contains(mot), aide);
		}
		alpha.taper("myriade rafraichir").attendre("Relecture en cours...");
		alpha.attendre("Data-service : joint");
		// After a refresh the API must still appear exactly once, before the reload check below
		// compares against the same count.
		assertEquals(1, compter(alpha.executer("services"), API));

		// Le rechargement défait tout puis réassemble : l'API n'est inscrite qu'une fois.
		alpha.taper("myriade recharger").attendre("Configuration relue : verification de la cle API en cours");
		alpha.attendre("bilan de demarrage");
		assertEquals(1, compter(alpha.executer("services"), API));
	}

	@Test
	@Order(2)
	void resteInerteSansConfigurationOuAvecUneCleRefusee() {
		// An empty config string gives a server with nothing set, so no authentication is
		// attempted and the API must stay unregistered.
		var vide = reseau.lancer("vide", "");
		assertTrue(vide.journal().contains("Myriade reste inerte jusqu'a correction de config.yml."), vide.journal());
		String reponse = vide.executer("myriade etat");
		assertTrue(reponse.contains("configuration incomplete"), reponse);
		assertTrue(reponse.contains("- authentification n'est pas renseignee"), reponse);
		assertEquals(0, compter(vide.executer("services"), API));

		// The config carries a key the test services reject, so inertness here comes from refusal
		// rather than missing settings.
		var refuse = reseau.lancer("beta", ReseauDEssai.config("beta", "cle-perimee"));
		refuse.attendre("Authentification : La cle API est refusee");
		refuse.attendre("Myriade reste inerte : corriger config.yml, puis /myriade recharger.");
		reponse = refuse.executer("myriade etat");
		assertTrue(reponse.contains("authentification refusee"), reponse);
		assertEquals(0, compter(refuse.executer("services"), API));

		// Les services injoignables : ni refus ni raccordement, la vérification reprend de plus en plus tard.
		var injoignable = reseau.lancer("beta", ReseauDEssai.config("beta"),
			"-Dmyriade.services.data=http://127.0.0.1:1");
		// Only the first two retry delays are checked, 5 then 10 seconds, which shows the wait
		// growing between attempts.
		injoignable.attendre("nouvel essai dans 5 s.");
		injoignable.attendre("nouvel essai dans 10 s.");
		assertTrue(injoignable.executer("myriade etat").contains("ne peut pas encore verifier la cle API"));
		injoignable.close();

		// Un serveur qui refuse les transferts : l'accueil le voit, et le dit aux administrateurs à leur arrivée.
		var fermee = reseau.lancer("beta", ReseauDEssai.config("beta"),
			"server.properties=accepts-transfers=false\n");
		fermee.attendre("bilan de demarrage");
		String arrivees = fermee.executer("op Ana", "rejoindre Ana", "rejoindre Leo");
		assertTrue(arrivees.contains("Myriade : les joueurs envoyes ici par un zaap sont expulses a l'arrivee."), arrivees);
		// Leo is not op, so no line addressed to him may appear: the warning about refused
		// transfers goes only to the administrator Ana.
		assertFalse(arrivees.contains("Leo >"), arrivees);

		// Une clé valide dont le serveur n'est plus relié : inerte aussi, sans nouvel essai.
		reseau.services.delier(2);
		var delie = reseau.lancer("beta", ReseauDEssai.config("beta"));
		delie.attendre("La cle est valide, mais n'ouvre plus aucun serveur Myriade");
		delie.attendre("Myriade reste inerte : corriger config.yml, puis /myriade recharger.");
	}

	@Test
	@Order(3)
	void uneCleRefuseeEnRouteArreteTousLesAppelsJusquAuRechargement() throws IOException {
		// Alpha's current key is kept so it can be put back after the services start refusing it.
		String cle = ReseauDEssai.CLES.get("alpha")[1];
		reseau.services.changerCle(1, "cle-renouvelee");
		alpha.attendre("La cle API de ce serveur a ete refusee : Myriade n'appelle plus les services.");
		// Restoring the key on the services side is not enough: alpha must keep refusing to send
		// until the reload below.
		reseau.services.changerCle(1, cle);
		// La clé est de nouveau bonne, mais plus rien ne part jusqu'au rechargement.
		assertTrue(alpha.executer("myriade rafraichir").contains("non envoye : cle refusee."));
		assertTrue(alpha.executer("myriade etat").contains("Authentification : CLE REFUSEE depuis"));
		alpha.taper("myriade recharger").attendre("Authentifie : raccorde au reseau en tant que serveur alpha");
		assertTrue(alpha.executer("myriade etat").contains("Authentification : cle du plugin"));

		// Recharger une configuration vidée défait tout : l'API publique part, les commandes deviennent inertes.
		try (var dossiers = Files.list(reseau.dossier)) {
			// Alpha's server folder is found by its name prefix in the network folder; orElseThrow
			// fails the test if none exists.
			Path racine = dossiers.filter(d -> d.getFileName().toString().startsWith("alpha-")).findFirst().orElseThrow();
			Files.writeString(racine.resolve("plugins/myriade/config.yml"), "");
		}
		alpha.taper("myriade recharger").attendre("Configuration relue, mais toujours incomplete");
		assertEquals(0, compter(alpha.executer("services"), API));
		assertTrue(alpha.executer("myriade etat").contains("configuration incomplete"));
	}

	/**
	 * Counts the occurrences of fragment as the number of split pieces minus one; the quoted
	 * pattern matches the fragment literally, and limit -1 keeps trailing empty pieces, so "xAyA"
	 * split on "A" gives three pieces and a count of 2 instead of 1.
	 */
	static int compter(String texte, String fragment) {
		return texte.split(java.util.regex.Pattern.quote(fragment), -1).length - 1;
	}
}
