/*
 * Reads and stores the last address a player connected through.
 */
package siwa.myriade.myriade.services.adresses;

import java.util.Optional;

import org.bukkit.entity.Player;

public interface IMemoireDesAdresses {

    Optional<String> derniere(Player joueur);

    void retenir(Player joueur, String adresse);
}
