package siwa.myriade.myriade.services.tab;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import siwa.myriade.myriade.modeles.presence.JoueurDuReseau;
import siwa.myriade.myriade.modeles.presence.Skin;

/**
 * Un joueur d'un autre serveur, tel qu'il sera glisse dans l'onglet du client.
 *
 * <p>Les lignes sont des enregistrements : la comparaison d'egalite sert de diff.
 *
 * @param uuidLigne
 *            l'UUID sous lequel la ligne vit cote client. <b>Ce n'est PAS</b> celui du
 *            joueur : c'est {@link #uuidDerive}.
 * @param pseudo
 *            le nom montre.
 * @param nomServeur
 *            le serveur sur lequel il joue.
 * @param skin
 *            son skin, ou {@code null} quand on ne le connait pas encore.
 */
public record LigneDistante(UUID uuidLigne, String pseudo, String nomServeur, Skin skin) {

    /**
     * The prefix is part of every derived UUID. Changing it gives every line a new UUID.
     */
    private static final String PREFIXE = "myriade-tab:";

    /**
     * Une ligne au skin encore inconnu.
     *
     * @param uuidLigne
     *            l'UUID de ligne.
     * @param pseudo
     *            le pseudo montre.
     * @param nomServeur
     *            le serveur du joueur.
     */
    public LigneDistante(final UUID uuidLigne, final String pseudo, final String nomServeur) {
        this(uuidLigne, pseudo, nomServeur, null);
    }

    /**
     * La ligne d'un joueur montre par un autre serveur, au skin encore inconnu.
     *
     * @param joueur
     *            le joueur du reseau.
     * @return la ligne a glisser dans l'onglet.
     */
    public static LigneDistante de(final JoueurDuReseau joueur) {
        return de(joueur, null);
    }

    /**
     * La ligne d'un joueur montre par un autre serveur, vetue de son skin.
     *
     * @param joueur
     *            le joueur du reseau.
     * @param skin
     *            son skin, ou {@code null} s'il n'est pas encore connu.
     * @return la ligne a glisser dans l'onglet.
     */
    public static LigneDistante de(final JoueurDuReseau joueur, final Skin skin) {
        return new LigneDistante(uuidDerive(joueur.uuid()), joueur.pseudo(), joueur.nomServeur(), skin);
    }

    /**
     * L'UUID de la ligne d'un joueur, derive par {@code nameUUIDFromBytes} de son UUID
     * plutot que l'UUID brut du joueur.
     *
     * @param uuidJoueur
     *            l'UUID du joueur.
     * @return l'UUID sous lequel la ligne vit dans l'onglet du client.
     */
    public static UUID uuidDerive(final String uuidJoueur) {
        // Lowercasing maps both spellings of one player UUID to the same line. nameUUIDFromBytes
        // is deterministic, so a player keeps the same line UUID from round to round, which
        // TabDuReseau's diff relies on. The result differs from the player's own UUID. A null
        // argument throws.
        return UUID.nameUUIDFromBytes(
                (PREFIXE + uuidJoueur.toLowerCase(Locale.ROOT)).getBytes(StandardCharsets.UTF_8));
    }
}
