package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8 : /douane d'alpha a beta, menus cliques comme un joueur (cases 54 a 89 : son inventaire, 81 = barre 0). */
class DouaneEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;
	private static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("alpha", "beta");
		alpha = reseau.serveur("alpha");
		beta = reseau.serveur("beta");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	/** Attend que le menu de ce titre soit ouvert chez le joueur, puis y clique ces cases. */
	private static void menu(ReseauDEssai.Serveur serveur, String pseudo, String titre, int... cases) {
		// Menus open after the click is handled, so "inventaire" is typed again until the title
		// appears.
		serveur.jusqua("[inventaire ouvert] " + titre, "inventaire " + pseudo);
		for (int caseMenu : cases) {
			// Slots 54 to 89 are the player's inventory, and 81 is hotbar slot 0, where the items
			// given by donner are expected ("0=CHEST x16").
			serveur.taper("cliquer " + pseudo + " " + caseMenu);
		}
	}

	/** A alpha, le joueur met cet objet dans un colis pour beta ; reste le bouton d'envoi (49). */
	private static void composer(String pseudo, String objet) {
		// A stack of 16 is given, which the checks after withdrawal expect to find again.
		alpha.taper("donner " + pseudo + " " + objet + " 16", "cmd " + pseudo + " douane");
		menu(alpha, pseudo, "Douane", 11);
		menu(alpha, pseudo, "Envoyer vers...", 0);
		menu(alpha, pseudo, "Colis pour beta", 81);
	}

	/** Ouvre /douane et retire le premier colis qui attend ici. */
	private static void retirer(ReseauDEssai.Serveur serveur, String pseudo) {
		serveur.taper("cmd " + pseudo + " douane");
		menu(serveur, pseudo, "Douane", 13);
		menu(serveur, pseudo, "A retirer ici", 0);
	}

	@Test
	void envoyerRetirerLaBasEtRappeler() {
		alpha.taper("rejoindre Alice");
		composer("Alice", "CHEST");
		alpha.taper("cliquer Alice 49").attendre("Alice > ◆ Colis depose pour beta : retire-le la-bas avec /douane.");
		beta.taper("rejoindre Alice").attendre("Alice > ◆ Un colis t'attend ici : /douane pour le retirer.");
		retirer(beta, "Alice");
		beta.attendre("Alice > ◆ Colis de alpha retire : 1 case(s) d'objets.");
		// The withdrawn stack lands back in inventory slot 0.
		assertTrue(beta.executer("inventaire Alice").contains("0=CHEST x16"));

		// Rappele avant d'etre retire, le colis attend a alpha.
		composer("Alice", "CHEST");
		alpha.taper("cliquer Alice 49").attendre("Alice > ◆ Colis depose pour beta");
		alpha.taper("cmd Alice douane");
		menu(alpha, "Alice", "Douane", 15);
		menu(alpha, "Alice", "Colis envoyes", 0);
		alpha.attendre("Alice > ◆ Colis rappele : il t'attend ici, /douane pour le retirer.");
		retirer(alpha, "Alice");
		alpha.attendre("Alice > ◆ Colis retire : tes objets sont de retour.");
	}

	@Test
	void departEnAttentePuisRefuseALaReception() {
		// Myriade en panne a l'envoi : la copie sur disque repart au rechargement, Bruno parti.
		alpha.taper("rejoindre Bruno");
		composer("Bruno", "PAPER");
		// The outage starts before the send click, so the parcel is only written to disk.
		reseau.services.panne(true);
		alpha.taper("cliquer Bruno 49").attendre("Bruno > ◆ Myriade ne repond pas : ton colis partira des qu'il le pourra.");
		// Bruno leaves before the services come back, so the resend on reload happens while he is
		// offline.
		alpha.taper("quitter Bruno");
		reseau.services.panne(false);
		alpha.taper("myriade recharger").attendre("de Bruno depose pour beta (1 cases).");

		// Beta ne prend plus que des blocs : au retrait, le colis repart vers alpha, ou Bruno le retire.
		var blocs = new JsonArray();
		blocs.add("BLOCS");
		// Beta now takes only BLOCS. The refresh on the next line makes it read that setting
		// before Bruno withdraws his PAPER.
		reseau.services.modifierServeur(2, fiche -> fiche.getAsJsonObject("reglages").getAsJsonObject("douane").add("categories", blocs));
		beta.taper("myriade rafraichir").attendre("Douane : ouverte a blocs, 27 cases");
		beta.taper("rejoindre Bruno");
		retirer(beta, "Bruno");
		beta.attendre("Bruno > ◆ Ce serveur n'accepte plus ce colis (");
		// The refused parcel goes back to alpha, so Bruno must rejoin there to take it.
		alpha.taper("rejoindre Bruno");
		retirer(alpha, "Bruno");
		alpha.attendre("Bruno > ◆ Colis retire : tes objets sont de retour.");
		assertTrue(alpha.executer("inventaire Bruno").contains("0=PAPER x16"));
	}
}
