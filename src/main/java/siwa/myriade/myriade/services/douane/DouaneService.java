package siwa.myriade.myriade.services.douane;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.function.IntFunction;

import siwa.myriade.myriade.dtos.data.douane.ColisDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDepotDTO;
import siwa.myriade.myriade.dtos.data.douane.ColisDuJoueurDTO;
import siwa.myriade.myriade.dtos.data.douane.DeclarationEnvironnementDTO;
import siwa.myriade.myriade.dtos.data.douane.DestinationDouaneDTO;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.douane.FiltreDouane;
import siwa.myriade.myriade.modeles.douane.NotesDouane;
import siwa.myriade.myriade.modeles.douane.ObjetDeclare;
import siwa.myriade.myriade.modeles.douane.VerificationDouane;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.etat.LigneEtat;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.webClients.data.douane.IDouaneDataWebClient;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * La douane : la boucle entre l'inventaire du joueur et Myriade.
 *
 * <ul>
 *   <li>les objets prelevés sont notes chez le joueur et copies sur disque
 *       avant l'envoi a Myriade ;</li>
 *   <li>un retrait est reserve chez Myriade, donne au joueur, puis
 *       confirme ;</li>
 *   <li>les reponses de Myriade sont traitees sur le fil principal.</li>
 * </ul>
 */
public final class DouaneService {

    private final IDouaneDataWebClient client;
    private final IServeurLocalService serveurLocal;
    private final IDepartsEnAttente attente;
    private final Function<UUID, Optional<IJoueurDouane>> joueurs;
    private final IntFunction<String> nomDuServeur;
    private final IPlanificateur planificateur;
    private final IJournal journal;
    private final EnvironnementJeu environnement;

    /** Les colis dont le depot est en cours aupres de Myriade. */
    private final Set<String> depotsEnVol = ConcurrentHashMap.newKeySet();
    /** Les joueurs dont un retrait ou une liberation de colis est en cours. */
    private final Set<UUID> operationsEnCours = ConcurrentHashMap.newKeySet();

    public DouaneService(IDouaneDataWebClient client, IServeurLocalService serveurLocal,
                         IDepartsEnAttente attente,
                         Function<UUID, Optional<IJoueurDouane>> joueurs,
                         IntFunction<String> nomDuServeur, IPlanificateur planificateur,
                         IJournal journal, EnvironnementJeu environnement) {
        this.client = client;
        this.serveurLocal = serveurLocal;
        this.attente = attente;
        this.joueurs = joueurs;
        this.nomDuServeur = nomDuServeur;
        this.planificateur = planificateur;
        this.journal = journal;
        this.environnement = environnement;
    }

    /**
     * Declare au data-service si ce serveur verifie les comptes, la version
     * de ses donnees et son proxy eventuel.
     */
    public void declarerEnvironnement() {
        EnvironnementJeu env = environnement;
        // A warning only: the declaration is still sent with comptesVerifies set to false.
        if (!env.comptesVerifies()) {
            journal.avertir("Douane : ce serveur ne verifie pas les comptes Minecraft (online-mode=false, sans proxy qui le fasse) : sa douane reste fermee dans les deux sens.");
        }
        client.declarerEnvironnement(new DeclarationEnvironnementDTO(
                        env.comptesVerifies(), env.versionDonnees(), env.proxy()))
                .thenAccept(reponse -> {
                    if (reponse.estSucces()) {
                        journal.debug("Douane : serveur declare (comptes "
                                + (env.comptesVerifies() ? "verifies" : "NON verifies")
                                + ", donnees en version " + env.versionDonnees()
                                + (env.proxy() == null ? "" : ", derriere " + env.proxy()) + ").");
                    } else if (reponse.estIntrouvable()) {
                        // Le data-service repond mais ne connait pas encore la douane.
                        journal.debug("Douane : le data-service ne la connait pas encore.");
                    } else {
                        journal.avertir("Douane : declaration du serveur impossible ("
                                + reponse.descriptionErreur() + ").");
                    }
                });
    }

    /**
     * Renvoie a Myriade les colis restes sur disque. Les copies refusees
     * par Myriade ne repartent pas.
     */
    public void reprendreLesDeparts() {
        // No player message for colis resumed from disk.
        attente.aDeposer().forEach(depart -> deposer(depart, false));
    }

