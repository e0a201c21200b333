/*
 * Runs two stub servers: beta starts first with its plain config, alpha is launched afterwards
 * with the --placeholderapi option, and player bob joins beta. The tests share this network and
 * run in a fixed order, so each relies on the one before: alpha's status shows both servers, the
 * ping counts players from both, placeholders resolve across the network, and finally alpha shuts
 * down, which must come last because it stops alpha for good.
 */
package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** La présence et l'annuaire, le ping et les placeholders (jobs 11, 13 et 15) ; l'arrêt (job 1, 16). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReseauEssaiTest {

	static ReseauDEssai reseau;
	static ReseauDEssai.Serveur alpha;
	static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		reseau = ReseauDEssai.demarrer("beta");
		beta = reseau.serveur("beta");
		// Alpha needs an extra option, so it is launched here rather than through demarrer.
		alpha = reseau.lancer("alpha", ReseauDEssai.config("alpha"), "--placeholderapi");
		alpha.attendre("bilan de demarrage");
		beta.taper("rejoindre bob");
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	@Test
	@Order(1)
	void lesBattementsPartentEtLAnnuaireMontreLeReseau() {
		// The status is retyped until the directory lists both servers, as beta may not be seen
		// yet on the first reading.
		String etat = alpha.jusqua("2 serveur(s) joignable(s) : alpha, beta", "myriade etat");
		assertTrue(etat.contains("presence EN_LIGNE, dernier battement"), etat);
		assertTrue(etat.contains("Transferts entrants : en direct — acceptes"), etat);
	}

	@Test
	@Order(2)
	void lePingCompteLeReseauMemeApresUnRechargement() {
		// Waiting until alpha's ping shows bob from beta keeps the 2/ count below from racing the
		// directory.
		alpha.jusqua("bob", "ping");
		alpha.taper("rejoindre alice");
		String ping = alpha.executer("ping");
		assertTrue(ping.contains("ping : 2/") && ping.contains("alice") && ping.contains("bob"), ping);

		// Rechargé, l'écouteur du ping n'est pas inscrit deux fois : bob ne compte qu'une fois.
		alpha.taper("myriade recharger").attendre("bilan de demarrage");
		ping = alpha.executer("ping");
		assertTrue(ping.contains("ping : 2/"), ping);
		assertEquals(1, DemarrageEssaiTest.compter(ping, "bob"), ping);
	}

	@Test
	@Order(3)
	void lesPlaceholdersRepondent() {
		alpha.executer("cmd alice canal general");
		String sortie = alpha.executer("placeholders alice %myriade_serveur%|%myriade_canal%|%myriade_joueurs_reseau%"
			+ "|%myriade_joueurs_BETA%|%myriade_joueurs_alpha%|%myriade_ou_bob%|%myriade_ou_Alice%|%myriade_tab_reseau%"
			+ "|%myriade_tab_ici%|%myriade_tab_ailleurs%|%myriade_tab_total%|%myriade_inconnu%");
		// Worked example: server alpha, channel myriade/general, 2 network players, 1 on BETA
		// despite the upper case, 1 on alpha, bob on beta, Alice on alpha; an unknown placeholder
		// is left as typed.
		assertTrue(sortie.contains("alpha|myriade/general|2|1|1|beta|alpha|myriade|1|1|2|%myriade_inconnu%"), sortie);
	}

	@Test
	@Order(4)
	void unServeurArreteQuitteLAnnuaire() {
		// Close sends stop and waits up to 15 s, so the journal already holds the whole shutdown
		// when it is read.
		alpha.close();
		// À l'arrêt, le plugin a lui-même retiré son API avant que le serveur ne nettoie.
		String arret = alpha.journal().substring(alpha.journal().lastIndexOf("Desactivation de myriade"));
		assertTrue(arret.contains("services :") && !arret.contains("IMyriadeApi"), arret);
		beta.jusqua("1 serveur(s) joignable(s) : beta", "myriade etat");
	}
}
