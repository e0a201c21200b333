/*
 * Takes a ridden mount away from the departure server during a player transfer. preparer decides
 * whether the vehicle may travel and serialises it. expedier stores it in the consignment, removes
 * it from the world and mails it to the destination. The consignment is the state shared by all
 * paths. A receipt empties it. A refusal, a failed send, an expired deadline or a staff request
 * withdraws the entry and respawns the mount where it stood. Changes to the world are pushed onto
 * the main thread through the scheduler.
 */
package siwa.myriade.myriade.services.montures;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.configuration.ConfigurationMontures;
import siwa.myriade.myriade.dtos.montures.AccuseMontureDTO;
import siwa.myriade.myriade.dtos.montures.MontureEnVoyageDTO;
import siwa.myriade.myriade.dtos.transfert.transferts.OrdreDeTransfertDTO;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.modeles.montures.MontureConsignee;
import siwa.myriade.myriade.modeles.montures.MotifRefusMonture;
import siwa.myriade.myriade.modeles.montures.MotifsDeTypes;
import siwa.myriade.myriade.modeles.montures.TypesDeCourrierMontures;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.courrier.ICourrierService;

/**
 * Le trajet de la monture côté départ.
 *
 * La monture est consignée avant d'être retirée du monde, puis envoyée par courrier.
 * Elle est restituée sur place si l'envoi échoue, si la destination la refuse, ou si
 * son échéance passe sans nouvelles de la destination.
 */
public final class ExpeditionMonturesService implements IExpeditionMonturesService {

    /** Marge ajoutée à l'échéance de restitution d'une consigne. */
    static final Duration MARGE_DE_RESTITUTION = Duration.ofMinutes(5);

    /**
     * Read through get() on every use, so a replaced configuration takes effect on the next call.
     * The first constructor wraps a fixed value that never changes.
     */
    private final Supplier<ConfigurationMontures> configuration;
    private final ISerialiseurEntites serialiseur;
    private final IConsigneMontures consigne;
    private final ICourrierService courrier;
    private final IPlanificateur planificateur;
    private final Server serveur;
    private final IJournal journal;
    private final Clock horloge;
    private final Gson json = new Gson();

    public ExpeditionMonturesService(
        ConfigurationMontures configuration,
        ISerialiseurEntites serialiseur,
        IConsigneMontures consigne,
        ICourrierService courrier,
        IPlanificateur planificateur,
        Server serveur,
        IJournal journal,
        Clock horloge
    ) {
        this(() -> configuration, serialiseur, consigne, courrier, planificateur, serveur, journal, horloge);
    }

    public ExpeditionMonturesService(
        Supplier<ConfigurationMontures> configuration,
        ISerialiseurEntites serialiseur,
        IConsigneMontures consigne,
        ICourrierService courrier,
        IPlanificateur planificateur,
        Server serveur,
        IJournal journal,
        Clock horloge
    ) {
        this.configuration = configuration;
        this.serialiseur = serialiseur;
        this.consigne = consigne;
        this.courrier = courrier;
        this.planificateur = planificateur;
        this.serveur = serveur;
        this.journal = journal;
        this.horloge = horloge;
    }