    /**
     * La ligne de l'etat du serveur : l'ouverture de la douane et les
     * colis en attente de depot.
     */
    public LigneEtat ligneEtat() {
        // Reads and parses every file in the folder on each call.
        int enAttente = this.attente.aDeposer().size();
        String attente = enAttente == 0
                ? ""
                : " ; " + enAttente + " colis en attente de depot";
        if (!environnement.comptesVerifies()) {
            return LigneEtat.aVerifier("Douane",
                    "FERMEE dans les deux sens : ce serveur ne verifie pas les comptes (online-mode, ou proxy en ligne)" + attente);
        }
        FiltreDouane filtre = serveurLocal.reglages().douane();
        if (!filtre.ouverte()) {
            return LigneEtat.ok("Douane",
                    "fermee a l'arrivee (s'ouvre dans le panel) ; envoi vers les douanes ouvertes" + attente);
        }
        List<String> categories = filtre.categories().stream()
                .sorted()
                .map(categorie -> categorie.name().toLowerCase(Locale.ROOT))
                .toList();
        return LigneEtat.ok("Douane", "ouverte a "
                + (categories.isEmpty() ? "des objets precis" : String.join(", ", categories))
                + ", " + filtre.casesMax() + " cases au plus" + attente);
    }

    /** Les destinations connues du data-service, traduites en modele. */
    public CompletableFuture<Resultat<List<DestinationDouane>>> destinations() {
        // A success with no body is treated as a failure.
        return client.destinations().thenApply(reponse ->
                reponse.estSucces() && reponse.corps() != null
                        ? Resultat.succes(reponse.corps().stream().map(this::destination).toList())
                        : Resultat.echec(reponse.codeErreur(),
                                reponse.erreur() == null ? null : reponse.erreur().message()));
    }

    /** Les colis d'un joueur ; des listes vides si Myriade ne renvoie rien. */
    public CompletableFuture<Resultat<ColisDuJoueurDTO>> colisDuJoueur(UUID joueur) {
        return client.colisDuJoueur(joueur.toString()).thenApply(reponse ->
                reponse.estSucces()
                        ? Resultat.succes(reponse.corps() == null
                        ? new ColisDuJoueurDTO(List.of(), List.of())
                        : reponse.corps())
                        : Resultat.echec(reponse.codeErreur(),
                                reponse.erreur() == null ? null : reponse.erreur().message()));
    }

    /** Le nom d'un serveur d'apres son id. */
    public String nomDuServeur(int idServeur) {
        return nomDuServeur.apply(idServeur);
    }

    /**
     * Pourquoi cette destination refusera ce colis : son acceptation, sa
     * version de donnees, puis son filtre. Vide si rien ne s'y oppose.
     */
    public Optional<String> refus(DestinationDouane destination, List<ObjetDeclare> objets) {
        if (!destination.accepte()) {
            return Optional.of(destination.raison());
        }
        // A version of 0 means unknown, so the check is skipped. For example, a destination at
        // 3465 is refused when this server is at 3700.
        if (destination.versionDonnees() > 0
                && destination.versionDonnees() < environnement.versionDonnees()) {
            return Optional.of("il tourne sur une version plus ancienne de Minecraft");
        }
        return VerificationDouane.refusDuColis(destination.filtre(), objets);
    }

    // Envoi

