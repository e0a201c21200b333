package siwa.myriade.myriade.services.transferts;

import java.util.UUID;

import org.bukkit.entity.Player;

/**
 * Accueil des arrivants d'un transfert : récupère l'instruction d'arrivée d'un joueur qui se connecte et le
 * pose à la destination décidée.
 */
public interface IArriveesService {

    /**
     * Récupère l'instruction d'arrivée de {@code joueur} au registre et la garde en attente. Si {@code attendu}
     * vaut {@code false}, aucune instruction n'est demandée.
     */
    void preparer(UUID joueur, boolean attendu);

    /**
     * Pose {@code joueur} à l'arrivée préparée pour lui, ou au point d'arrivée de l'adresse par laquelle il
     * s'est connecté.
     */
    void faireArriver(Player joueur);

    /** Oublie ce qui était préparé pour un joueur qui s'est déconnecté avant son arrivée. */
    void oublier(UUID joueur);
}
