/*
 * Handles the /canal command and its tab completion. onCommand checks, in order, for a help
 * request, a player sender, no argument (listing), and the local, masquer and afficher keywords;
 * anything else treats the first argument as a channel name. Every channel lookup goes through
 * resoudre, which reports unknown, ambiguous or forbidden channels itself and returns empty so
 * callers just stop. All per-player state is read and changed through TchatService; this class
 * keeps none.
 */
package siwa.myriade.myriade.commandes.canal;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.commandes.socle.Aides;
import siwa.myriade.myriade.commandes.socle.PageDAide;
import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.tchat.TchatService;

public final class CommandeCanal implements TabExecutor {

    private static final String LOCAL = "local";
    private static final String MASQUER = "masquer";
    private static final String AFFICHER = "afficher";
    private static final String AIDE = "aide";

    /**
     * Shown instead of the usual messages when tchat.participe() is false, both in the listing and
     * in failed lookups.
     */
    private static final String HORS_TCHAT =
            "Ce serveur ne prend pas part aux canaux : ses administrateurs l'en ont retire, dans le panel.";

    private final TchatService tchat;
    private final PageDAide aide = AidesCanal.page();

    public CommandeCanal(TchatService tchat) {
        this.tchat = tchat;
    }

    @Override
    public boolean onCommand(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // Help runs before the player check, so the console can read it too. The arguments after
        // aide are passed on as the help topic; for example, /canal aide masquer asks for the
        // masquer topic.
        if (demandeLAide(arguments)) {
            aide.aide(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
            // A lone /canal aide always shows help even when a channel answers to aide, so in that
            // case a hint is added on how to reach the channel.
            if (arguments.length == 1 && canalNomme(AIDE))
                Messages.detail(emetteur, "Pour parler dans le canal « aide » : /canal aide <message>, ou /canal <reseau>/aide pour y rester.");
            return true;
        }

        if (!(emetteur instanceof Player joueur)) {
            Messages.erreur(emetteur, "Seul un joueur parle dans un canal.");
            return true;
        }

        if (arguments.length == 0) {
            lister(joueur);
            return true;
        }

        String premier = arguments[0].toLowerCase(Locale.ROOT);

        // Only the bare keyword leaves the channel; /canal local hello falls through and looks up
        // a channel named local.
        if (LOCAL.equals(premier) && arguments.length == 1) {
            tchat.desactiver(joueur);
            Messages.succes(joueur, "Tu parles de nouveau dans le tchat de ce serveur.");
            return true;
        }

        // A bare masquer or afficher is an error only if no channel has that name; otherwise it
        // falls through and is treated as that channel.
        if ((MASQUER.equals(premier) || AFFICHER.equals(premier)) && arguments.length == 1 && !canalNomme(premier)) {
            aide.formeIncorrecte(joueur, "Il manque le nom du canal.", premier);
            return true;
        }

        // With exactly two arguments the keyword always wins, and the second argument is looked up
        // among channels the player may read.
        if ((MASQUER.equals(premier) || AFFICHER.equals(premier)) && arguments.length == 2) {
            resoudre(joueur, arguments[1], canal -> joueur.hasPermission(canal.permissionLire()))
                    .ifPresent(canal -> basculerLecture(joueur, canal, MASQUER.equals(premier)));
            return true;
        }

        // Any other input names a channel the player must be allowed to write in; when this is
        // empty, resoudre has already told the player why.
        Optional<Canal> trouve = resoudre(joueur, arguments[0], canal -> joueur.hasPermission(canal.permissionEcrire()));
        if (trouve.isEmpty())
            return true;
        Canal canal = trouve.get();

        if (arguments.length == 1) {
            basculerCanalActif(joueur, canal);
        } else {
            String texte = String.join(" ", Arrays.copyOfRange(arguments, 1, arguments.length)).strip();
            // Player.chat runs text starting with / as a command, so such text is refused before
            // it gets there.
            if (texte.startsWith("/")) {
                Messages.erreur(joueur, "Un message de canal ne commence pas par /.");
                return true;
            }
            Optional<String> refus = tchat.refusEcriture(joueur, canal);
            if (refus.isPresent()) {
                Messages.erreur(joueur, refus.get());
                return true;
            }
            // The channel is registered for this exact text first, and only then is the text sent
            // through the player's normal chat.
            tchat.prochainMessageDans(joueur, canal, texte);
            joueur.chat(texte);
        }
        return true;
    }

    private void lister(Player joueur) {
        // A channel is listed if the player may read it or write in it; one with neither
        // permission stays hidden.
        List<Canal> visibles = tchat.canaux().stream()
                .filter(canal -> joueur.hasPermission(canal.permissionLire()) || joueur.hasPermission(canal.permissionEcrire()))
                .toList();

        if (visibles.isEmpty()) {
            Messages.info(joueur, tchat.participe()
                    ? "Aucun canal ne t'est ouvert sur ce serveur."
                    : HORS_TCHAT);
            return;
        }

        Optional<Canal> actif = tchat.canalActif(joueur);
        Messages.info(joueur, actif
                .map(canal -> "Tu parles dans " + canal.nomComplet() + ". /canal " + LOCAL + " pour revenir.")
                .orElse("Tu parles dans le tchat de ce serveur."));

        for (Canal canal : visibles) {
            List<String> etats = new ArrayList<>();
            if (actif.filter(canal::equals).isPresent())
                etats.add("actif");
            if (!joueur.hasPermission(canal.permissionEcrire()))
                etats.add("lecture seule");
            else if (!joueur.hasPermission(canal.permissionLire()))
                etats.add("ecriture seule");
            if (tchat.estMasque(joueur, canal))
                etats.add("masque");
            if (!canal.entenduDans(joueur.getWorld().getName()))
                etats.add("pas dans ce monde");

            Messages.detail(joueur, "▸ " + nomCourt(canal)
                    + (etats.isEmpty() ? "" : " (" + String.join(", ", etats) + ")"));
        }
        Messages.detail(joueur, "/canal <canal> pour y parler, /canal <canal> <message> pour un seul message, /canal " + AIDE + " pour le reste.");
    }

    private void basculerCanalActif(Player joueur, Canal canal) {
        // Naming the channel that is already active toggles it off, the same as /canal local.
        if (tchat.canalActif(joueur).filter(canal::equals).isPresent()) {
            tchat.desactiver(joueur);
            Messages.succes(joueur, "Tu parles de nouveau dans le tchat de ce serveur.");
            return;
        }
        Optional<String> refus = tchat.refusAcces(joueur, canal);
        if (refus.isPresent()) {
            Messages.erreur(joueur, refus.get());
            return;
        }
        tchat.activer(joueur, canal);
        Messages.succes(joueur, "Tu parles desormais dans " + canal.nomComplet() + ". /canal " + LOCAL + " pour revenir.");
    }

    private void basculerLecture(Player joueur, Canal canal, boolean masquer) {
        if (masquer) {
            tchat.masquer(joueur, canal);
            Messages.succes(joueur, "Tu ne lis plus " + canal.nomComplet() + ". /canal " + AFFICHER + " " + nomCourt(canal) + " pour le retrouver.");
        } else {
            tchat.afficher(joueur, canal);
            Messages.succes(joueur, "Tu lis de nouveau " + canal.nomComplet() + ".");
        }
    }

    private Optional<Canal> resoudre(Player joueur, String saisie, Predicate<Canal> utilisable) {
        // Names are matched with repondA before any permission check, so a name shared by two
        // channels is reported as ambiguous even if the player may use only one of them.
        List<Canal> trouves = tchat.canaux().stream().filter(canal -> canal.repondA(saisie)).toList();
        if (trouves.isEmpty()) {
            Messages.erreur(joueur, tchat.participe()
                    ? "Aucun canal « " + saisie + " » sur ce serveur. /canal pour la liste."
                    : HORS_TCHAT);
            // Suggestions come only from channels that pass the same permission test, shown as
            // short names after the /canal prefix.
            if (tchat.participe())
                Aides.proposer(joueur, saisie, tchat.canaux().stream().filter(utilisable).map(this::nomCourt).toList(), "/canal ");
            return Optional.empty();
        }
        if (trouves.size() > 1) {
            Messages.erreur(joueur, "Plusieurs canaux s'appellent « " + saisie + " » : "
                    + String.join(", ", trouves.stream().map(Canal::nomComplet).toList()) + ".");
            return Optional.empty();
        }
        Canal canal = trouves.get(0);
        if (!utilisable.test(canal)) {
            Messages.erreur(joueur, "Le canal " + canal.nomComplet() + " ne t'est pas ouvert.");
            return Optional.empty();
        }
        return Optional.of(canal);
    }

    private boolean demandeLAide(String[] arguments) {
        // /canal aide alone always asks for help. With more arguments it does so only when no
        // channel answers to aide; if one does, /canal aide salut sends salut to that channel
        // instead.
        return arguments.length > 0
                && AIDE.equalsIgnoreCase(arguments[0])
                && (arguments.length == 1 || !canalNomme(AIDE));
    }

    private boolean canalNomme(String nom) {
        return tchat.canaux().stream().anyMatch(canal -> canal.repondA(nom));
    }

    // Le nom complet seulement si plusieurs canaux portent le meme nom.
    private String nomCourt(Canal canal) {
        // Names are compared exactly. For example, with two channels called commerce in different
        // networks, both show their full name, while a lone one shows just commerce.
        long homonymes = tchat.canaux().stream().filter(autre -> autre.nom().equals(canal.nom())).count();
        return homonymes > 1 ? canal.nomComplet() : canal.nom();
    }

    @Override
    public List<String> onTabComplete(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        if (!(emetteur instanceof Player joueur) || arguments.length == 0 || arguments.length > 2)
            return List.of();
        // The last argument is the word being typed; at the end every proposal is filtered by it,
        // ignoring case.
        String debut = arguments[arguments.length - 1].toLowerCase(Locale.ROOT);

        List<String> propositions = new ArrayList<>();
        if (arguments.length == 1) {
            propositions.addAll(List.of(LOCAL, MASQUER, AFFICHER, AIDE));
            tchat.canaux().stream()
                    .filter(canal -> joueur.hasPermission(canal.permissionEcrire()))
                    .map(this::nomCourt)
                    .forEach(propositions::add);
        } else if (AIDE.equalsIgnoreCase(arguments[0]) && !canalNomme(AIDE)) {
            // Help completions are requested with an empty prefix; the filter at the end narrows
            // them to what was typed.
            propositions.addAll(aide.completer(joueur, ""));
        } else if (MASQUER.equalsIgnoreCase(arguments[0]) || AFFICHER.equalsIgnoreCase(arguments[0])) {
            tchat.canaux().stream()
                    .filter(canal -> joueur.hasPermission(canal.permissionLire()))
                    .map(this::nomCourt)
                    .forEach(propositions::add);
        }
        return propositions.stream().filter(proposition -> proposition.toLowerCase(Locale.ROOT).startsWith(debut)).toList();
    }
}