    /**
     * Les objets quittent l'inventaire contre les notes, puis le colis part
     * vers Myriade.
     */
    public void envoyer(IJoueurDouane joueur, DestinationDouane destination, SelectionColis selection) {
        if (selection.estVide()) {
            joueur.erreur("Ton colis est vide : clique des objets de ton inventaire pour les y mettre.");
            return;
        }
        Optional<String> refus = refus(destination, selection.objets());
        if (refus.isPresent()) {
            // Rien n'a quitte l'inventaire ici.
            joueur.erreur(destination.nom() + " refuse ce colis : " + refus.get() + ".");
            return;
        }
        // This only reads the lock and never takes it, so a send does not block later operations.
        if (operationsEnCours.contains(joueur.uuid())) {
            // Une operation est deja en cours pour ce joueur : rien ne quitte l'inventaire.
            joueur.erreur("Une operation de douane est deja en cours, attends sa fin.");
            return;
        }
        Optional<IJoueurDouane.ObjetsPreleves> preleves = joueur.prelever(selection);
        if (preleves.isEmpty()) {
            joueur.erreur("Ton inventaire a change entre-temps : rien n'est parti, recompose ton colis.");
            return;
        }
        // A fresh random id per send. The disk copy's file name and the deduplication in deposer
        // both rely on it.
        NotesDouane.Depart depart = new NotesDouane.Depart(
                UUID.randomUUID().toString(),
                joueur.uuid().toString(),
                joueur.pseudo(),
                destination.idServeur(),
                destination.nom(),
                environnement.versionDonnees(),
                preleves.get().cases(),
                preleves.get().objets());

        // Notes et copie disque ecrites avant l'envoi.
        joueur.ecrireNotes(joueur.notes().avecDepart(depart));
        // The notes are saved before the disk copy and the network call. If the process stops
        // after the items left the inventory, the departure is still on record.
        joueur.sauvegarder();
        attente.garder(depart);

        joueur.info("Colis en route pour " + destination.nom() + "...");
        deposer(depart, true);
    }

    /**
     * Depose un colis chez Myriade ; un colis deja en cours de depot n'est
     * pas renvoye.
     */
    private void deposer(NotesDouane.Depart depart, boolean annoncer) {
        // The same departure can come from reprendreLesDeparts, aLaConnexion and envoyer; add
        // returns false while one deposit is already in progress.
        if (!depotsEnVol.add(depart.idColis())) {
            return;
        }
        client.deposer(new ColisDepotDTO(
                        depart.idColis(),
                        depart.uuidJoueur(),
                        depart.pseudoJoueur(),
                        depart.idServeurDestination(),
                        depart.versionDonnees(),
                        depart.cases(),
                        depart.objets()))
                .thenAccept(reponse -> planificateur.surLeFilPrincipal(() -> {
                    // Removed on the main thread before handling the answer, so a later retry may
                    // send the same colis again.
                    depotsEnVol.remove(depart.idColis());
                    apresDepot(depart, reponse, annoncer);
                }));
    }

    private void apresDepot(NotesDouane.Depart depart, ReponseApi<ColisDTO> reponse, boolean annoncer) {
        String id = depart.idColis();
        // The player may have logged off; notes are only touched when the player is online.
        Optional<IJoueurDouane> joueur = joueurs.apply(UUID.fromString(depart.uuidJoueur()));

        if (reponse.estSucces()) {
            // Le colis est chez Myriade : la copie disque ne sert plus.
            attente.oublier(id);
            joueur.ifPresent(present -> {
                present.ecrireNotes(present.notes().sansDepart(id));
                if (annoncer) {
                    present.succes("Colis depose pour " + depart.nomDestination()
                            + " : retire-le la-bas avec /douane.");
                }
            });
            journal.info("Douane : colis " + id + " de " + depart.pseudoJoueur()
                    + " depose pour " + depart.nomDestination() + " (" + depart.cases() + " cases).");
            return;
        }

        // Any status outside the list in estDefinitif, such as 5xx or 429, counts as passing.
        if (!estDefinitif(reponse)) {
            // Erreur passagere : la copie disque et les notes restent, le
            // depot sera retente.
            if (annoncer) {
                joueur.ifPresent(present -> present.info(
                        "Myriade ne repond pas : ton colis partira des qu'il le pourra. Tes objets sont en securite."));
            }
            journal.avertir("Douane : depot du colis " + id + " reporte (" + reponse.descriptionErreur() + ").");
            return;
        }

        journal.avertir("Douane : colis " + id + " de " + depart.pseudoJoueur()
                + " refuse (" + reponse.descriptionErreur() + ") : ses objets l'attendent ici.");

        // Marking refused keeps reprendreLesDeparts from sending it again. A later oublier removes
        // the refused file too.
        if (joueur.isEmpty()) {
            // Joueur absent : la copie reste sur disque, marquee refusee.
            attente.marquerRefuse(id);
            return;
        }
        IJoueurDouane present = joueur.get();
        NotesDouane notes = present.notes();
        // Les objets ne sont rendus que si le depart est encore dans les notes.
        if (notes.departs().stream().anyMatch(note -> note.idColis().equals(id))) {
            // The departure may already have left the notes. In that case nothing is given back a
            // second time.
            present.ecrireNotes(notes.renduAuJoueur(depart, reponse.phraseErreur()));
            present.sauvegarder();
            present.erreur(depart.nomDestination() + " n'a pas pris ton colis : "
                    + reponse.phraseErreur() + " Tes objets t'attendent ici : /douane.");
        }
        // Runs whether or not the objects were given back. It removes both the live and the
        // refused copy.
        attente.oublier(id);
    }

