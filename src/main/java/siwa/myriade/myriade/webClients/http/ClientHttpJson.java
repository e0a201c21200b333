/*
 * Sends JSON requests through one java.net.http HttpClient and turns every outcome into a
 * ReponseApi instead of an exception: decoded body on 2xx, decoded or generic error otherwise,
 * status 0 when the request cannot be built or sent. The verb methods all funnel into envoyer,
 * which builds the request, sends it asynchronously and hands the response to lire. ouvrirFlux is
 * the one synchronous path, returning the body of a text/event-stream response as lines. The
 * cleRefuseeLe field is shared by both paths: a 401 while authentication headers are configured
 * sets it, and from then on every call is answered locally with a 401 without touching the
 * network.
 */
package siwa.myriade.myriade.webClients.http;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Stream;

import siwa.myriade.myriade.authentification.IdentifiantsServeur;
import siwa.myriade.myriade.dtos.erreurs.ErreurApiDTO;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;

public final class ClientHttpJson implements IClientHttpJson {

    /**
     * Error code that lire compares against on a 401 to decide the key was refused, and that the
     * locally built 401 reuses so callers see the same code.
     */
    static final String CODE_NON_AUTHENTIFIE = "NonAuthentifie";
    /**
     * Maximum number of body characters written to the journal per message, see tronquer.
     */
    private static final int LONGUEUR_MAX_CORPS_JOURNAL = 500;

    private final HttpClient client;
    private final Gson json;
    /**
     * Used both as the connection timeout of the client and as the per-request timeout in envoyer.
     */
    private final Duration delai;
    /**
     * Header name to value pairs added to every request; an empty map disables the key-refusal
     * logic.
     */
    private final Map<String, String> enTetesAuthentification;
    private final IJournal journal;
    // Une fois la cle refusee, plus aucun appel n'est envoye.
    private volatile Instant cleRefuseeLe;

    /**
     * Without credentials and with a silent journal, so no key can ever be marked refused.
     */
    public ClientHttpJson(Executor executeur, Duration delai, Gson json) {
        this(executeur, delai, json, IdentifiantsServeur.AUCUN, IJournal.muet());
    }

    public ClientHttpJson(Executor executeur, Duration delai, Gson json, IdentifiantsServeur identifiants) {
        this(executeur, delai, json, identifiants, IJournal.muet());
    }

    public ClientHttpJson(Executor executeur, Duration delai, Gson json, IdentifiantsServeur identifiants, IJournal journal) {
        this.journal = journal;
        this.delai                   = delai;
        this.enTetesAuthentification = identifiants.enTetes();
        this.json   = json;
        // Asynchronous responses are handled on the given executor, and the connect timeout also
        // limits ouvrirFlux, which sets no request timeout.
        this.client = HttpClient.newBuilder()
            .connectTimeout(delai)
            .executor(executeur)
            .build();
    }

    // Encode un segment de chemin : les espaces deviennent %20 et non +.
    public static String segment(String valeur) {
        // URLEncoder has already turned a literal plus into %2B, so the replace only touches
        // encoded spaces: "a+b c" becomes "a%2Bb%20c"; a slash becomes %2F and stays within the
        // segment.
        return URLEncoder.encode(valeur, StandardCharsets.UTF_8).replace("+", "%20");
    }

    @Override
    public <T> CompletableFuture<ReponseApi<T>> get(String url, Type typeReponse) {
        return envoyer("GET", url, null, typeReponse);
    }

    @Override
    public <T> CompletableFuture<ReponseApi<T>> post(String url, Object corps, Type typeReponse) {
        return envoyer("POST", url, corps, typeReponse);
    }

    @Override
    public <T> CompletableFuture<ReponseApi<T>> patch(String url, Object corps, Type typeReponse) {
        return envoyer("PATCH", url, corps, typeReponse);
    }

    @Override
    public <T> CompletableFuture<ReponseApi<T>> delete(String url, Type typeReponse) {
        return envoyer("DELETE", url, null, typeReponse);
    }

    @Override
    public CompletableFuture<ReponseApi<Void>> put(String url) {
        // A null response type means lire never decodes a 2xx body, so the corps stays null.
        return this.<Void>envoyer("PUT", url, null, null);
    }

