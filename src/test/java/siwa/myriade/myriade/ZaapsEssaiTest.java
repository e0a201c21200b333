/*
 * Drives the whole lifecycle of one zaap on a single alpha server through in-game /myriade zaap
 * commands typed by op Ana, with non-op Max only checking the refusal. The zaap helper prefixes
 * the command and waits for Ana's reply line; depuis first teleports Ana because the arrival and
 * corner subcommands use her position. The single test goes from an empty list through draft, wand
 * corners, arrival, destination and validation, then edits, portal placement and deletion, each
 * step relying on the state left by the one before.
 */
package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 5 : /myriade zaap, tapé en jeu par un op d'alpha. */
class ZaapsEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("alpha");
		alpha = reseau.serveur("alpha");
		alpha.taper("rejoindre Ana", "op Ana", "rejoindre Max");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	/** Ana tape /myriade zaap ... ; rend la ligne de réponse attendue. */
	private static String zaap(String commande, String reponse) {
		// Attendre consumes output in order, so each reply must appear after the line matched by
		// the previous step.
		return alpha.taper("cmd Ana myriade zaap " + commande).attendre("Ana > " + reponse);
	}

	/** Ana va là (en restant dans le monde) puis tape la commande. */
	private static String depuis(String xyz, String commande, String reponse) {
		alpha.taper("teleporter Ana " + xyz);
		return zaap(commande, reponse);
	}

	@Test
	void creerPuisAdministrerUnZaap() {
		alpha.taper("cmd Max myriade zaap liste").attendre("Max > ◆ Tu n'as pas la permission d'utiliser /myriade zaap");
		zaap("liste", "◆ Aucun zaap sur ce serveur.");

		// À la baguette : clic gauche, clic droit ; puis l'arrivée, la destination et la validation.
		zaap("creer porte", "◆ Brouillon du zaap « porte » commence dans world.");
		// Validating a draft before any zone is set must be refused.
		zaap("valider", "◆ Il manque la zone");
		zaap("baguette", "◆ Baguette de zaap en main.");
		alpha.taper("clic Ana gauche 10 64 10").attendre("Ana > ◆ Coin 1 pose en 10 64 10.");
		alpha.taper("clic Ana droit 11 66 10").attendre("Ana > ◆ Coin 2 pose en 11 66 10.");
		// Worked example: corners 10 64 10 and 11 66 10 give 2 × 3 × 1 = 6 blocks, each axis
		// counted inclusively (11-10+1, 66-64+1, 10-10+1).
		alpha.attendre("Zone : 2 × 3 × 1 = 6 blocs, de 10 64 10 a 11 66 10");
		depuis("10 64 8", "arrivee", "◆ Point d'arrivee pose en 10 64 8.");
		zaap("destination beta", "◆ Destination : beta (sans zaap precis).");
		zaap("valider", "◆ Zaap « porte » cree et allume.");
		alpha.attendre("[audit] Ana (");
		zaap("liste", "  porte — allume — mene a beta");
		zaap("info porte", "◆ Zaap porte (id ");
		alpha.attendre("Zone : 10 64 10 → 11 66 10 (6 blocs)");

		// Sur le zaap existant.
		zaap("delier porte", "◆ porte ne mene plus nulle part.");
		zaap("lier porte beta", "◆ porte mene maintenant a beta (sans zaap precis).");
		zaap("eteindre porte", "◆ porte est eteint.");
		zaap("allumer porte", "◆ porte est allume.");
		zaap("particules porte non", "◆ Particules de porte masquees.");
		depuis("20 64 20", "coin1", "◆ Coin 1 pose en 20 64 20.");
		depuis("21 65 20", "coin2", "◆ Coin 2 pose en 21 65 20.");
		// The new corners 20 64 20 and 21 65 20 give 2 × 2 × 1 = 4 blocks.
		zaap("zone porte", "◆ Zone de porte redessinee (4 blocs).");
		depuis("20 64 18", "arrivee porte", "◆ Arrivee de porte deplacee en 20 64 18.");
		zaap("renommer porte arche", "◆ porte s'appelle maintenant arche.");
		zaap("voir arche", "◆ Zone de arche en violet pendant 60 s : 2 × 2 × 1, de 20 64 20 a 21 65 20.");
		zaap("effets arche", "◆ Tourbillon de arche (sans portail pose) :");
		// The swirl does not run because particles were hidden earlier with particules non.
		alpha.attendre("Il ne tourne pas : ses particules sont masquees");
		alpha.taper("teleporter Ana 0 64 0");
		// Aller sends Ana to arche's arrival point 20 64 18, which entites reports at the block
		// centre 20.5 64.0 18.5.
		String entites = alpha.executer("cmd Ana myriade zaap aller arche", "entites");
		assertTrue(entites.contains("world 20.5 64.0 18.5 passagers : aucun (joueur Ana)"), entites);

		// Le portail posable : aperçu abandonné, puis posé sur arche, repeint et défait.
		zaap("poser petit stone arche", "◆ Apercu du portail petit_stone devant toi, face a toi.");
		zaap("poser abandonner", "◆ Apercu abandonne : rien n'a ete pose.");
		// Confirming right after abandoning, with no preview pending, must be refused.
		zaap("poser confirmer", "◆ Aucun portail en apercu");
		zaap("poser petit stone arche", "◆ Apercu du portail petit_stone");
		zaap("poser confirmer", "◆ Portail petit_stone pose.");
		alpha.attendre("Zone et arrivee de arche calees sur le portail.");
		zaap("effets arche", "◆ Tourbillon de arche (portail en stone) :");
		zaap("poser repeindre arche", "◆ Portail de arche repeint : ");
		zaap("poser defaire", "◆ Portail petit_stone retire");

		// Deletion first asks for confirmation; only the confirmer form actually removes the zaap.
		zaap("supprimer arche", "◆ Supprimer « arche » ?");
		alpha.attendre("Aucun zaap ne mene ici.");
		zaap("supprimer arche confirmer", "◆ Zaap « arche » supprime.");
		zaap("liste", "◆ Aucun zaap sur ce serveur.");
	}
}
