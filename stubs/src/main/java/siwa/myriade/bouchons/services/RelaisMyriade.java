// Bouchon des services Myriade (data-service et service de transfert) : la part du service de transfert.
package siwa.myriade.bouchons.services;

import static siwa.myriade.bouchons.services.Json.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import siwa.myriade.bouchons.services.RegistreMyriade.Serveur;

/**
 * Le service de transfert en memoire : presence et annuaire tires des battements, skins, casiers d'arrivee,
 * courrier (files par serveur, accuses, durees de vie) et son flux SSE. Serialise par le routeur, sauf le flux.
 */
final class RelaisMyriade {

    static final String TYPE_RELIRE = "myriade.serveur.relire.v1";
    private static final Duration FRAICHEUR = Duration.ofSeconds(15);
    private static final long TTL_PAR_DEFAUT = 600;
    private static final long TTL_MAX = 7 * 24 * 3600;
    private static final int PAYLOAD_MAX = 1 << 20;
    private static final long VALIDITE_ORDRE = 60;
    private static final long KEEPALIVE_SECONDES = 15;
    private static final String FIN = "\0fin";

    private record Presence(JsonObject battement, Instant le) {
        String statut() {
            return texte(battement, "statut");
        }
    }

    private record Casier(JsonObject courrier, int source, int destination, Instant expire) {
    }

    private record Enveloppe(JsonObject dto, Instant expire) {
    }

    private final RegistreMyriade registre;
    private final Map<Integer, Presence> presences = new HashMap<>();
    private final Map<String, JsonObject> skins = new HashMap<>();
    private final Map<String, Casier> casiers = new HashMap<>();
    private final Map<Integer, LinkedHashMap<String, Enveloppe>> files = new HashMap<>();
    private final Map<Integer, Set<BlockingQueue<String>>> flux = new ConcurrentHashMap<>();

    RelaisMyriade(RegistreMyriade registre) {
        this.registre = registre;
    }

    private static void verifierSoi(int moi, int annonce, String champ) {
        if (moi != annonce) {
            throw invalide(champ + " (" + annonce + ") n'est pas le serveur authentifie (" + moi + ")");
        }
    }

    // Presence, annuaire, skins

    void battement(int moi, JsonObject b) {
        verifierSoi(moi, exigerEntier(b, "idServeur"), "idServeur");
        exiger(b, "statut");
        presences.put(moi, new Presence(b, Instant.now()));
        for (JsonObject j : joueurs(b)) {
            JsonElement skin = champ(j, "skin");
            if (skin != null && texte(skin.getAsJsonObject(), "valeur") != null) {
                String uuid = exiger(j, "uuid").toLowerCase(Locale.ROOT);
                skins.put(uuid, obj("uuidJoueur", uuid, "valeur", texte(skin.getAsJsonObject(), "valeur"),
                        "signature", texte(skin.getAsJsonObject(), "signature")));
            }
        }
    }

    void arret(int moi, int id) {
        verifierSoi(moi, id, "idServeur");
        presences.remove(id);
    }

    JsonObject skin(String uuid) {
        JsonObject s = skins.get(uuid.toLowerCase(Locale.ROOT));
        if (s == null) {
            throw erreur(404, "SkinIntrouvable", "Aucun skin connu pour " + uuid);
        }
        return s;
    }

    private static List<JsonObject> joueurs(JsonObject battement) {
        List<JsonObject> l = new ArrayList<>();
        JsonElement e = champ(battement, "joueurs");
        if (e != null) {
            e.getAsJsonArray().forEach(j -> l.add(j.getAsJsonObject()));
        }
        return l;
    }

    /** Le dernier battement s'il est frais et ne dit pas l'arret. */
    private Presence fraiche(int id) {
        Presence p = presences.get(id);
        boolean frais = p != null && Duration.between(p.le(), Instant.now()).compareTo(FRAICHEUR) < 0;
        return frais && !"ARRET".equals(p.statut()) ? p : null;
    }

    private boolean enLigne(int id) {
        Presence p = fraiche(id);
        return p != null && "EN_LIGNE".equals(p.statut());
    }

    private static List<JsonObject> visibles(Presence p) {
        return p == null ? List.of() : joueurs(p.battement()).stream().filter(j -> !vrai(j, "cache", false)).toList();
    }

