/*
 * Reports this server to the transfer service through periodic beats. Each beat carries the
 * connected players, the accepted mount types, the configuration load time and an optional
 * welcome. The status goes from DEMARRAGE to EN_LIGNE on marquerEnLigne and to ARRET on arreter,
 * after which battre returns false without sending. Skins are attached only when they were not
 * sent in the last ten minutes, tracked per UUID and trimmed to connected players on each build. A
 * run of failed beats gives one warning at the start and an info message when a beat succeeds
 * again.
 */
package siwa.myriade.myriade.services.presence;

import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import siwa.myriade.myriade.dtos.transfert.presence.AccueilDTO;
import siwa.myriade.myriade.dtos.transfert.presence.BattementDTO;
import siwa.myriade.myriade.dtos.transfert.presence.JoueurPresentDTO;
import siwa.myriade.myriade.modeles.presence.JoueurPresent;
import siwa.myriade.myriade.modeles.presence.StatutServeur;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.montures.IReceptionMonturesService;
import siwa.myriade.myriade.webClients.transfert.presence.IPresenceWebClient;

public final class PresenceService implements IPresenceService {

    /**
     * Bounds each of the two calls in arreter separately, so arreter waits about four seconds at
     * most.
     */
    private static final Duration DELAI_D_ARRET = Duration.ofSeconds(2);

    /** Un skin deja dit n'est redit que passe ce delai ; il s'oublie des la deconnexion du joueur. */
    static final Duration REDITE_DES_SKINS = Duration.ofMinutes(10);

    /**
     * Sent in every beat and used to withdraw this server.
     */
    private final int idServeur;

    private final IPresenceWebClient client;

    private final IMondeService monde;

    private final IJournal journal;

    private final IReceptionMonturesService montures;

    /**
     * Volatile because it is read by beats and written by marquerEnLigne and arreter, which may
     * run on different threads.
     */
    private volatile StatutServeur statut = StatutServeur.DEMARRAGE;

    private volatile Instant dernierBattementReussi;

    /**
     * True after a failed beat until the next success. It is what limits the warning to the first
     * failure of a run.
     */
    private volatile boolean dernierBattementEnEchec;

    /** Skins deja dits au service, par joueur et par instant. */
    private final Map<String, Instant> skinsDits = new ConcurrentHashMap<>();

    /** Heure du dernier chargement reussi de la configuration, si le plugin en a une. */
    private final Supplier<Optional<Instant>> reglagesLusLe;

    /** Accueil joint a chaque battement, ou null. */
    private final Supplier<AccueilDTO> accueil;

    /**
     * No configuration time and no welcome are sent with this constructor.
     */
    public PresenceService(int idServeur,
                           IPresenceWebClient client,
                           IMondeService monde,
                           IReceptionMonturesService montures,
                           IJournal journal) {
        this(idServeur, client, monde, montures, Optional::empty, () -> null, journal);
    }

    public PresenceService(int idServeur,
                           IPresenceWebClient client,
                           IMondeService monde,
                           IReceptionMonturesService montures,
                           Supplier<Optional<Instant>> reglagesLusLe,
                           Supplier<AccueilDTO> accueil,
                           IJournal journal) {
        this.reglagesLusLe = reglagesLusLe;
        this.accueil = accueil;
        this.idServeur = idServeur;
        this.client = client;
        this.monde = monde;
        this.montures = montures;
        this.journal = journal;
    }

    @Override
    public CompletableFuture<Boolean> battre() {
        // Once stopped, nothing more is sent, so no periodic beat can follow the final one.
        if (statut == StatutServeur.ARRET) {
            return CompletableFuture.completedFuture(false);
        }
        BattementDTO battement = battement();
        journal.debug(CategorieDebug.PRESENCE, () -> "Battement " + battement.statut()
                + " : " + battement.joueurs().size() + "/" + battement.nombreJoueursMax() + " joueur(s)"
                + (battement.joueurs().isEmpty() ? "" : " (" + String.join(", ",
                battement.joueurs().stream().map(JoueurPresentDTO::pseudo).toList()) + ")")
                + ", montures acceptees " + battement.typesMonturesAcceptees() + ".");
        return client.battre(battement).thenApply(reponse -> {
            if (reponse.estSucces()) {
                /* Les skins envoyes sont retenus comme dits a cet instant. */
                Instant dit = Instant.now();
                // Only players whose beat carried a skin get a new time. For a skin sent at t=0,
                // the later beats send none and do not extend its timer, so it goes again in the
                // first beat past ten minutes.
                battement.joueurs().stream()
                        .filter(joueur -> joueur.skin() != null)
                        .forEach(joueur -> skinsDits.put(joueur.uuid(), dit));
                if (dernierBattementEnEchec) {
                    journal.info("Presence retablie aupres du service de transfert.");
                }
                dernierBattementEnEchec = false;
                dernierBattementReussi = Instant.now();
                return true;
            }
            // Warns only on the first failure of a run, and later ones go to debug.
            if (!dernierBattementEnEchec) {
                journal.avertir("Battement refuse ou perdu (" + reponse.descriptionErreur()
                        + ") : ce serveur n'est plus visible du reseau.");
            } else {
                journal.debug(CategorieDebug.PRESENCE, () -> "Battement toujours refuse : "
                        + reponse.descriptionErreur());
            }
            dernierBattementEnEchec = true;
            return false;
        });
    }

