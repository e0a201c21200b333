/*
 * Assembles a status report of the plugin as a list of LigneEtat, each marked either ok or to
 * verify, by querying the injected services afresh on every call; nothing is cached between calls.
 * lignes() always produces the same fixed sequence of headings: server, authentication,
 * data-service, transfer service, network, incoming transfers, zaap count, mail, chat, tab,
 * mounts, Bedrock, then any extra lines, integrations and debug. detailDesZaaps() is a separate
 * per-zaap listing that the main report only summarises as a count. Private helpers resolve
 * destination ids into names, shorten long name lists and turn instants into elapsed text.
 */
package siwa.myriade.myriade.services.etat;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import siwa.myriade.myriade.configuration.ConfigurationMontures;
import siwa.myriade.myriade.configuration.ConfigurationMyriade;
import siwa.myriade.myriade.modeles.accueil.EtatAccueil;
import siwa.myriade.myriade.modeles.serveurs.Serveur;
import siwa.myriade.myriade.modeles.zaaps.Destination;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.services.accueil.IAccueilService;
import siwa.myriade.myriade.services.annuaire.IAnnuaireService;
import siwa.myriade.myriade.services.canaux.ICanauxService;
import siwa.myriade.myriade.services.courrier.ICourrierService;
import siwa.myriade.myriade.services.courrier.IFluxCourrierService;
import siwa.myriade.myriade.services.montures.IExpeditionMonturesService;
import siwa.myriade.myriade.services.montures.IReceptionMonturesService;
import siwa.myriade.myriade.services.presence.IPresenceService;
import siwa.myriade.myriade.services.serveur.IServeurLocalService;
import siwa.myriade.myriade.services.transport.bedrock.IPasserelleBedrock;
import siwa.myriade.myriade.services.zaaps.IZaapsService;

/**
 * Le bilan de ce que le plugin voit et tient, assemble a chaque appel a partir des services
 * (serveur, authentification, data-service, transfert, reseau, accueil, zaaps, courrier, tchat,
 * tab, montures, Bedrock, integrations, debug).
 */
public final class EtatDuPlugin {

    /** Rubrique des lignes tirees des zaaps. */
    public static final String RUBRIQUE_ZAAPS = "Zaaps de ce serveur";

    /** Au-dela, on abrege la liste des noms par "et N autres". */
    private static final int NOMS_MAXIMUM = 12;

    private final ConfigurationMyriade configuration;
    private final IServeurLocalService serveurLocal;
    private final IPresenceService presence;
    private final IAnnuaireService annuaire;
    private final IZaapsService zaaps;
    private final IFluxCourrierService flux;
    private final ICourrierService courrier;
    private final IPasserelleBedrock bedrock;
    /**
     * A supplier rather than a value, so each report reads the current mount settings.
     */
    private final Supplier<ConfigurationMontures> montures;
    private final IExpeditionMonturesService expedition;
    private final IReceptionMonturesService reception;
    private final ICanauxService canaux;
    private final IAccueilService accueil;
    /**
     * Ready-made text whose prefix alone decides whether the authentication line is flagged.
     */
    private final Supplier<String> authentification;
    private final BooleanSupplier placeholders;
    /**
     * Active debug categories; an empty set means debug is off.
     */
    private final Set<CategorieDebug> debug;
    /**
     * The only source of "now" used by ilYA to compute elapsed times.
     */
    private final Clock horloge;
    /**
     * Extra lines; each supplier is called once per report and its line is placed after Bedrock
     * and before Integrations.
     */
    private final List<Supplier<LigneEtat>> complements;

