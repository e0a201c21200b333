package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertTrue;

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
		alpha.jusqua("joignable(s) : alpha, beta", "myriade etat");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	/** Le cavalier monte un cheval a alpha et part pour beta ; rend la liste des montures en consigne. */
	private static String partir(String cavalier) {
		alpha.taper("rejoindre " + cavalier, "op " + cavalier, "monter " + cavalier + " HORSE", "cmd " + cavalier + " mtp beta");
		alpha.attendre(cavalier + " transfere vers 127.0.0.1:25566");
		return alpha.executer("myriade montures liste");
	}

	@Test
	void laMontureSuitSonCavalierOuRevient() {
		// Consignee, envoyee, installee sous son cavalier a l'arrivee ; alpha vide alors sa consigne.
		String consigne = partir("Rider");
		assertTrue(consigne.contains("HORSE de Rider vers le serveur 2"), consigne);
		beta.taper("rejoindre Rider transfere").attendre("Rider > ◆ Ta monture t'a suivi.");
		String entites = beta.executer("entites");
		assertTrue(entites.contains("passagers : Rider"), entites);
		alpha.attendre("Monture HORSE de Rider installee sur le serveur 2, consigne videe.");

		// Rendue a la main par /myriade montures restituer.
		String liste = partir("Remi");
		String id = liste.lines().filter(ligne -> ligne.startsWith("console >") && ligne.contains("HORSE de Remi")).findFirst().orElseThrow()
			.replace("console >", "").strip().split(" ")[0];
		String rendue = alpha.executer("myriade montures restituer " + id, "entites");
		assertTrue(rendue.contains("Monture HORSE restituee la ou elle etait partie.") && rendue.contains("entite HORSE"), rendue);

		// Sans cavalier a l'echeance de beta (15 s, son plancher), elle revient a alpha.
		reseau.services.modifierServeur(2, fiche -> fiche.getAsJsonObject("reglages").getAsJsonObject("montures")
			.addProperty("attenteSecondes", 15));
		beta.taper("myriade rafraichir").attendre("Montures : envoi");
		partir("Sam");
		beta.attendre("n'est pas arrive, renvoyee au serveur 1.");
		alpha.attendre("Monture HORSE de Sam refusee par le serveur 2 (CAVALIER_ABSENT) : restituee.");
	}
}
