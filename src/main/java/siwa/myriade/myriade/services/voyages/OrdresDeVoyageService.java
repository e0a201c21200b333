/*
 * Carries travel orders between servers over the mail service, in both directions. On the
 * requesting side, ordonner checks that the requester is an administrator here, records the order
 * in enAttente under a fresh id and deposits it with the traveller's server. surCompteRendu later
 * removes that entry and informs the requester, while verifierEcheances drops entries left
 * unanswered too long. On the receiving side, surOrdre parses the order, skips ids already seen
 * and runs the refus checks. It then schedules executer on the main thread, which moves the
 * traveller and answers through repondre. Both mail handlers return true on every path, refusals
 * and unreadable payloads included.
 */
package siwa.myriade.myriade.services.voyages;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.entity.Player;

import siwa.myriade.myriade.dtos.voyages.CompteRenduDeVoyageDTO;
import siwa.myriade.myriade.dtos.voyages.OrdreDeVoyageDTO;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.modeles.transferts.ResultatTransfert;
import siwa.myriade.myriade.modeles.voyages.DestinationDeVoyage;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.monde.IMondeService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.transferts.ITransfertsService;

/**
 * Ordres de voyage entre serveurs : un administrateur d'un serveur demande a un autre
 * serveur d'y envoyer un joueur.
 *
 * <p>Le demandeur doit etre administrateur, dans le panel, des deux serveurs :
 * controle a l'envoi <i>et</i> a la reception.
 */
public final class OrdresDeVoyageService implements IOrdresDeVoyageService {

    /**
     * Message types under which orders and reports are deposited; both servers must use the same
     * strings.
     */
    public static final String TYPE_ORDRE = "myriade.voyage.ordre.v1";
    public static final String TYPE_COMPTE_RENDU = "myriade.voyage.compte-rendu.v1";
    /**
     * Error code returned by ordonner when the requester is not an administrator of this server.
     */
    public static final String CODE_NON_ADMINISTRATEUR = "NonAdministrateurIci";

    /** Duree de vie d'un ordre ou d'un compte rendu dans le courrier. */
    static final Duration DUREE_DE_VIE = Duration.ofSeconds(20);
    /** Attente maximale du compte rendu d'un ordre envoye. */
    static final Duration ATTENTE_COMPTE_RENDU = Duration.ofSeconds(25);

    private final IServeurLocalService serveurLocal;
    private final IAnnuaireService annuaire;
    private final ICourrierService courrier;
    private final IMondeService monde;
    private final ITransfertsService transferts;
    private final IPlanificateur planificateur;
    private final IJournal journal;
    /**
     * Gives each order's start instant in ordonner and the cutoff in verifierEcheances, so both
     * must read the same clock.
     */
    private final Clock horloge;
    /**
     * One Gson instance both serialises the DTOs to JSON trees and parses incoming payloads.
     */
    private final Gson json = new Gson();

    /** Les ordres envoyes depuis ce serveur, en attente de leur compte rendu. */
    private final Map<String, EnAttente> enAttente = new ConcurrentHashMap<>();
    /** Les ordres recus, pour ignorer un doublon. */
    private final Set<String> dejaTraites = Collections.synchronizedSet(
            Collections.newSetFromMap(new LinkedHashMap<String, Boolean>() {
                // Insertion order is kept, so once more than 512 ids are held, the oldest one is
                // evicted: the 513th add drops the first. A duplicate arriving after 512 newer
                // orders is no longer recognised.
                @Override protected boolean removeEldestEntry(Map.Entry<String, Boolean> plusAncien) {
                    return size() > ORDRES_RETENUS;
                }
            }));
    /**
     * Cap on remembered order ids, read by the eviction rule above.
     */
    private static final int ORDRES_RETENUS = 512;

    public OrdresDeVoyageService(IServeurLocalService serveurLocal, IAnnuaireService annuaire,
            ICourrierService courrier, IMondeService monde, ITransfertsService transferts,
            IPlanificateur planificateur, IJournal journal, Clock horloge) {
        this.serveurLocal = serveurLocal;
        this.annuaire = annuaire;
        this.courrier = courrier;
        this.monde = monde;
        this.transferts = transferts;
        this.planificateur = planificateur;
        this.journal = journal;
        this.horloge = horloge;
    }

