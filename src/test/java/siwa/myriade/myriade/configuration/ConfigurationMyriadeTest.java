/*
 * Checks that ConfigurationMyriade turns a YAML section and a set of services into problems,
 * warnings and debug settings. It also checks that ServicesMyriade.lire reads service URLs from
 * properties text plus a lookup of Java properties, and uses that lookup only in dev.
 */
package siwa.myriade.myriade.configuration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;

import org.bukkit.configuration.file.YamlConfiguration;
import org.junit.jupiter.api.Test;

import siwa.myriade.myriade.outils.journal.CategorieDebug;

/** Les règles du démarrage : config.yml lu, problèmes listés, services du jar. */
class ConfigurationMyriadeTest {

	/**
	 * Local dev services with redirige false; with them the complete section below gives no
	 * problem at all.
	 */
	private static final ServicesMyriade LOCAUX =
		new ServicesMyriade("dev", "http://127.0.0.1:8089", "http://localhost:8089", false);

	private static ConfigurationMyriade lire(String yaml, ServicesMyriade services) {
		var section = new YamlConfiguration();
		section.loadFromString(yaml);
		return ConfigurationMyriade.depuis(section, services);
	}

	@Test
	void uneSectionVideEstInerteEtUneSectionCompleteNeLEstPas() {
		var vide = lire("", LOCAUX);
		assertEquals(1, vide.problemes().size());
		assertTrue(vide.problemes().getFirst().startsWith("authentification n'est pas renseignee"));

		var incomplete = lire("authentification:\n  cle-api: abc\n", LOCAUX);
		assertTrue(incomplete.problemes().getFirst().contains("les deux ou aucun"));

		var malFormee = lire("authentification:\n  identifiant: xyz\n  cle-api: abc\n",
			new ServicesMyriade("dev", "http://exemple.fr", "", false));
		// Both authentication keys are given here. The short identifiant and these services, with
		// a plain http data URL and an empty transfer URL, must together give exactly three
		// problems; the list is shown if the count is off.
		assertEquals(3, malFormee.problemes().size(), malFormee.problemes().toString());

		var complete = lire("""
			authentification:
			  identifiant: 0123456789abcdef01234567
			  cle-api: secret
			debug: true
			debug-categories: [http, Zaaps, licornes]
			reglages:
			  vieux: 3
			""", LOCAUX);
		assertTrue(complete.problemes().isEmpty(), complete.problemes().toString());
		assertTrue(complete.debug());
		// Category names match without regard to case, so Zaaps gives ZAAPS. The name licornes
		// matches none and is dropped with the first warning, which comes ahead of the one for the
		// unread reglages.vieux key.
		assertEquals(Set.of(CategorieDebug.HTTP, CategorieDebug.ZAAPS), complete.categoriesDebug());
		assertEquals(2, complete.avertissements().size());
		assertTrue(complete.avertissements().get(0).startsWith("debug-categories : licornes inconnue(s)"));
		assertTrue(complete.avertissements().get(1).startsWith("reglages.vieux : plus lu(s)"));
	}

	@Test
	void laProductionIgnoreLesProprietesJavaLeDevLesPrend() {
		var proprietes = Map.of("myriade.services.data", "http://127.0.0.1:9000/");
		String prod = "environnement=prod\nservices.data=https://data.exemple\nservices.transfert=https://t.exemple/\n";
		var enProd = ServicesMyriade.lire(flux(prod), proprietes::get);
		assertEquals("https://data.exemple", enProd.urlData());
		assertEquals("https://t.exemple", enProd.urlTransfert());
		assertFalse(enProd.redirige());

		var enDev = ServicesMyriade.lire(flux(prod.replace("prod", "dev")), proprietes::get);
		assertEquals("http://127.0.0.1:9000", enDev.urlData());
		assertEquals("https://t.exemple", enDev.urlTransfert());
		assertTrue(enDev.redirige());
	}

	private static ByteArrayInputStream flux(String texte) {
		return new ByteArrayInputStream(texte.getBytes(StandardCharsets.UTF_8));
	}
}
