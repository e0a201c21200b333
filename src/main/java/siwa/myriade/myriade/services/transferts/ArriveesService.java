package siwa.myriade.myriade.services.transferts;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.bukkit.Location;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.dtos.transfert.transferts.CourrierDArriveeDTO;
import siwa.myriade.myriade.mappers.ArriveeMapper;
import siwa.myriade.myriade.modeles.transferts.Arrivee;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.adresses.IEntreesParAdresse;
import siwa.myriade.myriade.services.effets.IEffetsService;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.montures.IReceptionMonturesService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.webClients.http.ReponseApi;
import siwa.myriade.myriade.webClients.transfert.transferts.ITransfertsWebClient;

/**
 * Accueil des arrivants d'un transfert.
 * <p>
 * {@link #preparer} récupère l'instruction d'arrivée au registre ({@link ITransfertsWebClient#reclamer}) et la
 * range dans une table {@code UUID → arrivée} ; {@link #faireArriver} pose ensuite le joueur à sa destination,
 * ou, s'il s'est connecté par une adresse, au point d'arrivée du zaap correspondant.
 * <p>
 * Le courrier n'est acquitté au registre qu'une fois la téléportation réussie, ou quand l'instruction est
 * illisible ou sa destination introuvable ici.
 */
public final class ArriveesService implements IArriveesService {

    /** Délai maximal d'attente de la réclamation du casier au registre. */
    private static final Duration DELAI_DE_RECLAMATION = Duration.ofSeconds(3);

    /**
     * Âge maximal d'une arrivée préparée au moment de la poser : au-delà, elle est oubliée sans téléporter le
     * joueur, et le courrier n'est pas acquitté au registre.
     */
    private static final Duration DUREE_D_ATTENTE = Duration.ofSeconds(60);

    private final ITransfertsWebClient client;
    private final IMondeService monde;
    private final IJournal journal;
    private final Clock horloge;
    private final IReceptionMonturesService montures;
    private final IServeurLocalService serveurLocal;
    private final IEffetsService effets;
    private final IEntreesParAdresse entrees;

    /** Arrivées préparées en attente d'être posées, clé = UUID, valeur = instruction + instant. */
    private final Map<UUID, ArriveePreparee> preparees = new ConcurrentHashMap<>();

    public ArriveesService(final ITransfertsWebClient client, final IMondeService monde,
                           final IReceptionMonturesService montures, final IServeurLocalService serveurLocal,
                           final IJournal journal, final Clock horloge) {
        // The shorter constructors fill the missing collaborators with IEffetsService.aucun() and
        // IEntreesParAdresse.aucune() and delegate to the full one.
        this(client, monde, montures, serveurLocal, journal, horloge, IEffetsService.aucun());
    }

    public ArriveesService(final ITransfertsWebClient client, final IMondeService monde,
                           final IReceptionMonturesService montures, final IServeurLocalService serveurLocal,
                           final IJournal journal, final Clock horloge, final IEffetsService effets) {
        this(client, monde, montures, serveurLocal, journal, horloge, effets, IEntreesParAdresse.aucune());
    }

    public ArriveesService(final ITransfertsWebClient client, final IMondeService monde,
                           final IReceptionMonturesService montures, final IServeurLocalService serveurLocal,
                           final IJournal journal, final Clock horloge, final IEffetsService effets,
                           final IEntreesParAdresse entrees) {
        this.effets = effets;
        this.client = client;
        this.entrees = entrees;
        this.serveurLocal = serveurLocal;
        this.monde = monde;
        this.montures = montures;
        this.journal = journal;
        this.horloge = horloge;
    }

