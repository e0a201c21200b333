package siwa.myriade.myriade.commandes.myriade;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;

import siwa.myriade.myriade.commandes.socle.Aides;
import siwa.myriade.myriade.commandes.socle.Completion;
import siwa.myriade.myriade.commandes.socle.GroupeDeSousCommandes;
import siwa.myriade.myriade.commandes.socle.ISousCommande;
import siwa.myriade.myriade.commandes.socle.SousCommande;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.montures.MontureConsignee;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.accueil.IAccueilService;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.canaux.ICanauxService;
import siwa.myriade.myriade.services.etat.EtatDuPlugin;
import siwa.myriade.myriade.services.etat.LigneEtat;
import siwa.myriade.myriade.services.montures.IExpeditionMonturesService;
import siwa.myriade.myriade.services.montures.IReceptionMonturesService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.zaaps.IZaapsService;

/**
 * Sous-commandes d'administration du plugin : {@code etat}, {@code rafraichir},
 * {@code recharger} et la gestion des montures en consigne.
 */
public final class SousCommandesAdministration
{
    /** Permission d'administration du plugin. */
    private static final String PERMISSION = "myriade.admin";

    private final String version;
    private final EtatDuPlugin etat;
    private final IServeurLocalService serveurLocal;
    private final IAnnuaireService annuaire;
    private final IZaapsService zaaps;
    private final ICanauxService canaux;
    private final IAccueilService accueil;
    private final IExpeditionMonturesService expedition;
    private final IReceptionMonturesService reception;
    /**
     * Receives the sender so the reload can report its progress to whoever ran the command.
     */
    private final Consumer<CommandSender> recharger;
    private final IJournal journal;

    /**
     * @param version       la version du plugin
     * @param etat          l'etat qu'affiche {@code etat}
     * @param serveurLocal  le serveur local, son identite et sa relecture
     * @param annuaire      l'annuaire du réseau, qu'on relit à la demande
     * @param zaaps         l'annuaire des zaaps, qu'on relit à la demande
     * @param canaux        l'abonnement au tchat, qu'on relit à la demande
     * @param accueil       les vérifications de la connexion aux services
     * @param expedition    les montures en consigne
     * @param reception     les montures attendues, pour la sûreté du rechargement
     * @param recharger     relit la configuration du plugin
     * @param journal       où écrire la trace des actions d'administration
     */
    public SousCommandesAdministration(String version,
                                       EtatDuPlugin etat,
                                       IServeurLocalService serveurLocal,
                                       IAnnuaireService annuaire,
                                       IZaapsService zaaps,
                                       ICanauxService canaux,
                                       IAccueilService accueil,
                                       IExpeditionMonturesService expedition,
                                       IReceptionMonturesService reception,
                                       Consumer<CommandSender> recharger,
                                       IJournal journal)
    {
        this.version = version;
        this.etat = etat;
        this.serveurLocal = serveurLocal;
        this.annuaire = annuaire;
        this.zaaps = zaaps;
        this.canaux = canaux;
        this.accueil = accueil;
        this.expedition = expedition;
        this.reception = reception;
        this.recharger = recharger;
        this.journal = journal;
    }

    /** {@code etat} : affiche l'etat du plugin. */
    public ISousCommande etat()
    {
        // Arguments are ignored; "etat x" behaves like "etat".
        return SousCommande.de("etat", AidesMyriade.ETAT,
                emetteur -> emetteur.hasPermission(PERMISSION),
                (emetteur, arguments) -> afficherEtat(emetteur));
    }

    /** {@code rafraichir} : relit tout, puis affiche l'etat. */
    public ISousCommande rafraichir()
    {
        return SousCommande.de("rafraichir", AidesMyriade.RAFRAICHIR,
                emetteur -> emetteur.hasPermission(PERMISSION),
                (emetteur, arguments) -> toutRafraichir(emetteur));
    }

    /** {@code recharger} : relit {@code config.yml} et rebranche Myriade. */
    public ISousCommande recharger()
    {
        // Only the first argument gets a suggestion ("forcer"). Later positions get an empty list.
        return SousCommande.de("recharger", AidesMyriade.RECHARGER,
                        emetteur -> emetteur.hasPermission(PERMISSION),
                        this::recharger)
                .avecCompletion((emetteur, arguments) ->
                        arguments.length == 1
                                ? Completion.filtrer(List.of("forcer"), arguments[0])
                                : List.of());
    }

    /** Le groupe {@code montures}. */
    public GroupeDeSousCommandes montures()
    {
        // The group and each child test the same permission. A child added here without its own
        // check would rely on the group's check alone. The restituer completion reads the
        // consignment list on every Tab press, so it follows departures and restitutions live.
        return new GroupeDeSousCommandes("montures", AidesMyriade.MONTURES,
                emetteur -> emetteur.hasPermission(PERMISSION))
                .ajouter(SousCommande.de("liste", AidesMyriade.MONTURES_LISTE,
                        emetteur -> emetteur.hasPermission(PERMISSION),
                        (emetteur, arguments) -> listerMontures(emetteur)))
                .ajouter(SousCommande.de("restituer", AidesMyriade.MONTURES_RESTITUER,
                                emetteur -> emetteur.hasPermission(PERMISSION),
                                this::restituer)
                        .avecCompletion((emetteur, arguments) ->
                                arguments.length == 1
                                        ? Completion.filtrer(expedition.enConsigne().stream()
                                                        .map(MontureConsignee::idMonture)
                                                        .toList(),
                                                arguments[0])
                                        : List.of()));
    }

