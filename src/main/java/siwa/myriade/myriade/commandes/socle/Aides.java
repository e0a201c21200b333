package siwa.myriade.myriade.commandes.socle;

import java.util.Collection;
import java.util.Comparator;
import java.util.Locale;
import java.util.Optional;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickEvent;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * Mise en forme des fiches d'aide, dans les couleurs de {@code Messages} : la fiche entière, une
 * ligne cliquable par commande, et les « voulais-tu dire » d'une saisie fautive.
 */
public final class Aides {

    private static final Component PREFIXE = Component.text("◆ ", NamedTextColor.DARK_AQUA);

    /** Au plus autant de propositions pour une saisie fautive. */
    private static final int PROPOSITIONS_MAX = 3;

    private Aides() {
    }

    /** La fiche entière : forme, résumé, explication, permission et exemples. */
    public static void detail(CommandSender destinataire, Aide aide) {
        destinataire.sendMessage(PREFIXE
                .append(Component.text(aide.forme(), NamedTextColor.AQUA))
                .append(Component.text(" — " + aide.resume(), NamedTextColor.GRAY)));
        destinataire.sendMessage(Component.text("  " + aide.explication(), NamedTextColor.GRAY));
        destinataire.sendMessage(Component.text("  Permission : " + aide.permission(), NamedTextColor.DARK_GRAY));
        if (aide.exemples().isEmpty()) return;
        destinataire.sendMessage(Component.text("  Exemples :", NamedTextColor.GRAY));
        for (var exemple : aide.exemples()) {
            // Un exemple s'écrit dans la barre de tchat, sans partir tout seul.
            destinataire.sendMessage(Component.text("    " + exemple, NamedTextColor.AQUA)
                    .clickEvent(ClickEvent.suggestCommand(exemple))
                    .hoverEvent(HoverEvent.showText(Component.text("Cliquer pour l'ecrire", NamedTextColor.GRAY))));
        }
    }

    /** Une ligne « forme — résumé », qui ouvre l'aide de la commande quand on clique dessus. */
    public static void ligne(CommandSender destinataire, Aide aide, String commandeDAide) {
        destinataire.sendMessage(Component.text("  ")
                .append(Component.text(aide.forme(), NamedTextColor.AQUA))
                .append(Component.text(" — " + aide.resume(), NamedTextColor.GRAY))
                .clickEvent(ClickEvent.runCommand(commandeDAide))
                .hoverEvent(HoverEvent.showText(Component.text(commandeDAide, NamedTextColor.GRAY))));
    }

    /** Le pied d'une liste : où trouver le détail d'une commande. */
    public static void piedDeListe(CommandSender destinataire, String commandeDAide) {
        var texte = "  Le detail : " + commandeDAide + " <...>, ou clique sur une ligne.";
        destinataire.sendMessage(Component.text(texte, NamedTextColor.DARK_GRAY)
                .clickEvent(ClickEvent.suggestCommand(commandeDAide + " ")));
    }

    /**
     * Les candidats proches de la saisie, chacun cliquable en {@code avant + candidat} ; sans
     * {@code avant}, ils sont seulement cités. Rien n'est dit si aucun n'est proche.
     */
    public static void proposer(CommandSender destinataire, String saisie, Collection<String> candidats, String avant) {
        var proches = candidats.stream()
                .distinct()
                .filter(candidat -> estProche(saisie, candidat))
                .sorted(Comparator.comparingInt(candidat -> distance(saisie, candidat)))
                .limit(PROPOSITIONS_MAX)
                .toList();
        if (proches.isEmpty()) return;
        var message = Component.text("  Voulais-tu dire ", NamedTextColor.GRAY);
        for (int i = 0; i < proches.size(); i++) {
            if (i > 0) message = message.append(Component.text(i == proches.size() - 1 ? " ou " : ", ", NamedTextColor.GRAY));
            var candidat = proches.get(i);
            message = message.append(avant.isEmpty()
                    ? Component.text(candidat, NamedTextColor.AQUA)
                    : lien(candidat, avant + candidat));
        }
        destinataire.sendMessage(message.append(Component.text(" ?", NamedTextColor.GRAY)));
    }

    /** Un texte qui lance {@code commande} quand on clique dessus. */
    public static Component lien(String texte, String commande) {
        return Component.text(texte, NamedTextColor.AQUA)
                .clickEvent(ClickEvent.runCommand(commande))
                .hoverEvent(HoverEvent.showText(Component.text(commande, NamedTextColor.GRAY)));
    }

    /** Une forme fautive : le problème, la forme attendue et le lien vers l'aide. */
    public static void formeIncorrecte(CommandSender destinataire, String probleme, Aide aide, String commandeDAide) {
        destinataire.sendMessage(PREFIXE.append(Component.text(probleme, NamedTextColor.RED)));
        destinataire.sendMessage(Component.text("  Forme : ", NamedTextColor.GRAY)
                .append(Component.text(aide.forme(), NamedTextColor.AQUA)));
        destinataire.sendMessage(Component.text("  ", NamedTextColor.GRAY)
                .append(lien("[Aide de " + aide.commande() + "]", commandeDAide)));
    }

    /** Le nom le plus proche de la saisie, casse ignorée, s'il l'est assez. */
    public static Optional<String> plusProche(String saisie, Collection<String> noms) {
        return noms.stream()
                .filter(nom -> estProche(saisie, nom))
                .min(Comparator.comparingInt(nom -> distance(saisie, nom)));
    }

    /** Proche : au plus une faute par tranche de trois lettres tapées, entre une et trois. */
    private static boolean estProche(String saisie, String candidat) {
        return distance(saisie, candidat) <= Math.clamp(saisie.length() / 3, 1, 3);
    }

    /**
     * Le nombre de lettres à ajouter, retirer, remplacer ou intervertir (deux voisines) pour passer
     * d'un mot à l'autre, casse ignorée.
     */
    private static int distance(String un, String autre) {
        var a = un.toLowerCase(Locale.ROOT);
        var b = autre.toLowerCase(Locale.ROOT);
        var d = new int[a.length() + 1][b.length() + 1];
        for (int i = 0; i <= a.length(); i++) d[i][0] = i;
        for (int j = 0; j <= b.length(); j++) d[0][j] = j;
        for (int i = 1; i <= a.length(); i++) {
            for (int j = 1; j <= b.length(); j++) {
                int cout = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                d[i][j] = Math.min(Math.min(d[i - 1][j] + 1, d[i][j - 1] + 1), d[i - 1][j - 1] + cout);
                if (i > 1 && j > 1 && a.charAt(i - 1) == b.charAt(j - 2) && a.charAt(i - 2) == b.charAt(j - 1)) {
                    d[i][j] = Math.min(d[i][j], d[i - 2][j - 2] + 1);
                }
            }
        }
        return d[a.length()][b.length()];
    }
}