    @Override
    public void preparer(final UUID joueur, final boolean attendu) {
        preparees.remove(joueur); // balayage : une arrivée préparée ne survit jamais à la connexion qui suit
        if (!attendu) return;     // connexion ordinaire : pas d'appel réseau

        final ReponseApi<CourrierDArriveeDTO> reponse;
        try {
            // This blocks the calling thread for at most 3000 ms. Timeout, failure and
            // interruption all leave nothing prepared and nothing acknowledged.
            reponse = client.reclamer(joueur.toString()).get(DELAI_DE_RECLAMATION.toMillis(), TimeUnit.MILLISECONDS);
        } catch (final InterruptedException interruption) {
            // Restores the interrupt flag that get() cleared, so the caller can still see it.
            Thread.currentThread().interrupt();
            return;
        } catch (final ExecutionException | TimeoutException echec) {
            // Registre injoignable : pas d'arrivée, le courrier n'est pas acquitté.
            journal.avertir("Arrivee de " + joueur + " non recuperee a temps : " + echec.getMessage());
            return;
        }

        if (!reponse.estSucces()) {
            // Réponse en erreur : pas d'arrivée, le courrier n'est pas acquitté.
            journal.avertir("Arrivee de " + joueur + " non recuperee : " + reponse.descriptionErreur());
            return;
        }
        // A null body means the locker is empty. That is not an error, and there is nothing to
        // acknowledge.
        if (reponse.corps() == null) {
            journal.debug(CategorieDebug.TRANSFERTS, () -> "Casier de " + joueur + " vide : connexion ordinaire.");
            return;
        }
        journal.debug(CategorieDebug.TRANSFERTS, () -> "Casier de " + joueur + " : arrivee "
                + reponse.corps().arrivee() + " depuis le serveur " + reponse.corps().idServeurExpediteur() + ".");

        final Optional<Arrivee> arrivee = ArriveeMapper.versModele(reponse.corps().arrivee());
        if (arrivee.isEmpty()) {
            journal.avertir("Instruction d'arrivee illisible pour " + joueur + ", ignoree.");
            // An unreadable instruction is acknowledged so that it is not served again at the next
            // connection.
            client.acquitter(joueur.toString());
            return;
        }
        // The instant stored here is what faireArriver measures against DUREE_D_ATTENTE.
        preparees.put(joueur, new ArriveePreparee(arrivee.get(), horloge.instant(), reponse.corps().idServeurExpediteur()));
    }

    @Override
    public void faireArriver(final Player joueur) {
        // Every path below ends in exactly one montures.surArrivee call, either directly or inside
        // the teleport callback. A new branch must keep that.
        final UUID uuid = joueur.getUniqueId();
        // Removing consumes the preparation: a second call for the same joueur finds nothing.
        final ArriveePreparee preparee = preparees.remove(uuid);
        final Optional<Zaap> entree = entrees.entreeAPrendre(joueur);

        // Préparation trop ancienne : oubliée, sans téléportation.
        if (preparee != null && Duration.between(preparee.le(), horloge.instant()).compareTo(DUREE_D_ATTENTE) > 0) {
            journal.debug(CategorieDebug.TRANSFERTS, () -> "Arrivee de " + joueur.getName() + " preparee il y a plus de "
                    + DUREE_D_ATTENTE.toSeconds() + " s : oubliee.");
        }

        // Exactly 60 s still counts as fresh. Prepared at t, it is fresh at t+60 s and stale at
        // t+61 s.
        final boolean frais = preparee != null
                && Duration.between(preparee.le(), horloge.instant()).compareTo(DUREE_D_ATTENTE) <= 0;
        if (frais) {
            // A fresh arrival takes priority: any zaap address entry found above is ignored on
            // this path.
            final Optional<Location> destination = resoudre(preparee.arrivee());
            if (destination.isEmpty()) {
                // Cible introuvable ici : l'instruction est acquittée pour ne pas être rejouée, le joueur reste
                // où il est.
                journal.avertir("Destination introuvable ici pour " + joueur.getName() + " (" + preparee.arrivee()
                        + ") : le joueur reste ou il est.");
                // Acknowledged before returning, with no teleport and no later retry.
                client.acquitter(uuid.toString());
                Messages.erreur(joueur, "Ton point d'arrivee n'existe pas sur ce serveur : tu restes ou tu es.");
                montures.surArrivee(joueur);
                return;
            }
            journal.debug(CategorieDebug.TRANSFERTS, () -> joueur.getName() + " est pose en "
                    + destination.get().getWorld().getName() + " " + destination.get().getBlockX() + " "
                    + destination.get().getBlockY() + " " + destination.get().getBlockZ() + ".");

            // Acknowledgement, welcome and effects run only once the teleport completes with true.
            // A refusal leaves the courier due.
            joueur.teleportAsync(destination.get()).thenAccept(reussi -> {
                if (reussi) {
                    // On n'acquitte qu'une arrivée réellement posée ; en cas d'échec, le courrier reste au registre.
                    client.acquitter(uuid.toString());
                    final Location ici = destination.get();
                    journal.audit(joueur.getName() + " arrive du serveur " + preparee.idServeurExpediteur()
                            + " en " + ici.getWorld().getName() + " " + ici.getBlockX() + " "
                            + ici.getBlockY() + " " + ici.getBlockZ() + ".");
                    Messages.barreDAction(joueur, "Bienvenue sur " + serveurLocal.nom(), false);
                    effets.arrivee(joueur);
                    // Arrivée sur un zaap : il est activé.
                    if (preparee.arrivee() instanceof Arrivee.AuPoint point && point.idZaap() != null) {
                        effets.activerZaap(point.idZaap());
                    }
                } else {
                    journal.avertir("Teleportation d'arrivee refusee pour " + joueur.getName()
                            + " : le courrier reste du jusqu'a sa prochaine connexion.");
                }
                // Montures : que la téléportation réussisse ou non, l'arrivée est signalée.
                montures.surArrivee(joueur);
            });
            // Returning here keeps the address entry from being applied on top of the arrival.
            return;
        }

        // Pas d'arrivée à poser, mais une connexion par l'adresse d'un zaap : on pose le joueur à son point
        // d'arrivée.
        if (entree.isPresent()) {
            // This path never calls client.acquitter, because no registry courier is involved.
            poserALEntree(joueur, entree.get());
            return;
        }
        montures.surArrivee(joueur); // connexion ordinaire
    }