    // etat / rafraichir

    private void afficherEtat(CommandSender emetteur)
    {
        // A header with version, name and id comes first, so the lines below can be matched to a
        // server.
        Messages.info(emetteur, "Myriade " + version + " — serveur " + serveurLocal.nom()
                + " (id " + serveurLocal.idServeur() + ")");
        for (LigneEtat ligne : etat.lignes())
        {
            String texte = ligne.rubrique() + " : " + ligne.texte();
            // Lines flagged aVerifier go out as errors and the rest as details. This is what the
            // help's "ligne en rouge" refers to.
            if (ligne.aVerifier())
                Messages.erreur(emetteur, texte);
            else
                Messages.detail(emetteur, texte);
        }
    }

    /**
     * Returns as soon as the reads are started. The state is shown later, when all four futures
     * have completed.
     */
    private void toutRafraichir(CommandSender emetteur)
    {
        // Sent first so the sender gets feedback even while the reads are still pending.
        Messages.info(emetteur, "Relecture en cours...");
        // La vérification d'accueil suit la relecture du serveur local ; le
        // reste se relit en parallèle.
        CompletableFuture
                .allOf(serveurLocal.rafraichir().thenCompose(serveur -> accueil.verifier()),
                        zaaps.rafraichir(),
                        canaux.rafraichir(),
                        annuaire.rafraichir())
                .thenRun(() -> afficherEtat(emetteur));
    }

    /** {@code recharger [forcer]} : relit la configuration et rebranche Myriade. */
    private void recharger(CommandSender emetteur, String[] arguments)
    {
        // Only the first argument counts, case-insensitive ("FORCER" also forces). Anything after
        // it is ignored.
        boolean forcer = arguments.length > 0 && arguments[0].equalsIgnoreCase("forcer");
        // Garde-fou : une monture en route vers ce serveur doit pouvoir y
        // arriver. Rechargé maintenant, elle serait renvoyée.
        int attendues = reception.nombreEnAttente();
        // The count is read once. Zero lets the reload through, and so does a forced reload with
        // any count.
        if (attendues > 0 && !forcer)
        {
            // The count is in the message so the admin can judge whether forcing is worth the
            // returns.
            Messages.erreur(emetteur, attendues + " monture(s) attendent leur cavalier et seraient renvoyees.");
            Messages.detail(emetteur, "Reessaie dans une minute, ou /myriade recharger forcer.");
            // A refused reload is not audited; only reloads that go ahead are.
            return;
        }
        // Written before the reload, so the trace exists even if reloading fails partway.
        journal.audit(emetteur.getName() + " recharge la configuration" + (forcer ? " (force)" : "") + ".");
        recharger.accept(emetteur);
    }

    // montures

    private void listerMontures(CommandSender emetteur)
    {
        // Read once, so the announced size and the printed lines come from the same snapshot.
        List<MontureConsignee> consigne = expedition.enConsigne();
        if (consigne.isEmpty())
        {
            Messages.info(emetteur, "Aucune monture en consigne.");
            return;
        }
        Messages.info(emetteur, consigne.size() + " monture(s) en consigne :");
        for (MontureConsignee monture : consigne)
            Messages.detail(emetteur, monture.idMonture()
                    + " — " + monture.typeEntite()
                    + " de " + monture.pseudoCavalier()
                    + " vers le serveur " + monture.idServeurDestination()
                    + ", partie " + ilYA(monture.consigneeLe()));
    }

    private void restituer(CommandSender emetteur, String[] arguments)
    {
        // Without an id the sender gets the form of the command instead of a lookup. Extra
        // arguments after the id are ignored.
        if (arguments.length < 1)
        {
            Aides.formeIncorrecte(emetteur,
                    "Il manque l'identifiant de la monture (/myriade montures liste).",
                    AidesMyriade.MONTURES_RESTITUER,
                    "/myriade montures aide restituer");
            return;
        }
        // The warning is sent before the attempt, so it reaches the sender whatever the outcome.
        Messages.detail(emetteur, "Attention : si le serveur d'arrivee l'a deja installee, elle existera en double.");
        // Audited before calling restituer, so unknown ids and failed attempts are traced too.
        journal.audit(emetteur.getName() + " demande la restitution de la monture " + arguments[0] + ".");
        // The id is passed as typed. The success message shows the value returned by the service,
        // not the argument.
        Resultat<String> resultat = expedition.restituer(arguments[0]);
        if (resultat.estSucces())
            Messages.succes(emetteur, "Monture " + resultat.valeur()
                    + " restituee la ou elle etait partie.");
        else
            Messages.erreur(emetteur, resultat.phrase());
    }

    /** {@code il y a 4 min} : l'âge d'une consigne, en secondes puis en minutes. */
    private static String ilYA(Instant instant)
    {
        // Below 120 s the age is shown in seconds, otherwise in whole minutes rounded down. For
        // example, 119 gives "il y a 119 s" and 150 gives "il y a 2 min". A future instant gives a
        // negative count, shown in seconds.
        long secondes = Duration.between(instant, Instant.now()).toSeconds();
        return secondes < 120
                ? "il y a " + secondes + " s"
                : "il y a " + secondes / 60 + " min";
    }
}
