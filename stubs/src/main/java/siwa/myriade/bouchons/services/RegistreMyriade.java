// Bouchon des services Myriade (data-service et service de transfert) : la part du data-service.
package siwa.myriade.bouchons.services;

import static siwa.myriade.bouchons.services.Json.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.IntConsumer;

/**
 * Le data-service en memoire : serveurs, reseaux et canaux lus du fichier JSON, zaaps, environnements
 * declares, adresses vues et colis de la douane. Les appels sont serialises par le routeur.
 */
final class RegistreMyriade {

    /** Destination "tout le serveur" d'un zaap (son spawn). */
    static final int SERVEUR_SEUL = -3;

    record Serveur(int id, String nom, String identifiant, String cle, boolean relie, List<Integer> reseaux,
                   JsonObject brut) {
        JsonObject filtreDouane() {
            JsonObject reglages = brut.getAsJsonObject("reglages");
            JsonElement douane = reglages == null ? null : champ(reglages, "douane");
            return douane == null ? null : douane.getAsJsonObject();
        }
    }

    record Environnement(boolean comptesVerifies, int versionDonnees, String proxy) {
    }

    final Map<Integer, Serveur> serveurs = new TreeMap<>();
    final Map<Integer, String> reseaux = new TreeMap<>();
    private final Map<Integer, JsonObject> canaux = new TreeMap<>();
    private final Map<Integer, JsonObject> zaaps = new TreeMap<>();
    private final Map<Integer, Environnement> environnements = new HashMap<>();
    private final Map<Integer, Set<String>> adressesVues = new HashMap<>();
    private final Map<String, JsonObject> colis = new LinkedHashMap<>();
    /** File myriade.serveur.relire.v1 pour un serveur : branche par le relais. */
    IntConsumer relire = id -> { };

    static RegistreMyriade lire(Path fichier) throws IOException {
        JsonObject racine = JsonParser.parseString(Files.readString(fichier, StandardCharsets.UTF_8)).getAsJsonObject();
        RegistreMyriade r = new RegistreMyriade();
        liste(racine, "reseaux").forEach(e -> r.reseaux.put(exigerEntier(e, "id"), exiger(e, "nom")));
        for (JsonObject s : liste(racine, "serveurs")) {
            String identifiant = exiger(s, "identifiant");
            if (!identifiant.matches("[0-9a-fA-F]{24}")) {
                throw new IllegalArgumentException("identifiant de " + texte(s, "nom") + " : 24 hexadecimaux attendus");
            }
            Serveur serveur = new Serveur(exigerEntier(s, "id"), exiger(s, "nom"), identifiant.toLowerCase(Locale.ROOT),
                    exiger(s, "cle"), vrai(s, "relie", true), entiers(s, "idReseauxAssocies"), s);
            if (r.serveurs.put(serveur.id(), serveur) != null) {
                throw new IllegalArgumentException("serveur " + serveur.id() + " en double");
            }
        }
        liste(racine, "canaux").forEach(c -> r.canaux.put(exigerEntier(c, "id"), c));
        for (JsonObject z : liste(racine, "zaaps")) {
            z.addProperty("enMarche", vrai(z, "enMarche", false));
            z.addProperty("particulesActivees", vrai(z, "particulesActivees", false));
            if (champ(z, "adresses") == null) {
                z.add("adresses", new JsonArray());
            }
            r.zaaps.put(exigerEntier(z, "idZaap"), z);
        }
        return r;
    }

    private static List<JsonObject> liste(JsonObject racine, String cle) {
        List<JsonObject> l = new ArrayList<>();
        JsonElement e = champ(racine, cle);
        if (e != null) {
            e.getAsJsonArray().forEach(x -> l.add(x.getAsJsonObject()));
        }
        return l;
    }

    // Serveurs et reseaux

    Serveur authentifier(String identifiant, String cle) {
        Serveur s = identifiant == null || cle == null ? null : serveurs.values().stream()
                .filter(x -> x.identifiant().equalsIgnoreCase(identifiant.trim()) && x.cle().equals(cle.trim()))
                .findFirst().orElse(null);
        if (s == null) {
            throw erreur(401, "NonAuthentifie", "Identifiant ou cle API inconnus");
        }
        if (!s.relie()) {
            throw erreur(403, "ServeurNonRelie", "Ce serveur n'est plus relie a Myriade");
        }
        return s;
    }

    Serveur serveur(int id) {
        Serveur s = serveurs.get(id);
        if (s == null) {
            throw erreur(404, "ServeurIntrouvable", "Serveur " + id + " inconnu");
        }
        return s;
    }