    @Override
    public boolean estAdministrateurIci(Player joueur) {
        // Compares the player's UUID in its string form.
        return estAdministrateurIci(joueur.getUniqueId().toString());
    }

    private boolean estAdministrateurIci(String uuid) {
        // False when the UUID is null or the local server's description is absent. Otherwise the
        // UUID must appear in the administrator list, ignoring case, so an upper-case and a
        // lower-case spelling of the same UUID both match.
        return uuid != null && serveurLocal.serveur()
                .map(s -> s.administrateurs().stream().anyMatch(a -> a.equalsIgnoreCase(uuid)))
                .orElse(false);
    }

    @Override
    public CompletableFuture<Resultat<String>> ordonner(Player demandeur, String pseudoVoyageur,
            int idServeurDuVoyageur, String nomServeurDuVoyageur, DestinationDeVoyage destination) {
        // Sending-side check only; the receiving server repeats it in refus against its own
        // administrator list.
        if (!estAdministrateurIci(demandeur)) {
            return CompletableFuture.completedFuture(Resultat.echec(CODE_NON_ADMINISTRATEUR,
                    "Envoyer un joueur d'un autre serveur est reserve a qui est administrateur, "
                            + "dans le panel, de ce serveur et de celui ou il se trouve. "
                            + "Tu ne l'es pas de " + serveurLocal.nom() + "."));
        }

        // The random id keys enAttente, is passed to deposer as the message id and comes back in
        // the report.
        String idOrdre = UUID.randomUUID().toString();
        OrdreDeVoyageDTO ordre = versDTO(idOrdre, demandeur, pseudoVoyageur, destination);
        // Recorded before depositing, so even a very quick report finds its entry.
        enAttente.put(idOrdre, new EnAttente(demandeur.getUniqueId(), demandeur.getName(),
                pseudoVoyageur, nomServeurDuVoyageur, destination.description(), horloge.instant()));

        journal.debug(CategorieDebug.TRANSFERTS, () -> "Ordre de voyage " + idOrdre + " : "
                + demandeur.getName() + " demande a " + nomServeurDuVoyageur + " d'envoyer "
                + pseudoVoyageur + " vers " + destination.description() + ".");

        // The deposit completes asynchronously. Success yields the order id, and failure passes on
        // the deposit's own code and phrase.
        return courrier.deposer(idServeurDuVoyageur, TYPE_ORDRE, json.toJsonTree(ordre),
                idOrdre, DUREE_DE_VIE)
                .thenApply(depot -> {
                    if (!depot.estSucces()) {
                        // An order that never left is forgotten at once, so verifierEcheances will
                        // not warn about it later.
                        enAttente.remove(idOrdre);
                        return Resultat.echec(depot.codeErreur(), depot.phrase());
                    }
                    // Audited only once the deposit has succeeded.
                    journal.audit(demandeur.getName() + " (" + demandeur.getUniqueId() + ") demande a "
                            + nomServeurDuVoyageur + " d'envoyer " + pseudoVoyageur
                            + " vers " + destination.description() + " (ordre " + idOrdre + ").");
                    return Resultat.succes(idOrdre);
                });
    }

    /**
     * Each case fills only its own fields and leaves the rest null. For example, AupresDe sets
     * kind JOUEUR and the target pseudonym, with no server or zaap.
     */
    private static OrdreDeVoyageDTO versDTO(String idOrdre, Player demandeur, String pseudoVoyageur,
            DestinationDeVoyage destination) {
        String uuid = demandeur.getUniqueId().toString();
        return switch (destination) {
            case DestinationDeVoyage.VersServeur s -> new OrdreDeVoyageDTO(idOrdre, uuid,
                    demandeur.getName(), pseudoVoyageur, "SERVEUR", s.idServeur(), s.nomServeur(),
                    null, null, null);
            case DestinationDeVoyage.VersZaap z -> new OrdreDeVoyageDTO(idOrdre, uuid,
                    demandeur.getName(), pseudoVoyageur, "ZAAP", z.idServeur(), z.nomServeur(),
                    z.idZaap(), z.nomZaap(), null);
            case DestinationDeVoyage.AupresDe a -> new OrdreDeVoyageDTO(idOrdre, uuid,
                    demandeur.getName(), pseudoVoyageur, "JOUEUR", null, null, null, null,
                    a.pseudoCible());
        };
    }

