package siwa.myriade.myriade.outils.journal;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Les domaines du mode débogage. Le mode débogage ajoute une ligne par domaine coché, et n'écrit
 * rien pour les autres.
 */
public enum CategorieDebug {
    /** Les messages de débogage sans domaine particulier. */
    GENERAL("general", true),
    /** Les transactions HTTP, sans les corps. */
    HTTP("http", true),
    /** Les corps des requêtes et réponses. Bavard : décoché par défaut. */
    HTTP_CORPS("http-corps", false),
    /** La présence des joueurs. */
    PRESENCE("presence", true),
    /** L'annuaire. */
    ANNUAIRE("annuaire", true),
    /** Les courriers. */
    COURRIER("courrier", true),
    /** Les zaaps. */
    ZAAPS("zaaps", true),
    /** Les transferts de joueurs. */
    TRANSFERTS("transferts", true),
    /** La sonde qui vérifie que le proxy de ce serveur accepte les transferts. */
    ACCUEIL("accueil", true),
    /** Le tchat. */
    TCHAT("tchat", true),
    /** Les montures. */
    MONTURES("montures", true);

    private final String cle;
    private final boolean parDefaut;

    CategorieDebug(String cle, boolean parDefaut) {
        this.cle = cle;
        this.parDefaut = parDefaut;
    }

    /** La clé écrite dans la config. */
    public String cle() {
        return cle;
    }

    /** Cochée par défaut ? */
    public boolean parDefaut() {
        return parDefaut;
    }

    /** Reconnaît une clé de config, insensible à la casse et aux espaces autour. */
    public static Optional<CategorieDebug> depuis(String cle) {
        // A null key is treated like a blank one, and since no key is blank, the result is empty
        // instead of an exception. Locale.ROOT keeps the lowercasing the same whatever the
        // server's default locale.
        String cherchee = cle == null ? "" : cle.trim().toLowerCase(Locale.ROOT);
        return Arrays.stream(values()).filter(categorie -> categorie.cle.equals(cherchee)).findFirst();
    }

    /** Les clés reconnues. */
    public static List<String> cles() {
        // Listed in declaration order, so the list is stable for help texts and error messages.
        return Arrays.stream(values()).map(CategorieDebug::cle).toList();
    }
}
