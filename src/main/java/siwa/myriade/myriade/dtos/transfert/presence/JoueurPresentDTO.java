package siwa.myriade.myriade.dtos.transfert.presence;

/**
 * Joueur présent sur le serveur, avec son monde et son skin éventuel. Le
 * constructeur à 4 composants laisse le skin à null.
 */
public record JoueurPresentDTO(String uuid, String pseudo, String monde, boolean cache, SkinDTO skin) {
    /**
     * Builds a player without a skin; skin() is then null.
     */
    public JoueurPresentDTO(String uuid, String pseudo, String monde, boolean cache) {
        this(uuid, pseudo, monde, cache, null);
    }

    public record SkinDTO(String valeur, String signature) {
    }
}
