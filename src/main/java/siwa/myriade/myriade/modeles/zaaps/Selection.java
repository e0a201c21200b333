package siwa.myriade.myriade.modeles.zaaps;

/**
 * Une sélection de deux coins dans un monde.
 *
 * @param monde      le monde sur lequel sont les coins
 * @param premierCoin le premier coin, ou {@code null} s'il n'est pas encore posé
 * @param secondCoin le second coin, ou {@code null} s'il n'est pas encore posé
 */
public record Selection(String monde, Point premierCoin, Point secondCoin) {

    /**
     * Une sélection sans coins.
     * @param monde le nom du monde de la sélection
     * @return la sélection vide
     */
    public static Selection vide(String monde) {
        return new Selection(monde, null, null);
    }

    /**
     * Pose un coin.
     *
     * @param numero 1 pour le premier coin, sinon le second
     * @param mondeDuCoin le monde où il est posé
     * @param coin les coordonnées du coin
     * @return la sélection avec ce coin ; l'autre coin n'est gardé que si le monde est le même
     */
    public Selection avecCoin(int numero, String mondeDuCoin, Point coin) {
        // changer de monde vide la sélection
        Selection base = mondeDuCoin.equals(monde) ? this : vide(mondeDuCoin);

        // Kept corners come from base, so after a world change the other corner is dropped. Any
        // numero other than 1, e.g. 0 or 3, sets the second corner. mondeDuCoin must be non-null
        // because equals is called on it.
        return numero == 1
                ? new Selection(mondeDuCoin, coin, base.secondCoin)
                : new Selection(mondeDuCoin, base.premierCoin, coin);

    }

    /**
     * @return les deux coins sont-ils posés
     */
    public boolean estComplete() {
        return premierCoin != null && secondCoin != null;
    }

    /**
     * @return la zone entre les deux coins, ou {@code null} tant que l'un des deux coins manque
     */
    public ZoneDeDetection zone() {
        // Callers must null-check the result; ZoneDeDetection.entre is only called once both
        // corners are set.
        return estComplete() ? ZoneDeDetection.entre(premierCoin, secondCoin) : null;
    }
}
