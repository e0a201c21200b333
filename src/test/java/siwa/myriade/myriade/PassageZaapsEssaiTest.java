package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * Jobs 3 (franchir un zaap) et 14 (les effets) : sur alpha, « vers-beta » mène à beta, « depart » au zaap « quai »
 * d'alpha ; les zaaps sont posés par le panel.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PassageZaapsEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;
	private static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		// Only beta starts here. Alpha starts after its zaaps are created so it loads them at
		// boot.
		reseau = ReseauDEssai.demarrer("beta");
		beta = reseau.serveur("beta");
		zaap("{nom:'vers-beta', destination:{idServeur:2, idZaap:-3}, zoneDeDetection:"
			+ "{premierPoint:{x:10, y:64, z:10}, secondPoint:{x:11, y:66, z:10}}}");
		// creerZaap returns quai's id, which becomes the destination of "depart".
		int quai = zaap("{nom:'quai', pointArrivee:{x:40, y:64, z:38}, zoneDeDetection:"
			+ "{premierPoint:{x:40, y:64, z:40}, secondPoint:{x:41, y:66, z:40}}}");
		zaap("{nom:'depart', destination:{idServeur:1, idZaap:" + quai + "}, zoneDeDetection:"
			+ "{premierPoint:{x:30, y:64, z:30}, secondPoint:{x:31, y:66, z:30}}}");
		alpha = reseau.lancer("alpha", ReseauDEssai.config("alpha")
			+ "debug: true\ndebug-categories: [zaaps]\n");
		alpha.attendre("bilan de demarrage");
	}

	/** Un zaap d'alpha allumé, particules visibles, dans world. */
	private static int zaap(String json) {
		var zaap = JsonParser.parseString(json).getAsJsonObject();
		zaap.addProperty("idServeur", 1);
		zaap.addProperty("monde", "world");
		zaap.addProperty("enMarche", true);
		zaap.addProperty("particulesActivees", true);
		return reseau.services.creerZaap(1, zaap);
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	@Test
	@Order(1)
	void entrerAPiedEnvoieABetaAvecSesEffets() {
		// Tim stands near vers-beta but outside it, as a witness. Lea at z 9 is one block outside
		// the zone, which covers z 10 only.
		alpha.taper("rejoindre Tim", "teleporter Tim 12 64 6", "rejoindre Lea", "teleporter Lea 10 64 9");
		// Le tourbillon tourne pour qui est proche.
		alpha.jusqua("Tim [particules] DUST_COLOR_TRANSITION", "recu Tim");
		alpha.taper("aller Lea 10 64 10").attendre("Lea transfere vers 127.0.0.1:25566");
		// Le témoin voit le départ et l'activation du zaap : sons, particules, lumière. Le départ se joue où
		// est Lea quand l'ordre revient : dans la zone, ou encore au bloc d'avant si la réponse devance le pas.
		String recu = alpha.jusqua("Tim [son] block.beacon.power_select", "recu Tim");
		assertTrue(recu.contains("Tim [son] entity.enderman.teleport a 10 64 "), recu);
		assertTrue(recu.contains("Tim [particules] PORTAL a world 10 64 "), recu);
		assertTrue(recu.contains("= minecraft:light[level=15]"), recu);
		beta.taper("rejoindre Lea transfere");
		beta.jusqua("Lea [son] entity.shulker.teleport", "recu Lea");
	}

	@Test
	@Order(2)
	void arriverOuBougerDansLaZoneNEnvoiePersonne() {
		alpha.taper("rejoindre Ned");
		// Being teleported into the zone, and moving inside it, must not trigger the zaap. Only
		// walking in from outside does.
		String dedans = alpha.executer("teleporter Ned 10 64 10", "aller Ned 11 64 10", "aller Ned 11 65 10");
		assertFalse(dedans.contains("declenchement"), dedans);
		// Sorti puis rentré à pied, il part.
		String ressorti = alpha.executer("aller Ned 11 65 9", "aller Ned 11 65 10");
		assertTrue(ressorti.contains("entre dans le zaap vers-beta : declenchement."), ressorti);
		alpha.attendre("Ned transfere vers 127.0.0.1:25566");
	}

	@Test
	@Order(3)
	void enSelleOnFranchitAussi() {
		// Rod mounts outside the zone and rides in.
		alpha.taper("rejoindre Rod", "teleporter Rod 11 64 8", "monter Rod HORSE", "aller Rod 11 64 10");
		alpha.attendre("Rod transfere vers 127.0.0.1:25566");
	}

	@Test
	@Order(4)
	void unZaapLocalTeleporteSurPlace() {
		alpha.taper("rejoindre Vic", "teleporter Vic 30 64 29", "aller Vic 30 64 30");
		// Quai's arrival point (z 38) lies outside quai's zone (z 40), so arriving there sets off
		// no zaap.
		alpha.attendre("[audit] Vic teleporte sur ce serveur (zaap depart) en world 40 64 38.");
		alpha.jusqua("Vic [son] entity.shulker.teleport a 40 64 38", "recu Vic");
	}

	@Test
	@Order(5)
	void lesEffetsSuiventLePanel() {
		// Le mode spectateur : disparition et réapparition.
		alpha.taper("rejoindre Sam", "teleporter Sam 60 64 60", "mode Sam SPECTATOR", "mode Sam SURVIVAL");
		String recu = alpha.executer("recu Sam");
		assertTrue(recu.contains("Sam [son] entity.enderman.teleport a 60 64 60")
			&& recu.contains("Sam [son] entity.shulker.teleport a 60 64 60"), recu);

		// Le panel coupe les sons et choisit le cadre : le contour des zaaps remplace le tourbillon.
		reseau.services.modifierServeur(1, fiche -> {
			var effets = fiche.getAsJsonObject("reglages").getAsJsonObject("effets");
			effets.addProperty("sons", false);
			effets.addProperty("style", "cadre");
		});
		// The outline is drawn at the far face, max + 1: vers-beta's max (11,66,10) gives the
		// corner 12 67 11.
		alpha.jusqua("Tim [particules] END_ROD a world 12 67 11", "recu Tim");
		alpha.taper("rejoindre Eve", "teleporter Eve 29 64 28");
		alpha.jusqua("Eve [particules] END_ROD", "recu Eve");
		alpha.taper("rejoindre Kim", "teleporter Kim 31 64 29", "aller Kim 31 64 30");
		alpha.attendre("[audit] Kim teleporte sur ce serveur (zaap depart)");
		recu = alpha.jusqua("Eve [particules] PORTAL", "recu Eve");
		// With sounds off and the cadre style, Eve receives no sound and no swirl particles.
		assertTrue(recu.contains("Eve [recu] 0 son(s)") && !recu.contains("DUST_COLOR_TRANSITION"), recu);
	}
}
