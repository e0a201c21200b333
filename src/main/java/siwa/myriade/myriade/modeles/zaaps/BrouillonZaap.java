package siwa.myriade.myriade.modeles.zaaps;

/**
 * Un zaap en cours de création.
 *
 * <p>Instance mutable, non synchronisée.</p>
 */
public final class BrouillonZaap {

    private final String nom;
    // le monde de la création
    private final String monde;
    /**
     * Null until definirPointArrivee is called, so readers must expect null while the draft is
     * incomplete.
     */
    private Point pointArrivee;
    /**
     * Null until definirDestination is called.
     */
    private DestinationNommee destination;

    /**
     * Crée un zaap en cours de création.
     * @param nom le nom du zaap
     * @param monde le monde du zaap
     */
    public BrouillonZaap(String nom, String monde) {
        this.nom = nom;
        this.monde = monde;
    }

    public String nom() {
        return nom;
    }

    /**
     * @return le nom du monde du zaap en creation
     */
    public String monde() {
        return monde;
    }

    public Point pointArrivee() {
        return pointArrivee;
    }

    public DestinationNommee destination() {
        return destination;
    }

    /**
     * Définit le point d'arrivée.
     * @param pointArrivee les coordonnées
     */
    public void definirPointArrivee(Point pointArrivee) {
        // There is no check, so passing null clears a point already set.
        this.pointArrivee = pointArrivee;
    }

    /**
     * Définit la destination.
     * @param destination la destination
     */
    public void definirDestination(DestinationNommee destination) {
        this.destination = destination;
    }
}
