package siwa.myriade.myriade.services.transferts;

import io.papermc.paper.entity.TeleportFlag;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerTeleportEvent;

import siwa.myriade.myriade.dtos.transfert.transferts.DemandeTransfertDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;
import siwa.myriade.myriade.modeles.zaaps.Destination;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.messages.TraductionErreurs;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.effets.IEffetsService;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.montures.DecisionMonture;
import siwa.myriade.myriade.services.montures.IExpeditionMonturesService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.transport.ITransporteur;
import siwa.myriade.myriade.services.zaaps.IZaapsService;
import siwa.myriade.myriade.webClients.transfert.transferts.ITransfertsWebClient;

/**
 * Voyages des joueurs : teleportation locale quand la destination est sur ce
 * serveur, sinon demande d'un ordre de transfert au service de transfert.
 */
public final class TransfertsService implements ITransfertsService
{
    /** Motif de refus quand un voyage est deja en preparation pour le joueur. */
    static final String TRANSFERT_EN_COURS = "TransfertEnCours";
    private final IServeurLocalService serveurLocal;
    private final IZaapsService zaaps;
    private final IMondeService monde;
    private final ITransfertsWebClient client;
    private final ITransporteur transporteur;
    private final IExpeditionMonturesService montures;
    private final IPlanificateur planificateur;
    private final IJournal journal;
    private final IEffetsService effets;

    /** Voyages en cours de preparation : un seul a la fois par joueur. */
    private final Set<UUID> enCours = ConcurrentHashMap.newKeySet();

    /**
     * @param serveurLocal identite de cette instance
     * @param zaaps         resolution des zaaps locaux
     * @param monde         joueurs en ligne et positions
     * @param client        appels au service de transfert
     * @param transporteur  envoi du joueur vers un autre serveur
     * @param montures      decision et expedition des montures
     * @param planificateur retour sur le fil principal apres l'appel web asynchrone
     * @param journal       audits et traces des voyages
     */
    public TransfertsService(final IServeurLocalService serveurLocal, final IZaapsService zaaps,
                             final IMondeService monde, final ITransfertsWebClient client,
                             final ITransporteur transporteur, final IExpeditionMonturesService montures,
                             final IPlanificateur planificateur, final IJournal journal)
    {
        // This variant uses IEffetsService.aucun(), so voyages made through it have no travel
        // effects.
        this(serveurLocal, zaaps, monde, client, transporteur, montures, planificateur, journal,
                IEffetsService.aucun());
    }

