// Bouchon des services Myriade (data-service et service de transfert) : serveur HTTP, authentification et routes.
package siwa.myriade.bouchons.services;

import static siwa.myriade.bouchons.services.Json.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Les deux services Myriade bouchonnes dans un seul processus, sur 127.0.0.1 : le data-service et le service
 * de transfert (leurs chemins ne se recouvrent pas). Etat en memoire, seme par un fichier JSON de reseau.
 */
public final class ServicesMyriadeBouchon {

    /** Le port par defaut, celui que nomme aussi le build du plugin (services.port). */
    public static final int PORT_PAR_DEFAUT = 8089;

    private final HttpServer http;
    private final ExecutorService executeur;
    private final RegistreMyriade registre;
    private final RelaisMyriade relais;
    /** Services tombes : toute requete recoit 503, comme une panne passagere. */
    private volatile boolean enPanne;

    private ServicesMyriadeBouchon(HttpServer http, ExecutorService executeur, RegistreMyriade registre) {
        this.http = http;
        this.executeur = executeur;
        this.registre = registre;
        this.relais = new RelaisMyriade(registre);
        registre.relire = relais::relire;
    }

    /** Demarre les services sur le port donne (0 = un port libre), avec l'etat lu dans le fichier. */
    public static ServicesMyriadeBouchon demarrer(int port, Path fichier) throws IOException {
        RegistreMyriade registre = RegistreMyriade.lire(fichier);
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        ExecutorService executeur = Executors.newVirtualThreadPerTaskExecutor();
        ServicesMyriadeBouchon services = new ServicesMyriadeBouchon(http, executeur, registre);
        http.createContext("/", services::traiter);
        http.setExecutor(executeur);
        http.start();
        return services;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** Remplace la cle API d'un serveur, comme un renouvellement dans le panel. */
    public void changerCle(int idServeur, String cle) {
        registre.serveurs.computeIfPresent(idServeur, (id, s) ->
                new RegistreMyriade.Serveur(id, s.nom(), s.identifiant(), cle, s.relie(), s.reseaux(), s.brut()));
    }

    /** Coupe l'acces d'un serveur, comme dans le panel : sa cle reste valide mais n'ouvre plus rien. */
    public void delier(int idServeur) {
        registre.serveurs.computeIfPresent(idServeur, (id, s) ->
                new RegistreMyriade.Serveur(id, s.nom(), s.identifiant(), s.cle(), false, s.reseaux(), s.brut()));
    }

    public void arreter() {
        // Les flux ouverts finissent proprement : le plugin se reconnecte aussitot a un autre bouchon.
        relais.fermerFlux();
        http.stop(1);
        executeur.shutdownNow();
    }

    // Le panel : un administrateur change l'etat a la main, puis le serveur concerne recoit le courrier relire.

    /** Change la fiche d'un serveur (administrateurs, reglages...). */
    public synchronized void modifierServeur(int id, Consumer<JsonObject> modification) {
        modification.accept(registre.serveur(id).brut());
        relais.relire(id);
    }

    public void panne(boolean enPanne) {
        this.enPanne = enPanne;
    }

    /** Cree un zaap (ZaapCreationDTO) et lui donne ses "adresses" s'il en a ; rend son id. */
    public synchronized int creerZaap(int idServeur, JsonObject zaap) {
        int id = registre.creerZaap(idServeur, zaap).get("idZaap").getAsInt();
        if (zaap.has("adresses")) {
            registre.zaap(id).add("adresses", zaap.get("adresses"));
        }
        return id;
    }

    public static void main(String[] args) throws IOException {
        int port = PORT_PAR_DEFAUT;
        Path fichier = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                fichier = Path.of(args[i]);
            }
        }
        if (fichier == null) {
            System.err.println("Usage : ServicesMyriadeBouchon [--port N] <reseau.json>");
            System.exit(2);
        }
        ServicesMyriadeBouchon services = demarrer(port, fichier);
        Runtime.getRuntime().addShutdownHook(new Thread(services::arreter));
        System.out.println("Services Myriade bouchonnes (data-service et service de transfert) sur http://127.0.0.1:"
                + services.port() + " : " + services.registre.serveurs.size() + " serveur(s) lus de " + fichier);
    }

    // Requetes

    private void traiter(HttpExchange echange) {
        try (echange) {
            try {
                if (enPanne) {
                    throw erreur(503, "ServiceIndisponible", "Services Myriade en panne");
                }
                String corps = new String(echange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                String cle = echange.getRequestHeaders().getFirst("Authorization");
                cle = cle != null && cle.regionMatches(true, 0, "ApiKey ", 0, 7) ? cle.substring(7) : null;
                int moi = registre.authentifier(echange.getRequestHeaders().getFirst("X-Albespin-Serveur"), cle).id();
                Requete q = new Requete(echange, corps.isBlank() ? null : JsonParser.parseString(corps), moi);
                if (q.est("GET /courrier/{}/flux")) {
                    if (q.id(0) != moi) {
                        throw invalide("ce flux n'est pas celui du serveur authentifie");
                    }
                    relais.diffuserFlux(echange, moi);
                    return;
                }
                JsonElement reponse;
                synchronized (this) {
                    reponse = router(q);
                }
                repondre(echange, reponse == null ? 204 : 200, reponse);
            } catch (Erreur e) {
                repondre(echange, e.statut, e.corps());
            } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                     | NumberFormatException | ClassCastException illisible) {
                repondre(echange, 400, invalide("corps illisible : " + illisible.getMessage()).corps());
            } catch (RuntimeException panne) {
                System.err.println("Services Myriade bouchonnes : " + echange.getRequestMethod() + " "
                        + echange.getRequestURI() + " a echoue");
                panne.printStackTrace();
                repondre(echange, 500, erreur(500, "ErreurInterne", String.valueOf(panne)).corps());
            }
        } catch (IOException perdu) {
            // Le client est parti avant la reponse.
        }
    }

    private static void repondre(HttpExchange echange, int statut, JsonElement corps) throws IOException {
        if (corps == null) {
            echange.sendResponseHeaders(statut, -1);
            return;
        }
        byte[] octets = GSON.toJson(corps).getBytes(StandardCharsets.UTF_8);
        echange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        echange.sendResponseHeaders(statut, octets.length);
        echange.getResponseBody().write(octets);
    }

    private JsonElement router(Requete q) {
        int moi = q.moi;
        // Data-service
        if (q.est("GET /serveurs/moi")) return registre.serveurDTO(moi);
        if (q.est("POST /serveurs/moi/connexions-par-adresse")) { registre.adresseVue(moi, q.corps()); return null; }
        if (q.est("PUT /serveurs/moi/environnement")) { registre.environnement(moi, q.corps()); return null; }
        if (q.est("GET /serveurs/nom/{}")) return registre.serveurParNom(q.arg(0));
        if (q.est("GET /serveurs/{}")) return registre.serveurDTO(q.id(0));
        if (q.est("GET /serveurs/{}/zaaps")) return registre.zaapsDTO(q.id(0));
        if (q.est("GET /serveurs/{}/zaaps/nom/{}")) return registre.zaapParNom(q.id(0), q.arg(1));
        if (q.est("GET /serveurs/{}/canaux")) return registre.canauxDe(q.id(0));
        if (q.est("GET /reseaux/{}")) return registre.reseau(q.id(0));
        if (q.est("POST /zaaps")) return registre.creerZaap(moi, q.corps());
        if (q.est("PATCH /zaaps/{}")) return registre.modifierZaap(moi, q.id(0), q.corps());
        if (q.est("DELETE /zaaps/{}")) { registre.supprimerZaap(moi, q.id(0)); return null; }
        if (q.est("GET /zaaps/{}/entrants")) return registre.entrants(q.id(0));
        for (String partie : List.of("destination", "point-arrivee", "zone-detection")) {
            if (q.est("PATCH /zaaps/{}/" + partie)) return registre.partieDeZaap(moi, q.id(0), partie, q.corps());
            if (q.est("DELETE /zaaps/{}/" + partie)) return registre.partieDeZaap(moi, q.id(0), partie, null);
        }
        if (q.est("GET /douane/destinations")) return registre.destinationsDouane(moi);
        if (q.est("POST /douane/colis")) return registre.deposerColis(moi, q.corps());
        if (q.est("GET /douane/joueurs/{}/colis")) return registre.colisDuJoueur(moi, q.arg(0));
        if (q.est("POST /douane/colis/{}/{}")) {
            return registre.passageColis(moi, q.arg(0), q.arg(1), q.corps == null ? new JsonObject() : q.corps());
        }
        // Service de transfert
        if (q.est("POST /presence/battements")) { relais.battement(moi, q.corps()); return null; }
        if (q.est("DELETE /presence/serveurs/{}")) { relais.arret(moi, q.id(0)); return null; }
        if (q.est("GET /presence/skins/{}")) return relais.skin(q.arg(0));
        if (q.est("GET /annuaire/{}")) return relais.annuaire(q.id(0));
        if (q.est("POST /transferts")) return relais.demanderTransfert(moi, q.corps());
        if (q.est("GET /transferts/joueurs/{}")) return relais.reclamer(moi, q.arg(0));
        if (q.est("DELETE /transferts/joueurs/{}")) { relais.acquitter(moi, q.arg(0)); return null; }
        if (q.est("POST /courrier")) return relais.deposerCourrier(moi, "direct", q.corps());
        if (q.est("POST /courrier/diffusions")) return relais.deposerCourrier(moi, "diffusion", q.corps());
        if (q.est("POST /courrier/canaux")) return relais.deposerCourrier(moi, "canal", q.corps());
        if (q.est("GET /courrier/{}")) return relais.relever(moi, q.id(0), q.max());
        if (q.est("POST /courrier/{}/accuses")) { relais.accuser(moi, q.id(0), q.corps()); return null; }
        throw erreur(404, "RouteInconnue", "Route inconnue : " + q.methode + " " + String.join("/", q.segments));
    }

    /** Une requete authentifiee : methode, segments decodes, corps JSON et serveur appelant. */
    private static final class Requete {
        final String methode;
        final List<String> segments = new ArrayList<>();
        final String query;
        final JsonElement corps;
        final int moi;
        final List<String> args = new ArrayList<>();

        Requete(HttpExchange echange, JsonElement corps, int moi) {
            this.methode = echange.getRequestMethod();
            this.query = echange.getRequestURI().getRawQuery();
            this.corps = corps;
            this.moi = moi;
            for (String s : echange.getRequestURI().getRawPath().split("/")) {
                if (!s.isEmpty()) {
                    // Decodage des %XX seulement : un '+' reste un '+'.
                    segments.add(URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8));
                }
            }
        }

        /** Vrai si la requete suit le motif "METHODE /a/{}/b" ; les {} sont captures dans args. */
        boolean est(String motif) {
            String[] m = motif.split(" /", 2);
            String[] p = m[1].split("/");
            if (!m[0].equals(methode) || p.length != segments.size()) {
                return false;
            }
            List<String> captures = new ArrayList<>();
            for (int i = 0; i < p.length; i++) {
                if (p[i].equals("{}")) {
                    captures.add(segments.get(i));
                } else if (!p[i].equals(segments.get(i))) {
                    return false;
                }
            }
            args.clear();
            args.addAll(captures);
            return true;
        }

        String arg(int i) {
            return args.get(i);
        }

        int id(int i) {
            try {
                return Integer.parseInt(args.get(i));
            } catch (NumberFormatException e) {
                throw erreur(404, "RessourceIntrouvable", "Identifiant invalide : " + args.get(i));
            }
        }

        JsonObject corps() {
            return objet(corps, "corps de la requete");
        }

        int max() {
            if (query != null) {
                for (String p : query.split("&")) {
                    if (p.startsWith("max=")) {
                        return Integer.parseInt(p.substring(4));
                    }
                }
            }
            return 64;
        }
    }
}
