package siwa.myriade.myriade.commandes.mtp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabExecutor;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.commandes.socle.Aides;
import siwa.myriade.myriade.commandes.socle.Completion;
import siwa.myriade.myriade.commandes.socle.PageDAide;
import siwa.myriade.myriade.dtos.transfert.annuaire.ServeurVisibleDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.ZaapVisibleDTO;
import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;
import siwa.myriade.myriade.modeles.voyages.DestinationDeVoyage;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.transferts.ITransfertsService;
import siwa.myriade.myriade.services.voyages.IOrdresDeVoyageService;

/// Le voyage par commande sous deux formes qui partent d'un joueur : `/mtp
/// <serveur> [zaap]`, et `/mtp joueur <pseudo>` pour rejoindre quelqu'un. Une troisième
/// agit sur un autre que soi-même, avec une permission à part et depuis la
/// console aussi pour les joueurs d'ici : `/mtp envoyer <joueur> ...`. Le
/// voyage lui-même est délégué à [ITransfertsService] ; pour un joueur d'un
/// autre serveur, l'ordre passe par [IOrdresDeVoyageService].
public final class CommandeMtp implements TabExecutor {

    /// Le mot qui introduit un envoi forcé.
    private static final String ENVOYER = "envoyer";

    /// La permission d'envoyer un autre joueur.
    private static final String PERMISSION_ENVOYER = "myriade.mtp.envoyer";

    private final IAnnuaireService annuaire;
    private final ITransfertsService transferts;
    private final IMondeService monde;
    private final IOrdresDeVoyageService ordres;

    /**
     * Built once per command instance and shared by every call.
     */
    private final PageDAide page = AidesMtp.page();

    /// @param annuaire    l'annuaire, pour les serveurs joignables et leurs zaaps allumés
    /// @param transferts  le service qui lance les voyages des joueurs d'ici
    /// @param monde       les joueurs de ce serveur
    /// @param ordres      le canal des ordres de voyage vers un autre serveur
    public CommandeMtp(IAnnuaireService annuaire, ITransfertsService transferts, IMondeService monde,
                       IOrdresDeVoyageService ordres) {
        this.annuaire = annuaire;
        this.transferts = transferts;
        this.monde = monde;
        this.ordres = ordres;
    }

    @Override
    public boolean onCommand(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        // A bare `/mtp` shows the help, plus the reachable servers if the directory has arrived.
        if (arguments.length == 0) {
            afficherLAide(emetteur);
            return true;
        }

        // L'aide détaillée se voit derrière `aide`, avant que le mot ne soit
        // pris pour le nom d'un serveur.
        if ("aide".equalsIgnoreCase(arguments[0])) {
            // The words after `aide` go to the page. A bare `/mtp aide` passes an empty array.
            page.aide(emetteur, Arrays.copyOfRange(arguments, 1, arguments.length));
            return true;
        }

        // La forme `envoyer` agit depuis la console aussi bien que depuis un
        // joueur, elle se gère donc avant l'exigence de joueur du départ de
        // soi-même.
        if (ENVOYER.equalsIgnoreCase(arguments[0])) {
            // Because of this order of checks, servers named "aide", "envoyer" or "joueur" can
            // never be reached with `/mtp <serveur>`.
            envoyerQuelquUn(emetteur, arguments);
            return true;
        }

        if (!(emetteur instanceof Player demandeur)) {
            Messages.erreur(emetteur, "Seul un joueur peut voyager. Depuis la console : /mtp envoyer <joueur> <serveur> [zaap]");
            return true;
        }

        if ("joueur".equalsIgnoreCase(arguments[0])) {
            if (arguments.length < 2) {
                page.formeIncorrecte(demandeur, "Il manque le pseudo du joueur a rejoindre.", "joueur");
                return true;
            }
            if (arguments[1].equalsIgnoreCase(demandeur.getName())) {
                Messages.erreur(demandeur, "Tu es deja aupres de toi-meme.");
                return true;
            }
            Messages.info(demandeur, "Recherche de " + arguments[1] + " sur le reseau...");
            // The requester is passed as the traveller too, so suivre treats it as a self trip and
            // reports only failures.
            suivre(demandeur, demandeur, transferts.aupresDe(demandeur, arguments[1]));
            return true;
        }

        // A second word is taken as the zaap, and any later words are ignored.
        envoyer(demandeur, demandeur, arguments[0], arguments.length >= 2 ? arguments[1] : null);
        return true;
    }