    @Override
    public <T> CompletableFuture<ReponseApi<T>> put(String url, Object corps, Type typeReponse) {
        return envoyer("PUT", url, corps, typeReponse);
    }

    @Override
    public FluxDeLignes ouvrirFlux(String url) throws IOException, InterruptedException {
        // Once the key is refused the flux is not opened; the caller gets status 401 with an empty
        // line stream instead.
        if (this.cleRefuseeLe != null) {
            this.journal.debug(CategorieDebug.HTTP, () -> "GET " + url + " (flux) non envoye : cle refusee.");
            return new FluxDeLignes(401, Stream.empty());
        }
        HttpRequest.Builder constructeur = HttpRequest.newBuilder()
            .uri(URI.create(url))
            .header("Accept", "text/event-stream")
            .GET();
        this.enTetesAuthentification.forEach(constructeur::header);
        HttpRequest requete = constructeur.build();
        long debut = System.nanoTime();
        // Blocks until the response headers arrive; the body is read lazily as lines, so the
        // returned FluxDeLignes must be closed to release the connection.
        HttpResponse<Stream<String>> reponse =
            this.client.send(requete, HttpResponse.BodyHandlers.ofLines());
        this.journal.debug(CategorieDebug.HTTP, () -> "GET " + url + " (flux) -> " + reponse.statusCode()
            + " en " + millisecondesDepuis(debut) + " ms"
            + (reponse.statusCode() == 200 ? ", ouvert" : ""));
        // Any 401 on the flux counts as refusal, without the error-code check that lire applies,
        // but only when credentials were sent.
        if (reponse.statusCode() == 401 && !this.enTetesAuthentification.isEmpty()) {
            this.cleRefuseeLe = Instant.now();
        }
        return new FluxDeLignes(reponse.statusCode(), reponse.body());
    }

    @Override
    public Optional<Instant> cleRefuseeLe() {
        // Empty until a refusal is recorded; nothing in this class clears the field afterwards.
        return Optional.ofNullable(this.cleRefuseeLe);
    }

