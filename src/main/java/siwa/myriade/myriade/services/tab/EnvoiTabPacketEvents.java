/*
 * Sends remote tab lines to one viewing player as PacketEvents player-info packets. ajouter turns
 * each LigneDistante into one PlayerInfo and sends them all in a single update packet that uses
 * the full AJOUT action set. retirer sends a single remove packet for the given line UUIDs. Both
 * methods first resolve the viewer's Player through the Bukkit server and send nothing if that
 * player is not online.
 */
package siwa.myriade.myriade.services.tab;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.libs.packetevents.api.PacketEvents;
import siwa.myriade.myriade.libs.packetevents.api.protocol.player.GameMode;
import siwa.myriade.myriade.libs.packetevents.api.protocol.player.TextureProperty;
import siwa.myriade.myriade.libs.packetevents.api.protocol.player.UserProfile;
import siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPlayerInfoRemove;
import siwa.myriade.myriade.libs.packetevents.api.wrapper.play.server.WrapperPlayServerPlayerInfoUpdate;

/**
 * {@link IEnvoiTab} sur le PacketEvents embarque : un paquet par spectateur.
 */
public final class EnvoiTabPacketEvents implements IEnvoiTab {

    /**
     * L'ordre de liste des lignes distantes.
     */
    static final int ORDRE_DISTANT = -1;

    /** Ajout complet : c'est la premiere fois que le spectateur voit cette ligne. */
    private static final EnumSet<WrapperPlayServerPlayerInfoUpdate.Action> AJOUT = EnumSet.of(
            WrapperPlayServerPlayerInfoUpdate.Action.ADD_PLAYER,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LISTED,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_GAME_MODE,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LATENCY,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_DISPLAY_NAME,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_LIST_ORDER,
            WrapperPlayServerPlayerInfoUpdate.Action.UPDATE_HAT);

    /**
     * Used only to turn a viewer UUID into a Player at send time; no Player is kept between calls.
     */
    private final Server serveur;

    /**
     * @param serveur
     *            le serveur Bukkit, pour relier l'UUID d'un spectateur a son
     *            {@link Player}.
     */
    public EnvoiTabPacketEvents(final Server serveur) {
        this.serveur = serveur;
    }

    @Override
    public void ajouter(final UUID spectateur, final Collection<LigneDistante> lignes) {
        final Player joueur = serveur.getPlayer(spectateur);
        // The viewer may have left between the decision and the send, so no packet is built and
        // the lines are simply dropped.
        if (joueur == null) {
            return; // deconnecte entre-temps.
        }
        // Each entry is listed, in survival mode, with no chat session and list order
        // ORDRE_DISTANT, and its profile UUID is the derived line UUID, not the player's own.
        final List<WrapperPlayServerPlayerInfoUpdate.PlayerInfo> infos = lignes.stream()
                .map(ligne -> new WrapperPlayServerPlayerInfoUpdate.PlayerInfo(
                        profil(ligne),
                        true, // listee
                        0,
                        GameMode.SURVIVAL,
                        affichage(ligne),
                        null, // pas de session de chat
                        ORDRE_DISTANT,
                        true))
                .toList();
        // Because AJOUT includes ADD_PLAYER, the caller is expected to send only lines the viewer
        // does not already hold; TabDuReseau removes changed lines before adding them again.
        PacketEvents.getAPI().getPlayerManager().sendPacket(
                joueur,
                new WrapperPlayServerPlayerInfoUpdate(AJOUT, infos));
    }

    @Override
    public void retirer(final UUID spectateur, final Collection<UUID> uuidsLignes) {
        final Player joueur = serveur.getPlayer(spectateur);
        if (joueur == null) {
            return;
        }
        PacketEvents.getAPI().getPlayerManager()
                .sendPacket(joueur, new WrapperPlayServerPlayerInfoRemove(List.copyOf(uuidsLignes)));
    }

    /** Le profil de la ligne : un UUID et un pseudo, les textures s'il en a. */
    private static UserProfile profil(final LigneDistante ligne) {
        // Without a skin, the profile carries only the UUID and pseudo. With one, it gets a single
        // "textures" property holding the skin's value and signature.
        return ligne.skin() == null
                ? new UserProfile(ligne.uuidLigne(), ligne.pseudo())
                : new UserProfile(ligne.uuidLigne(), ligne.pseudo(),
                        List.of(new TextureProperty("textures", ligne.skin().valeur(), ligne.skin().signature())));
    }

    /**
     * L'affichage de la ligne : {@code pseudo · serveur}.
     */
    static Component affichage(final LigneDistante ligne) {
        // For pseudo "Alex" on server "Lobby", the result is "Alex · Lobby", with the name in gray
        // and the suffix in dark gray.
        return Component.text(ligne.pseudo(), NamedTextColor.GRAY)
                .append(Component.text(" · " + ligne.nomServeur(), NamedTextColor.DARK_GRAY));
    }
}