    /// `/mtp envoyer <joueur> <serveur> [zaap]` ou `/mtp envoyer <joueur>
    /// joueur <pseudo>` : un joueur d'ici part directement, un joueur d'un
    /// autre serveur reçoit un ordre envoyé à son serveur.
    private void envoyerQuelquUn(CommandSender emetteur, String[] arguments) {
        if (!emetteur.hasPermission(PERMISSION_ENVOYER)) {
            Messages.erreur(emetteur, "Tu n'as pas la permission d'envoyer un autre joueur.");
            return;
        }
        // After this check, arguments[3] always exists when the third word is "joueur". For
        // example, `envoyer Alex joueur` has length 3 and is rejected.
        if (arguments.length < 3 || ("joueur".equalsIgnoreCase(arguments[2]) && arguments.length < 4)) {
            page.formeIncorrecte(emetteur, "Il faut le joueur, puis le serveur (ou « joueur <pseudo> »).", "envoyer");
            return;
        }
        String pseudoVoyageur = arguments[1];
        boolean aupresDUnJoueur = "joueur".equalsIgnoreCase(arguments[2]);
        // Un joueur d'ici voyage directement.
        Optional<Player> ici = monde.joueurEnLigne(pseudoVoyageur);
        if (ici.isPresent()) {
            if (aupresDUnJoueur) {
                envoyerAupres(emetteur, ici.get(), arguments[3]);
            } else {
                envoyer(emetteur, ici.get(), arguments[2], arguments.length >= 4 ? arguments[3] : null);
            }
            return;
        }

        // Sinon, on cherche le serveur où il se trouve.
        Optional<ServeurVisibleDTO> ailleurs = annuaire.serveurOuEst(pseudoVoyageur);
        if (ailleurs.isEmpty()) {
            Messages.erreur(emetteur, pseudoVoyageur + " n'est connecte nulle part sur le reseau.");
            return;
        }
        // Depuis la console, on n'envoie que les joueurs d'ici.
        if (!(emetteur instanceof Player demandeur)) {
            Messages.erreur(emetteur, pseudoVoyageur + " est sur " + ailleurs.get().nom()
                    + " : depuis la console, on n'envoie que les joueurs de ce serveur.");
            return;
        }
        // Resolution failures are already reported by the helpers, so an empty result simply stops
        // here.
        Optional<DestinationDeVoyage> destination = aupresDUnJoueur
                ? aupresDe(emetteur, pseudoVoyageur, arguments[3])
                : destination(emetteur, arguments[2], arguments.length >= 4 ? arguments[3] : null);
        if (destination.isEmpty()) {
            return;
        }
        Messages.info(demandeur, pseudoVoyageur + " est sur " + ailleurs.get().nom() + " : ordre envoye a ce serveur...");
        // Only a failed order is reported. A successful order gets no further message.
        ordres.ordonner(demandeur, pseudoVoyageur, ailleurs.get().idServeur(), ailleurs.get().nom(), destination.get())
                .thenAccept(resultat -> {
                    if (!resultat.estSucces()) {
                        Messages.erreur(demandeur, resultat.phrase());
                    }
                });
    }

    /// La destination d'un voyage `/mtp envoyer <joueur> joueur <pseudo>` :
    /// aupres d'un joueur du réseau. Un joueur ne se rejoint pas lui-même.
    private Optional<DestinationDeVoyage> aupresDe(CommandSender emetteur, String pseudoVoyageur, String pseudoCible) {
        // Compared without case, the same way as the self check in onCommand.
        if (pseudoCible.equalsIgnoreCase(pseudoVoyageur)) {
            Messages.erreur(emetteur, pseudoVoyageur + " est deja aupres de lui-meme.");
            return Optional.empty();
        }
        return Optional.of(new DestinationDeVoyage.AupresDe(pseudoCible));
    }