    private <T> CompletableFuture<ReponseApi<T>> envoyer(String methode, String url, Object corps, Type typeReponse) {

        // Checked before anything is serialised, so after a refusal no JSON is built and nothing
        // is sent; calls that passed this check before the field was set still run normally.
        if (this.cleRefuseeLe != null) {
            this.journal.debug(CategorieDebug.HTTP, () -> methode + " " + url + " non envoye : cle refusee.");
            return CompletableFuture.completedFuture(new ReponseApi<>(
                401,
                null,
                new ErreurApiDTO(
                    "La cle API de ce serveur a ete refusee : plus aucun appel ne part jusqu'au rechargement.",
                    CODE_NON_AUTHENTIFIE,
                    401)));
        }

        // A null corps gives a request with no body and, further down, no Content-Type header.
        String corpsJson = corps == null ? null : this.json.toJson(corps);

        HttpRequest requete;
        // URI.create and the builder throw IllegalArgumentException for a malformed URL or header,
        // which becomes a status 0 ReponseApi rather than an exception escaping to the caller.
        try {
            HttpRequest.Builder constructeur = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .timeout(this.delai)
                .header("Accept", "application/json")
                .method(methode, corpsJson == null
                    ? HttpRequest.BodyPublishers.noBody()
                    : HttpRequest.BodyPublishers.ofString(corpsJson, StandardCharsets.UTF_8));
            if (corps != null) {
                constructeur.header("Content-Type", "application/json");
            }
            // Added after Accept and Content-Type so the credential headers go out on every built
            // request.
            this.enTetesAuthentification.forEach(constructeur::header);
            requete = constructeur.build();
        }
        catch (IllegalArgumentException urlInvalide) {
            this.journal.debug(CategorieDebug.HTTP, () -> methode + " " + url + " : URL invalide.");
            return CompletableFuture.completedFuture(ReponseApi.injoignable(urlInvalide));
        }

        if (corpsJson != null) {
            this.journal.debug(CategorieDebug.HTTP_CORPS, () -> methode + " " + url + " envoie " + tronquer(corpsJson));
        }
        // Start time in nanoseconds, used by the timing in both log lines of the handler below.
        long debut = System.nanoTime();

        return this.client
            .sendAsync(requete, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8))
            .handle((reponse, panne) -> {
                if (panne != null) {
                    // The async failure usually arrives wrapped, so the log shows the inner cause
                    // when there is one; the ReponseApi still receives the exception as received.
                    Throwable cause = panne.getCause() != null ? panne.getCause() : panne;
                    this.journal.debug(CategorieDebug.HTTP, () -> methode + " " + url + " -> ECHEC en "
                        + millisecondesDepuis(debut) + " ms : " + cause.getClass().getSimpleName()
                        + (cause.getMessage() == null ? "" : " " + cause.getMessage()));
                    return ReponseApi.<T>injoignable(panne);
                }
                this.journal.debug(CategorieDebug.HTTP, () -> methode + " " + url + " -> " + reponse.statusCode()
                    + " en " + millisecondesDepuis(debut) + " ms"
                    + (reponse.body() == null || reponse.body().isEmpty() ? ", sans corps"
                        : ", " + reponse.body().length() + " caracteres"));
                // Blank bodies are skipped here, matching lire, which treats a blank body as
                // empty.
                if (reponse.body() != null && !reponse.body().isBlank()) {
                    this.journal.debug(CategorieDebug.HTTP_CORPS, () -> "  recu " + tronquer(reponse.body()));
                }
                return lire(reponse, typeReponse);
            });
    }

    private static long millisecondesDepuis(long debutNanos) {
        // Integer division truncates: 1_999_999 ns elapsed gives 1 ms.
        return (System.nanoTime() - debutNanos) / 1_000_000;
    }

    private static String tronquer(String texte) {
        // Example: a 1200-character body is logged as its first 500 characters followed by "...
        // (1200 caracteres)".
        return texte.length() <= LONGUEUR_MAX_CORPS_JOURNAL ? texte
            : texte.substring(0, LONGUEUR_MAX_CORPS_JOURNAL) + "... (" + texte.length() + " caracteres)";
    }

    /**
     * Decodes by status: on 2xx the body becomes the typed corps; on any other status, 3xx
     * included, the body is read as an ErreurApiDTO, and a key refusal may be recorded.
     */
    private <T> ReponseApi<T> lire(HttpResponse<String> reponse, Type typeReponse) {

        int statut     = reponse.statusCode();
        String corps   = reponse.body();
        boolean vide   = corps == null || corps.isBlank();

        if (statut >= 200 && statut < 300) {
            // A 204 with no body, or a call made with a null type as in put(url), succeeds with a
            // null corps.
            if (vide || typeReponse == null) {
                return new ReponseApi<>(statut, null, null);
            }
            try {
                return new ReponseApi<>(statut, this.json.fromJson(corps, typeReponse), null);
            }
            catch (JsonParseException illisible) {
                // A 2xx whose body cannot be parsed is reported as 502 with code ReponseIllisible,
                // so estSucces is false even though the server answered with success.
                return new ReponseApi<>(502, null,
                    new ErreurApiDTO("Reponse illisible : " + illisible.getMessage(), "ReponseIllisible", 502));
            }
        }

        ErreurApiDTO erreur = null;
        // The error body is optional; a blank one goes straight to the generic error.
        if (!vide) {
            try {
                erreur = this.json.fromJson(corps, ErreurApiDTO.class);
            }
            catch (JsonParseException e) {
                // Corps d'erreur illisible : une erreur generique est construite plus bas.
            }
        }
        // Reached when the body was blank, unparsable or decoded to null; example: a bare 503
        // gives message "HTTP 503" with no code.
        if (erreur == null) {
            erreur = new ErreurApiDTO("HTTP " + statut, null, statut);
        }
        // Only a 401 that carries the NonAuthentifie code and follows a request sent with
        // credentials locks the client; other 401s are returned without changing state.
        if (statut == 401 && CODE_NON_AUTHENTIFIE.equals(erreur.codeErreurMyriade())
                && !this.enTetesAuthentification.isEmpty()) {
            this.cleRefuseeLe = Instant.now();
        }
        return new ReponseApi<>(statut, null, erreur);
    }
}
