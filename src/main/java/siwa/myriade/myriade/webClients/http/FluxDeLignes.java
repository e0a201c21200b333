/*
 * Pairs a response status with its body lines; closing it closes the line stream.
 */
package siwa.myriade.myriade.webClients.http;

import java.util.stream.Stream;

public record FluxDeLignes(int statut, Stream<String> lignes) implements AutoCloseable {

    @Override
    public void close() {
        this.lignes.close();
    }
}