    JsonObject annuaire(int id) {
        JsonArray reseaux = new JsonArray();
        for (int idReseau : registre.serveur(id).reseaux()) {
            JsonArray serveurs = new JsonArray();
            for (Serveur s : registre.membres(idReseau)) {
                Presence p = fraiche(s.id());
                Presence derniere = presences.get(s.id());
                List<JsonObject> joueurs = visibles(p);
                serveurs.add(obj("idServeur", s.id(), "nom", s.nom(), "statut", p == null ? "HORS_LIGNE" : p.statut(),
                        "nombreJoueurs", joueurs.size(),
                        "nombreJoueursMax", p == null ? 0 : entier(p.battement(), "nombreJoueursMax"),
                        "zaaps", tableau(registre.zaapsDe(s.id()).stream().map(z -> obj("idZaap", z.get("idZaap"),
                                "nom", z.get("nom"), "monde", z.get("monde"), "enMarche", z.get("enMarche"))).toList()),
                        "joueurs", tableau(joueurs.stream().map(j -> obj("uuid", j.get("uuid"), "pseudo", j.get("pseudo"),
                                "monde", j.get("monde"))).toList()),
                        "typesMonturesAcceptees", typesMontures(derniere)));
            }
            reseaux.add(obj("idReseau", idReseau, "nom", registre.reseaux.get(idReseau), "serveurs", serveurs));
        }
        return obj("genereLe", Instant.now().toString(), "idServeurDemandeur", id, "reseaux", reseaux);
    }

    // Transferts

    JsonObject demanderTransfert(int moi, JsonObject d) {
        verifierSoi(moi, exigerEntier(d, "idServeurSource"), "idServeurSource");
        String uuid = exiger(d, "uuidJoueur").toLowerCase(Locale.ROOT);
        long modes = List.of("idZaapFranchi", "idZaapDestination", "idServeurDestination", "pseudoJoueurCible").stream()
                .filter(m -> champ(d, m) != null).count();
        if (modes != 1) {
            throw invalide("une seule destination est attendue (idZaapFranchi, idZaapDestination, idServeurDestination ou pseudoJoueurCible)");
        }
        int destination;
        JsonObject arrivee;
        if (champ(d, "idZaapFranchi") != null) {
            JsonObject franchi = registre.zaap(exigerEntier(d, "idZaapFranchi"));
            if (exigerEntier(franchi, "idServeur") != moi) {
                throw erreur(403, "ServeurNeContientPasZaap", "Ce zaap n'est pas sur ce serveur");
            }
            if (!vrai(franchi, "enMarche", false)) {
                throw erreur(409, "ZaapEteint", "Le zaap " + texte(franchi, "nom") + " est eteint");
            }
            JsonElement vers = champ(franchi, "destination");
            if (vers == null) {
                throw erreur(404, "ZaapIntrouvable", "Le zaap " + texte(franchi, "nom") + " ne mene nulle part");
            }
            destination = exigerEntier(vers.getAsJsonObject(), "idServeur");
            int idZaap = exigerEntier(vers.getAsJsonObject(), "idZaap");
            arrivee = idZaap == RegistreMyriade.SERVEUR_SEUL ? obj("type", "SERVEUR") : arriveeAuZaap(idZaap);
        } else if (champ(d, "idZaapDestination") != null) {
            JsonObject zaap = registre.zaap(exigerEntier(d, "idZaapDestination"));
            destination = exigerEntier(zaap, "idServeur");
            arrivee = arriveeAuZaap(exigerEntier(zaap, "idZaap"));
        } else if (champ(d, "idServeurDestination") != null) {
            destination = registre.serveur(exigerEntier(d, "idServeurDestination")).id();
            arrivee = obj("type", "SERVEUR");
        } else {
            String pseudo = exiger(d, "pseudoJoueurCible");
            JsonObject cible = null;
            destination = 0;
            for (int id : registre.serveurs.keySet()) {
                for (JsonObject j : enLigne(id) ? visibles(fraiche(id)) : List.<JsonObject>of()) {
                    if (pseudo.equalsIgnoreCase(texte(j, "pseudo"))) {
                        cible = j;
                        destination = id;
                    }
                }
            }
            if (cible == null) {
                throw erreur(404, "JoueurIntrouvable", pseudo + " n'est connecte nulle part sur le reseau");
            }
            arrivee = obj("type", "JOUEUR", "uuidJoueurCible", texte(cible, "uuid"));
        }
        Serveur vers = registre.serveur(destination);
        if (destination == moi) {
            throw invalide("la destination est le serveur source");
        }
        if (!enLigne(destination)) {
            throw erreur(409, "ServeurHorsLigne", vers.nom() + " est hors ligne");
        }
        JsonElement accueil = champ(fraiche(destination).battement(), "accueil");
        if (accueil != null && "REFUSES".equals(texte(accueil.getAsJsonObject(), "verdict"))) {
            throw erreur(403, "ArriveesRefusees", vers.nom() + " refuse les arrivees");
        }
        JsonObject dto = registre.serveurDTO(destination);
        if (texte(dto, "ip") == null || texte(dto, "ip").isBlank()) {
            throw erreur(409, "ServeurSansAdresse", vers.nom() + " n'a pas d'adresse");
        }
        if (!registre.partagentUnReseau(moi, destination)) {
            throw erreur(403, "AucunReseauEnCommun", "Aucun reseau en commun avec " + vers.nom());
        }
        String idMessage = UUID.randomUUID().toString();
        casiers.values().removeIf(c -> c.expire().isBefore(Instant.now()));
        casiers.put(uuid, new Casier(obj("idMessage", idMessage, "uuidJoueur", uuid, "idServeurExpediteur", moi,
                "arrivee", arrivee), moi, destination, Instant.now().plusSeconds(VALIDITE_ORDRE)));
        return obj("idMessage", idMessage, "idServeurDestination", destination, "nomServeurDestination", vers.nom(),
                "ip", texte(dto, "ip"), "port", entier(dto, "port"), "portBedrock", entier(dto, "portBedrock"),
                "valableSecondes", VALIDITE_ORDRE, "typesMonturesAcceptees", typesMontures(fraiche(destination)));
    }

