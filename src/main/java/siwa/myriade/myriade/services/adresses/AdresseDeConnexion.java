package siwa.myriade.myriade.services.adresses;

import java.util.Locale;
import java.util.Optional;

/**
 * L'adresse par laquelle un joueur se connecte, lue dans la poignée de main.
 */
public final class AdresseDeConnexion {

    private AdresseDeConnexion() {
    }

    /**
     * L'adresse tapée par le joueur, telle que la portent les zaaps.
     *
     * <p>La poignée de main donne {@code hote:port}, parfois suivi de données après un
     * caractère NUL. On coupe au premier NUL, on ôte le port et un point final, puis on met en
     * minuscules.</p>
     *
     * @param brute l'hôte de la poignée de main
     * @return l'adresse, ou vide si elle est absente ou blanche
     */
    public static Optional<String> depuisPoigneeDeMain(String brute) {
        if (brute == null) {
            return Optional.empty();
        }
        String adresse = brute;
        int nul = adresse.indexOf('\0');
        if (nul >= 0) {
            adresse = adresse.substring(0, nul);
        }
        adresse = adresse.trim();
        if (adresse.startsWith("[") && adresse.indexOf(']') > 0) {
            // IPv6 entre crochets : [::1]:25565
            adresse = adresse.substring(0, adresse.indexOf(']') + 1);
        } else if (adresse.indexOf(':') >= 0 && adresse.indexOf(':') == adresse.lastIndexOf(':')) {
            adresse = adresse.substring(0, adresse.indexOf(':'));
        }
        if (adresse.endsWith(".")) {
            adresse = adresse.substring(0, adresse.length() - 1);
        }
        adresse = adresse.trim().toLowerCase(Locale.ROOT);
        return adresse.isEmpty() ? Optional.empty() : Optional.of(adresse);
    }
}
