package siwa.myriade.myriade.services.montures;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.configuration.ConfigurationMontures;
import siwa.myriade.myriade.dtos.montures.AccuseMontureDTO;
import siwa.myriade.myriade.dtos.montures.MontureEnVoyageDTO;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.modeles.montures.MontureAttendue;
import siwa.myriade.myriade.modeles.montures.MotifRefusMonture;
import siwa.myriade.myriade.modeles.montures.TypesDeCourrierMontures;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.monde.IMondeService;

/**
 * Holds mounts arriving from other servers until their rider is online, then spawns them under
 * him. Every mount gets exactly one answer to its sender: RECUE on success, REFUSEE with a reason
 * otherwise. Answers are resent until a deposit succeeds.
 */
public final class ReceptionMonturesService implements IReceptionMonturesService {
    /**
     * An unconfirmed answer is retried every 10 s for at most 4 minutes, so about 24 attempts
     * before it is dropped.
     */
    static final Duration RELANCE_MAXIMALE = Duration.ofMinutes(4);
    static final Duration INTERVALLE_DE_RELANCE = Duration.ofSeconds(10);

    private final Supplier<ConfigurationMontures> configuration;
    private final ISerialiseurEntites serialiseur;
    private final ICourrierService courrier;
    private final IMondeService monde;
    private final IPlanificateur planificateur;
    private final IJournal journal;
    private final Clock horloge;
    private final IntSupplier versionDonneesLocale;
    private final Gson json = new Gson();

    /**
     * Keyed by mount id: a mount id is held at most once, whatever the number of envelopes.
     */
    private final Map<String, MontureAttendue> attendues = new ConcurrentHashMap<>();
    private final Set<UUID> cavaliersArrives = ConcurrentHashMap.newKeySet();
    /**
     * One pending answer per mount id; a later answer for the same mount replaces the earlier one.
     */
    private final Map<String, ReponseAEnvoyer> reponses = new ConcurrentHashMap<>();
    /** Les montures deja installees ou refusees, jusqu'a la fin de leur attente : leurs relances sont ignorees. */
    private final Map<String, Instant> repondues = new ConcurrentHashMap<>();

    public ReceptionMonturesService(ConfigurationMontures configuration, ISerialiseurEntites serialiseur,
                                    ICourrierService courrier, IMondeService monde, IPlanificateur planificateur,
                                    IJournal journal, Clock horloge) {
        this(() -> configuration, serialiseur, courrier, monde, planificateur, journal, horloge);
    }

    public ReceptionMonturesService(Supplier<ConfigurationMontures> configuration, ISerialiseurEntites serialiseur,
                                    ICourrierService courrier, IMondeService monde, IPlanificateur planificateur,
                                    IJournal journal, Clock horloge) {
        this.configuration = configuration;
        this.serialiseur = serialiseur;
        this.courrier = courrier;
        this.monde = monde;
        this.planificateur = planificateur;
        this.journal = journal;
        this.horloge = horloge;
        // La version est mesuree une fois pour toutes, a la construction.
        int version = serialiseur.versionDonnees();
        this.versionDonneesLocale = () -> version;
    }

    @Override
    public List<String> typesAcceptes() {
        // Reception desactivee : aucune enveloppe n'est collectee.
        return configuration.get().recevoir() ? configuration.get().typesRecus().motifs() : List.of();
    }

