package siwa.myriade.myriade.modeles.presence;

/**
 * Un joueur present sur le serveur.
 *
 * @param uuid                 L'uuid du joueur
 * @param pseudo               Le pseudo actuel
 * @param monde                Son monde actuel
 * @param cache                vrai si le joueur est cache ; faux par defaut
 * @param skin                 le skin du joueur, ou {@code null}
 */
public record JoueurPresent(String uuid, String pseudo, String monde, boolean cache, Skin skin) {

    /**
     * Un joueur non cache et sans skin.
     *
     * @param uuid                 L'uuid de notre joueur
     * @param pseudo               Le pseudo actuel
     * @param monde                Son monde actuel
     */
    public JoueurPresent(String uuid, String pseudo, String monde) {
        // Both shortcut constructors chain down to the canonical one, so skin always ends up null
        // and callers must handle a null skin.
        this(uuid, pseudo, monde, false);
    }

    /**
     * Un joueur sans skin.
     *
     * @param uuid   L'uuid de notre joueur
     * @param pseudo Le pseudo actuel
     * @param monde  Son monde actuel
     * @param cache  vrai si le joueur est cache
     */
    public JoueurPresent(String uuid, String pseudo, String monde, boolean cache) {
        // Only the canonical constructor can attach a skin; here it is always null.
        this(uuid, pseudo, monde, cache, null);
    }
}
