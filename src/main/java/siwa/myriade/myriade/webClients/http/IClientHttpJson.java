/*
 * Contract for asynchronous JSON calls that report their outcome as a ReponseApi, plus a blocking
 * line stream and an optional record of when a key was refused.
 */
package siwa.myriade.myriade.webClients.http;

import java.io.IOException;
import java.lang.reflect.Type;
import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

public interface IClientHttpJson {

    <T> CompletableFuture<ReponseApi<T>> get(String url, Type typeReponse);

    <T> CompletableFuture<ReponseApi<T>> post(String url, Object corps, Type typeReponse);

    <T> CompletableFuture<ReponseApi<T>> patch(String url, Object corps, Type typeReponse);

    <T> CompletableFuture<ReponseApi<T>> delete(String url, Type typeReponse);

    /**
     * No body is sent and no typed result is decoded; only the status and any error come back.
     */
    CompletableFuture<ReponseApi<Void>> put(String url);

    <T> CompletableFuture<ReponseApi<T>> put(String url, Object corps, Type typeReponse);

    /**
     * Blocking, unlike the other methods, and it can throw instead of wrapping failures.
     */
    FluxDeLignes ouvrirFlux(String url) throws IOException, InterruptedException;

    /**
     * Defaults to empty for implementations that do not track key refusal.
     */
    default Optional<Instant> cleRefuseeLe() {
        return Optional.empty();
    }
}
