package siwa.myriade.myriade.modeles.zaaps;

import java.util.List;
import java.util.Locale;

import siwa.myriade.myriade.modeles.effets.TourbillonZaap;

/**
 * Un zaap : une zone d'un serveur qui mène vers une destination.
 *
 * @param idZaap         l'identifiant du zaap
 * @param idServeur      le serveur du zaap
 * @param nom            le nom du zaap
 * @param monde          le monde du zaap
 * @param destination    la destination du zaap
 * @param pointArrivee   le point d'arrivée
 * @param zone           la zone de détection
 * @param enMarche       le zaap est-il en marche
 * @param particulesActivees les particules sont-elles activées
 * @param adresses       les adresses du zaap
 * @param tourbillon     le tourbillon du zaap
 */
public record Zaap(
        int idZaap,
        int idServeur,
        String nom,
        String monde,
        Destination destination,
        Point pointArrivee,
        ZoneDeDetection zone,
        boolean enMarche,
        boolean particulesActivees,
        List<String> adresses,
        TourbillonZaap tourbillon
) {
    /**
     * Des adresses absentes deviennent une liste vide (sinon copiée), un tourbillon absent
     * devient le tourbillon par défaut.
     */
    public Zaap {
        // List.copyOf detaches the list from the caller's and makes it unmodifiable; it throws
        // NullPointerException if an element is null.
        adresses = adresses == null ? List.of() : List.copyOf(adresses);
        // An absent tourbillon is replaced the same way, so the field is never null.
        tourbillon = tourbillon == null ? TourbillonZaap.parDefaut() : tourbillon;
    }

    /**
     * Constructeur sans tourbillon, qui prend alors le tourbillon par défaut.
     */
    public Zaap(
            int idZaap,
            int idServeur,
            String nom,
            String monde,
            Destination destination,
            Point pointArrivee,
            ZoneDeDetection zone,
            boolean enMarche,
            boolean particulesActivees,
            List<String> adresses
    ) {
        this(idZaap, idServeur, nom, monde, destination, pointArrivee, zone, enMarche,
                particulesActivees, adresses, null);
    }


    /**
     * Constructeur sans adresses ni tourbillon.
     */
    public Zaap(
            int idZaap,
            int idServeur,
            String nom,
            String monde,
            Destination destination,
            Point pointArrivee,
            ZoneDeDetection zone,
            boolean enMarche,
            boolean particulesActivees
    ) {
        // Passes an empty list, and the next constructor then gives the default tourbillon.
        this(idZaap, idServeur, nom, monde, destination, pointArrivee, zone, enMarche, particulesActivees, List.of());
    }

    /**
     * Le zaap porte-t-il cette adresse ?
     *
     * @param adresse l'adresse demandée
     * @return vrai si elle fait partie de ses adresses
     */
    public boolean porteAdresse(String adresse) {
        // The null test comes first because contains(null) on a List.of or List.copyOf list throws
        // NullPointerException.
        return adresse != null && adresses.contains(adresse);
    }

    /**
     * @return vrai si le zaap est en marche et a une zone et une destination
     */
    public boolean estFranchissable() {
        // enMarche alone is not enough: a null zone or destination makes the zaap impassable.
        return enMarche && zone != null && destination != null;
    }

    /**
     * Est-ce que la position est dans la zone du zaap.
     * @param nomMonde le monde de la position
     * @param x la coordonnée x
     * @param y la coordonnée y
     * @param z la coordonnée z
     * @return vrai si la position est dans la zone
     */
    public boolean contient(String nomMonde, int x, int y, int z) {
        // The world name is compared ignoring case, while addresses must match exactly; a null
        // nomMonde gives false.
        return zone != null && monde != null && monde.equalsIgnoreCase(nomMonde) && zone.contient(x, y, z);
    }

    /**
     * Est-ce que le nom du zaap correspond, sans tenir compte de la casse.
     * @param autreNom le nom à comparer
     * @return vrai si les noms correspondent
     */
    public boolean porteLeNom(String autreNom) {
        // Lowercasing with Locale.ROOT keeps the result independent of the default locale, where
        // letters like i can change differently.
        return autreNom != null
                && nom != null
                && nom.toLowerCase(Locale.ROOT)
                .equals(autreNom.toLowerCase(Locale.ROOT));
    }

}