    @Override
    public DecisionMonture preparer(Player joueur, List<String> typesAcceptesParDestination) {
        Entity monture = joueur.getVehicle();
        if (monture == null) return new DecisionMonture.AucuneMonture();

        // Checks run cheapest first, and the first one that fails sets the refusal reason.
        // Serialisation happens only once the type, the destination's accepted types, the
        // passenger count and the chest all pass.
        String type = monture.getType().name();
        if (!configuration.get().envoie(type)) {
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.ENVOI_DESACTIVE);
        }
        if (!MotifsDeTypes.de(typesAcceptesParDestination).accepte(type)) {
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.NON_ACCEPTEE);
        }
        // The rider must be the only passenger. Any other count leaves the mount behind.
        if (monture.getPassengers().size() != 1) {
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.AUTRES_PASSAGERS);
        }
        if (!CoffreDeMonture.estVide(monture)) {
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.COFFRE_NON_VIDE);
        }

        byte[] donnees;
        try {
            donnees = serialiseur.serialiser(monture);
        } catch (RuntimeException impossible) {
            journal.erreur("Serialisation de la monture " + type + " de " + joueur.getName() + " impossible", impossible);
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.SERIALISATION_IMPOSSIBLE);
        }
        // The size limit applies to the raw bytes, before the Base64 encoding done at expedition.
        if (donnees.length > configuration.get().tailleMaxOctets()) {
            return new DecisionMonture.Laissee(monture, MotifRefusMonture.TROP_VOLUMINEUSE);
        }

        // The serialiser's format version is read now so that it travels with these exact bytes.
        return new DecisionMonture.Emmenee(monture, donnees, serialiseur.versionDonnees());
    }

    @Override
    public void expedier(Player joueur, DecisionMonture.Emmenee emmenee, OrdreDeTransfertDTO ordre) {
        Entity monture = emmenee.monture();
        // La monture a disparu entre-temps : rien à expédier.
        if (!monture.isValid()) return;

        Instant maintenant = horloge.instant();
        Location ici = monture.getLocation();
        // A new random UUID names both the consignment and the mail. Acknowledgements are later
        // matched on it, and lire rejects any identifier that is not a UUID.
        String idMonture = UUID.randomUUID().toString();
        // The same Base64 text is stored in the consignment and sent in the message, so a restore
        // decodes exactly what was mailed.
        String donnees = Base64.getEncoder().encodeToString(emmenee.donnees());

        // With a 30-second wait, a mount consigned at 12:00:00 becomes restorable after 12:06:00.
        MontureConsignee consignee = new MontureConsignee(
            idMonture,
            joueur.getUniqueId().toString(),
            joueur.getName(),
            monture.getType().name(),
            emmenee.versionDonnees(),
            donnees,
            ici.getWorld().getName(),
            ici.getX(),
            ici.getY(),
            ici.getZ(),
            ici.getYaw(),
            ici.getPitch(),
            ordre.idServeurDestination(),
            maintenant,
            // Restituable après deux attentes plus la marge.
            maintenant.plus(configuration.get().attente()).plus(configuration.get().attente()).plus(MARGE_DE_RESTITUTION)
        );

        // The consignment is written before the entity is removed. If writing fails, the method
        // returns with the mount still in the world. Removing it first would leave no copy
        // anywhere.
        try {
            consigne.deposer(consignee);
        } catch (RuntimeException impossible) {
            journal.erreur("Consigne impossible : la monture de " + joueur.getName() + " reste sur place", impossible);
            return;
        }
        monture.remove();

        MontureEnVoyageDTO message = new MontureEnVoyageDTO(
            idMonture,
            consignee.uuidCavalier(),
            consignee.typeEntite(),
            consignee.versionDonnees(),
            donnees
        );
        // The configured wait and the mount id go along with the message to the destination.
        courrier.deposer(ordre.idServeurDestination(), TypesDeCourrierMontures.EN_VOYAGE, json.toJsonTree(message), idMonture, configuration.get().attente())
            .thenAccept(resultat -> {
                if (resultat.estSucces()) {
                    journal.audit("Monture " + consignee.typeEntite() + " de " + consignee.pseudoCavalier()
                        + " partie vers " + ordre.nomServeurDestination() + " (" + idMonture + ").");
                    return;
                }
                journal.avertir("Monture de " + consignee.pseudoCavalier() + " non envoyee ("
                    + resultat.phrase() + ") : restitution sur place.");
                // On a failed send, the withdrawal and the respawn are scheduled on the main
                // thread, because world changes must happen there. If the entry is no longer
                // consigned, nothing is restored.
                planificateur.surLeFilPrincipal(() -> consigne.retirer(idMonture).ifPresent(this::restituerDansLeMonde));
            });
    }

    @Override
    public boolean suitLocalement(Player joueur) {
        Entity monture = joueur.getVehicle();
        // A local teleport keeps the mount only when the feature is enabled and the player is its
        // sole passenger. None of the cross-server checks apply here.
        return monture != null
            && configuration.get().teleportationsLocales()
            && monture.getPassengers().size() == 1;
    }

    @Override
    public boolean surRecue(Enveloppe enveloppe) {
        Optional<AccuseMontureDTO> accuse = lire(enveloppe);
        // Unreadable or incomplete acknowledgements are dropped, yet the method still returns
        // true, as the normal path does.
        if (accuse.isEmpty()) return true;
        // A receipt only empties the consignment and logs it, so it needs no hop to the main
        // thread. An unknown id does nothing.
        consigne.retirer(accuse.get().idMonture()).ifPresent(monture -> journal.audit(
            "Monture " + monture.typeEntite() + " de " + monture.pseudoCavalier()
                + " installee sur le serveur " + enveloppe.idExpediteur() + ", consigne videe."
        ));
        return true;
    }

    @Override
    public boolean surRefusee(Enveloppe enveloppe) {
        Optional<AccuseMontureDTO> accuse = lire(enveloppe);
        if (accuse.isEmpty()) return true;
        String idMonture = accuse.get().idMonture();
        String motif = accuse.get().motif();
        // Withdrawal and respawn both run on the main thread. The mount is restored only if
        // retirer still returns the entry, so a refusal for an id no longer consigned does
        // nothing.
        planificateur.surLeFilPrincipal(() -> consigne.retirer(idMonture).ifPresent(monture -> {
            journal.audit("Monture " + monture.typeEntite() + " de " + monture.pseudoCavalier()
                + " refusee par le serveur " + enveloppe.idExpediteur() + " (" + motif + ") : restituee.");
            restituerDansLeMonde(monture);
        }));
        return true;
    }

    @Override
    public void verifierEcheances() {
        Optional<Instant> relevage = courrier.dernierRelevageComplet();
        Instant maintenant = horloge.instant();
        // An entry is restored only when its deadline has passed and the last complete mailbox
        // read also ended after that deadline, so mail that arrived in time has had a full read
        // first. For example, with a deadline of 12:06, a current time of 12:07 and a last read
        // ending at 12:05:30, the entry still waits. With no complete read recorded, nothing is
        // restored.
        for (MontureConsignee monture : consigne.toutes()) {
            boolean echue = maintenant.isAfter(monture.restituableApres());
            boolean boiteLueDepuis = relevage.map(fin -> fin.isAfter(monture.restituableApres())).orElse(false);
            if (echue && boiteLueDepuis) {
                consigne.retirer(monture.idMonture()).ifPresent(retiree -> {
                    journal.audit("Monture " + retiree.typeEntite() + " de " + retiree.pseudoCavalier()
                        + " sans nouvelles du serveur " + retiree.idServeurDestination() + " : restituee.");
                    restituerDansLeMonde(retiree);
                });
            }
        }
    }

    @Override
    public List<MontureConsignee> enConsigne() {
        return consigne.toutes();
    }

    @Override
    public Resultat<String> restituer(String idMonture) {
        // Any IllegalArgumentException raised while withdrawing gets the same not-found failure as
        // an unknown id.
        try {
            return consigne.retirer(idMonture)
                .map(monture -> {
                    journal.audit("Monture " + monture.typeEntite() + " de " + monture.pseudoCavalier() + " restituee a la main.");
                    restituerDansLeMonde(monture);
                    return Resultat.<String>succes(monture.typeEntite());
                })
                .orElseGet(() -> Resultat.echec("MontureIntrouvable", "Aucune monture en consigne avec cet identifiant."));
        } catch (IllegalArgumentException pasUnUuid) {
            return Resultat.echec("MontureIntrouvable", "Aucune monture en consigne avec cet identifiant.");
        }
    }

    /** Fait réapparaître la monture là où elle a été consignée, ou la déclare perdue. */
    private void restituerDansLeMonde(MontureConsignee monture) {
        // A world that no longer exists cannot be handled here, so the mount is declared lost and
        // its data logged.
        World monde = serveur.getWorld(monture.monde());
        if (monde == null) {
            perdue(monture, "le monde " + monture.monde() + " n'existe plus");
            return;
        }
        Location ou = new Location(monde, monture.x(), monture.y(), monture.z(), monture.yaw(), monture.pitch());
        // The target chunk is loaded asynchronously first. Deserialising and spawning then run on
        // the main thread once the chunk is ready.
        monde.getChunkAtAsync(ou).thenRun(() -> planificateur.surLeFilPrincipal(() -> {
            try {
                Entity restituee = serialiseur.deserialiser(Base64.getDecoder().decode(monture.donnees()), monde);
                // A cancelled spawn, or any runtime failure while decoding or deserialising, ends
                // in perdue instead of an exception, because the entry has already been withdrawn.
                if (!restituee.spawnAt(ou)) perdue(monture, "l'apparition a ete annulee (protection de zone ?)");
            } catch (RuntimeException impossible) {
                perdue(monture, impossible.getMessage());
            }
        }));
    }

    /**
     * Journalise la monture perdue avec toutes ses données, pour une restitution à la main.
     */
    private void perdue(MontureConsignee monture, String raison) {
        // The full consignment, Base64 data included, is logged as JSON so staff can rebuild the
        // mount by hand.
        journal.avertir("Monture " + monture.typeEntite() + " de " + monture.pseudoCavalier()
            + " non restituee : " + raison + ". Donnees : " + json.toJson(monture));
    }

    private Optional<AccuseMontureDTO> lire(Enveloppe enveloppe) {
        try {
            AccuseMontureDTO accuse = json.fromJson(enveloppe.payload(), AccuseMontureDTO.class);
            // A null parse result or a missing id counts as no acknowledgement and is dropped
            // without a warning.
            if (accuse == null || accuse.idMonture() == null) return Optional.empty();
            UUID.fromString(accuse.idMonture()); // refuse tout identifiant qui n'est pas un UUID.
            return Optional.of(accuse);
        } catch (JsonParseException | IllegalArgumentException illisible) {
            journal.avertir("Accuse de monture illisible, ignore : " + enveloppe.idMessage());
            return Optional.empty();
        }
    }
}