    @Override
    public boolean surMontureEnVoyage(Enveloppe enveloppe) {
        MontureEnVoyageDTO message;
        UUID cavalier;
        byte[] donnees;
        try {
            message = json.fromJson(enveloppe.payload(), MontureEnVoyageDTO.class);
            // The result is discarded: this only rejects a malformed mount id. Missing fields
            // surface as NullPointerException and are caught below.
            UUID.fromString(message.idMonture());
            cavalier = UUID.fromString(message.uuidCavalier());
            donnees = Base64.getDecoder().decode(message.donnees());
        } catch (JsonParseException | IllegalArgumentException | NullPointerException illisible) {
            journal.avertir("Monture illisible recue du serveur " + enveloppe.idExpediteur() + ", ignoree.");
            // Elle ne se reparera pas : la conserver ne ferait que boucler.
            return true;
        }
        // Une seule enveloppe par monture : ses relances ne doivent ni l'installer deux fois, ni epuiser l'attente.
        if (attendues.containsKey(message.idMonture()) || repondues.containsKey(message.idMonture())) {
            return true;
        }

        MotifRefusMonture refus = null;
        // The first matching reason wins: disabled type, then data version, then size.
        if (!configuration.get().recoit(message.typeEntite())) {
            refus = MotifRefusMonture.RECEPTION_DESACTIVEE;
        } else if (message.versionDonnees() > versionDonneesLocale.getAsInt()) {
            refus = MotifRefusMonture.VERSION_INCOMPATIBLE;
        } else if (donnees.length > configuration.get().tailleMaxOctets()) {
            refus = MotifRefusMonture.TROP_VOLUMINEUSE;
        }
        if (refus != null) {
            journal.audit("Monture " + message.typeEntite() + " du serveur " + enveloppe.idExpediteur()
                    + " refusee a reception : " + refus.explication() + ".");
            repondre(enveloppe.idExpediteur(), message.idMonture(), refus);
            return true;
        }

        Instant maintenant = horloge.instant();
        // Past now plus the configured wait, verifierEcheances returns the mount with
        // CAVALIER_ABSENT.
        attendues.put(message.idMonture(), new MontureAttendue(message.idMonture(), cavalier, message.typeEntite(),
                message.versionDonnees(), donnees, enveloppe.idExpediteur(), maintenant,
                maintenant.plus(configuration.get().attente())));
        // Le cavalier est peut-etre deja arrive.
        if (cavaliersArrives.contains(cavalier)) {
            // The player is looked up again on the main thread, since he may have left before the
            // task runs.
            planificateur.surLeFilPrincipal(() -> monde.joueurEnLigne(cavalier).ifPresent(this::installer));
        }
        // The envelope is consumed on every path, including refusals and duplicates.
        return true;
    }

    @Override
    public void surArrivee(Player joueur) {
        // The rider is recorded before installing, so a mount that arrives later is installed at
        // once.
        cavaliersArrives.add(joueur.getUniqueId());
        installer(joueur);
    }

    @Override
    public void surDepart(UUID joueur) {
        cavaliersArrives.remove(joueur);
    }

    @Override
    public void verifierEcheances() {
        Instant maintenant = horloge.instant();
        // Each value is the instant when the entry expires; past it, relaunches for that mount are
        // no longer ignored.
        repondues.values().removeIf(maintenant::isAfter);

        for (MontureAttendue attendue : List.copyOf(attendues.values())) {
            // remove(key, value) succeeds only if installer has not already taken this mount, so
            // it is never both installed and returned.
            if (maintenant.isAfter(attendue.abandonneeApres())
                    && attendues.remove(attendue.idMonture(), attendue)) {
                journal.audit("Monture " + attendue.typeEntite() + " : son cavalier " + attendue.cavalier()
                        + " n'est pas arrive, renvoyee au serveur " + attendue.idServeurOrigine() + ".");
                repondre(attendue.idServeurOrigine(), attendue.idMonture(), MotifRefusMonture.CAVALIER_ABSENT);
            }
        }

        for (ReponseAEnvoyer reponse : List.copyOf(reponses.values())) {
            // Abandonment is checked before retrying, so an expired answer is not sent one last
            // time.
            if (maintenant.isAfter(reponse.abandonApres())) {
                // L'emetteur finira par restituer, et peut-etre en double.
                reponses.remove(reponse.idMonture());
                journal.avertir("Reponse " + reponse.type() + " pour la monture " + reponse.idMonture()
                        + " jamais transmise au serveur " + reponse.idDestinataire()
                        + " : il la restituera, elle existera peut-etre en double.");
            } else if (maintenant.isAfter(reponse.prochainEssai())) {
                envoyer(reponse);
            }
        }
    }

    @Override
    public int nombreEnAttente() {
        return attendues.size();
    }