    List<Serveur> membres(int idReseau) {
        return serveurs.values().stream().filter(s -> s.reseaux().contains(idReseau)).toList();
    }

    boolean partagentUnReseau(int a, int b) {
        return serveur(a).reseaux().stream().anyMatch(serveur(b).reseaux()::contains);
    }

    JsonObject serveurDTO(int id) {
        Serveur s = serveur(id);
        JsonObject o = s.brut().deepCopy();
        o.remove("identifiant");
        o.remove("cle");
        o.remove("relie");
        if (champ(o, "ip") == null) {
            o.addProperty("ip", "127.0.0.1");
        }
        if (champ(o, "port") == null) {
            o.addProperty("port", 25565);
        }
        o.add("idZaapsPossedes", tableau(zaapsDe(id).stream().map(z -> z.get("idZaap")).toList()));
        o.add("idReseauxAssocies", arbre(s.reseaux()));
        if (champ(o, "uuidMinecraftAdmins") == null) {
            o.add("uuidMinecraftAdmins", new JsonArray());
        }
        return o;
    }

    JsonObject serveurParNom(String nom) {
        return serveurs.values().stream().filter(s -> s.nom().equalsIgnoreCase(nom.trim())).findFirst()
                .map(s -> serveurDTO(s.id()))
                .orElseThrow(() -> erreur(404, "ServeurIntrouvable", "Aucun serveur nomme " + nom));
    }

    JsonObject reseau(int id) {
        String nom = reseaux.get(id);
        if (nom == null) {
            throw erreur(404, "ReseauIntrouvable", "Reseau " + id + " inconnu");
        }
        return obj("id", id, "nom", nom);
    }

    void adresseVue(int moi, JsonObject corps) {
        adressesVues.computeIfAbsent(moi, k -> new LinkedHashSet<>()).add(exiger(corps, "adresse").toLowerCase(Locale.ROOT));
    }

    void environnement(int moi, JsonObject corps) {
        environnements.put(moi, new Environnement(vrai(corps, "comptesVerifies", false),
                exigerEntier(corps, "versionDonnees"), texte(corps, "proxy")));
    }

    // Canaux

    JsonObject canal(int id) {
        JsonObject c = canaux.get(id);
        if (c == null) {
            throw erreur(404, "CanalIntrouvable", "Canal " + id + " inconnu");
        }
        return c;
    }

    /** Les serveurs de la portee d'un canal. */
    List<Integer> serveursDuCanal(JsonObject canal) {
        JsonObject portee = champ(canal, "portee") == null ? new JsonObject() : canal.getAsJsonObject("portee");
        if (vrai(portee, "toutLeReseau", false)) {
            return membres(exigerEntier(canal, "idReseau")).stream().map(Serveur::id).toList();
        }
        List<Integer> ids = new ArrayList<>();
        JsonElement liste = champ(portee, "serveurs");
        if (liste != null) {
            liste.getAsJsonArray().forEach(s -> ids.add(exigerEntier(s.getAsJsonObject(), "idServeur")));
        }
        return ids;
    }

    JsonArray canauxDe(int id) {
        serveur(id);
        return tableau(canaux.values().stream().filter(c -> serveursDuCanal(c).contains(id)).toList());
    }

    // Zaaps

    List<JsonObject> zaapsDe(int idServeur) {
        return zaaps.values().stream().filter(z -> exigerEntier(z, "idServeur") == idServeur).toList();
    }

    JsonArray zaapsDTO(int idServeur) {
        serveur(idServeur);
        return tableau(zaapsDe(idServeur).stream().map(JsonObject::deepCopy).toList());
    }

    JsonObject zaap(int id) {
        JsonObject z = zaaps.get(id);
        if (z == null) {
            throw erreur(404, "ZaapIntrouvable", "Zaap " + id + " inconnu");
        }
        return z;
    }

    JsonObject zaapParNom(int idServeur, String nom) {
        serveur(idServeur);
        return zaapsDe(idServeur).stream().filter(z -> exiger(z, "nom").equalsIgnoreCase(nom.trim())).findFirst()
                .map(JsonObject::deepCopy)
                .orElseThrow(() -> erreur(404, "ZaapIntrouvable", "Aucun zaap nomme " + nom + " sur ce serveur"));
    }

    /** Un zaap du serveur appelant, seul a pouvoir le modifier. */
    private JsonObject zaapDe(int moi, int id) {
        JsonObject z = zaap(id);
        if (exigerEntier(z, "idServeur") != moi) {
            throw erreur(403, "ServeurNeContientPasZaap", "Le zaap " + id + " n'appartient pas a ce serveur");
        }
        return z;
    }