    /** Variante avec effets de voyage. */
    public TransfertsService(final IServeurLocalService serveurLocal, final IZaapsService zaaps,
                             final IMondeService monde, final ITransfertsWebClient client,
                             final ITransporteur transporteur,
                             final IExpeditionMonturesService montures,
                             final IPlanificateur planificateur, final IJournal journal,
                             final IEffetsService effets)
    {
        this.effets = effets;
        this.serveurLocal = serveurLocal;
        this.zaaps = zaaps;
        this.monde = monde;
        this.client = client;
        this.transporteur = transporteur;
        this.montures = montures;
        this.planificateur = planificateur;
        this.journal = journal;
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<ResultatTransfert> franchirZaap(final Player joueur, final Zaap zaap)
    {
        final Optional<Destination> destination = Optional.ofNullable(zaap.destination());
        if (destination.isEmpty())
        {
            // A zaap without a destination is refused without any teleport or request.
            return CompletableFuture.completedFuture(ResultatTransfert.refuse("ZaapIntrouvable", null));
        }

        final String motif = "zaap " + zaap.nom();
        final CompletableFuture<ResultatTransfert> voyage;
        final Destination cible = destination.get();
        if (serveurLocal.estLocal(cible.idServeur()))
        {
            // A destination that names only the server sends the player to its main spawn.
            // Otherwise it goes to the target zaap on this server.
            voyage = cible.estServeurSeul()
                    ? teleporter(joueur, monde.spawnPrincipal(), motif)
                    : versZaapLocal(joueur, cible.idZaap(), motif);
        }
        else
        {
            // For a remote destination only the crossed zaap's id is sent, so the transfer service
            // works out where it leads.
            voyage = demander(joueur, motif, DemandeTransfertDTO.parZaapFranchi(
                    joueur.getUniqueId().toString(), joueur.getName(),
                    serveurLocal.idServeur(), zaap.idZaap()));
        }
        // Le zaap franchi n'est active que si le voyage a reussi.
        return voyage.thenApply(resultat ->
        {
            // The crossed zaap is activated only on success, and through the scheduler so that it
            // runs on the main thread. The future may complete on another thread.
            if (resultat.succes())
            {
                planificateur.surLeFilPrincipal(() -> effets.activerZaap(zaap.idZaap()));
            }
            return resultat;
        });
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<ResultatTransfert> versServeur(final Player joueur, final int idServeur,
                                                            final String nomServeur)
    {
        if (serveurLocal.estLocal(idServeur))
        {
            return teleporter(joueur, monde.spawnPrincipal(), "/mtp " + nomServeur);
        }
        return demander(joueur, "/mtp " + nomServeur, DemandeTransfertDTO.versServeur(
                joueur.getUniqueId().toString(), joueur.getName(), serveurLocal.idServeur(), idServeur));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<ResultatTransfert> versZaap(final Player joueur, final int idServeur,
                                                         final int idZaap, final String nomServeur)
    {
        final String motif = "/mtp " + nomServeur + " (zaap " + idZaap + ")";
        if (serveurLocal.estLocal(idServeur))
        {
            return versZaapLocal(joueur, idZaap, motif);
        }
        return demander(joueur, motif, DemandeTransfertDTO.versZaap(
                joueur.getUniqueId().toString(), joueur.getName(), serveurLocal.idServeur(), idZaap));
    }

    /** {@inheritDoc} */
    @Override
    public CompletableFuture<ResultatTransfert> aupresDe(final Player joueur, final String pseudoCible)
    {
        // A target who is online on this server is joined by a local teleport to their current
        // position. Otherwise the transfer service is asked to find them.
        final Optional<Player> cibleIci = monde.joueurEnLigne(pseudoCible);
        if (cibleIci.isPresent())
        {
            return teleporter(joueur, Optional.of(cibleIci.get().getLocation()), "/mtp joueur " + pseudoCible);
        }
        return demander(joueur, "/mtp joueur " + pseudoCible, DemandeTransfertDTO.aupresDe(
                joueur.getUniqueId().toString(), joueur.getName(), serveurLocal.idServeur(), pseudoCible));
    }

    /** Transfert vers un zaap dont le serveur est le notre : teleportation locale. */
    private CompletableFuture<ResultatTransfert> versZaapLocal(final Player joueur,
                                                               final int idZaap, final String motif)
    {
        // A zaap with no arrival point, or one whose world cannot be resolved, gives an empty
        // location, which teleporter refuses.
        final Optional<Location> arrivee = zaaps.parId(idZaap)
                .filter(zaap -> zaap.pointArrivee() != null)
                .flatMap(zaap -> monde.positionDans(zaap.monde(), zaap.pointArrivee()));
        // This activates the destination zaap, whereas franchirZaap separately activates the zaap
        // that was crossed.
        return teleporter(joueur, arrivee, motif).thenApply(resultat ->
        {
            if (resultat.succes())
            {
                effets.activerZaap(idZaap);
            }
            return resultat;
        });
    }

    /**
     * Teleporte un joueur local vers une position.
     * Avec sa monture si elle suit, a pied sinon.
     */
    private CompletableFuture<ResultatTransfert> teleporter(final Player joueur,
                                                            final Optional<Location> destination, final String motif)
    {
        // An empty destination is refused before any effect runs or any mount is touched.
        if (destination.isEmpty())
        {
            return CompletableFuture.completedFuture(ResultatTransfert.refuse("DestinationLocaleInvalide", null));
        }
        final Location vers = destination.get();
        final String nomServeur = serveurLocal.nom();

        // Depart : on commence l'effet de la ou on part.
        effets.depart(joueur);

        final Entity monture = joueur.getVehicle();
        // The mount travels with the rider only when it is ridden and montures allows it to follow
        // locally. Any other vehicle is left behind below.
        if (monture != null && montures.suitLocalement(joueur))
        {
            // RETAIN_PASSENGERS garde le joueur en selle pendant la teleportation.
            return monture.teleportAsync(vers, PlayerTeleportEvent.TeleportCause.PLUGIN,
                    TeleportFlag.EntityState.RETAIN_PASSENGERS).thenCompose(reussi ->
            {
                if (reussi)
                {
                    auditTeleportation(joueur, motif, vers, " avec sa monture");
                    effets.arrivee(joueur);
                    return CompletableFuture.completedFuture(ResultatTransfert.teleporteSurPlace(nomServeur));
                }
                // If the mount teleport fails, the player is dismounted and sent on foot. The
                // departure effect already ran and is not repeated.
                joueur.leaveVehicle();
                return teleporterAPied(joueur, vers, motif, nomServeur);
            });
        }
        // A rider whose mount does not follow is dismounted first so that the player is teleported
        // alone.
        if (monture != null)
        {
            joueur.leaveVehicle();
        }
        return teleporterAPied(joueur, vers, motif, nomServeur);
    }

    /**
     * Teleportation simple du joueur, sans sa monture.
     */
    private CompletableFuture<ResultatTransfert> teleporterAPied(final Player joueur,
                                                                 final Location vers, final String motif,
                                                                 final String nomServeur)
    {
        // A false result counts as an invalid destination. No audit or arrival effect is recorded.
        return joueur.teleportAsync(vers, PlayerTeleportEvent.TeleportCause.PLUGIN).thenApply(reussi ->
        {
            if (!reussi)
            {
                return ResultatTransfert.refuse("DestinationLocaleInvalide", null);
            }
            auditTeleportation(joueur, motif, vers, "");
            effets.arrivee(joueur);
            return ResultatTransfert.teleporteSurPlace(nomServeur);
        });
    }

    /**
     * Demande un ordre de transfert au service de transfert et l'applique sur le fil principal.
     *
     * @param joueur   joueur qui voyage
     * @param motif    description pour les logs
     * @param pourJava demande formee pour Java, convertie pour Bedrock si besoin
     * @return resultat depuis le fil principal
     */
    private CompletableFuture<ResultatTransfert> demander(final Player joueur, final String motif,
                                                          final DemandeTransfertDTO pourJava)
    {
        // The Bedrock conversion happens before the in-flight check, so a refused duplicate still
        // builds its request.
        final DemandeTransfertDTO demande = transporteur.estJoueurBedrock(joueur)
                ? pourJava.deBedrock() : pourJava;
        final UUID uuid = joueur.getUniqueId();
        // Only one remote request per player can be in flight. The flag is cleared either in the
        // failure branch below or in the finally block on the main thread, never before the
        // outcome is known. Local teleports do not use this flag.
        if (!enCours.add(uuid))
        {
            // Un voyage est deja en preparation pour ce joueur.
            return CompletableFuture.completedFuture(ResultatTransfert.refuse(
                    TRANSFERT_EN_COURS, "Un voyage est deja en preparation."));
        }

        // This future is returned right away and completed later, either from the web callback or
        // from the main-thread task.
        final CompletableFuture<ResultatTransfert> issue = new CompletableFuture<>();
        journal.debug(CategorieDebug.TRANSFERTS,
                () -> "Demande de voyage pour " + demande.pseudoJoueur()
                        + " (" + motif + ") envoyee au service de transfert.");
        client.demander(demande)
                .whenComplete((reponse, panne) ->
                {
                    // When the web call completes exceptionally, whenComplete passes a null
                    // response, so a null response below means the service could not be reached.
                    if (panne != null || !reponse.estSucces())
                    {
                        enCours.remove(uuid);
                        final String description = reponse == null
                                ? String.valueOf(panne)
                                : reponse.descriptionErreur();
                        journal.info("Voyage refuse pour " + demande.pseudoJoueur()
                                + " (" + motif + ") : " + description);
                        // A missing response becomes the plugin's INJOIGNABLE code. Otherwise the
                        // service's own error code and message are passed through.
                        issue.complete(reponse == null
                                ? ResultatTransfert.refuse(TraductionErreurs.CodesPlugin.INJOIGNABLE, null)
                                : ResultatTransfert.refuse(reponse.codeErreur(), reponse.erreur().message()));
                        return;
                    }
                    final OrdreDeTransfertDTO ordreRecu = reponse.corps();
                    // The response body may lack an order, and this trace handles that case
                    // separately.
                    journal.debug(CategorieDebug.TRANSFERTS,
                            () -> ordreRecu == null
                                    ? "Reponse sans ordre de transfert pour " + demande.pseudoJoueur() + "."
                                    : "Ordre recu pour " + demande.pseudoJoueur()
                                    + " : " + ordreRecu.nomServeurDestination()
                                    + " a " + ordreRecu.ip() + ":" + ordreRecu.port()
                                    + (ordreRecu.portBedrock() == null ? ""
                                    : " (Bedrock " + ordreRecu.portBedrock() + ")")
                                    + ", casier depose, montures acceptees "
                                    + ordreRecu.typesMonturesAccepteesOuVide() + ".");
                    // Apres l'appel web : retour sur le fil principal avant de
                    // toucher au joueur. Le drapeau ne tombe qu'une fois
                    // l'issue connue.
                    planificateur.surLeFilPrincipal(() ->
                    {
                        // The issue must complete on every path, including unexpected exceptions,
                        // or the caller's future would never resolve. The finally block clears the
                        // in-flight flag only after the issue completes.
                        try
                        {
                            issue.complete(envoyer(uuid, motif, reponse.corps()));
                        }
                        catch (final RuntimeException inattendue)
                        {
                            // L'issue doit venir quand meme, sinon le
                            // demandeur attendrait dans le vide.
                            journal.erreur("Transfert de " + demande.pseudoJoueur()
                                    + " interrompu", inattendue);
                            // After an unexpected failure the player is assumed not to have left,
                            // so the locker held by the transfer service is released.
                            oublierLeCasier(uuid);
                            issue.complete(ResultatTransfert.refuse(null, "Le transfert a echoue."));
                        }
                        finally
                        {
                            enCours.remove(uuid);
                        }
                    });
                });
        return issue;
    }

    /**
     * Sur le fil principal : decide le sort de la monture, puis declenche le transfert.
     *
     * @param uuid  identifiant du joueur voyageant
     * @param motif description pour les logs
     * @param ordre instruction de transfert a appliquer
     * @return resultat de l'envoi au client
     */
    private ResultatTransfert envoyer(final UUID uuid, final String motif, final OrdreDeTransfertDTO ordre)
    {
        // The player is looked up again by UUID rather than through the Player captured before the
        // web call, since they may have disconnected while it ran.
        final Optional<Player> enLigne = monde.joueurEnLigne(uuid);
        if (enLigne.isEmpty())
        {
            // Parti entre-temps : on libere son casier.
            oublierLeCasier(uuid);
            return ResultatTransfert.refuse("JoueurParti", null);
        }
        final Player joueur = enLigne.get();

        // La monture se decide AVANT de quitter la selle : le verdict dit
        // si la bete prend la route avec son cavalier ou l'attend ici.
        final DecisionMonture monture = montures.preparer(joueur, ordre.typesMonturesAccepteesOuVide());
        // The player is dismounted for both Emmenee and Laissee decisions. This has to happen
        // after preparer has seen the mount they were riding.
        if (!(monture instanceof DecisionMonture.AucuneMonture))
        {
            // Le joueur descend de sa monture avant le transfert.
            joueur.leaveVehicle();
        }
        journal.debug(CategorieDebug.MONTURES, () -> joueur.getName() + " part "
                + switch (monture)
                {
                    case DecisionMonture.AucuneMonture ignoree -> "a pied.";
                    case DecisionMonture.Emmenee emmenee -> "avec sa monture "
                            + emmenee.monture().getType().name() + " ("
                            + emmenee.donnees().length + " octets serialises).";
                    case DecisionMonture.Laissee laissee -> "sans sa monture "
                            + laissee.monture().getType().name() + " : "
                            + laissee.motif().name() + ".";
                });
        final ResultatTransfert resultat = transporteur.transferer(joueur, ordre);
        journal.debug(CategorieDebug.TRANSFERTS,
                () -> "Transport de " + joueur.getName() + " vers " + ordre.nomServeurDestination()
                        + " : " + (resultat.succes()
                        ? "paquet de transfert envoye au client"
                        : "refuse (" + resultat.codeErreur() + ")") + ".");
        // On a failed send the player stays here. The locker is released and the same mount entity
        // taken from the decision is given back to them.
        if (!resultat.succes())
        {
            // Depart avorte : on libere le casier.
            oublierLeCasier(uuid);
            // Le joueur reste sur ce serveur : on le remet en selle.
            remonter(joueur, monture);
            journal.info("Voyage de " + joueur.getName() + " vers " + ordre.nomServeurDestination()
                    + " interrompu au depart : " + resultat.codeErreur());
            return resultat;
        }

        // Depart confirme vers un autre serveur.
        effets.depart(joueur);

        String avecMonture = "";
        switch (monture)
        {
            // The mount is shipped only after transferer succeeded. A failed departure never ships
            // it.
            case DecisionMonture.Emmenee emmenee ->
            {
                // La monture est expediee vers le serveur de destination.
                montures.expedier(joueur, emmenee, ordre);
                avecMonture = " avec sa monture " + emmenee.monture().getType().name();
            }
            case DecisionMonture.Laissee laissee ->
            {
                // Le joueur part seul : la monture reste ici.
                Messages.info(joueur, "Ta monture reste ici : " + laissee.motif().explication() + ".");
                avecMonture = " (monture " + laissee.monture().getType().name()
                        + " laissee : " + laissee.motif().name() + ")";
            }
            case DecisionMonture.AucuneMonture ignoree -> { }
        }
        journal.audit(joueur.getName() + " part vers " + ordre.nomServeurDestination()
                + " (" + motif + ")" + avecMonture
                + (transporteur.estJoueurBedrock(joueur) ? " [Bedrock]" : "") + ".");
        return resultat;
    }

    /**
     * Remonte le joueur en selle apres un depart avorte.
     *
     * @param joueur  joueur a remettre en selle
     * @param monture decision prise au depart, porteuse de l'entite a rendre
     */
    private void remonter(final Player joueur, final DecisionMonture monture)
    {
        final Entity entite = switch (monture)
        {
            case DecisionMonture.Emmenee emmenee -> emmenee.monture();
            case DecisionMonture.Laissee laissee -> laissee.monture();
            case DecisionMonture.AucuneMonture ignoree -> null;
        };
        // The mount may have been removed, or the player may have left, since the decision was
        // made. Remounting happens only when both are still present.
        if (entite != null && entite.isValid() && joueur.isOnline())
        {
            entite.addPassenger(joueur);
        }
    }

    /**
     * Note une teleportation joueur sur l'audit du journal.
     *
     * @param joueur     joueur teleporte
     * @param motif      motif du voyage
     * @param vers       position d'arrivee
     * @param complement precision ajoutee a l'audit (par exemple monture suivie)
     */
    private void auditTeleportation(final Player joueur, final String motif,
                                    final Location vers, final String complement)
    {
        // Coordinates are logged as block positions, so 12.7 64.0 -3.2 appears as 12 64 -4.
        journal.audit(joueur.getName() + " teleporte sur ce serveur (" + motif + ") en "
                + vers.getWorld().getName() + " " + vers.getBlockX() + " " + vers.getBlockY()
                + " " + vers.getBlockZ() + complement + ".");
    }

    /**
     * Acquitte le casier du joueur aupres du service de transfert.
     *
     * @param uuid joueur dont le casier est acquitte
     */
    private void oublierLeCasier(final UUID uuid)
    {
        client.acquitter(uuid.toString());
    }
}