    @Override
    public boolean surOrdre(Enveloppe enveloppe) {
        // lire gives empty for malformed JSON as well as for a payload that parses to null.
        Optional<OrdreDeVoyageDTO> lu = lire(enveloppe.payload(), OrdreDeVoyageDTO.class);
        // Without an id, the order can neither be deduplicated nor answered, so it is dropped
        // without a report.
        if (lu.isEmpty() || lu.get().idOrdre() == null) {
            journal.avertir("Ordre de voyage illisible du serveur " + enveloppe.idExpediteur() + ", ignore.");
            return true;
        }
        OrdreDeVoyageDTO ordre = lu.get();
        // add returns false for a known id. Because this runs before any check, a repeated order
        // gets no second refusal, execution or report.
        if (!dejaTraites.add(ordre.idOrdre())) {
            journal.debug(CategorieDebug.TRANSFERTS,
                    () -> "Ordre de voyage " + ordre.idOrdre() + " deja traite : doublon ignore.");
            return true;
        }
        // The origin comes from the envelope, not from the order's contents, and all replies go
        // there. An unknown id 7 is shown as "serveur #7".
        int idOrigine = enveloppe.idExpediteur();
        String origine = annuaire.nomDuServeur(idOrigine).orElse("serveur #" + idOrigine);
        // An order that maps to no destination stays empty here and is refused as incomplete.
        Optional<DestinationDeVoyage> destination = DestinationDeVoyage.depuis(ordre);

        journal.debug(CategorieDebug.TRANSFERTS, () -> "Ordre de voyage " + ordre.idOrdre()
                + " recu de " + origine + " : " + ordre.pseudoDemandeur() + " veut envoyer "
                + ordre.pseudoVoyageur() + " vers "
                + destination.map(DestinationDeVoyage::description).orElse("?") + ".");

        // Garde-fou, cote CIBLE celui-la : on n'execute un ordre que si tout se tient ici.
        Optional<String> refus = refus(ordre, idOrigine, origine, destination);
        // A refused order gets its negative report straight away, without going to the main
        // thread.
        if (refus.isPresent()) {
            journal.audit("Ordre de voyage refuse : " + ordre.pseudoDemandeur() + " ("
                    + ordre.uuidDemandeur() + ") depuis " + origine + " voulait envoyer "
                    + ordre.pseudoVoyageur() + " : " + refus.get());
            repondre(idOrigine, ordre.idOrdre(), false, refus.get());
            return true;
        }

        // The handler returns without waiting; the player lookup, transfer and report happen later
        // on the main thread.
        planificateur.surLeFilPrincipal(() -> executer(idOrigine, origine, ordre, destination.get()));
        return true;
    }

    /** Pourquoi l'ordre ne sera pas execute ici, ou {@link Optional#empty()} s'il peut l'etre. */
    private Optional<String> refus(OrdreDeVoyageDTO ordre, int idOrigine, String origine,
            Optional<DestinationDeVoyage> destination) {
        // Missing requester UUID, traveller pseudonym or destination make the order incomplete.
        if (ordre.uuidDemandeur() == null || ordre.pseudoVoyageur() == null || destination.isEmpty()) {
            return Optional.of("ordre incomplet.");
        }
        // Le demandeur doit aussi etre administrateur de ce serveur.
        if (!estAdministrateurIci(ordre.uuidDemandeur())) {
            // Receiving-side half of the administrator rule: the requester must also be listed
            // here.
            return Optional.of(ordre.pseudoDemandeur() + " n'est pas administrateur de "
                    + serveurLocal.nom() + " dans le panel.");
        }
        // L'administrateur doit etre connecte la ou il dit etre.
        if (!annuaire.estConnecteSur(idOrigine, ordre.uuidDemandeur())) {
            // The directory must show the requester connected on the sending server; otherwise the
            // order is refused.
            return Optional.of(ordre.pseudoDemandeur() + " n'apparait pas connecte sur " + origine
                    + " : ordre ignore par prudence.");
        }
        return Optional.empty();
    }