    JsonObject creerZaap(int moi, JsonObject c) {
        if (exigerEntier(c, "idServeur") != moi) {
            throw invalide("idServeur doit etre celui du serveur appelant");
        }
        int id = zaaps.keySet().stream().mapToInt(Integer::intValue).max().orElse(0) + 1;
        JsonObject z = obj("idZaap", id, "idServeur", moi, "nom", nomLibre(moi, exiger(c, "nom"), id),
                "monde", exiger(c, "monde"), "enMarche", vrai(c, "enMarche", false),
                "particulesActivees", vrai(c, "particulesActivees", false), "adresses", new JsonArray());
        if (champ(c, "destination") != null) {
            z.add("destination", destination(moi, id, c.get("destination")));
        }
        if (champ(c, "pointArrivee") != null) {
            z.add("pointArrivee", point(c.get("pointArrivee")));
        }
        if (champ(c, "zoneDeDetection") != null) {
            z.add("zoneDeDetection", zoneLibre(z, c.get("zoneDeDetection")));
        }
        zaaps.put(id, z);
        return change(z);
    }

    JsonObject modifierZaap(int moi, int id, JsonObject m) {
        JsonObject z = zaapDe(moi, id);
        if (champ(m, "nom") == null && champ(m, "enMarche") == null && champ(m, "particulesActivees") == null) {
            throw invalide("rien a modifier");
        }
        if (champ(m, "nom") != null) {
            z.addProperty("nom", nomLibre(moi, exiger(m, "nom"), id));
        }
        z.addProperty("enMarche", vrai(m, "enMarche", vrai(z, "enMarche", false)));
        z.addProperty("particulesActivees", vrai(m, "particulesActivees", vrai(z, "particulesActivees", false)));
        return change(z);
    }

    /** PATCH (valeur presente) ou DELETE (valeur nulle) de la destination, du point d'arrivee ou de la zone. */
    JsonObject partieDeZaap(int moi, int id, String partie, JsonElement valeur) {
        JsonObject z = zaapDe(moi, id);
        String cle = switch (partie) {
            case "destination" -> "destination";
            case "point-arrivee" -> "pointArrivee";
            default -> "zoneDeDetection";
        };
        if (valeur == null) {
            z.remove(cle);
        } else {
            z.add(cle, switch (cle) {
                case "destination" -> destination(moi, id, valeur);
                case "pointArrivee" -> point(valeur);
                default -> zoneLibre(z, valeur);
            });
        }
        return change(z);
    }

    JsonArray entrants(int id) {
        zaap(id);
        return tableau(zaaps.values().stream().filter(z -> menePar(z, id)).map(JsonObject::deepCopy).toList());
    }

    void supprimerZaap(int moi, int id) {
        zaapDe(moi, id);
        zaaps.remove(id);
        // Les zaaps qui y menaient ne menent plus nulle part.
        for (JsonObject z : zaaps.values()) {
            if (menePar(z, id)) {
                z.remove("destination");
                relire.accept(exigerEntier(z, "idServeur"));
            }
        }
        relire.accept(moi);
    }

    private static boolean menePar(JsonObject z, int id) {
        JsonElement d = champ(z, "destination");
        return d != null && exigerEntier(d.getAsJsonObject(), "idZaap") == id;
    }

    private JsonObject change(JsonObject z) {
        relire.accept(exigerEntier(z, "idServeur"));
        return z.deepCopy();
    }

    private String nomLibre(int moi, String nom, int idZaap) {
        boolean pris = zaapsDe(moi).stream()
                .anyMatch(z -> exigerEntier(z, "idZaap") != idZaap && exiger(z, "nom").equalsIgnoreCase(nom));
        if (pris) {
            throw erreur(409, "NomZaapDejaPris", "Un zaap porte deja le nom " + nom + " sur ce serveur");
        }
        return nom;
    }

    private JsonObject destination(int moi, int idZaap, JsonElement valeur) {
        JsonObject d = objet(valeur, "destination");
        int idServeur = exigerEntier(d, "idServeur");
        int cible = exigerEntier(d, "idZaap");
        serveur(idServeur);
        if (idServeur != moi && !partagentUnReseau(moi, idServeur)) {
            throw erreur(403, "AucunReseauEnCommun", "Aucun reseau en commun avec le serveur " + idServeur);
        }
        if (cible != SERVEUR_SEUL) {
            if (cible == idZaap) {
                throw invalide("un zaap ne peut mener a lui-meme");
            }
            if (exigerEntier(zaap(cible), "idServeur") != idServeur) {
                throw erreur(400, "ServeurNeContientPasZaap", "Le zaap " + cible + " n'est pas sur le serveur " + idServeur);
            }
        }
        return obj("idServeur", idServeur, "idZaap", cible);
    }

