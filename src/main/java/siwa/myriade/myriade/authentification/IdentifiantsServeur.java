/*
 * Holds the server identifier and the API key used to build authentication headers, normalised so
 * that checks and headers never see null or surrounding spaces.
 */
package siwa.myriade.myriade.authentification;

import java.util.Map;

public record IdentifiantsServeur(String idServeurAlbespin, String cleApi) {

    public static final IdentifiantsServeur AUCUN = new IdentifiantsServeur("", "");

    public static final String EN_TETE_SERVEUR_ALBESPIN = "X-Albespin-Serveur";

    /**
     * Null becomes empty and both values are trimmed, so a value made only of spaces counts as
     * absent in estRenseigne.
     */
    public IdentifiantsServeur {
        idServeurAlbespin = idServeurAlbespin == null ? "" : idServeurAlbespin.trim();
        cleApi = cleApi == null ? "" : cleApi.trim();
    }

    public boolean estRenseigne() {
        return !idServeurAlbespin.isEmpty() && !cleApi.isEmpty();
    }

    // Vrai quand un seul des deux est renseigne.
    public boolean estIncomplet() {
        return idServeurAlbespin.isEmpty() != cleApi.isEmpty();
    }

    public boolean identifiantAlbespinValide() {
        // Requires exactly 24 hexadecimal characters, in either case.
        return idServeurAlbespin.matches("^[0-9a-fA-F]{24}$");
    }

    public Map<String, String> enTetes() {
        // Without both values no header is sent at all, rather than a partial pair.
        if (!estRenseigne())
            return Map.of();

        return Map.of(
                "Authorization", "ApiKey " + cleApi,
                EN_TETE_SERVEUR_ALBESPIN, idServeurAlbespin
        );
    }

    // La cle est un secret : elle n'apparait pas dans le texte.
    @Override
    public String toString() {
        return "IdentifiantsServeur[" + idServeurAlbespin
                + ", cle=" + (cleApi.isEmpty() ? "absente" : "***") + "]";
    }
}