    public EtatDuPlugin(ConfigurationMyriade configuration, IServeurLocalService serveurLocal,
                        IPresenceService presence, IAnnuaireService annuaire, IZaapsService zaaps,
                        IFluxCourrierService flux, ICourrierService courrier, IPasserelleBedrock bedrock,
                        Supplier<ConfigurationMontures> montures, IExpeditionMonturesService expedition,
                        IReceptionMonturesService reception, ICanauxService canaux,
                        IAccueilService accueil, Supplier<String> authentification,
                        BooleanSupplier placeholders, Set<CategorieDebug> debug, Clock horloge,
                        List<Supplier<LigneEtat>> complements) {
        // List.copyOf takes an immutable snapshot, so later changes to the caller's list do not
        // affect reports; it throws NullPointerException on a null list or null element.
        this.complements = List.copyOf(complements);
        this.configuration = configuration;
        this.serveurLocal = serveurLocal;
        this.presence = presence;
        this.annuaire = annuaire;
        this.zaaps = zaaps;
        this.flux = flux;
        this.courrier = courrier;
        this.bedrock = bedrock;
        this.montures = montures;
        this.expedition = expedition;
        this.reception = reception;
        this.canaux = canaux;
        this.accueil = accueil;
        this.authentification = authentification;
        this.placeholders = placeholders;
        this.debug = debug;
        this.horloge = horloge;
    }

    /** Le bilan complet, une ligne par rubrique. */
    public List<LigneEtat> lignes() {
        List<LigneEtat> lignes = new ArrayList<>();
        // Read once and reused for the Serveur, Data-service and Bedrock lines so the three agree
        // within one report.
        Optional<Serveur> serveur = serveurLocal.serveur();

        // Without a server record, only the local id is known, so the line falls back to a
        // to-verify note.
        lignes.add(serveur
                .map(connu -> LigneEtat.ok("Serveur", connu.nom() + " (id " + connu.id()
                        + "), adresse " + adresse(connu)
                        + (connu.accueilleBedrock() ? ", Bedrock " + connu.portBedrock() : "")
                        + ", " + connu.administrateurs().size() + " administrateur(s) nomme(s) dans le panel"))
                .orElseGet(() -> LigneEtat.aVerifier("Serveur", "id " + serveurLocal.idServeur()
                        + ", fiche jamais lue dans le data-service")));

        // Only the texts starting with "CLE REFUSEE" or "aucune cle" are flagged; any other text
        // is reported as ok.
        String auth = authentification.get();
        lignes.add(auth.startsWith("CLE REFUSEE") || auth.startsWith("aucune cle")
                ? LigneEtat.aVerifier("Authentification", auth)
                : LigneEtat.ok("Authentification", auth));

        // Reaching the data-service is judged solely by whether the local server record was
        // obtained; no separate check is made here.
        lignes.add(serveur.isPresent()
                ? LigneEtat.ok("Data-service", "joint (" + configuration.urlDataService() + ")")
                : LigneEtat.aVerifier("Data-service", "jamais joint (" + configuration.urlDataService()
                        + ") : verifier l'URL, la cle, et que le service tourne"));

        Optional<Instant> battement = presence.dernierBattementReussi();
        // The presence status is printed in both branches; only the presence of a successful
        // heartbeat decides the flag.
        lignes.add(battement.isPresent()
                ? LigneEtat.ok("Service de transfert", "joint (" + configuration.urlServiceTransfert()
                        + "), presence " + presence.statut()
                        + ", dernier battement " + ilYA(battement.get()))
                : LigneEtat.aVerifier("Service de transfert", "aucun battement accepte ("
                        + configuration.urlServiceTransfert() + "), presence " + presence.statut()));

        lignes.add(ligneReseau());

        lignes.add(ligneAccueil());

        lignes.add(ligneZaaps());

        // Always ok; mail types are sorted so the list reads the same from one report to the next.
        lignes.add(LigneEtat.ok("Courrier", "flux " + (flux.estConnecte() ? "connecte" : "deconnecte")
                + ", dernier relevage complet " + courrier.dernierRelevageComplet()
                        .map(this::ilYA).orElse("jamais")
                + ", types lus : " + (courrier.typesInscrits().isEmpty() ? "aucun"
                        : String.join(", ", courrier.typesInscrits().stream().sorted().toList()))));

        // Checked in order: chat disabled for this server, then no channel reaching it, otherwise
        // the channel count with names shortened by resumer.
        lignes.add(!serveurLocal.reglages().tchatActif()
                ? LigneEtat.ok("Tchat", "ce serveur est retire des canaux (regle dans le panel)")
                : canaux.canaux().isEmpty()
                ? LigneEtat.ok("Tchat", "aucun canal n'atteint ce serveur")
                : LigneEtat.ok("Tchat", canaux.canaux().size() + " canal(aux) : "
                        + resumer(canaux.canaux().stream().map(canal -> canal.nomComplet()).toList())));

        lignes.add(ligneTab());

        // Settings read once so the send and receive parts come from the same snapshot.
        ConfigurationMontures reglages = montures.get();
        lignes.add(LigneEtat.ok("Montures",
                "envoi " + (reglages.envoyer() ? reglages.typesEnvoyes().motifs() : "desactive")
                        + ", reception " + (reglages.recevoir() ? reglages.typesRecus().motifs() : "desactivee")
                        + ", " + expedition.enConsigne().size() + " en consigne"
                        + ", " + reception.nombreEnAttente() + " attendant leur cavalier"
                        + " (regle dans le panel)"));

        // Always ok; the Bedrock port suffix is added only when the server record is known.
        lignes.add(LigneEtat.ok("Bedrock", (bedrock.estDisponible()
                ? "transferts par " + bedrock.nom()
                : "ni Geyser ni Floodgate : seuls les joueurs Java voyagent")
                + serveur.map(connu -> connu.accueilleBedrock()
                        ? ", port Bedrock " + connu.portBedrock()
                        : ", aucun port Bedrock declare dans le panel").orElse("")));

        // Complements keep the order of the list given to the constructor.
        complements.forEach(complement -> lignes.add(complement.get()));

        lignes.add(LigneEtat.ok("Integrations", placeholders.getAsBoolean()
                ? "PlaceholderAPI (%myriade_serveur%, %myriade_canal%, %myriade_joueurs_reseau%)"
                : "aucune (PlaceholderAPI absent)"));

        // Categories are sorted before their keys are joined, so the order does not depend on the
        // set's iteration order.
        lignes.add(debug.isEmpty()
                ? LigneEtat.ok("Debug", "desactive (debug: true dans config.yml pour tout voir)")
                : LigneEtat.ok("Debug", "ACTIF — " + String.join(", ",
                        debug.stream().sorted().map(CategorieDebug::cle).toList())));
        return lignes;
    }