    /** Un refus de Myriade qu'un nouvel essai ne changera pas. */
    static boolean estDefinitif(ReponseApi<?> reponse) {
        int statut = reponse.statut();
        // Only these five statuses are final; everything else is retried.
        return statut == 400 || statut == 403 || statut == 404 || statut == 409 || statut == 422;
    }

    // Retrait

    /**
     * Remet les objets d'un colis au joueur, pour un retour comme pour
     * une livraison : Myriade reserve d'abord, puis les objets sont donnes
     * et la remise confirmee.
     */
    public void retirer(IJoueurDouane joueur, ColisDTO colis) {
        String id = colis.idColis();
        UUID uuid = joueur.uuid();

        if (colis.objets() == null) {
            // Sans objets, le colis ne se retire pas ici.
            joueur.erreur("Ce colis n'est pas a retirer ici.");
            return;
        }
        // Checked again after the reservation, since a remise can land in the notes meanwhile.
        if (joueur.notes().remises().contains(id)) {
            joueur.info("Ce colis t'a deja ete remis.");
            return;
        }
        // Only a first check; donner checks again because the inventory can change while Myriade
        // answers.
        if (!joueur.aLaPlacePour(colis.objets())) {
            // Pas de reservation sans la place pour recevoir le colis.
            joueur.erreur("Pas assez de place dans ton inventaire pour ce colis ("
                    + colis.cases() + " cases) : fais de la place, il t'attend.");
            return;
        }
        // Une seule operation a la fois par joueur.
        if (!operationsEnCours.add(uuid)) {
            joueur.erreur("Une operation de douane est deja en cours, attends sa fin.");
            return;
        }
        // The add above acts as the per-player lock. Every path through apresReservation removes
        // it.
        client.reserver(id).thenAccept(reponse -> planificateur.surLeFilPrincipal(() ->
                apresReservation(uuid, id, reponse)));
    }

    private void apresReservation(UUID uuid, String id, ReponseApi<ColisDTO> reponse) {
        Optional<IJoueurDouane> present = joueurs.apply(uuid);
        // The player left. The lock is released, and the reservation is freed only if one was
        // made.
        if (present.isEmpty()) {
            operationsEnCours.remove(uuid);
            // Personne a qui remettre : la reservation est relachee.
            if (reponse.estSucces()) {
                client.liberer(id);
            }
            return;
        }
        IJoueurDouane joueur = present.get();

        ColisDTO colis = reponse.corps();
        // A reservation that succeeds without objects is not freed here.
        if (!reponse.estSucces() || colis == null || colis.objets() == null) {
            operationsEnCours.remove(uuid);
            joueur.erreur(reponse.phraseErreur());
            return;
        }

        // A returned colis comes back to its own server, so the filter is not checked.
        if (!colis.estRetour()) {
            // Le filtre de ce serveur a pu changer depuis l'envoi : on le reverifie.
            FiltreDouane filtre = serveurLocal.reglages().douane();
            Optional<List<ObjetDeclare>> objets = joueur.decrire(colis.objets());
            Optional<String> refus = objets.isEmpty()
                    ? Optional.of("ses objets sont illisibles sur ce serveur")
                    : VerificationDouane.refusDuColis(filtre, objets.get());
            if (refus.isPresent()) {
                String origine = nomDuServeur(colis.idServeurOrigine());
                // The lock stays held until Myriade answers the refusal.
                client.refuser(id, refus.get()).thenAccept(refuse ->
                        planificateur.surLeFilPrincipal(() -> {
                            operationsEnCours.remove(uuid);
                            // The player is looked up again, since they may have left during the
                            // request.
                            joueurs.apply(uuid).ifPresent(j -> j.erreur(refuse.estSucces()
                                    ? "Ce serveur n'accepte plus ce colis (" + refus.get()
                                    + ") : il repart vers " + origine + ", ou tu pourras le retirer."
                                    : refuse.phraseErreur()));
                        }));
                return;
            }
        }

        if (joueur.notes().remises().contains(id)) {
            // Deja remis : rien a donner une seconde fois.
            operationsEnCours.remove(uuid);
            return;
        }
        // When donner returns false nothing was given and no notes change.
        if (!joueur.donner(colis.objets())) {
            // Pas de place : la reservation est relachee.
            operationsEnCours.remove(uuid);
            client.liberer(id);
            joueur.erreur("Pas assez de place dans ton inventaire : le colis t'attend toujours.");
            return;
        }

        // Garder l'id jusqu'a la confirmation : si elle n'aboutit pas, la
        // prochaine connexion la rejoue au lieu de remettre le colis deux fois.
        joueur.ecrireNotes(joueur.notes().avecRemise(id));
        joueur.sauvegarder();
        // The lock is released only after the remise is saved, so a new retrait sees it.
        operationsEnCours.remove(uuid);
        joueur.succes(colis.estRetour()
                ? "Colis retire : tes objets sont de retour."
                : "Colis de " + nomDuServeur(colis.idServeurOrigine()) + " retire : " + colis.cases() + " case(s) d'objets.");
        confirmer(uuid, id);
    }

