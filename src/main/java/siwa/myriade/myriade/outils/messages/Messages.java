package siwa.myriade.myriade.outils.messages;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Mise en forme unique des messages de Myriade à l'intention des joueurs : un préfixe fixe et une
 * couleur par sorte de message.
 */
public final class Messages {

    /**
     * Components are immutable: append returns a new component and leaves PREFIXE unchanged for
     * the next message.
     */
    private static final Component PREFIXE = Component.text("◆ ", NamedTextColor.DARK_AQUA);

    private Messages() {
    }

    /** Information ordinaire à l'adresse du joueur. */
    public static void info(CommandSender destinataire, String message) {
        destinataire.sendMessage(PREFIXE.append(Component.text(message, NamedTextColor.AQUA)));
    }

    /** Résultat d'une action qui a réussi. */
    public static void succes(CommandSender destinataire, String message) {
        destinataire.sendMessage(PREFIXE.append(Component.text(message, NamedTextColor.GREEN)));
    }

    /** L'action a échoué. */
    public static void erreur(CommandSender destinataire, String message) {
        destinataire.sendMessage(PREFIXE.append(Component.text(message, NamedTextColor.RED)));
    }

    /** Ligne de détail sous un message principal, en retrait discret. */
    public static void detail(CommandSender destinataire, String message) {
        // No prefix here. The two-space indent places the line under the prefixed message sent
        // just before it.
        destinataire.sendMessage(Component.text("  " + message, NamedTextColor.GRAY));
    }

    /**
     * Message affiché dans la barre d'action du joueur, sans préfixe.
     *
     * @param enErreur la réponse n'a pas abouti : rouge, comme dans le fil
     */
    public static void barreDAction(Player joueur, String message, boolean enErreur) {
        // Only a Player has an action bar, hence a narrower parameter than CommandSender. The
        // colours match info and erreur.
        joueur.sendActionBar(Component.text(message, enErreur ? NamedTextColor.RED : NamedTextColor.AQUA));
    }
}