    /**
     * Le detail des zaaps proprement dits, une ligne par zaap. Hors de {@link #lignes()}, qui
     * n'en donne que le compte.
     */
    public List<LigneEtat> detailDesZaaps() {
        List<LigneEtat> lignes = new ArrayList<>();
        // One line per zaap, in the order returned by the zaap service.
        for (Zaap zaap : zaaps.zaaps()) {
            // Un zaap n'est "franchissable" que s'il MENE quelque part : allume, dote de sa zone,
            // mais sans destination il ne s'actionnera jamais, alors ne disons pas "franchissable".
            String etat = zaap.estFranchissable() ? "franchissable"
                    : !zaap.enMarche() ? "eteint"
                    : zaap.zone() == null ? "allume mais SANS ZONE, ne se franchit pas"
                    : "allume mais SANS DESTINATION, ne se franchit pas";
            // Des adresses sans point d'arrivee ne posent personne : a verifier.
            boolean adressesSansArrivee = !zaap.adresses().isEmpty() && zaap.pointArrivee() == null;
            // A zaap that is switched on but cannot be crossed, or that has addresses but no
            // arrival point, is flagged; a zaap that is switched off with no addresses stays ok.
            boolean incoherent = (zaap.enMarche() && !zaap.estFranchissable()) || adressesSansArrivee;
            String texte = zaap.nom() + " : " + etat
                    + ", " + destination(zaap.destination())
                    + ", monde " + zaap.monde()
                    + (zaap.pointArrivee() == null ? ", arrivee au spawn" : "")
                    + (zaap.particulesActivees() ? "" : ", particules masquees")
                    + (zaap.adresses().isEmpty() ? "" : ", adresses "
                            + String.join(", ", zaap.adresses()))
                    + (adressesSansArrivee
                            ? " — SANS POINT D'ARRIVEE, ces adresses ne posent personne" : "");
            // The two leading spaces in the heading are part of the rubrique text itself.
            lignes.add(incoherent ? LigneEtat.aVerifier("  zaap", texte) : LigneEtat.ok("  zaap", texte));
        }
        return lignes;
    }

