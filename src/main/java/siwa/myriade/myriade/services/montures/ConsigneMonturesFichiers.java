package siwa.myriade.myriade.services.montures;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

import siwa.myriade.myriade.modeles.montures.MontureConsignee;
import siwa.myriade.myriade.outils.journal.IJournal;

/**
 * Un fichier JSON par monture consignée, nommé d'après son identifiant.
 *
 * L'écriture passe par un fichier temporaire renommé d'un bloc (ATOMIC_MOVE) : un arrêt
 * brutal en plein dépôt laisse l'ancien fichier ou le nouveau, jamais un morceau.
 */
public final class ConsigneMonturesFichiers implements IConsigneMontures {

    private static final String EXTENSION = ".json";

    private final Path dossier;
    private final IJournal journal;
    private final Gson json;

    public ConsigneMonturesFichiers(Path dossier, IJournal journal) {
        this.dossier = dossier;
        this.journal = journal;
        // Instants are written as ISO-8601 text through toString and read back with Instant.parse.
        this.json = new GsonBuilder()
            .registerTypeAdapter(Instant.class,
                (JsonSerializer<Instant>) (valeur, type, contexte) -> new JsonPrimitive(valeur.toString()))
            .registerTypeAdapter(Instant.class,
                (JsonDeserializer<Instant>) (valeur, type, contexte) -> Instant.parse(valeur.getAsString()))
            .setPrettyPrinting()
            .create();
        try {
            // Creating the folder here makes a bad path fail at construction rather than on the
            // first deposit.
            Files.createDirectories(dossier);
        } catch (IOException impossible) {
            throw new UncheckedIOException("Dossier de consigne des montures inaccessible : " + dossier, impossible);
        }
    }

    @Override
    public synchronized void deposer(MontureConsignee monture) {
        Path fichier = fichierDe(monture.idMonture());
        // The leading dot keeps the temporary file out of toutes(). Sitting beside the target
        // keeps the move on one file system.
        Path temporaire = fichier.resolveSibling("." + fichier.getFileName() + ".tmp");
        try {
            Files.writeString(temporaire, json.toJson(monture), StandardCharsets.UTF_8);
            // With ATOMIC_MOVE, a file system that cannot rename atomically throws rather than
            // copying. The error surfaces as UncheckedIOException.
            Files.move(temporaire, fichier, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException impossible) {
            throw new UncheckedIOException("Consigne de la monture " + monture.idMonture() + " impossible", impossible);
        }
    }

    @Override
    public synchronized Optional<MontureConsignee> retirer(String idMonture) {
        Path fichier = fichierDe(idMonture);
        // A missing file, an unreadable file and a failed deletion all give empty. A mount is
        // therefore returned only once its file is gone.
        if (!Files.exists(fichier)) return Optional.empty();
        Optional<MontureConsignee> monture = lire(fichier);
        if (monture.isEmpty()) return monture;
        try {
            Files.deleteIfExists(fichier);
        } catch (IOException impossible) {
            journal.erreur("Consigne de la monture " + idMonture + " non videe", impossible);
            return Optional.empty();
        }
        return monture;
    }

    @Override
    public synchronized List<MontureConsignee> toutes() {
        List<MontureConsignee> montures = new ArrayList<>();
        // A listing error is logged, and whatever was read so far is returned, possibly an empty
        // list.
        try (Stream<Path> fichiers = Files.list(dossier)) {
            fichiers
                .filter(fichier -> fichier.getFileName().toString().endsWith(EXTENSION)
                    && !fichier.getFileName().toString().startsWith("."))
                .forEach(fichier -> lire(fichier).ifPresent(montures::add));
        } catch (IOException impossible) {
            journal.erreur("Lecture de la consigne des montures impossible", impossible);
        }
        return montures;
    }

    private Optional<MontureConsignee> lire(Path fichier) {
        try {
            // A null parse result gives empty, the same as an unreadable file.
            return Optional.ofNullable(json.fromJson(Files.readString(fichier, StandardCharsets.UTF_8), MontureConsignee.class));
        } catch (IOException | RuntimeException illisible) {
            // Un fichier illisible n'est pas supprimé ici.
            journal.avertir("Fichier de consigne illisible, laisse en place : " + fichier
                + " (" + illisible.getMessage() + ")");
            return Optional.empty();
        }
    }

    private Path fichierDe(String idMonture) {
        // The IllegalArgumentException thrown here propagates out of deposer and retirer to the
        // caller.
        UUID.fromString(idMonture); // refuse tout nom qui n'est pas un UUID : pas d'écriture hors du dossier.
        return dossier.resolve(idMonture + EXTENSION);
    }
}