    private static JsonElement typesMontures(Presence p) {
        JsonElement types = p == null ? null : champ(p.battement(), "typesMonturesAcceptees");
        return types == null ? new JsonArray() : types;
    }

    private JsonObject arriveeAuZaap(int idZaap) {
        JsonObject zaap = registre.zaap(idZaap);
        if (!vrai(zaap, "enMarche", false)) {
            throw erreur(409, "ZaapInactif", "Le zaap " + texte(zaap, "nom") + " est eteint");
        }
        JsonElement point = champ(zaap, "pointArrivee");
        if (point == null) {
            throw erreur(404, "ZaapIntrouvable", "Le zaap " + texte(zaap, "nom") + " n'a pas de point d'arrivee");
        }
        JsonObject p = point.getAsJsonObject();
        return obj("type", "ZAAP", "monde", texte(zaap, "monde"), "x", p.get("x"), "y", p.get("y"), "z", p.get("z"),
                "idZaap", idZaap);
    }

    /** Le casier d'arrivee, servi au seul serveur de destination ; null = rien (204). */
    JsonObject reclamer(int moi, String uuidJoueur) {
        Casier c = casiers.get(uuidJoueur.toLowerCase(Locale.ROOT));
        if (c != null && c.expire().isBefore(Instant.now())) {
            casiers.remove(uuidJoueur.toLowerCase(Locale.ROOT));
            return null;
        }
        return c != null && c.destination() == moi ? c.courrier() : null;
    }

    void acquitter(int moi, String uuidJoueur) {
        Casier c = casiers.get(uuidJoueur.toLowerCase(Locale.ROOT));
        if (c != null && (c.source() == moi || c.destination() == moi)) {
            casiers.remove(uuidJoueur.toLowerCase(Locale.ROOT));
        }
    }

    // Courrier

    private LinkedHashMap<String, Enveloppe> file(int id) {
        LinkedHashMap<String, Enveloppe> f = files.computeIfAbsent(id, k -> new LinkedHashMap<>());
        f.values().removeIf(e -> e.expire().isBefore(Instant.now()));
        return f;
    }

    /** Met une copie dans la file du destinataire et le signale sur son flux ; faux si elle y attend deja. */
    private boolean deposer(int destinataire, String idMessage, String type, int expediteur, Integer idReseau,
                            Integer idCanal, JsonElement payload, Instant expire) {
        LinkedHashMap<String, Enveloppe> f = file(destinataire);
        boolean enDouble = f.values().stream().anyMatch(e -> idMessage.equals(texte(e.dto(), "idMessage"))
                && expediteur == exigerEntier(e.dto(), "idExpediteur"));
        if (enDouble) {
            return false;
        }
        String reference = UUID.randomUUID().toString();
        f.put(reference, new Enveloppe(obj("reference", reference, "idMessage", idMessage, "type", type,
                "idExpediteur", expediteur, "idReseau", idReseau, "idCanal", idCanal,
                "deposeeLe", Instant.now().toString(), "expireLe", expire.toString(),
                "payload", payload == null ? JsonNull.INSTANCE : payload), expire));
        flux.getOrDefault(destinataire, Set.of()).forEach(q -> q.offer("event:courrier\ndata:" + reference + "\n\n"));
        return true;
    }

    /** Le courrier du panel : relire reglages, zaaps et canaux. */
    void relire(int idServeur) {
        deposer(idServeur, "relire-" + UUID.randomUUID(), TYPE_RELIRE, 0, null, null, new JsonObject(),
                Instant.now().plusSeconds(TTL_PAR_DEFAUT));
    }