    private void installer(Player cavalier) {
        // The rider's mounts are copied first, because each one is removed from the map inside the
        // loop.
        List<MontureAttendue> siennes = new ArrayList<>();
        attendues.values().stream()
                .filter(attendue -> attendue.cavalier().equals(cavalier.getUniqueId()))
                .forEach(siennes::add);

        for (MontureAttendue attendue : siennes) {
            // Retrait symetrique : deux signaux d'arrivee en meme temps n'installeront pas deux fois.
            if (!attendues.remove(attendue.idMonture(), attendue)) {
                continue;
            }
            // A rider who is offline or already in a vehicle cannot be seated, so the mount is
            // returned.
            if (!cavalier.isOnline() || cavalier.isInsideVehicle()) {
                refuser(attendue, MotifRefusMonture.INSTALLATION_IMPOSSIBLE, "le cavalier n'est pas disponible");
                continue;
            }

            Entity monture;
            try {
                monture = serialiseur.deserialiser(attendue.donnees(), cavalier.getWorld());
            } catch (RuntimeException illisible) {
                refuser(attendue, MotifRefusMonture.DONNEES_INVALIDES, illisible.getMessage());
                continue;
            }
            // The bytes can hold another type than the one announced. The real type must match it
            // and must still be accepted by the current configuration.
            if (!monture.getType().name().equals(attendue.typeEntite())
                    || !configuration.get().recoit(monture.getType().name())) {
                refuser(attendue, MotifRefusMonture.DONNEES_INVALIDES,
                        "type annonce " + attendue.typeEntite() + ", type reel " + monture.getType().name());
                continue;
            }
            // Un coffre charge n'est pas installe : la monture est restituee.
            if (!CoffreDeMonture.estVide(monture)) {
                refuser(attendue, MotifRefusMonture.COFFRE_NON_VIDE, "coffre charge au depart");
                continue;
            }

            // Les passagers venus avec la monture sont retires avant son apparition.
            new ArrayList<>(monture.getPassengers()).forEach(Entity::remove);
            if (!monture.spawnAt(cavalier.getLocation())) {
                refuser(attendue, MotifRefusMonture.INSTALLATION_IMPOSSIBLE, "apparition annulee");
                continue;
            }
            monture.addPassenger(cavalier);
            Messages.info(cavalier, "Ta monture t'a suivi.");
            journal.audit("Monture " + attendue.typeEntite() + " de " + cavalier.getName()
                    + " installee, venue du serveur " + attendue.idServeurOrigine() + ".");
            // A null reason means success and produces a RECUE answer.
            repondre(attendue.idServeurOrigine(), attendue.idMonture(), null);
        }
    }

    /**
     * Logs the refusal and tells the rider if he is online. The sender then gets a REFUSEE answer
     * so it can keep the mount.
     */
    private void refuser(MontureAttendue attendue, MotifRefusMonture motif, String detail) {
        journal.audit("Monture " + attendue.typeEntite() + " du serveur " + attendue.idServeurOrigine()
                + " non installee : " + motif.explication() + " (" + detail + ").");
        monde.joueurEnLigne(attendue.cavalier()).ifPresent(joueur -> Messages.erreur(joueur,
                "Ta monture n'a pas pu te suivre : " + motif.explication()
                        + ". Elle t'attend la ou tu l'as laissee."));
        repondre(attendue.idServeurOrigine(), attendue.idMonture(), motif);
    }

    /**
     * A null motif sends RECUE with no reason; otherwise REFUSEE with the enum name.
     */
    private void repondre(int idDestinataire, String idMonture, MotifRefusMonture motif) {
        Instant maintenant = horloge.instant();
        ReponseAEnvoyer reponse = new ReponseAEnvoyer(idMonture, idDestinataire,
                motif == null ? TypesDeCourrierMontures.RECUE : TypesDeCourrierMontures.REFUSEE,
                motif == null ? null : motif.name(), maintenant, maintenant.plus(RELANCE_MAXIMALE));
        reponses.put(idMonture, reponse);
        // Blocks relaunches of this mount for the configured wait, the same window a held mount
        // gets.
        repondues.put(idMonture, maintenant.plus(configuration.get().attente()));
        envoyer(reponse);
    }

    private void envoyer(ReponseAEnvoyer reponse) {
        // La reponse quitte la memoire seulement quand son depot est confirme : sinon elle est relancee au cycle suivant.
        reponses.computeIfPresent(reponse.idMonture(),
                (id, existante) -> existante.relancerA(horloge.instant().plus(INTERVALLE_DE_RELANCE)));
        // The key "type:idMonture", for example "RECUE:<id>", is identical on every retry of the
        // same answer.
        courrier.deposer(reponse.idDestinataire(), reponse.type(),
                        json.toJsonTree(new AccuseMontureDTO(reponse.idMonture(), reponse.motif())),
                        reponse.type() + ":" + reponse.idMonture(), Duration.ofHours(24))
                .thenAccept(resultat -> {
                    if (resultat.estSucces()) {
                        reponses.remove(reponse.idMonture());
                    }
                });
    }

    /**
     * Immutable: relancerA copies the answer with only the next-attempt instant changed.
     */
    private record ReponseAEnvoyer(String idMonture, int idDestinataire, String type, String motif,
                                   Instant prochainEssai, Instant abandonApres) {
        ReponseAEnvoyer relancerA(Instant instant) {
            return new ReponseAEnvoyer(idMonture, idDestinataire, type, motif, instant, abandonApres);
        }
    }
}