    /** L'etat du reseau, d'apres l'annuaire recu. */
    private LigneEtat ligneReseau() {
        // Checks go from least to most informed: directory not yet received, then no network, then
        // the full summary.
        if (!annuaire.estRenseigne()) {
            return LigneEtat.aVerifier("Reseau", "annuaire pas encore recu du service de transfert");
        }
        List<String> reseaux = annuaire.nomsDesReseaux();
        if (reseaux.isEmpty()) {
            return LigneEtat.aVerifier("Reseau", "ce serveur n'appartient a aucun reseau : rattacher"
                    + " le serveur a un reseau dans le panel");
        }
        List<String> joignables = annuaire.nomsDesServeursJoignables();
        // Having no joinable server is still reported as ok, since belonging to a network is what
        // matters here.
        String serveurs = joignables.isEmpty()
                ? "aucun serveur joignable pour l'instant"
                : joignables.size() + " serveur(s) joignable(s) : " + resumer(joignables);
        return LigneEtat.ok("Reseau", resumer(reseaux) + " — " + serveurs
                + " — " + annuaire.pseudosDesJoueurs().size() + " joueur(s) connecte(s)");
    }

    /**
     * Les transferts entrants, d'apres l'etat d'accueil (cf. {@link IAccueilService}).
     */
    private LigneEtat ligneAccueil() {
        EtatAccueil etat = accueil.etat();
        // Prefix naming the proxy in front of this server, or "en direct" when there is none.
        String devant = accueil.proxy().map(nom -> "derriere " + nom).orElse("en direct") + " — ";
        // Switch expression over the verdict: ACCEPTES and EN_ATTENTE give ok lines, REFUSES and
        // INCERTAIN give to-verify lines.
        return switch (etat.verdict()) {
            case ACCEPTES -> LigneEtat.ok("Transferts entrants", devant + "acceptes : " + etat.explication());
            case REFUSES -> LigneEtat.aVerifier("Transferts entrants", devant + "REFUSES : " + etat.explication());
            case INCERTAIN -> LigneEtat.aVerifier("Transferts entrants", devant + "non verifies : " + etat.explication());
            case EN_ATTENTE -> LigneEtat.ok("Transferts entrants", devant + "verification en attente : "
                    + etat.explication());
        };
    }

    /**
     * Le compte des zaaps de ce serveur, avec une alerte si un zaap allume ne peut rien faire
     * (sans zone ou sans destination).
     */
    private LigneEtat ligneZaaps() {
        List<Zaap> tous = zaaps.zaaps();
        if (tous.isEmpty()) {
            return LigneEtat.ok(RUBRIQUE_ZAAPS, "0 (/myriade zaap creer <nom> pour commencer)");
        }
        // Three separate passes over the same list; bancals counts zaaps that are on but not
        // crossable, and unlike detailDesZaaps it does not look at addresses.
        long allumes = tous.stream().filter(Zaap::enMarche).count();
        long franchissables = tous.stream().filter(Zaap::estFranchissable).count();
        long bancals = tous.stream()
                .filter(zaap -> zaap.enMarche() && !zaap.estFranchissable())
                .count();
        String texte = tous.size() + " (" + allumes + " allume(s), "
                + franchissables + " franchissable(s))";
        // With 5 zaaps, 4 of them on and 3 crossable, the text is "5 (4 allume(s), 3
        // franchissable(s))"; when bancals is above zero the count is appended and the line is
        // flagged.
        return bancals == 0
                ? LigneEtat.ok(RUBRIQUE_ZAAPS, texte)
                : LigneEtat.aVerifier(RUBRIQUE_ZAAPS,
                        texte + " — " + bancals + " allume(s) sans zone ou sans destination");
    }

