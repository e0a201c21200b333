package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 7 : /canal et le tchat du reseau, d'alpha a beta (debug du tchat ouvert sur beta) et retour. */
class CanalEssaiTest {

	private static ReseauDEssai reseau;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("alpha");
		// Only beta turns on the tchat debug category, so the "[debug:tchat]" line that is awaited
		// below can only come from beta.
		reseau.lancer("beta", ReseauDEssai.config("beta")
			+ "debug: true\ndebug-categories: [tchat]\n").attendre("bilan de demarrage");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	@Test
	void unMessageDeCanalAtteintLesLecteursDesAutresServeurs() {
		var alpha = reseau.serveur("alpha");
		var beta = reseau.serveur("beta");
		String liste = alpha.executer("rejoindre Alice", "cmd Alice canal", "cmd Alice canal general");
		assertTrue(liste.contains("Alice > ◆ Tu parles dans le tchat de ce serveur."), liste);
		assertTrue(liste.contains("Alice >   ▸ general"), liste);
		assertTrue(liste.contains("Alice > ◆ Tu parles desormais dans myriade/general."), liste);
		String masque = beta.executer("rejoindre Bob", "rejoindre Carl", "cmd Carl canal masquer general", "cmd Carl canal");
		assertTrue(masque.contains("Carl >   ▸ general (masque)"), masque);

		// Le canal actif d'Alice : ses lecteurs de beta le lisent, MessageCanalRecuEvent passe avant l'affichage.
		alpha.taper("dire Alice bonjour le reseau");
		alpha.attendre("Alice > [general] alpha Alice » bonjour le reseau");
		// Each attendre starts after the line the previous one matched. Bob's copy and the
		// console's copy must therefore be written after this debug line.
		beta.attendre("[debug:tchat] Message de Alice (alpha) dans myriade/general : affiche a 1 joueur(s).");
		beta.attendre("Bob > [general] alpha Alice » bonjour le reseau");
		beta.attendre("console > [general] alpha Alice » bonjour le reseau");
		// journal() covers the whole log, so a Carl line written at any point so far fails the
		// test.
		assertFalse(beta.journal().contains("Carl > [general]"), "Carl a masque le canal");

		// Un seul message dans le canal, depuis beta.
		beta.taper("cmd Bob canal general salut alpha");
		alpha.attendre("Alice > [general] beta Bob » salut alpha");

		// Revenue au tchat local, Alice n'ecrit plus dans le canal.
		alpha.taper("cmd Alice canal local", "dire Alice rien que pour alpha", "cmd Alice canal general et pour beta");
		// The later channel message is awaited first, which gives the local message time to reach
		// beta if it were relayed there.
		beta.attendre("Bob > [general] alpha Alice » et pour beta");
		assertFalse(beta.journal().contains("rien que pour alpha"), beta.journal());
	}
}
