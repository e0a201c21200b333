package siwa.myriade.myriade.services.adresses;

import java.util.Optional;
import java.util.UUID;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.modeles.zaaps.Zaap;

/**
 * On se connecte par un nom de domaine et on arrive devant le zaap qui porte cette adresse.
 */
public interface IEntreesParAdresse {

    /** Note l'adresse par laquelle le joueur se connecte. */
    void noterConnexion(UUID joueur, String adresseBrute);

    /**
     * Le zaap où faire arriver ce joueur ; rien si la connexion notée est trop ancienne, s'il revient
     * par la même adresse que la fois d'avant, ou si aucun zaap utilisable ne porte cette adresse.
     */
    Optional<Zaap> entreeAPrendre(Player joueur);

    /**
     * Drops the pending connection for this player, if any. The remembered last address is left
     * untouched.
     */
    void oublier(UUID joueur);

    /** Un service inerte, qui n'ouvre aucune entrée. */
    static IEntreesParAdresse aucune() {
        // Nothing is stored, so this service needs no cleanup.
        return new IEntreesParAdresse() {
            @Override
            public void noterConnexion(UUID joueur, String adresseBrute) {}

            @Override
            public Optional<Zaap> entreeAPrendre(Player joueur) {
                return Optional.empty();
            }

            @Override
            public void oublier(UUID joueur) {}
        };
    }
}
