/*
 * Decides whether incoming transfers will succeed and keeps the latest verdict. Without a proxy,
 * verifier reads the local accepts-transfers setting synchronously. Behind a proxy, it builds
 * host:port from the local server record, runs the probe on the async executor, and maps the
 * probe's outcome to a verdict. retenir stores every verdict with the probed address and logs only
 * verdict changes. verifierSiUtile starts a new check when there is no verdict date, when the
 * address has changed, or when a verdict other than ACCEPTES is at least five minutes old.
 */
package siwa.myriade.myriade.services.accueil;

import java.time.Clock;
import java.time.Duration;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import siwa.myriade.myriade.modeles.accueil.EtatAccueil;
import siwa.myriade.myriade.modeles.serveurs.Serveur;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;

public final class AccueilService implements IAccueilService {

    /**
     * This port is used when the server record carries no port.
     */
    private static final int PORT_PAR_DEFAUT = 25565;

    /** Délai au-delà duquel un verdict autre qu'ACCEPTES est revérifié. */
    static final Duration REVERIFICATION = Duration.ofMinutes(5);

    private final Optional<String> proxy;
    private final BooleanSupplier accepteLesTransferts;
    private final int protocole;
    private final IServeurLocalService serveurLocal;
    private final ISondeTransfert sonde;
    private final Executor asynchrone;
    private final IJournal journal;
    private final Clock horloge;

    /**
     * This flag is raised by compareAndSet before a probe starts. The last stage of the chain
     * lowers it whether earlier stages succeeded or failed, so at most one probe is in flight per
     * instance.
     */
    private final AtomicBoolean enCours = new AtomicBoolean();

    /**
     * The field is written from probe threads through retenir and read from any thread, hence
     * volatile.
     */
    private volatile EtatAccueil etat = EtatAccueil.enAttente("pas encore verifie");
    /** L'adresse pour laquelle le verdict a ete obtenu, pour voir qu'elle change. */
    private volatile String adresseVerifiee;

    /**
     * @param proxy le nom reconnu (Velocity, BungeeCord), vide s'il n'y en a pas
     * @param accepteLesTransferts la config locale dit-elle accepts-transfers=true ?
     * @param protocole le numero de protocole envoye par la sonde
     */
    public AccueilService(Optional<String> proxy, BooleanSupplier accepteLesTransferts, int protocole,
                          IServeurLocalService serveurLocal, ISondeTransfert sonde, Executor asynchrone,
                          IJournal journal, Clock horloge) {
        this.proxy = proxy;
        this.accepteLesTransferts = accepteLesTransferts;
        this.protocole = protocole;
        this.serveurLocal = serveurLocal;
        this.sonde = sonde;
        this.asynchrone = asynchrone;
        this.journal = journal;
        this.horloge = horloge;
    }

    @Override
    public Optional<String> proxy() {
        return proxy;
    }

    @Override
    public EtatAccueil etat() {
        return etat;
    }

    @Override
    public CompletableFuture<EtatAccueil> verifier() {
        if (proxy.isEmpty()) {
            // With no proxy the verdict is immediate and the address is recorded as null.
            // verifierSiUtile ignores the address in this case because it only compares addresses
            // when a proxy is present.
            return CompletableFuture.completedFuture(retenir(verifierEnDirect(), null));
        }
        Optional<Serveur> serveur = serveurLocal.serveur()
                .filter(s -> s.ip() != null && !s.ip().isBlank());
        if (serveur.isEmpty()) {
            // L'adresse de ce serveur n'est pas encore connue : rien a sonder.
            etat = EtatAccueil.enAttente("l'adresse de ce serveur n'a pas encore ete lue dans le data-service");
            return CompletableFuture.completedFuture(etat);
        }
        if (!enCours.compareAndSet(false, true)) {
            // A caller arriving while a probe is running gets the current state, not the pending
            // probe's result.
            return CompletableFuture.completedFuture(etat);
        }
        String hote = serveur.get().ip().trim();
        // For example, host " hote " with a null port gives hote and 25565, so the address is
        // "hote:25565".
        int port = serveur.get().port() == null ? PORT_PAR_DEFAUT : serveur.get().port();
        String adresse = hote + ":" + port;
        journal.debug(CategorieDebug.ACCUEIL,
                () -> "Sonde de " + adresse + " : poignee de main de transfert, protocole " + protocole + ".");
        // exceptionally comes before the logging stage, so a probe that throws is logged and
        // interpreted like any other INATTENDU answer.
        return CompletableFuture
                // Une sonde qui leve donne une reponse INATTENDU au lieu d'un echec.
                .supplyAsync(() -> sonde.sonder(hote, port, protocole), asynchrone)
                .exceptionally(echec -> new ReponseSonde(ReponseSonde.Issue.INATTENDU, String.valueOf(echec.getMessage())))
                .whenComplete((reponse, echec) -> journal.debug(CategorieDebug.ACCUEIL,
                        () -> "Sonde de " + adresse + " : "
                                + (reponse == null ? "echec"
                                        : reponse.issue() + (reponse.detail() == null
                                                ? "" : " (" + reponse.detail() + ")"))
                                + "."))
                .thenApply(reponse -> retenir(interpreter(reponse, adresse), adresse))
                .whenComplete((etatRetenu, echec) -> enCours.set(false));
    }

