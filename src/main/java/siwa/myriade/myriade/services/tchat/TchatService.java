package siwa.myriade.myriade.services.tchat;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.Server;
import org.bukkit.entity.Player;

import siwa.myriade.myriade.api.evenements.MessageCanalRecuEvent;
import siwa.myriade.myriade.dtos.transfert.courrier.MessageTchatDTO;
import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.canaux.ICanauxService;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;

/**
 * Le tchat entre serveurs.
 *
 * <p>Un message vise un {@link Canal} : il est ecrit par le courrier dans ce
 * canal. Les serveurs qui le recoivent l'affichent a ceux de leurs joueurs qui
 * ont le droit de le lire, selon le format du canal.
 */
public final class TchatService {

    /**
     * Type label sent with every message from transmettre.
     */
    public static final String TYPE = "myriade.tchat.v1";

    /**
     * Au-dela, un message est simplement tronque.
     */
    public static final int LONGUEUR_MAX = 256;

    /**
     * Duree de validite d'un envoi unique dans un canal.
     */
    private static final Duration VALIDITE_ENVOI_UNIQUE = Duration.ofSeconds(5);

    /**
     * Bound on dejaAffiches. An id older than the last 1024 seen is shown again if it arrives
     * again.
     */
    private static final int MESSAGES_RETENUS = 1024;

    private final int idServeur;

    private final ICanauxService canaux;
    private final ICourrierService courrier;
    private final IAnnuaireService annuaire;
    private final IServeurLocalService serveurLocal;
    private final Server serveur;
    private final IPlanificateur planificateur;
    private final IJournal journal;
    private final Clock horloge;

    private final Gson json = new Gson();

    /**
     * Le canal actif de chaque joueur.
     */
    private final Map<UUID, Integer> actifs = new ConcurrentHashMap<>();

    /**
     * Les canaux ignores de chaque joueur.
     */
    private final Map<UUID, Set<Integer>> masques = new ConcurrentHashMap<>();

    /**
     * Each player has at most one pending one-shot send, and preparing another replaces the
     * previous one.
     */
    private final Map<UUID, EnvoiUnique> envoisUniques = new ConcurrentHashMap<>();
    /**
     * Last send time per player and channel, keyed by cle(). Entries are only removed by oublier.
     */
    private final Map<String, Instant> derniersMessages = new ConcurrentHashMap<>();

