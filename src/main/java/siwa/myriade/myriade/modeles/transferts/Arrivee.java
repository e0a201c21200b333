package siwa.myriade.myriade.modeles.transferts;

/**
 * Où le joueur doit arriver sur le serveur de destination.
 *
 * <ul>
 *   <li>{@link AuSpawn} : au spawn ;</li>
 *   <li>{@link AuPoint} : à des coordonnées sur un monde précis ;</li>
 *   <li>{@link AupresDe} : à côté d'un joueur désigné.</li>
 * </ul>
 */
public sealed interface Arrivee {

    /**
     * Le spawn — ni coordonnée ni joueur à viser.
     */
    record AuSpawn() implements Arrivee {
    }

    /**
     * Des coordonnées précises sur un monde précis.
     *
     * @param monde le monde
     * @param x     la coordonnée x
     * @param y     la coordonnée y
     * @param z     la coordonnée z
     * @param idZaap le zaap associé, ou {@code null}
     */
    record AuPoint(String monde, int x, int y, int z, Integer idZaap) implements Arrivee {
    }

    /**
     * À côté du joueur désigné.
     *
     * @param uuidJoueurCible l'UUID du joueur à rejoindre
     */
    record AupresDe(String uuidJoueurCible) implements Arrivee {
    }
}