    /**
     * Dit a Myriade que les objets sont dans l'inventaire. L'id reste dans
     * les notes tant que la confirmation n'a pas recu de reponse definitive.
     */
    private void confirmer(UUID uuid, String id) {
        client.confirmer(id).thenAccept(reponse -> planificateur.surLeFilPrincipal(() -> {
            // After success or a final refusal the id leaves the notes. After a passing error it
            // stays.
            if (!reponse.estSucces() && !estDefinitif(reponse)) {
                // Erreur passagere : l'id reste dans les notes, la prochaine
                // connexion relance la confirmation.
                journal.avertir("Douane : confirmation du colis " + id + " reportee ("
                        + reponse.descriptionErreur() + ").");
                return;
            }
            // Refus definitif : les objets sont deja donnes, on avertit un administrateur.
            if (!reponse.estSucces()) {
                journal.avertir("Douane : confirmation du colis " + id + " refusee ("
                        + reponse.descriptionErreur() + ") : un administrateur l'a debloque"
                        + " entre-temps, il peut exister en double.");
            }
            // If the player is offline the id stays and is confirmed again at the next connection.
            joueurs.apply(uuid).ifPresent(joueur ->
                    joueur.ecrireNotes(joueur.notes().sansRemise(id)));
        }));
    }

    /** Remet au joueur un colis qui lui a ete rendu, d'apres ses notes. */
    public void retirerRendu(IJoueurDouane joueur, String idColis) {
        NotesDouane notes = joueur.notes();
        Optional<NotesDouane.Rendu> rendu = notes.rendus().stream()
                .filter(note -> note.idColis().equals(idColis))
                .findFirst();
        if (rendu.isEmpty()) {
            joueur.erreur("Ce colis n'est plus la.");
            return;
        }
        // When there is no room, the rendu stays in the notes untouched.
        if (!joueur.donner(rendu.get().objets())) {
            joueur.erreur("Pas assez de place dans ton inventaire : le colis t'attend toujours.");
            return;
        }
        // Written from the notes read at the start, and only after donner succeeded.
        joueur.ecrireNotes(notes.sansRendu(idColis));
        joueur.sauvegarder();
        joueur.succes("Colis retire : tes objets sont de retour.");
    }

    /** Demande a Myriade de rappeler un colis ; le joueur est averti du resultat. */
    public void rappeler(IJoueurDouane joueur, String idColis) {
        UUID uuid = joueur.uuid();
        client.rappeler(idColis).thenAccept(reponse -> planificateur.surLeFilPrincipal(() ->
                joueurs.apply(uuid).ifPresent(present -> {
                    if (reponse.estSucces()) {
                        present.succes("Colis rappele : il t'attend ici, /douane pour le retirer.");
                    } else {
                        present.erreur(reponse.phraseErreur());
                    }
                })));
    }