    private static Instant expiration(JsonObject d) {
        JsonElement ttl = champ(d, "ttlSecondes");
        long secondes = ttl == null ? TTL_PAR_DEFAUT : ttl.getAsLong();
        if (secondes <= 0) {
            throw invalide("ttlSecondes doit etre positif");
        }
        return Instant.now().plusSeconds(Math.min(secondes, TTL_MAX));
    }

    /** Depot direct, diffusion a un reseau ou message de canal, selon "vers". */
    JsonObject deposerCourrier(int moi, String vers, JsonObject d) {
        String idMessage = exiger(d, "idMessage");
        String type = exiger(d, "type");
        verifierSoi(moi, exigerEntier(d, "idExpediteur"), "idExpediteur");
        JsonElement payload = champ(d, "payload");
        if (payload != null && payload.toString().length() > PAYLOAD_MAX) {
            throw erreur(413, "CourrierTropVolumineux", "payload de plus de " + PAYLOAD_MAX + " caracteres");
        }
        Instant expire = expiration(d);
        List<Integer> destinataires = new ArrayList<>();
        Integer idReseau = null;
        Integer idCanal = null;
        switch (vers) {
            case "direct" -> {
                int dest = registre.serveur(exigerEntier(d, "idDestinataire")).id();
                if (dest != moi && !registre.partagentUnReseau(moi, dest)) {
                    throw erreur(403, "CourrierRefuse", "Aucun reseau en commun avec le serveur " + dest);
                }
                destinataires.add(dest);
            }
            case "diffusion" -> {
                idReseau = exigerEntier(d, "idReseau");
                registre.reseau(idReseau);
                if (!registre.serveur(moi).reseaux().contains(idReseau)) {
                    throw erreur(403, "CourrierRefuse", "Ce serveur n'est pas membre du reseau " + idReseau);
                }
                registre.membres(idReseau).forEach(s -> destinataires.add(s.id()));
            }
            default -> {
                idCanal = exigerEntier(d, "idCanal");
                JsonObject canal = registre.canal(idCanal);
                if (!registre.serveur(moi).reseaux().contains(exigerEntier(canal, "idReseau"))) {
                    throw erreur(403, "CourrierRefuse", "Ce serveur n'est pas membre du reseau du canal " + idCanal);
                }
                destinataires.addAll(registre.serveursDuCanal(canal));
            }
        }
        if (!vers.equals("direct")) {
            destinataires.removeIf(id -> id == moi);
        }
        boolean depose = false;
        for (int dest : destinataires) {
            depose |= deposer(dest, idMessage, type, moi, idReseau, idCanal, payload, expire);
        }
        return obj("idMessage", idMessage, "depose", depose, "serveursServis", destinataires.size(),
                "expireLe", expire.toString());
    }

    JsonArray relever(int moi, int id, int max) {
        verifierSoi(moi, id, "idServeur");
        return tableau(file(id).values().stream().limit(Math.clamp(max, 1, 500)).map(e -> e.dto().deepCopy()).toList());
    }

    void accuser(int moi, int id, JsonObject accuse) {
        verifierSoi(moi, id, "idServeur");
        JsonElement refs = champ(accuse, "references");
        if (refs != null) {
            LinkedHashMap<String, Enveloppe> f = file(id);
            refs.getAsJsonArray().forEach(r -> f.remove(r.getAsString()));
        }
    }

    /** Le flux SSE d'un serveur : event:connecte, event:courrier par enveloppe, un commentaire toutes les 15 s. */
    void diffuserFlux(HttpExchange echange, int id) throws IOException {
        BlockingQueue<String> lignes = new LinkedBlockingQueue<>();
        flux.computeIfAbsent(id, k -> ConcurrentHashMap.newKeySet()).add(lignes);
        echange.getResponseHeaders().set("Content-Type", "text/event-stream");
        echange.getResponseHeaders().set("Cache-Control", "no-cache");
        echange.sendResponseHeaders(200, 0);
        try (OutputStream sortie = echange.getResponseBody()) {
            String ligne = "event:connecte\ndata:\n\n";
            while (!FIN.equals(ligne)) {
                sortie.write(ligne.getBytes(StandardCharsets.UTF_8));
                sortie.flush();
                ligne = lignes.poll(KEEPALIVE_SECONDES, TimeUnit.SECONDS);
                if (ligne == null) {
                    ligne = ":keepalive\n\n";
                }
            }
        } catch (IOException | InterruptedException parti) {
            // Le serveur s'est deconnecte, ou le bouchon s'arrete.
        } finally {
            flux.get(id).remove(lignes);
        }
    }

    /** Termine tous les flux ouverts. */
    void fermerFlux() {
        flux.values().forEach(s -> s.forEach(q -> q.offer(FIN)));
    }
}