    private static JsonObject point(JsonElement valeur) {
        JsonObject p = objet(valeur, "point");
        return obj("x", exigerEntier(p, "x"), "y", exigerEntier(p, "y"), "z", exigerEntier(p, "z"));
    }

    /** Une zone valide qui ne chevauche aucune autre zone du meme serveur et du meme monde. */
    private JsonObject zoneLibre(JsonObject zaap, JsonElement valeur) {
        JsonObject zone = objet(valeur, "zoneDeDetection");
        JsonObject neuve = obj("premierPoint", point(champ(zone, "premierPoint")), "secondPoint", point(champ(zone, "secondPoint")));
        int id = exigerEntier(zaap, "idZaap");
        for (JsonObject autre : zaapsDe(exigerEntier(zaap, "idServeur"))) {
            if (exigerEntier(autre, "idZaap") != id && exiger(autre, "monde").equals(exiger(zaap, "monde"))
                    && champ(autre, "zoneDeDetection") != null && chevauchent(neuve, autre.getAsJsonObject("zoneDeDetection"))) {
                throw erreur(409, "ZonesDeDetectionChevauchantes", "La zone chevauche celle du zaap " + texte(autre, "nom"));
            }
        }
        return neuve;
    }

    private static boolean chevauchent(JsonObject a, JsonObject b) {
        for (String axe : List.of("x", "y", "z")) {
            int a1 = exigerEntier(a.getAsJsonObject("premierPoint"), axe), a2 = exigerEntier(a.getAsJsonObject("secondPoint"), axe);
            int b1 = exigerEntier(b.getAsJsonObject("premierPoint"), axe), b2 = exigerEntier(b.getAsJsonObject("secondPoint"), axe);
            if (Math.max(a1, a2) < Math.min(b1, b2) || Math.max(b1, b2) < Math.min(a1, a2)) {
                return false;
            }
        }
        return true;
    }

    // Douane

    /** La raison (code) pour laquelle la destination refuse les colis de l'origine, ou null. */
    private String refus(int origine, Integer versionOrigine, Serveur destination) {
        Environnement envOrigine = environnements.get(origine);
        Environnement envDestination = environnements.get(destination.id());
        JsonObject filtre = destination.filtreDouane();
        if (destination.id() == origine) {
            return "MEME_SERVEUR";
        }
        if (!partagentUnReseau(origine, destination.id())) {
            return "AUCUN_RESEAU_COMMUN";
        }
        if (envOrigine != null && !envOrigine.comptesVerifies()) {
            return "COMPTES_NON_VERIFIES_ORIGINE";
        }
        if (filtre == null || !vrai(filtre, "ouverte", false)) {
            return "DOUANE_FERMEE";
        }
        if (!vrai(filtre, "toutesLesOrigines", false) && !entiers(filtre, "origines").contains(origine)) {
            return "ORIGINE_NON_ACCEPTEE";
        }
        if (envDestination != null && !envDestination.comptesVerifies()) {
            return "COMPTES_NON_VERIFIES_DESTINATION";
        }
        if (versionOrigine != null && envDestination != null && versionOrigine > envDestination.versionDonnees()) {
            return "VERSION_TROP_RECENTE";
        }
        return null;
    }

    JsonArray destinationsDouane(int moi) {
        Environnement env = environnements.get(moi);
        Integer version = env == null ? null : env.versionDonnees();
        JsonArray liste = new JsonArray();
        for (Serveur s : serveurs.values()) {
            if (s.id() != moi && partagentUnReseau(moi, s.id())) {
                String raison = refus(moi, version, s);
                Environnement envDestination = environnements.get(s.id());
                liste.add(obj("idServeur", s.id(), "nom", s.nom(), "accepte", raison == null, "raison", raison,
                        "douane", s.filtreDouane(), "versionDonnees", envDestination == null ? null : envDestination.versionDonnees()));
            }
        }
        return liste;
    }