    private void executer(int idOrigine, String origine, OrdreDeVoyageDTO ordre,
            DestinationDeVoyage destination) {
        // Le voyageur doit etre connecte sur ce serveur.
        Optional<Player> trouve = monde.joueurEnLigne(ordre.pseudoVoyageur());
        // The traveller may have left between reception and execution; the origin then gets a
        // failure report.
        if (trouve.isEmpty()) {
            repondre(idOrigine, ordre.idOrdre(), false,
                    ordre.pseudoVoyageur() + " n'est plus connecte sur " + serveurLocal.nom() + ".");
            return;
        }
        Player voyageur = trouve.get();

        if (destination instanceof DestinationDeVoyage.AupresDe aupres
                && aupres.pseudoCible().equalsIgnoreCase(voyageur.getName())) {
            repondre(idOrigine, ordre.idOrdre(), false, voyageur.getName() + " est deja aupres de lui-meme.");
            return;
        }
        // On se declare : le voyageur sait qui l'envoie et d'ou.
        Messages.info(voyageur, ordre.pseudoDemandeur() + " (depuis " + origine + ") t'envoie "
                + (destination instanceof DestinationDeVoyage.AupresDe ? "" : "vers ")
                + destination.description() + "...");

        // Dispatches to the transfer service by destination kind, with the same three cases as
        // versDTO.
        CompletableFuture<ResultatTransfert> voyage = switch (destination) {
            case DestinationDeVoyage.VersServeur s -> transferts.versServeur(voyageur, s.idServeur(), s.nomServeur());
            case DestinationDeVoyage.VersZaap z -> transferts.versZaap(voyageur, z.idServeur(),
                    z.idZaap(), z.nomServeur());
            case DestinationDeVoyage.AupresDe a -> transferts.aupresDe(voyageur, a.pseudoCible());
        };

        // Runs on whatever thread completes the future.
        voyage.whenComplete((resultat, panne) -> {
            // Success needs no exception, a result and its success flag. An exception with no
            // result falls back to the generic phrase.
            boolean reussi = panne == null && resultat != null && resultat.succes();
            // A local result reads as a teleport; otherwise the player is reported as leaving for
            // the destination.
            String phrase = reussi
                    ? voyageur.getName() + (resultat.local() ? " a ete teleporte sur " : " est parti vers ")
                            + resultat.nomDestination() + "."
                    : (resultat != null ? resultat.phrase() : "le voyage a echoue.");

            journal.audit(ordre.pseudoDemandeur() + " (" + ordre.uuidDemandeur() + ") depuis " + origine
                    + " envoie " + voyageur.getName() + " vers " + destination.description()
                    + " : " + (reussi ? "parti" : "echec, " + phrase));

            // The error is shown only to a traveller still online here.
            if (!reussi && voyageur.isOnline()) {
                Messages.erreur(voyageur, phrase);
            }
            // The report is sent after success and failure alike.
            repondre(idOrigine, ordre.idOrdre(), reussi, phrase);
        });
    }

    /**
     * The report id is "cr-" plus the order id, distinct from the order's own id, with the same 20
     * s lifetime. A failed deposit is only logged and never retried.
     */
    private void repondre(int idOrigine, String idOrdre, boolean succes, String phrase) {
        CompteRenduDeVoyageDTO compteRendu = new CompteRenduDeVoyageDTO(idOrdre, succes, phrase);
        courrier.deposer(idOrigine, TYPE_COMPTE_RENDU, json.toJsonTree(compteRendu),
                        "cr-" + idOrdre, DUREE_DE_VIE)
                .thenAccept(depot -> {
                    if (!depot.estSucces()) {
                        journal.avertir("Compte rendu de l'ordre de voyage " + idOrdre
                                + " non remis au serveur " + idOrigine + " : " + depot.phrase());
                    }
                });
    }

