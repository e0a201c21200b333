package siwa.myriade.myriade.services.effets;

import org.bukkit.Location;
import org.bukkit.entity.Player;

/**
 * Les effets sonores et visuels liés au transport.
 */
public interface IEffetsService {

    /** Marque le départ d'un joueur. */
    void depart(Player joueur);

    /** Marque l'arrivée d'un joueur. */
    void arrivee(Player joueur);

    /** Marque la bascule vers le mode spectateur au lieu de départ. */
    void disparition(Location ou);

    /** Marque la bascule hors du mode spectateur au lieu d'arrivée. */
    void apparition(Location ou);

    /** Active, si la configuration l'autorise, l'effet et l'éclairage temporaire d'un zaap. */
    void activerZaap(int idZaap);

    /**
     * Un service sans aucun effet.
     */
    static IEffetsService aucun() {
        // A no-op implementation, so callers can always hold a service without checking for null.
        return new IEffetsService() {
            @Override
            public void depart(Player joueur) {
            }

            @Override
            public void arrivee(Player joueur) {
            }

            @Override
            public void disparition(Location ou) {
            }

            @Override
            public void apparition(Location ou) {
            }

            @Override
            public void activerZaap(int idZaap) {
            }
        };
    }
}
