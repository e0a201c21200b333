package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs 2 (/mtp) et 4 (l'arrivee) : alpha et beta, avec le zaap « porte » de beta pose par le panel. */
class MtpEssaiTest {

	private static ReseauDEssai reseau;
	private static ReseauDEssai.Serveur alpha;
	private static ReseauDEssai.Serveur beta;

	@BeforeAll
	static void demarrer() {
		// No servers are started yet: the admins and the zaap must be on the panel before alpha
		// and beta boot and read it.
		reseau = ReseauDEssai.demarrer();
		// Le panel : Zoe administre les deux serveurs ; beta a un zaap allume, avec son point et une adresse.
		var admins = new JsonArray();
		admins.add(uuid("Zoe").toString());
		reseau.services.modifierServeur(1, fiche -> fiche.add("uuidMinecraftAdmins", admins));
		reseau.services.modifierServeur(2, fiche -> fiche.add("uuidMinecraftAdmins", admins));
		reseau.services.creerZaap(2, JsonParser.parseString("{nom:'porte', idServeur:2, monde:'world', enMarche:true,"
			+ " pointArrivee:{x:10, y:70, z:10}, adresses:['porte.exemple.net']}").getAsJsonObject());
		alpha = demarrer("alpha");
		beta = demarrer("beta");
	}

	static ReseauDEssai.Serveur demarrer(String nom) {
		var serveur = reseau.lancer(nom, ReseauDEssai.config(nom)
			+ "debug: true\ndebug-categories: [transferts]\n", "--geyser");
		serveur.attendre("bilan de demarrage");
		return serveur;
	}

	@AfterAll
	static void arreter() {
		reseau.close();
	}

	static UUID uuid(String pseudo) {
		// Offline servers derive a player's UUID from "OfflinePlayer:" plus the name, so this
		// matches the UUID Zoe gets there.
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + pseudo).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	void partirVersUnZaapUnJoueurOuUnServeur() {
		alpha.taper("rejoindre Alice", "rejoindre Bob", "rejoindre Carl", "op Alice", "permission Bob myriade.mtp true");
		// /mtp demande myriade.mtp (op par défaut), comme le dit son aide.
		assertTrue(alpha.executer("cmd Carl mtp beta").contains("Carl > Vous n'avez pas la permission"));
		// The directory is reread every 5 s, so the command is typed again until beta is listed.
		assertTrue(alpha.jusqua("Serveurs joignables : alpha, beta", "cmd Alice mtp").contains("/mtp <serveur> [zaap]"));
		assertTrue(alpha.executer("cmd Alice mtp nulle-part").contains("Le serveur « nulle-part » n'est pas joignable."));

		// /mtp beta porte : Alice arrive au point du zaap, est accueillie, et son casier est acquitte.
		alpha.taper("cmd Alice mtp beta porte").attendre("Alice transfere vers 127.0.0.1:25566");
		// The transfer lands Alice on the zaap's pointArrivee, 10 70 10.
		beta.taper("rejoindre Alice transfere").attendre("Alice arrive du serveur 1 en world 10 70 10.");
		beta.attendre("Alice [barre] Bienvenue sur beta");

		// /mtp joueur Alice : Bob arrive aupres d'elle.
		alpha.jusqua(", Alice", "tab Bob");
		alpha.taper("cmd Bob mtp joueur Alice").attendre("Bob transfere vers 127.0.0.1:25566");
		beta.taper("rejoindre Bob transfere").attendre("Bob arrive du serveur 1 en world 10 70 10.");
		// Alice's locker was acknowledged on her first arrival, so this transfer arrives with an
		// empty locker.
		beta.taper("quitter Alice", "rejoindre Alice transfere").attendre("vide : connexion ordinaire.");

		// /mtp envoyer depuis la console, pour un joueur d'ici : au spawn de beta.
		alpha.taper("mtp envoyer Carl beta").attendre("Carl transfere vers 127.0.0.1:25566");
		alpha.attendre("Carl est parti vers beta.");
		// No zaap was named, so Carl arrives at beta's spawn.
		beta.taper("rejoindre Carl transfere").attendre("Carl arrive du serveur 1 en world 0 64 0.");
	}

	@Test
	void envoyerUnJoueurDUnAutreServeur() {
		alpha.taper("rejoindre Dan");
		beta.taper("rejoindre Zoe", "op Zoe", "rejoindre Yan", "op Yan");
		// Zoe, administratrice des deux serveurs, envoie Dan (sur alpha) aupres d'elle : l'ordre, puis le compte rendu.
		alpha.jusqua("Zoe", "ping");
		beta.jusqua("Dan est sur alpha : ordre envoye", "cmd Zoe mtp envoyer Dan joueur Zoe");
		alpha.attendre("Zoe (depuis beta) t'envoie aupres de Zoe...");
		alpha.attendre("Dan transfere vers 127.0.0.1:25566");
		beta.attendre("Dan est parti vers beta.");
		// Yan n'est pas administrateur ; la console n'envoie que les joueurs d'ici.
		alpha.taper("rejoindre Dan");
		// From beta's console, Dan (on alpha) is not a local player, so the command only reports
		// where he is.
		beta.jusqua("Dan est sur alpha", "mtp envoyer Dan beta");
		beta.jusqua("reserve a qui est administrateur", "cmd Yan mtp envoyer Dan beta");
	}

	@Test
	void unJoueurBedrockPartParLePortBedrock() {
		alpha.taper("rejoindre Bea bedrock", "op Bea");
		alpha.jusqua("Serveurs joignables : alpha, beta", "cmd Bea mtp");
		// A Bedrock player is sent to beta's Bedrock port, 19133, not to 25566.
		alpha.taper("cmd Bea mtp beta").attendre("Bea transfere vers 127.0.0.1:19133");
		beta.taper("rejoindre Bea transfere bedrock").attendre("Bea [barre] Bienvenue sur beta");
	}

	@Test
	void entrerParLAdresseDUnZaap() {
		// The address and port pick the zaap "porte", so Eve is placed at its pointArrivee.
		beta.taper("rejoindre Eve adresse porte.exemple.net:25566")
			.attendre("Eve se connecte par l'adresse du zaap porte : pose en world 10 70 10.");
	}
}