    /** Pose le joueur au point d'arrivée de {@code zaap}, ou le laisse où il est si le monde du zaap n'existe pas ici. */
    private void poserALEntree(final Player joueur, final Zaap zaap) {
        // An entry whose world is missing here leaves the joueur at his login position, with no
        // teleport.
        final Optional<Location> destination = monde.positionDans(zaap.monde(), zaap.pointArrivee());
        if (destination.isEmpty()) {
            journal.avertir("Le monde " + zaap.monde() + " du zaap " + zaap.nom()
                    + " n'existe pas ici : " + joueur.getName() + " arrive comme d'habitude.");
            montures.surArrivee(joueur);
            return;
        }
        joueur.teleportAsync(destination.get()).thenAccept(reussi -> {
            if (reussi) {
                final Location ici = destination.get();
                journal.audit(joueur.getName() + " se connecte par l'adresse du zaap " + zaap.nom()
                        + " : pose en " + ici.getWorld().getName() + " " + ici.getBlockX() + " "
                        + ici.getBlockY() + " " + ici.getBlockZ() + ".");
                Messages.barreDAction(joueur, "Bienvenue sur " + serveurLocal.nom(), false);
                effets.arrivee(joueur);
                // Reached only on a successful teleport, unlike the zaap activation in a refused
                // case.
                effets.activerZaap(zaap.idZaap()); // entrer par l'adresse active le zaap
            } else {
                journal.avertir("Teleportation au zaap " + zaap.nom() + " refusee pour " + joueur.getName()
                        + " : il reste ou il est.");
            }
            montures.surArrivee(joueur);
        });
    }

    @Override
    public void oublier(final UUID joueur) {
        // The courier is not acknowledged, so it is claimed again at a later expected connection.
        preparees.remove(joueur);
        entrees.oublier(joueur); // adresse reçue mais quittée avant la pose : à jeter
        // Pairs with the surArrivee calls: a joueur leaving before placement still gets surDepart.
        montures.surDepart(joueur);
    }

    /** Résolution locale d'une arrivée : point donné, position du joueur ciblé s'il est en ligne, ou spawn principal. */
    private Optional<Location> resoudre(final Arrivee arrivee) {
        return switch (arrivee) {
            // Coordinates are copied into a Point so that the point-arrival and zaap paths share
            // monde.positionDans.
            case Arrivee.AuPoint point -> monde.positionDans(point.monde(), new Point(point.x(), point.y(), point.z()));
            // If the target player is offline, this is empty, and the caller acknowledges the
            // courier and leaves the joueur where he is.
            case Arrivee.AupresDe aupres -> monde.joueurEnLigne(UUID.fromString(aupres.uuidJoueurCible()))
                    .map(OfflinePlayer::getLocation);
            // The spawn needs no lookup by player, so only a missing main spawn can make it empty.
            case Arrivee.AuSpawn spawn -> monde.spawnPrincipal();
        };
    }

    /** Une instruction récupérée, non posée, avec l'instant de sa préparation et son serveur d'origine. */
    private record ArriveePreparee(Arrivee arrivee, Instant le, int idServeurExpediteur) {}
}