    @Override
    public void verifierSiUtile() {
        EtatAccueil dernier = etat;
        // There is no verdict date yet, so the check runs now whatever the verdict.
        if (dernier.le() == null) {
            verifier();
            return;
        }
        // Compares the current host:port with the one recorded by the last retenir, in the same
        // format adresseActuelle builds.
        boolean adresseChangee = proxy.isPresent() && !Objects.equals(adresseActuelle(), adresseVerifiee);
        // An ACCEPTES verdict is never rechecked because of age. A REFUSES verdict four minutes
        // old is kept; at five minutes the comparison gives >= 0 and a new check starts.
        boolean aRevoir = dernier.verdict() != EtatAccueil.Verdict.ACCEPTES
                && Duration.between(dernier.le(), horloge.instant()).compareTo(REVERIFICATION) >= 0;
        if (adresseChangee || aRevoir) {
            verifier();
        }
    }

    private EtatAccueil verifierEnDirect() {
        // The supplier is read on every check, so a changed setting shows up at the next
        // verification.
        return accepteLesTransferts.getAsBoolean()
                ? new EtatAccueil(EtatAccueil.Verdict.ACCEPTES, "accepts-transfers=true dans server.properties", horloge.instant())
                : new EtatAccueil(EtatAccueil.Verdict.REFUSES,
                "server.properties contient accepts-transfers=false : un joueur envoye ici par un zaap est expulse a l'arrivee. Passer a true, puis redemarrer le serveur.",
                horloge.instant());
    }

    private EtatAccueil interpreter(ReponseSonde reponse, String adresse) {
        // interpreter is only reached on the proxy path, so proxy holds a value here.
        String devant = "le proxy " + proxy.orElseThrow() + " devant ce serveur (" + adresse + ")";
        // The switch expression covers all four issues, so a new Issue constant must get a case
        // here.
        return switch (reponse.issue()) {
            case ACCEPTE -> new EtatAccueil(EtatAccueil.Verdict.ACCEPTES,
                    devant + " accepte les transferts", horloge.instant());
            case REFUSE -> new EtatAccueil(EtatAccueil.Verdict.REFUSES,
                    devant + " refuse les transferts (" + reponse.detail()
                            + ") : un joueur envoye ici par un zaap est expulse a l'arrivee. " + remede(),
                    horloge.instant());
            // No proxy answered here, so the message names the declared address instead of the
            // proxy.
            case INJOIGNABLE -> new EtatAccueil(EtatAccueil.Verdict.INCERTAIN,
                    "impossible de joindre " + adresse + " depuis ce serveur pour verifier que le proxy accepte les transferts ("
                            + reponse.detail() + "). L'adresse declaree dans le panel est-elle la bonne ?",
                    horloge.instant());
            case INATTENDU -> new EtatAccueil(EtatAccueil.Verdict.INCERTAIN,
                    devant + " a repondu sans dire s'il accepte les transferts (" + reponse.detail()
                            + ") : reverifier avec /myriade rafraichir.",
                    horloge.instant());
        };
    }

    private String remede() {
        // Velocity gets precise instructions; any other proxy name gets the generic text.
        return "Velocity".equals(proxy.orElse(null))
                ? "Dans velocity.toml, section [advanced] : accepts-transfers = true, puis redemarrer le proxy."
                : "Activer l'acceptation des transferts dans la configuration du proxy, puis le redemarrer.";
    }

    private EtatAccueil retenir(EtatAccueil nouveau, String adresse) {
        EtatAccueil ancien = etat;
        etat = nouveau;
        adresseVerifiee = adresse;
        // When the verdict is unchanged nothing is logged, so a REFUSES verdict found again every
        // five minutes warns only once.
        if (ancien.verdict() == nouveau.verdict()) {
            return nouveau;
        }
        switch (nouveau.verdict()) {
            case ACCEPTES -> {
                // The first ACCEPTES after the waiting state goes to debug only. ACCEPTES after
                // REFUSES or INCERTAIN is logged as info.
                if (ancien.verdict() == EtatAccueil.Verdict.EN_ATTENTE) {
                    // Le premier verdict apres l'attente n'est pas une nouvelle : seulement en
                    // debogage.
                    journal.debug(CategorieDebug.ACCUEIL, () -> "Transferts entrants : " + nouveau.explication() + ".");
                } else {
                    journal.info("Transferts entrants de nouveau acceptes : " + nouveau.explication() + ".");
                }
            }
            case REFUSES -> journal.avertir("Transferts entrants REFUSES : " + nouveau.explication());
            case INCERTAIN -> journal.avertir("Transferts entrants non verifies : " + nouveau.explication());
            default -> {
                // Rien a annoncer.
            }
        }
        return nouveau;
    }

    private String adresseActuelle() {
        // Gives null when the record has no usable IP. A null result then differs from any
        // recorded address, which triggers a check.
        return serveurLocal.serveur()
                .filter(s -> s.ip() != null && !s.ip().isBlank())
                .map(s -> s.ip().trim() + ":" + (s.port() == null ? PORT_PAR_DEFAUT : s.port()))
                .orElse(null);
    }
}
