package siwa.myriade.myriade.modeles.voyages;

import java.util.Optional;

import siwa.myriade.myriade.dtos.voyages.OrdreDeVoyageDTO;

/**
 * La cible d'un ordre de voyage.
 */
public sealed interface DestinationDeVoyage {

    /**
     * Un serveur entier
     *
     * @param idServeur  le serveur
     * @param nomServeur son nom d'affichage
     */
    record VersServeur(int idServeur, String nomServeur) implements DestinationDeVoyage {
        @Override
        public String description() {
            return nomServeur;
        }
    }

    /**
     * Un zaap precis sur un serveur
     *
     * @param idServeur  le serveur du zaap
     * @param nomServeur son nom d'affichage
     * @param idZaap     le zaap
     * @param nomZaap    son nom d'affichage
     */
    record VersZaap(int idServeur, String nomServeur, int idZaap, String nomZaap) implements DestinationDeVoyage {
        @Override
        public String description() {
            return nomServeur + " / " + nomZaap;
        }
    }

    /**
     * Rejoindre un joueur precis
     *
     * @param pseudoCible le pseudo du joueur vise
     */
    record AupresDe(String pseudoCible) implements DestinationDeVoyage {
        @Override
        public String description() {
            return "aupres de " + pseudoCible;
        }
    }

    /**
     * Un libelle qui decrit la destination.
     *
     * @return la description de la destination
     */
    String description();

    /**
     * Recompose la cible depuis les champs de l'ordre. {@link Optional#empty()} si le type est
     * inconnu ou les champs d'identification requis absents.
     *
     * @param ordre l'ordre lu
     * @return la destination reconnue, ou vide
     */
    static Optional<DestinationDeVoyage> depuis(OrdreDeVoyageDTO ordre) {
        // The null check must come first, since a switch on a null String throws
        // NullPointerException.
        if (ordre.typeDestination() == null) {
            return Optional.empty();
        }
        // The match is exact and case-sensitive; "serveur" falls to default and yields empty.
        switch (ordre.typeDestination()) {
            case "SERVEUR":
                // The id is required, but a missing or blank name only falls back to a label, e.g.
                // id 4 gives "serveur #4".
                if (ordre.idServeurDestination() == null) {
                    return Optional.empty();
                }
                return Optional.of(new VersServeur(ordre.idServeurDestination(),
                        nomOu(ordre.nomServeurDestination(), "serveur #" + ordre.idServeurDestination())));
            case "ZAAP":
                // Both ids are required; the server and zaap names fall back independently.
                if (ordre.idServeurDestination() == null || ordre.idZaapDestination() == null) {
                    return Optional.empty();
                }
                return Optional.of(new VersZaap(ordre.idServeurDestination(),
                        nomOu(ordre.nomServeurDestination(), "serveur #" + ordre.idServeurDestination()),
                        ordre.idZaapDestination(),
                        nomOu(ordre.nomZaapDestination(), "zaap #" + ordre.idZaapDestination())));
            case "JOUEUR":
                // A blank pseudo such as "  " is rejected, unlike blank server or zaap names,
                // which are replaced.
                if (ordre.pseudoCible() == null || ordre.pseudoCible().isBlank()) {
                    return Optional.empty();
                }
                return Optional.of(new AupresDe(ordre.pseudoCible()));
            default:
                return Optional.empty();
        }
    }

    /**
     * Null or blank gives the fallback; any other name is kept as is, untrimmed.
     */
    private static String nomOu(String nom, String parDefaut) {
        return nom == null || nom.isBlank() ? parDefaut : nom;
    }

}
