package siwa.myriade.myriade.configuration;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.bukkit.configuration.ConfigurationSection;

import siwa.myriade.myriade.authentification.IdentifiantsServeur;
import siwa.myriade.myriade.outils.journal.CategorieDebug;

/**
 * La configuration lue dans {@code config.yml} : les identifiants du serveur, la facon dont 
 * le plugin se connecte a Myriade, et le debug.
 * @param identifiants les deux moities de l'authentification entre le plugin et albespin
 * @param services l'environnement et les URL des services distants
 * @param debug active le debug
 * @param categoriesDebug les secteurs visés par le debug
 * @param categoriesDebugInconnues les secteurs inconnus dans leur forme écrite
 * @param clesIgnorees les clefs que le plugin ne lit plus mais qui trainent encore dans config.yml
 * @see CategorieDebug
 */
public record ConfigurationMyriade(
 IdentifiantsServeur identifiants,
 ServicesMyriade services,
 boolean debug,
 Set<CategorieDebug> categoriesDebug,
 List<String> categoriesDebugInconnues,
 List<String> clesIgnorees) {

  /** Les clefs que le plugin lit encore dans le config.yml, feuilles comme sections : une clef hors liste n'est plus lue. */
  static final Set<String> CLES_LUES = Set.of(
  		"authentification",
  		"authentification.identifiant",
  		"authentification.cle-api",
  		"authentification.id-serveur-albespin", // ancienne clé
  		"debug",
  		"debug-categories",
  		"douane",
  		"douane.forcer-comptes-verifies");

  /** Lit la configuration du plugin depuis la section de {@code config.yml}, avec les services du jar. */
  public static ConfigurationMyriade depuis(ConfigurationSection section) {
    // Service addresses always come from the jar and never from config.yml.
    return depuis(section, ServicesMyriade.duJar());
  }

  /** Assemble la configuration depuis la section de config.yml et les services distants. */
  static ConfigurationMyriade depuis(ConfigurationSection section, ServicesMyriade services) {
    // getKeys(true) returns dotted paths at every depth. Sections are filtered out so that only
    // leaves are reported: "douane.autre" is listed, "douane" is not. Sorting keeps the warning
    // stable between reloads.
    return new ConfigurationMyriade(
        new IdentifiantsServeur(identifiant(section), section.getString("authentification.cle-api", "")),
        services,
        section.getBoolean("debug", false),
        categoriesDebug(section),
        categoriesDebugInconnues(section),
        section.getKeys(true).stream()
            .filter(cle -> !CLES_LUES.contains(cle))
            .filter(cle -> !section.isConfigurationSection(cle))
            .sorted()
            .toList());
  }

  /** URL racine du service Data (Myriade). */
  public String urlDataService() {
    return services.urlData();
  }

  /** URL racine du service de transfert. */
  public String urlServiceTransfert() {
    return services.urlTransfert();
  }
  /** Durée max d'attente d'une reponse Myriade. */
  public Duration delaiRequete() {
    // These delays and intervals are fixed in code. No config key changes them.
    return Duration.ofSeconds(5);
  }
  /** Intervalle entre deux battements de cœur vers Myriade. */
  public Duration intervalleBattement() {
    return Duration.ofSeconds(5);
  }
  /** Intervalle entre deux rafraichissements de l'annuaire. */
  public Duration intervalleAnnuaire() {
    return Duration.ofSeconds(5);
  }
  /** Intervalle entre deux demandes de montures a relever. */
  public Duration intervalleRelevage() {
    return Duration.ofSeconds(5);
  }
  /** Intervalle entre deux verifications des zaaps. */
  public Duration intervalleZaaps() {
    return Duration.ofSeconds(15);
  }
  
  /** Intervalle entre deux verifications des canaux. */
  public Duration intervalleCanaux() {
    return Duration.ofSeconds(15);
  }

  /** Les categories de debug reconnues dans la liste de la config, sans doublon ; les autres
  * sont signalees par {@code avertissements()}.
  */
  private static Set<CategorieDebug> categoriesDebug(ConfigurationSection section) {
    // The EnumSet removes duplicates, and the returned set is unmodifiable.
    Set<CategorieDebug> categories = EnumSet.noneOf(CategorieDebug.class);
    for (String cle : section.getStringList("debug-categories")) {
      CategorieDebug.depuis(cle).ifPresent(categories::add);
    }
    return Set.copyOf(categories);
  }
 /** Les secteurs inconnus dans leur forme écrite dans le config.yml */
  private static List<String> categoriesDebugInconnues(ConfigurationSection section) {
    // Unlike the recognised set, this list keeps duplicates, the config order and the spelling as
    // written.
    return section.getStringList("debug-categories").stream()
        .filter(cle -> CategorieDebug.depuis(cle).isEmpty())
        .toList();
  }

  /**
   * Lit l'identifiant sous sa clef actuelle ; s'il est absent ou vide,
   * l'ancienne clef reste acceptée.
   */
  private static String identifiant(ConfigurationSection section) {
    String identifiant = section.getString("authentification.identifiant", "");
    // The old key is read only when the current one is missing or blank. When both are absent the
    // result is "".
    return identifiant == null || identifiant.isBlank()
        ? section.getString("authentification.id-serveur-albespin", "")
        : identifiant;
  }

  /** Les avertissements non bloquants : categories de debug inconnues et clefs plus lues. */
  public List<String> avertissements() {
    // These warnings never block startup. An empty list means there is nothing to report.
    List<String> avertissements = new ArrayList<>();
    if (!categoriesDebugInconnues.isEmpty()) {
      avertissements.add("debug-categories : " + String.join(", ", categoriesDebugInconnues)
          + " inconnue(s), ignoree(s). Connues : "
          + String.join(", ", CategorieDebug.cles()) + ".");
    }
    if (!clesIgnorees.isEmpty()) {
      avertissements.add(String.join(", ", clesIgnorees)
          + " : plus lu(s). config.yml ne garde que l'identifiant, la cle et le debug ; tout le reste se regle dans le panel, sur la fiche du serveur. Retirez ces lignes.");
    }
    return avertissements;
  }

  /**
   * Les problemes detectables sans appel aux services : identifiants vides, incomplets ou mal formes,
   * et adresses des services invalides ou non sures.
   */
  public List<String> problemes() {
    List<String> problemes = new ArrayList<>();
    // The incomplete case is excluded here so that it only gets its own message below, never both.
    if (!identifiants.estRenseigne() && !identifiants.estIncomplet()) {
      problemes.add(
          "authentification n'est pas renseignee : generer la cle du plugin dans le panel (fiche du serveur, « Generer la cle du plugin »), puis coller les deux lignes dans config.yml.");
    }
    if (identifiants.estIncomplet()) {
      problemes.add("authentification : identifiant et cle-api vont ensemble, les deux ou aucun.");
    }
    if (identifiants.estRenseigne() && !identifiants.identifiantAlbespinValide()) {
      problemes.add("authentification.identifiant doit compter 24 caracteres hexadecimaux (recopier celui que donne le panel avec la cle).");
    }
    // Both addresses are checked. estSure is reached only once estUneUrlHttp has accepted the URL,
    // so its URI.create cannot throw there.
    for (String url : List.of(urlDataService(), urlServiceTransfert())) {
      if (!estUneUrlHttp(url)) {
        problemes.add("ce jar n'indique pas l'adresse des services ("
            + (url.isEmpty() ? "vide" : url) + ") : il est abime, reprendre celui du panel.");
      } else if (!estSure(url)) {
        problemes.add("la cle API ne part qu'en https : " + url + " est en http (seul localhost est tolere).");
      }
    }
    return problemes;
  }

  /** Vrai si l'URL est un http ou https absolu a l'hote defini. */
  private static boolean estUneUrlHttp(String url) {
    try {
      URI uri = URI.create(url);
      // A relative or opaque URI has no host and is refused, even with an http scheme.
      return ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))
          && uri.getHost() != null;
    } catch (IllegalArgumentException invalide) {
      return false;
    }
  }

  /** Vrai si l'URL emprunte un canal sur : du https, ou du localhost. */
  private static boolean estSure(String url) {
    URI uri = URI.create(url);
    String hote = uri.getHost();
    return "https".equals(uri.getScheme())
        || "localhost".equalsIgnoreCase(hote)
        || "127.0.0.1".equals(hote)
        || "[::1]".equals(hote);
  }
}