    // A la connexion

    /**
     * A la connexion : relance les departs et les confirmations en attente,
     * relache les colis restes en remise et annonce les colis a retirer.
     */
    public void aLaConnexion(IJoueurDouane joueur) {
        UUID uuid = joueur.uuid();
        NotesDouane notes = joueur.notes();
        // Deposits already in progress are skipped by deposer.
        notes.departs().forEach(depart -> deposer(depart, true));
        // Une confirmation qui n'a pas abouti est rejouee a chaque connexion.
        notes.remises().forEach(id -> confirmer(uuid, id));
        client.colisDuJoueur(uuid.toString()).thenAccept(reponse ->
                planificateur.surLeFilPrincipal(() -> {
                    Optional<IJoueurDouane> present = joueurs.apply(uuid);
                    if (present.isEmpty() || !reponse.estSucces() || reponse.corps() == null) {
                        return;
                    }
                    IJoueurDouane j = present.get();
                    // Les colis deja remis sont ignores ; ceux restes en
                    // remise chez Myriade sont relaches.
                    List<String> remises = j.notes().remises();
                    // The remises are read when Myriade answers, so confirmations finished
                    // meanwhile are counted.
                    List<String> aLiberer = new ArrayList<>();
                    int enAttente = 0;
                    for (ColisDTO colis : reponse.corps().aRetirer()) {
                        if (remises.contains(colis.idColis())) {
                            continue;
                        }
                        // A colis still in remise but not in the notes was left by an interrupted
                        // retrait. It is released, and it still counts as waiting.
                        if (colis.estEnRemise()) {
                            aLiberer.add(colis.idColis());
                        }
                        enAttente++;
                    }
                    liberer(uuid, aLiberer);
                    // Local rendus count too. For example, 2 colis at Myriade plus 1 rendu gives
                    // "3 colis".
                    int total = enAttente + j.notes().rendus().size();
                    if (total > 0) {
                        j.info(total == 1
                                ? "Un colis t'attend ici : /douane pour le retirer."
                                : total + " colis t'attendent ici : /douane pour les retirer.");
                    }
                }));
    }

    /** Relache des colis reserves pour un joueur, sauf si une operation est deja en cours. */
    private void liberer(UUID uuid, List<String> ids) {
        // When an operation is in progress nothing is released; the next connection checks again.
        if (ids.isEmpty() || !operationsEnCours.add(uuid)) {
            return;
        }
        // whenComplete runs even if a release fails, so the lock is always removed once every
        // request ends.
        CompletableFuture.allOf(ids.stream()
                        .map(client::liberer)
                        .toArray(CompletableFuture[]::new))
                .whenComplete((fin, panne) -> operationsEnCours.remove(uuid));
    }

    /**
     * Destination translation, with FiltreDouane.FERMEE when no douane is given.
     */
    private DestinationDouane destination(DestinationDouaneDTO dto) {
        // Sans douane renseignee, elle se lit fermee.
        return new DestinationDouane(dto.idServeur(), dto.nom(), dto.accepte(), raison(dto.raison()),
                dto.douane() == null ? FiltreDouane.FERMEE : dto.douane().versModele(),
                // 0 = version inconnue.
                dto.versionDonnees() == null ? 0 : dto.versionDonnees());
    }

    /** Traduit un code de refus du data-service en phrase ; un code inconnu reste tel quel. */
    static String raison(String code) {
        // A null code gives a null raison.
        if (code == null) {
            return null;
        }
        return switch (code) {
            case "MEME_SERVEUR" -> "c'est ce serveur";
            case "AUCUN_RESEAU_COMMUN" -> "aucun reseau en commun";
            case "COMPTES_NON_VERIFIES_ORIGINE" -> "ce serveur-ci ne verifie pas les comptes : sa douane est fermee";
            case "DOUANE_FERMEE" -> "sa douane est fermee";
            case "ORIGINE_NON_ACCEPTEE" -> "il n'accepte pas les colis de ce serveur";
            case "COMPTES_NON_VERIFIES_DESTINATION" -> "il ne verifie pas les comptes : sa douane est fermee";
            case "VERSION_TROP_RECENTE" -> "il tourne sur une version plus ancienne de Minecraft";
            default -> code;
        };
    }
}