    @Override
    public CompletableFuture<Boolean> marquerEnLigne() {
        // Only the first call switches the status and beats. Later calls report whether any beat
        // has succeeded so far.
        if (statut == StatutServeur.DEMARRAGE) {
            statut = StatutServeur.EN_LIGNE;
            journal.debug(CategorieDebug.PRESENCE, () -> "Mondes charges : ce serveur passe EN_LIGNE.");
            return battre();
        }
        return CompletableFuture.completedFuture(dernierBattementReussi != null);
    }

    @Override
    public void arreter() {
        // Set first so that the final beat reports ARRET and concurrent calls to battre stop
        // sending.
        statut = StatutServeur.ARRET;
        try {
            // The final beat must complete within the delay before the withdrawal is attempted.
            // Any failure or timeout jumps to the catch and skips the withdrawal.
            client.battre(battement()).get(DELAI_D_ARRET.toMillis(), TimeUnit.MILLISECONDS);
            client.seRetirer(idServeur).get(DELAI_D_ARRET.toMillis(), TimeUnit.MILLISECONDS);
        } catch (InterruptedException interruption) {
            // Restores the interrupt flag for the code that called arreter.
            Thread.currentThread().interrupt();
        } catch (ExecutionException | TimeoutException echec) {
            journal.debug(CategorieDebug.PRESENCE, () -> "Retrait de presence non confirme : "
                    + echec.getMessage() + ". Le service l'oubliera seul a expiration.");
        }
    }

    @Override
    public StatutServeur statut() {
        return statut;
    }

    @Override
    public Optional<Instant> dernierBattementReussi() {
        return Optional.ofNullable(dernierBattementReussi);
    }

    /** Le skin a joindre au battement d'un joueur, ou null si le service le connait encore
     * (deja dit depuis moins de {@link #REDITE_DES_SKINS}). Rien pour un joueur sans skin
     * ou cache. */
    private JoueurPresentDTO.SkinDTO skinADire(JoueurPresent joueur, Instant seuil) {
        if (joueur.skin() == null || joueur.cache()) {
            return null;
        }
        Instant dit = skinsDits.get(joueur.uuid());
        // With a threshold of now minus ten minutes, a skin sent after that threshold is left out.
        // An older or never-sent skin is attached.
        return dit != null && dit.isAfter(seuil) ? null
                : new JoueurPresentDTO.SkinDTO(joueur.skin().valeur(), joueur.skin().signature());
    }

    private BattementDTO battement() {
        List<JoueurPresent> connectes = monde.joueursConnectes();
        // Forgets players who left, so a player who reconnects has their skin sent again.
        skinsDits.keySet().retainAll(connectes.stream().map(JoueurPresent::uuid).collect(Collectors.toSet()));
        Instant seuil = Instant.now().minus(REDITE_DES_SKINS);
        List<JoueurPresentDTO> joueurs = connectes.stream()
                .map(joueur -> new JoueurPresentDTO(joueur.uuid(), joueur.pseudo(), joueur.monde(),
                        joueur.cache(), skinADire(joueur, seuil)))
                .toList();
        // The status travels as its enum name, and the configuration time as an ISO-8601 string or
        // null.
        return new BattementDTO(idServeur, statut.name(), monde.nombreJoueursMax(), joueurs,
                montures.typesAcceptes(),
                reglagesLusLe.get().map(Instant::toString).orElse(null), accueil.get());
    }
}