    JsonObject deposerColis(int moi, JsonObject d) {
        String idColis = exiger(d, "idColis");
        JsonObject deja = colis.get(idColis);
        if (deja != null) {
            // Un depot rejoue (meme idColis) rend le colis deja stocke.
            if (exigerEntier(deja, "idServeurOrigine") != moi) {
                throw invalide("idColis deja pris par un autre serveur");
            }
            return deja.deepCopy();
        }
        String uuid = exiger(d, "uuidJoueur").toLowerCase(Locale.ROOT);
        String objets = exiger(d, "objets");
        int cases = exigerEntier(d, "cases");
        int versionDonnees = exigerEntier(d, "versionDonnees");
        if (cases < 1) {
            throw invalide("cases doit etre positif");
        }
        Serveur destination = serveur(exigerEntier(d, "idServeurDestination"));
        String raison = refus(moi, versionDonnees, destination);
        if (raison != null) {
            throw switch (raison) {
                case "MEME_SERVEUR" -> invalide("la destination est ce serveur");
                case "AUCUN_RESEAU_COMMUN" -> erreur(403, "AucunReseauEnCommun", "Aucun reseau en commun avec " + destination.nom());
                default -> erreur(403, "DouaneFermee", "Douane de " + destination.nom() + " : " + raison);
            };
        }
        int casesMax = exigerEntier(destination.filtreDouane(), "casesMax");
        if (cases > casesMax) {
            throw erreur(422, "ColisTropGros", cases + " cases pour " + casesMax + " au plus");
        }
        JsonObject c = obj("idColis", idColis, "idServeurOrigine", moi, "idServeurDestination", destination.id(),
                "uuidJoueur", uuid, "pseudoJoueur", texte(d, "pseudoJoueur"), "versionDonnees", versionDonnees,
                "cases", cases, "sens", "ALLER", "etat", "DISPONIBLE", "idServeurRemise", destination.id(),
                "objets", objets, "creeLe", Instant.now().toString());
        colis.put(idColis, c);
        return c.deepCopy();
    }

    JsonObject colisDuJoueur(int moi, String uuidJoueur) {
        String uuid = uuidJoueur.toLowerCase(Locale.ROOT);
        JsonArray aRetirer = new JsonArray();
        JsonArray envoyes = new JsonArray();
        for (JsonObject c : colis.values()) {
            String etat = texte(c, "etat");
            if (!uuid.equals(texte(c, "uuidJoueur")) || "RETIRE".equals(etat)) {
                continue;
            }
            if (exigerEntier(c, "idServeurRemise") == moi && ("DISPONIBLE".equals(etat) || "EN_REMISE".equals(etat))) {
                aRetirer.add(c.deepCopy());
            }
            if (exigerEntier(c, "idServeurOrigine") == moi && "ALLER".equals(texte(c, "sens"))) {
                envoyes.add(c.deepCopy());
            }
        }
        return obj("aRetirer", aRetirer, "envoyes", envoyes);
    }

    /** reserver, confirmer, liberer, refuser ou rappeler un colis. */
    JsonObject passageColis(int moi, String idColis, String action, JsonObject corps) {
        JsonObject c = colis.get(idColis);
        if (c == null) {
            throw erreur(404, "ColisIntrouvable", "Colis " + idColis + " inconnu");
        }
        String etat = texte(c, "etat");
        boolean rappel = action.equals("rappeler");
        int responsable = exigerEntier(c, rappel ? "idServeurOrigine" : "idServeurRemise");
        if (responsable != moi) {
            throw erreur(404, "ColisIntrouvable", "Ce colis n'est pas a " + (rappel ? "rappeler" : "retirer") + " ici");
        }
        String attendu = switch (action) {
            case "reserver" -> "DISPONIBLE";
            case "confirmer" -> "RETIRE".equals(etat) ? "RETIRE" : "EN_REMISE";
            case "liberer" -> "DISPONIBLE".equals(etat) ? "DISPONIBLE" : "EN_REMISE";
            case "refuser" -> "DISPONIBLE".equals(etat) ? "DISPONIBLE" : "EN_REMISE";
            case "rappeler" -> "DISPONIBLE";
            default -> throw erreur(404, "RouteInconnue", "Action de colis inconnue : " + action);
        };
        boolean retour = "RETOUR".equals(texte(c, "sens"));
        if (!attendu.equals(etat) || (retour && (rappel || action.equals("refuser")))) {
            throw erreur(409, "EtatColisIncompatible", "Colis " + (retour ? "en retour, " : "") + etat);
        }
        switch (action) {
            case "reserver" -> c.addProperty("etat", "EN_REMISE");
            case "confirmer" -> c.addProperty("etat", "RETIRE");
            case "liberer" -> c.addProperty("etat", "DISPONIBLE");
            default -> {
                c.addProperty("sens", "RETOUR");
                c.addProperty("etat", "DISPONIBLE");
                c.addProperty("idServeurRemise", exigerEntier(c, "idServeurOrigine"));
                c.addProperty("motifRetour", rappel ? "RAPPELE" : "REFUSE");
                String detail = rappel ? null : texte(corps, "detail");
                if (detail != null) {
                    c.addProperty("detailRetour", detail);
                }
            }
        }
        return c.deepCopy();
    }
}