    @Override
    public boolean surCompteRendu(Enveloppe enveloppe) {
        // Reports are read with the same rules as orders.
        Optional<CompteRenduDeVoyageDTO> lu = lire(enveloppe.payload(), CompteRenduDeVoyageDTO.class);
        if (lu.isEmpty() || lu.get().idOrdre() == null) {
            journal.avertir("Compte rendu de voyage illisible du serveur " + enveloppe.idExpediteur() + ", ignore.");
            return true;
        }
        CompteRenduDeVoyageDTO compteRendu = lu.get();
        // remove makes the first report the only one acted on. A duplicate, or a report arriving
        // after verifierEcheances pruned its order, finds nothing.
        EnAttente attente = enAttente.remove(compteRendu.idOrdre());
        if (attente == null) {
            // Un ordre prune ou un doublon : rien a dire.
            journal.debug(CategorieDebug.TRANSFERTS, () -> "Compte rendu de l'ordre " + compteRendu.idOrdre()
                    + " : ordre inconnu ou deja clos, ignore.");
            return true;
        }
        // Audited even when the requester is no longer online to be told.
        journal.audit("Ordre de " + attente.pseudoDemandeur() + " pour " + attente.pseudoVoyageur()
                + " sur " + attente.nomServeur() + " : "
                + (compteRendu.succes() ? "execute" : "refuse") + " — " + compteRendu.phrase());

        // Le demandeur peut s'etre deconnecte entre-temps : on le retrouve en ligne par son UUID.
        planificateur.surLeFilPrincipal(() -> monde.joueurEnLigne(attente.demandeur()).ifPresent(joueur -> {
            // A success shows the phrase as is; a failure is prefixed with the traveller's server
            // name.
            if (compteRendu.succes()) {
                Messages.succes(joueur, compteRendu.phrase());
            } else {
                Messages.erreur(joueur, attente.nomServeur() + " refuse : " + compteRendu.phrase());
            }
        }));
        return true;
    }

    @Override
    public void verifierEcheances() {
        // Cutoff is now minus 25 s. An order started at t=100 s and checked at t=125 s has start
        // equal to the cutoff, isAfter is false, and it is pruned.
        Instant limite = horloge.instant().minus(ATTENTE_COMPTE_RENDU);
        // Iterating a ConcurrentHashMap does not fail while reports remove entries concurrently;
        // entries are removed through the iterator.
        Iterator<Map.Entry<String, EnAttente>> entrees = enAttente.entrySet().iterator();
        while (entrees.hasNext()) {
            Map.Entry<String, EnAttente> entree = entrees.next();
            EnAttente attente = entree.getValue();
            // Un ordre parti pile a la limite est deja echu.
            if (attente.depuis().isAfter(limite)) {
                continue;
            }
            // Removed first, so a report arriving later is ignored as unknown.
            entrees.remove();
            journal.avertir("Ordre de voyage " + entree.getKey() + " sans reponse de "
                    + attente.nomServeur() + " apres " + ATTENTE_COMPTE_RENDU.toSeconds() + " s.");
            // Prevenir le demandeur s'il est encore en ligne.
            monde.joueurEnLigne(attente.demandeur()).ifPresent(j -> Messages.erreur(j,
                    "Aucune reponse de " + attente.nomServeur() + " pour " + attente.pseudoVoyageur()
                            + " : le serveur est peut-etre lent ou arrete. L'ordre expire de lui-meme."));
        }
    }

    /**
     * Only JsonParseException is turned into an empty result.
     */
    private <T> Optional<T> lire(JsonElement payload, Class<T> type) {
        try {
            return Optional.ofNullable(json.fromJson(payload, type));
        } catch (JsonParseException illisible) {
            return Optional.empty();
        }
    }

    /**
     * depuis is the instant ordonner recorded the order, and demandeur is the UUID used to find
     * the requester online again.
     */
    private record EnAttente(UUID demandeur, String pseudoDemandeur, String pseudoVoyageur,
            String nomServeur, String destination, Instant depuis) {}
}
