/*
 * Keeps each player's last connection address as a string under one NamespacedKey in the player's
 * Bukkit persistent data container. derniere is empty when nothing is stored there.
 */
package siwa.myriade.myriade.services.adresses;

import java.util.Optional;

import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.persistence.PersistentDataType;

/**
 * Retient la dernière adresse de connexion dans les données persistantes du joueur.
 */
public final class MemoireDesAdressesPaper implements IMemoireDesAdresses {

    private final NamespacedKey cle;

    public MemoireDesAdressesPaper(NamespacedKey cle) {
        this.cle = cle;
    }

    @Override
    public Optional<String> derniere(Player joueur) {
        return Optional.ofNullable(
                joueur.getPersistentDataContainer().get(cle, PersistentDataType.STRING));
    }

    @Override
    public void retenir(Player joueur, String adresse) {
        // Setting the same key overwrites the previous address.
        joueur.getPersistentDataContainer().set(cle, PersistentDataType.STRING, adresse);
    }
}
