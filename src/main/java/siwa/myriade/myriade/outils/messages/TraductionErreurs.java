package siwa.myriade.myriade.outils.messages;

import java.util.Map;

/**
 * Rend lisibles pour un joueur les codes d'erreur du data-service et du plugin. Un code inconnu se
 * rattrape par le message que portait la réponse.
 */
public final class TraductionErreurs {

    /**
     * Keys are codes from the data-service or from CodesPlugin. Map.ofEntries throws when the
     * class loads if a key appears twice, so a duplicated code fails at startup rather than
     * silently overriding another phrase.
     */
    private static final Map<String, String> PHRASES = Map.ofEntries(
            // Le courrier
            Map.entry("CourrierRefuse", "Ces deux serveurs ne partagent aucun reseau."),
            Map.entry("ServeurHorsLigne", "Le serveur de destination n'accepte pas d'arrivee en ce moment."),
            Map.entry("ArriveesRefusees", "Ce serveur n'accepte pas encore les joueurs venus d'autres serveurs : "
                    + "son administrateur doit l'autoriser. Tu restes ici."),
            Map.entry("ServeurSansAdresse", "Le serveur de destination n'a pas d'adresse declaree."),
            Map.entry("ServeurIntrouvable", "Ce serveur n'existe pas."),
            Map.entry("ReseauIntrouvable", "Ce reseau n'existe pas."),
            Map.entry("ZaapIntrouvable", "Ce zaap n'existe pas, ou ne mene nulle part."),
            Map.entry("ZaapEteint", "Ce zaap est eteint."),
            Map.entry("JoueurIntrouvable", "Ce joueur n'est connecte nulle part sur le reseau."),
            Map.entry("DataServiceIndisponible", "Le reseau Myriade ne repond pas, reessaie dans un instant."),
            Map.entry("CourrierTropVolumineux", "Le message est trop volumineux."),
            // Les repères
            Map.entry("NomZaapDejaPris", "Un zaap porte deja ce nom sur ce serveur."),
            Map.entry("ZonesDeDetectionChevauchantes",
                    "Cette zone chevauche celle d'un autre zaap de ce monde."),
            Map.entry("AucunReseauEnCommun", "Ce serveur ne partage aucun reseau avec la destination."),
            Map.entry("ServeurNeContientPasZaap", "Ce zaap n'appartient pas au serveur indique."),
            Map.entry("ZaapInactif", "Le zaap de destination est eteint."),
            Map.entry("ValidationEntree", "Les donnees envoyees sont invalides."),
            // Les colis
            Map.entry("DouaneFermee", "Ce serveur ne recoit pas ce colis."),
            Map.entry("ColisTropGros", "Ce colis est trop gros pour ce serveur."),
            Map.entry("ColisIntrouvable", "Ce colis n'existe plus."),
            Map.entry("EtatColisIncompatible", "Ce colis a bouge entre-temps : rouvre /douane."),
            Map.entry("ColisIllisible", "Ce colis est illisible."),
            // Le plugin lui-même, sans réponse du data-service
            Map.entry(CodesPlugin.INJOIGNABLE, "Le reseau Myriade est injoignable, reessaie dans un instant."),
            Map.entry(CodesPlugin.BEDROCK_NON_ACCUEILLI, "Ce serveur n'accueille pas les joueurs Bedrock."),
            Map.entry(CodesPlugin.BEDROCK_INDISPONIBLE, "Le transfert Bedrock est indisponible sur ce serveur."),
            Map.entry(CodesPlugin.JOUEUR_PARTI, "Le joueur s'est deconnecte."),
            Map.entry(CodesPlugin.DESTINATION_LOCALE_INVALIDE, "Le point d'arrivee n'existe pas sur ce serveur."));

    private TraductionErreurs() {
    }

    /**
     * La phrase à montrer pour un code et le message que portait la réponse. Un code inconnu rend
     * le message brut s'il y en a un, sinon une phrase générique.
     */
    public static String phrase(String code, String messageBrut) {
        // Le détail qui dit quel champ est faux vaut mieux qu'une phrase générique.
        if ("ValidationEntree".equals(code) && messageBrut != null && !messageBrut.isBlank()) {
            return "Donnees invalides : " + messageBrut;
        }
        // A Map.ofEntries map throws NullPointerException when asked for a null key, hence the
        // explicit null test.
        String phrase = code == null ? null : PHRASES.get(code);
        if (phrase != null) {
            return phrase;
        }
        // A message that is null or only whitespace counts as absent.
        return messageBrut != null && !messageBrut.isBlank()
                ? messageBrut
                : "Une erreur inattendue est survenue.";
    }

    /** Les codes d'erreur que le plugin produit lui-même. */
    public static final class CodesPlugin {
        public static final String INJOIGNABLE = "Injoignable";
        public static final String BEDROCK_NON_ACCUEILLI = "BedrockNonAccueilli";
        public static final String BEDROCK_INDISPONIBLE = "BedrockIndisponible";
        /** Le joueur s'est déconnecté. */
        public static final String JOUEUR_PARTI = "JoueurParti";
        /** Le point d'arrivée n'existe pas sur ce serveur. */
        public static final String DESTINATION_LOCALE_INVALIDE = "DestinationLocaleInvalide";

        private CodesPlugin() {
        }
    }
}
