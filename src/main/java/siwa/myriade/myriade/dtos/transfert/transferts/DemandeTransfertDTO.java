package siwa.myriade.myriade.dtos.transfert.transferts;

/**
 * Demande de transfert d'un joueur depuis un serveur source, vers un zaap, un
 * serveur ou un autre joueur ; les champs des autres modes restent null.
 */
public record DemandeTransfertDTO(
        String uuidJoueur,
        String pseudoJoueur,
        int idServeurSource,
        Integer idZaapDestination,
        Integer idServeurDestination,
        String uuidJoueurCible,
        String pseudoJoueurCible,
        Integer idZaapFranchi,
        Boolean joueurBedrock) {

    /** Demande sans indication Bedrock. */
    public DemandeTransfertDTO(String uuidJoueur, String pseudoJoueur, int idServeurSource,
            Integer idZaapDestination, Integer idServeurDestination, String uuidJoueurCible, String pseudoJoueurCible,
            Integer idZaapFranchi) {
        // joueurBedrock is left null, not false, so this request carries no Bedrock indication at
        // all.
        this(uuidJoueur, pseudoJoueur, idServeurSource, idZaapDestination, idServeurDestination,
                uuidJoueurCible, pseudoJoueurCible, idZaapFranchi, null);
    }

    /** La même demande, marquée comme venant d'un joueur Bedrock. */
    public DemandeTransfertDTO deBedrock() {
        // Copies every field and only sets joueurBedrock; the record it is called on is unchanged.
        return new DemandeTransfertDTO(uuidJoueur, pseudoJoueur, idServeurSource, idZaapDestination,
                idServeurDestination, uuidJoueurCible, pseudoJoueurCible, idZaapFranchi, Boolean.TRUE);
    }

    /** Fabrique : transfert par un zaap franchi. */
    public static DemandeTransfertDTO parZaapFranchi(String uuidJoueur, String pseudoJoueur,
            int idServeurSource, int idZaapFranchi) {
        // Only idZaapFranchi is set; the four destination fields stay null.
        return new DemandeTransfertDTO(uuidJoueur, pseudoJoueur, idServeurSource,
                null, null, null, null, idZaapFranchi);
    }

    /** Fabrique : vers un zaap. */
    public static DemandeTransfertDTO versZaap(String uuidJoueur, String pseudoJoueur, int idServeurSource,
            int idZaapDestination) {
        // Each factory fills a single destination field and leaves the others null, one mode per
        // request.
        return new DemandeTransfertDTO(uuidJoueur, pseudoJoueur, idServeurSource,
                idZaapDestination, null, null, null, null);
    }

    /** Fabrique : vers un serveur. */
    public static DemandeTransfertDTO versServeur(String uuidJoueur, String pseudoJoueur, int idServeurSource,
            int idServeurDestination) {
        return new DemandeTransfertDTO(uuidJoueur, pseudoJoueur, idServeurSource,
                null, idServeurDestination, null, null, null);
    }

    /** Fabrique : auprès d'un joueur désigné par son pseudo. */
    public static DemandeTransfertDTO aupresDe(String uuidJoueur, String pseudoJoueur, int idServeurSource,
            String pseudoJoueurCible) {
        // The target is given by pseudo only; uuidJoueurCible stays null.
        return new DemandeTransfertDTO(uuidJoueur, pseudoJoueur, idServeurSource,
                null, null, null, pseudoJoueurCible, null);
    }
}