    /** Destination lisible, les ids traduits en noms quand l'annuaire les connait. */
    private String destination(Destination destination) {
        // A null destination is reported in words instead of being resolved.
        if (destination == null) {
            return "ne mene nulle part";
        }
        // The local server's own name comes from serveurLocal; a remote one comes from the
        // directory, falling back to "serveur #id" when it is unknown.
        String serveur = serveurLocal.estLocal(destination.idServeur())
                ? serveurLocal.nom()
                : annuaire.nomDuServeur(destination.idServeur())
                        .orElse("serveur #" + destination.idServeur());
        // A server-only destination has no zaap part to name.
        if (destination.estServeurSeul()) {
            return "mene a " + serveur;
        }
        // A local target zaap is looked up in the zaap service, a remote one in the directory;
        // both fall back to "zaap #id".
        String zaap = serveurLocal.estLocal(destination.idServeur())
                ? zaaps.parId(destination.idZaap()).map(Zaap::nom).orElse("zaap #" + destination.idZaap())
                : annuaire.nomDuZaap(destination.idZaap()).orElse("zaap #" + destination.idZaap());
        return "mene a " + serveur + " / " + zaap;
    }

    /** L'adresse de connexion, ou "non declaree" si le serveur n'a pas d'IP renseignee. */
    private static String adresse(Serveur serveur) {
        // A null or blank IP gives "non declaree"; a null port falls back to 25565, the default
        // Minecraft port, so an IP with no port shows as ip:25565.
        return serveur.ip() == null || serveur.ip().isBlank()
                ? "non declaree"
                : serveur.ip() + ":" + (serveur.port() == null ? 25565 : serveur.port());
    }

    /**
     * Shortens long name lists: with 15 names, the first 12 are joined and " et 3 autre(s)" is
     * appended; 12 or fewer are joined in full.
     */
    private static String resumer(List<String> noms) {
        if (noms.size() <= NOMS_MAXIMUM) {
            return String.join(", ", noms);
        }
        return String.join(", ", noms.subList(0, NOMS_MAXIMUM))
                + " et " + (noms.size() - NOMS_MAXIMUM) + " autre(s)";
    }

    /** Le temps passe, dit comme un humain le lirait. */
    private String ilYA(Instant instant) {
        // Negative durations, where the instant is later than the clock, are clamped to 0.
        long secondes = Math.max(0, Duration.between(instant, horloge.instant()).toSeconds());
        // Below 120 seconds the count is given in seconds, otherwise in whole minutes using
        // integer division: 90 gives "il y a 90 s" and 150 gives "il y a 2 min".
        return secondes < 120 ? "il y a " + secondes + " s" : "il y a " + secondes / 60 + " min";
    }

    /** Ce que montre le tab de ce serveur, et sa limite derriere un proxy. */
    private LigneEtat ligneTab() {
        // No network set to show means the tab lists only this server's players.
        Optional<Integer> reseau = serveurLocal.reglages().reseauMontre();
        if (reseau.isEmpty()) {
            return LigneEtat.ok("Tab", "seulement les joueurs de ce serveur (regle dans le panel)");
        }
        // A network id requested by the panel but missing from the directory is flagged, because
        // this server may not belong to that network.
        Optional<String> nom = annuaire.nomDuReseau(reseau.get());
        if (nom.isEmpty()) {
            return LigneEtat.aVerifier("Tab",
                    "le panel demande le reseau " + reseau.get() + ", absent de l'annuaire : ce"
                            + " serveur en est-il membre ?");
        }
        String detail = "reseau " + nom.get() + ", "
                + annuaire.joueursAilleursDansLeReseau(reseau.get()).size()
                + " joueur(s) sur ses autres serveurs (regle dans le panel)";
        // Behind a proxy, the line adds a note that the multiplayer menu shows the player count
        // only if the proxy passes on the server's own count.
        return accueil.proxy()
                .map(proxy -> LigneEtat.ok("Tab", detail + ". Derriere " + proxy
                        + " : le menu multijoueur ne montre ce nombre que si le proxy"
                        + " transmet celui du serveur (velocity.toml, [ping-passthrough]"
                        + " players = true)"))
                .orElseGet(() -> LigneEtat.ok("Tab", detail));
    }
}