    /// Résout la destination nommée en donnée d'un voyage, en disant à
    /// chaque raté ce qui est joignable à la place. Le demandeur reçoit les
    /// messages, qu'il soit joueur ou non.
    private Optional<DestinationDeVoyage> destination(CommandSender demandeur, String nomServeur, String nomZaap) {
        // The directory has not arrived yet. This gets its own message instead of a misleading
        // "not reachable".
        if (!annuaire.estRenseigne()) {
            Messages.erreur(demandeur, "L'annuaire du reseau n'est pas encore recu, reessaie dans un instant.");
            return Optional.empty();
        }

        Optional<ServeurVisibleDTO> serveur = annuaire.serveurJoignable(nomServeur);
        if (serveur.isEmpty()) {
            Messages.erreur(demandeur, "Le serveur « " + nomServeur + " » n'est pas joignable.");
            Aides.proposer(demandeur, nomServeur, annuaire.nomsDesServeursJoignables(), "");
            // After the suggestion, the full list of reachable servers is shown. suggerer prints
            // nothing when that list is empty.
            suggerer(demandeur, "Serveurs joignables", annuaire.nomsDesServeursJoignables());
            return Optional.empty();
        }

        // With no zaap given, the trip goes to the server alone.
        if (nomZaap == null) {
            return Optional.of(new DestinationDeVoyage.VersServeur(serveur.get().idServeur(), serveur.get().nom()));
        }
        // The zaap is looked up by the server name as typed, not by the resolved server id.
        Optional<ZaapVisibleDTO> zaap = annuaire.zaapAllume(nomServeur, nomZaap);
        if (zaap.isEmpty()) {
            Messages.erreur(demandeur, "Le zaap « " + nomZaap + " » n'est pas allume sur " + serveur.get().nom() + ".");
            Aides.proposer(demandeur, nomZaap, annuaire.nomsDesZaapsAllumes(nomServeur), "");
            suggerer(demandeur, "Zaaps allumes", annuaire.nomsDesZaapsAllumes(nomServeur));
            return Optional.empty();
        }
        return Optional.of(new DestinationDeVoyage.VersZaap(
                serveur.get().idServeur(), serveur.get().nom(), zaap.get().idZaap(), zaap.get().nom()));
    }

    /// Résout la destination et fait partir le joueur vers elle, par le
    /// service local. S'il n'est pas le voyageur, le demandeur est tenu au
    /// courant du résultat.
    private void envoyer(CommandSender demandeur, Player voyageur, String nomServeur, String nomZaap) {
        Optional<DestinationDeVoyage> destination = destination(demandeur, nomServeur, nomZaap);
        if (destination.isEmpty()) {
            return;
        }
        // The switch has no default, so a new kind of destination needs a case here. destination()
        // never returns AupresDe; that case only keeps the switch complete.
        CompletableFuture<ResultatTransfert> voyage = switch (destination.get()) {
            case DestinationDeVoyage.VersServeur serveur ->
                    transferts.versServeur(voyageur, serveur.idServeur(), serveur.nomServeur());
            case DestinationDeVoyage.VersZaap zaap ->
                    transferts.versZaap(voyageur, zaap.idServeur(), zaap.idZaap(), zaap.nomServeur());
            case DestinationDeVoyage.AupresDe aupres -> transferts.aupresDe(voyageur, aupres.pseudoCible());
        };
        Messages.info(voyageur, "Voyage vers " + destination.get().description() + "...");
        suivre(demandeur, voyageur, voyage);
    }

    /// Le départ du voyageur aupres d'un joueur du réseau, par le service
    /// local. Un joueur ne se rejoint pas lui-même.
    private void envoyerAupres(CommandSender demandeur, Player voyageur, String pseudoCible) {
        if (pseudoCible.equalsIgnoreCase(voyageur.getName())) {
            Messages.erreur(demandeur, voyageur.getName() + " est deja aupres de lui-meme.");
            return;
        }
        Messages.info(voyageur, "Voyage aupres de " + pseudoCible + "...");
        suivre(demandeur, voyageur, transferts.aupresDe(voyageur, pseudoCible));
    }

