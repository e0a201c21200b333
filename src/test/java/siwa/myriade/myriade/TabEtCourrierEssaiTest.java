package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 12 (le tab partage) et 10 (le courrier, et le « relire » du panel). */
class TabEtCourrierEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;
	private static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("beta");
		beta = reseau.serveur("beta");
		// The courrier debug category makes the envelope lines awaited in the panel test appear in
		// alpha's log.
		alpha = reseau.lancer("alpha", ReseauDEssai.config("alpha")
			+ "debug: true\ndebug-categories: [courrier]\n");
		alpha.attendre("bilan de demarrage");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	@Test
	void lesJoueursDeBetaEntrentPuisSortentDuTabDAlpha() {
		alpha.taper("rejoindre Alice");
		beta.taper("rejoindre Bob");
		// Bob joined on beta, yet he shows in Alice's tab on alpha.
		alpha.jusqua("tab Alice : Alice, Bob", "tab Alice");
		beta.taper("quitter Bob");
		// Sa ligne partie, le tab d'Alice finit sur elle-meme (le tiret suit la ligne).
		alpha.jusqua("tab Alice : Alice\n-", "tab Alice", "echo -");
	}

	@Test
	void lePanelFaitRelireParLeCourrier() {
		assertTrue(alpha.jusqua("flux connecte", "myriade etat").contains("dernier relevage complet il y a"));
		// Un zaap cree dans le panel : le service depose myriade.serveur.relire.v1, signale sur le flux.
		reseau.services.creerZaap(1, JsonParser.parseString("{nom:'phare', idServeur:1, monde:'world'}").getAsJsonObject());
		alpha.attendre("Flux : courrier, relevage.");
		alpha.attendre("Le panel demande de relire les reglages.");
		// The envelope must be both handled and acknowledged, not just received.
		assertTrue(alpha.attendre("Enveloppe myriade.serveur.relire.v1 du serveur 0").endsWith("traitee, acquittee"));
		alpha.jusqua("Zaaps de ce serveur : 1 (0 allume(s)", "myriade etat");
	}
}