    /**
     * Les identifiants de message deja affiches, pour ne pas afficher deux fois
     * le meme message.
     *
     * <p>Seuls les plus recents sont retenus : le plus ancien est oublie au-dela
     * de {@link #MESSAGES_RETENUS}.
     */
    private final Set<String> dejaAffiches = Collections.newSetFromMap(
            Collections.synchronizedMap(new LinkedHashMap<String, Boolean>() {

                // The map keeps insertion order, so the eldest entry is the id seen first. Adding
                // an id that is already present does not refresh it. At the 1025th distinct id,
                // the first one is dropped.
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> plusAncienne) {
                    return size() > MESSAGES_RETENUS;
                }
            }));

    /**
     * La prochaine ligne a ecrire dans un canal precis, sans changer le canal actif.
     */
    private record EnvoiUnique(int idCanal, String texte, Instant expireLe) {
    }

    public TchatService(
            int idServeur,
            ICanauxService canaux,
            ICourrierService courrier,
            IAnnuaireService annuaire,
            IServeurLocalService serveurLocal,
            Server serveur,
            IPlanificateur planificateur,
            IJournal journal,
            Clock horloge) {
        this.idServeur = idServeur;
        this.canaux = canaux;
        this.courrier = courrier;
        this.annuaire = annuaire;
        this.serveurLocal = serveurLocal;
        this.serveur = serveur;
        this.planificateur = planificateur;
        this.journal = journal;
        this.horloge = horloge;
    }

    // ------------------------------------------------------------------
    // Canal actif et visibilite
    // ------------------------------------------------------------------

    /**
     * Le canal actif du joueur, s'il existe encore.
     */
    public Optional<Canal> canalActif(Player joueur) {
        // Only the id is kept. A channel that no longer resolves gives empty here, while the stale
        // id stays in actifs.
        return Optional.ofNullable(actifs.get(joueur.getUniqueId())).flatMap(canaux::parId);
    }

    public void activer(Player joueur, Canal canal) {
        actifs.put(joueur.getUniqueId(), canal.id());
    }

    /**
     * Le joueur quitte le mode canal et retourne au tchat normal.
     */
    public void desactiver(Player joueur) {
        actifs.remove(joueur.getUniqueId());
    }

    /**
     * Prepare exactement une intervention de ce texte dans ce canal.
     */
    public void prochainMessageDans(Player joueur, Canal canal, String texte) {
        // Valid for five seconds from now. routeDu only honours it for exactly the same text.
        envoisUniques.put(joueur.getUniqueId(),
                new EnvoiUnique(canal.id(), texte, horloge.instant().plus(VALIDITE_ENVOI_UNIQUE)));
    }

    /**
     * Le canal qui doit recevoir le prochain message du joueur.
     *
     * <p>Un envoi unique prepare pour ce meme texte, encore valide, l'emporte une
     * seule fois sur le canal actif.
     */
    public Optional<Canal> routeDu(Player joueur, String texte) {
        EnvoiUnique unique = envoisUniques.get(joueur.getUniqueId());
        // remove(key, value) consumes the entry only if it is still this one, so two concurrent
        // calls cannot both use it. An expired or non-matching entry is left in place until it is
        // replaced or forgotten. Once consumed, a channel that no longer resolves yields empty,
        // not the active channel.
        if (unique != null && unique.texte().equals(texte)
                && horloge.instant().isBefore(unique.expireLe())
                && envoisUniques.remove(joueur.getUniqueId(), unique)) {
            return canaux.parId(unique.idCanal());
        }
        return canalActif(joueur);
    }

    /**
     * Pourquoi le joueur ne peut pas utiliser ce canal, ou rien s'il le peut.
     */
    public Optional<String> refusAcces(Player joueur, Canal canal) {
        // Write permission is checked before the world, so a player failing both gets the
        // permission message.
        if (!joueur.hasPermission(canal.permissionEcrire())) {
            return Optional.of(
                    "Tu n'as pas la permission d'ecrire dans " + canal.nomComplet() + ".");
        }
        if (!canal.entenduDans(joueur.getWorld().getName())) {
            return Optional.of("Le canal " + canal.nomComplet() + " ne s'entend pas dans ce monde.");
        }
        return Optional.empty();
    }

    /**
     * Pourquoi le joueur ne peut pas ecrire maintenant, ou rien.
     */
    public Optional<String> refusEcriture(Player joueur, Canal canal) {
        Optional<String> refus = refusAcces(joueur, canal);
        if (refus.isPresent()) {
            return refus;
        }
        Instant dernier = derniersMessages.get(cle(joueur.getUniqueId(), canal));
        // A delay of zero or less disables the cooldown.
        if (dernier != null && canal.delaiEntreMessagesSecondes() > 0) {
            Instant possible = dernier.plusSeconds(canal.delaiEntreMessagesSecondes());
            Instant maintenant = horloge.instant();
            if (maintenant.isBefore(possible)) {
                // The wait is shown in whole seconds, truncated, with a minimum of 1. Example:
                // delay 3 s, last message at 10.0 s, now 11.5 s; the 1.5 s left shows as 1 s. At
                // 12.9 s, the 0.1 s left truncates to 0 and is shown as 1 s.
                long reste = Math.max(1,
                        Duration.between(maintenant, possible).toSeconds());
                return Optional.of("Patiente encore " + reste + " s avant d'ecrire dans "
                        + canal.nomComplet() + ".");
            }
        }
        return Optional.empty();
    }

    public boolean estMasque(Player joueur, Canal canal) {
        return masques.getOrDefault(joueur.getUniqueId(), Set.of()).contains(canal.id());
    }

    public void masquer(Player joueur, Canal canal) {
        masques.computeIfAbsent(joueur.getUniqueId(), uuid -> ConcurrentHashMap.<Integer>newKeySet())
                .add(canal.id());
    }

    public void afficher(Player joueur, Canal canal) {
        Set<Integer> siens = masques.get(joueur.getUniqueId());
        if (siens != null) {
            siens.remove(canal.id());
        }
    }

    /**
     * Si le joueur voit ce canal, c'est-a-dire s'il a le droit de le lire
     * <i>ici</i> et qu'il ne l'a pas masque.
     */
    public boolean peutLire(Player joueur, Canal canal) {
        // Reading uses its own permission, distinct from writing. The world is the player's
        // current world at the time of the call.
        return joueur.hasPermission(canal.permissionLire())
                && canal.entenduDans(joueur.getWorld().getName())
                && !estMasque(joueur, canal);
    }

    /**
     * Les joueurs de ce serveur qui doivent voir passer un message du canal.
     */
    public Set<Player> lecteursIci(Canal canal) {
        Set<Player> lecteurs = new LinkedHashSet<>();
        // Insertion order follows the server's online-player order.
        for (Player joueur : serveur.getOnlinePlayers()) {
            if (peutLire(joueur, canal)) {
                lecteurs.add(joueur);
            }
        }
        return lecteurs;
    }

    /**
     * Tout oublier d'un joueur.
     */
    public void oublier(UUID joueur) {
        actifs.remove(joueur);
        masques.remove(joueur);
        envoisUniques.remove(joueur);
        // The trailing slash makes the prefix match the whole UUID. This scans every key in
        // derniersMessages.
        derniersMessages.keySet().removeIf(cle -> cle.startsWith(joueur + "/"));
    }

    private static String cle(UUID joueur, Canal canal) {
        return joueur + "/" + canal.id();
    }

    // ------------------------------------------------------------------
    // Le texte, une fois aplatie la presentation
    // ------------------------------------------------------------------

    /**
     * Le texte d'un message, debarrasse de sa mise en forme, tronque.
     */
    public static String texteDe(Component message) {
        String texte = PlainTextComponentSerializer.plainText().serialize(message).strip();
        // The text is stripped before truncating. Example: 300 characters left after trimming keep
        // only the first 256.
        return texte.length() > LONGUEUR_MAX ? texte.substring(0, LONGUEUR_MAX) : texte;
    }

    /**
     * Le rendu d'un message ecrit par un joueur de ce serveur.
     */
    public Component rendreIci(Canal canal, Player joueur, String texte) {
        return RenduCanal.rendre(
                canal, serveurLocal.nom(), joueur.getName(), joueur.getWorld().getName(), texte);
    }

    // ------------------------------------------------------------------
    // Emission
    // ------------------------------------------------------------------

    /**
     * Diffuse un message dans le canal, vers les autres serveurs.
     *
     * <p>Un echec est journalise et signale au joueur s'il est encore en ligne.
     */
    public void transmettre(Player joueur, Canal canal, String texte) {
        // The time is stamped before sending and whatever the outcome, so a failed send still
        // starts the cooldown.
        derniersMessages.put(cle(joueur.getUniqueId(), canal), horloge.instant());
        MessageTchatDTO message = new MessageTchatDTO(
                joueur.getUniqueId().toString(),
                joueur.getName(),
                joueur.getWorld().getName(),
                texte);

        courrier
                .ecrireDansUnCanal(
                        canal.id(), TYPE, json.toJsonTree(message), UUID.randomUUID().toString(), null)
                .thenAccept(
                        resultat -> {
                            // This callback may run off the main thread, so only the journal is
                            // used directly here.
                            journal.debug(CategorieDebug.TCHAT, () -> joueur.getName()
                                    + " ecrit dans " + canal.nomComplet()
                                    + " : "
                                    + (resultat.estSucces()
                                            ? "remis a "
                                                    + resultat.valeur()
                                                    + " autre(s) serveur(s)"
                                            : "non transmis")
                                    + ".");
                            if (!resultat.estSucces()) {
                                journal.avertir("Message du canal " + canal.nomComplet() + " non transmis : "
                                        + resultat.phrase());
                                // The player is messaged from the main thread, and may have left
                                // in the meantime.
                                planificateur.surLeFilPrincipal(
                                        () -> {
                                            if (joueur.isOnline()) {
                                                Messages.erreur(joueur, "Ton message n'a pas quitte ce serveur : "
                                                        + resultat.phrase());
                                            }
                                        });
                            }
                        });
    }

    // ------------------------------------------------------------------
    // Reception
    // ------------------------------------------------------------------

    /**
     * Affiche un message venu d'un autre serveur, dans l'un de ses canaux.
     *
     * <p>Un message sans canal, emis par ce serveur ou deja affiche est ignore.
     *
     * @return toujours {@code true}
     */
    public boolean recevoir(Enveloppe enveloppe) {
        // The id is recorded only after the channel and sender checks, but before the channel
        // lookup and parsing. A message dropped below for an unknown channel or an unreadable
        // payload is never retried under the same id.
        if (enveloppe.idCanal() == null
                || enveloppe.idExpediteur() == idServeur
                || !dejaAffiches.add(enveloppe.idMessage())) {
            return true;
        }

        Optional<Canal> canal = canaux.parId(enveloppe.idCanal());
        if (canal.isEmpty()) {
            journal.debug(CategorieDebug.TCHAT,
                    () -> "Message du canal " + enveloppe.idCanal()
                    + " ignore : il n'atteint pas ce serveur.");
            return true;
        }

        MessageTchatDTO message;
        try {
            message = json.fromJson(enveloppe.payload(), MessageTchatDTO.class);
        } catch (JsonParseException illisible) {
            journal.debug(CategorieDebug.TCHAT,
                    () -> "Message de canal illisible, ignore : " + illisible.getMessage());
            return true;
        }
        // monde may stay null; RenduCanal renders it as empty. An absent or malformed uuid becomes
        // null through uuid().
        if (message == null || message.texte() == null
                || message.texte().isBlank() || message.pseudo() == null) {
            return true;
        }

        // Le texte est borne ici aussi : l'expediteur a pu envoyer plus long.
        String texte = message.texte().strip();
        String texteBorne = texte.length() > LONGUEUR_MAX
                ? texte.substring(0, LONGUEUR_MAX)
                : texte;

        // Example: an unknown sender with id 7 is shown as serveur-7.
        String origine = annuaire
                .nomDuServeur(enveloppe.idExpediteur())
                .orElse("serveur-" + enveloppe.idExpediteur());

        // The channel was resolved on this thread. Recipients, the event and the sending all
        // happen on the main thread.
        planificateur.surLeFilPrincipal(
                () -> afficher(canal.get(), enveloppe.idExpediteur(), origine, message, texteBorne));
        return true;
    }

    private void afficher(
            Canal canal,
            int idOrigine,
            String origine,
            MessageTchatDTO message,
            String texte) {
        // Recipients are computed on the main thread, at display time.
        MessageCanalRecuEvent evenement = new MessageCanalRecuEvent(
                canal.id(),
                canal.nomComplet(),
                idOrigine,
                origine,
                uuid(message.uuid()),
                message.pseudo(),
                texte,
                lecteursIci(canal),
                RenduCanal.rendre(
                        canal, origine, message.pseudo(), message.monde(), texte));

        // Les autres plugins voient le message avant son affichage et peuvent l'annuler.
        serveur.getPluginManager().callEvent(evenement);
        if (evenement.isCancelled()) {
            journal.debug(CategorieDebug.TCHAT,
                    () -> "Message de " + message.pseudo() + " (" + origine + ") dans "
                    + canal.nomComplet() + " : annule par un autre plugin.");
            return;
        }

        journal.debug(CategorieDebug.TCHAT, () -> "Message de " + message.pseudo() + " ("
                + origine + ") dans " + canal.nomComplet()
                + " : affiche a " + evenement.destinataires().size() + " joueur(s).");

        // Recipients and rendering are read back from the event, so changes a listener makes to
        // them apply here.
        evenement.destinataires().forEach(joueur -> joueur.sendMessage(evenement.rendu()));
        // The console gets every message that is not cancelled, even when there is no recipient.
        serveur.getConsoleSender().sendMessage(evenement.rendu());
    }

    // ------------------------------------------------------------------
    // Divers
    // ------------------------------------------------------------------

    /**
     * Si ce serveur prend part au tchat du reseau.
     */
    public boolean participe() {
        return serveurLocal.reglages().tchatActif();
    }

    public Collection<Canal> canaux() {
        return canaux.canaux();
    }

    /**
     * A missing or malformed id becomes null instead of rejecting the message.
     */
    private static UUID uuid(String texte) {
        try {
            return texte == null ? null : UUID.fromString(texte);
        } catch (IllegalArgumentException invalide) {
            return null;
        }
    }
}