    /// Dit le résultat du voyage : un échec au demandeur, et au voyageur
    /// encore en ligne s'il n'est pas le demandeur ; un succès au demandeur
    /// seulement s'il a envoyé quelqu'un d'autre.
    private void suivre(CommandSender demandeur, Player voyageur, CompletableFuture<ResultatTransfert> voyage) {
        voyage.thenAccept(resultat -> {
            // This is an identity test: the self trip passes the same Player object twice.
            boolean autrui = demandeur != voyageur;
            if (!resultat.succes()) {
                Messages.erreur(demandeur, resultat.phrase());
                // The traveller may have left before the result arrives, so they are told only if
                // still online.
                if (autrui && voyageur.isOnline()) {
                    Messages.erreur(voyageur, resultat.phrase());
                }
                return;
            }
            if (autrui) {
                // On confirme le départ à celui qui l'a ordonné.
                Messages.succes(demandeur, voyageur.getName() + " est parti vers " + resultat.nomDestination() + ".");
            }
        });
    }

    /// Propose les formes (`envoyer` selon la permission), les serveurs
    /// joignables puis leurs zaaps allumés au fur et à mesure, et les
    /// pseudos — ceux d'ici et ceux du réseau — après l'un des deux
    /// mots qui en attendent un.
    @Override
    public List<String> onTabComplete(CommandSender emetteur, Command commande, String etiquette, String[] arguments) {
        List<String> propositions = new ArrayList<>();
        boolean envoi = arguments.length > 0 && ENVOYER.equalsIgnoreCase(arguments[0]);
        switch (arguments.length) {
            case 1 -> {
                propositions.add("aide");
                propositions.add("joueur");
                if (emetteur.hasPermission(PERMISSION_ENVOYER)) {
                    propositions.add(ENVOYER);
                }
                propositions.addAll(annuaire.nomsDesServeursJoignables());
            }
            case 2 -> {
                if ("aide".equalsIgnoreCase(arguments[0])) {
                    // The page completes its own entries, and that result is returned without the
                    // filter below.
                    return page.completer(emetteur, arguments[1]);
                }
                if ("joueur".equalsIgnoreCase(arguments[0]) || envoi) {
                    propositions.addAll(joueursActifs());
                } else {
                    // The first word is taken as a server name, and the suggestions are its lit
                    // zaaps.
                    propositions.addAll(annuaire.nomsDesZaapsAllumes(arguments[0]));
                }
            }
            case 3 -> {
                if (envoi) {
                    propositions.add("joueur");
                    propositions.addAll(annuaire.nomsDesServeursJoignables());
                }
            }
            case 4 -> {
                if (envoi && "joueur".equalsIgnoreCase(arguments[2])) {
                    propositions.addAll(joueursActifs());
                } else if (envoi) {
                    // For `envoyer`, the third word is the server whose lit zaaps are suggested.
                    propositions.addAll(annuaire.nomsDesZaapsAllumes(arguments[2]));
                }
            }
            default -> {
            }
        }
        // Every branch except `aide` is filtered against the word being typed.
        return Completion.filtrer(propositions, Completion.enCours(arguments));
    }

    /// Les pseudos proposés : ceux des joueurs d'ici, puis ceux du réseau.
    private List<String> joueursActifs() {
        // Local pseudos come first. The network pseudos are appended without removing duplicates.
        List<String> pseudos = new ArrayList<>(monde.joueursConnectes().stream()
                .map(joueur -> joueur.pseudo()).toList());
        pseudos.addAll(annuaire.pseudosDesJoueurs());
        return pseudos;
    }

    /// L'aide en jeu de `/mtp`, suivie des serveurs joignables si l'annuaire
    /// est déjà reçu.
    private void afficherLAide(CommandSender emetteur) {
        page.afficher(emetteur);
        if (!annuaire.estRenseigne()) {
            Messages.detail(emetteur, "(annuaire pas encore recu)");
            return;
        }
        suggerer(emetteur, "Serveurs joignables", annuaire.nomsDesServeursJoignables());
    }

    /**
     * Nothing is shown when the list is empty, so no title appears without values.
     */
    private void suggerer(CommandSender emetteur, String titre, List<String> valeurs) {
        if (!valeurs.isEmpty()) {
            Messages.detail(emetteur, titre + " : " + String.join(", ", valeurs));
        }
    }
}
