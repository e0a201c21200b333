/*
 * Keeps one JSON file per pending parcel in a directory, so deposits can be replayed after a
 * restart. garder writes to a hidden temporary file and then renames it over the final name.
 * marquerRefuse renames a copy to the refused suffix, which aDeposer skips along with hidden
 * files, and oublier deletes both forms. Every public method is synchronized, so writes, renames
 * and listings on one instance never interleave. I/O failures after construction are logged, not
 * thrown.
 */
package siwa.myriade.myriade.services.douane;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;

import siwa.myriade.myriade.modeles.douane.NotesDouane;
import siwa.myriade.myriade.outils.journal.IJournal;

/**
 * Les colis en attente de depot, sur disque.
 *
 * <p>Un fichier par colis, nomme par l'id, ecrit de maniere atomique via
 * un fichier temporaire. Un fichier qu'on ne sait pas lire n'est jamais
 * efface : il est seulement signale dans le journal.
 */
public final class DepartsEnAttenteFichiers implements IDepartsEnAttente {

    private static final String EXTENSION = ".json";
    /**
     * Une copie que Myriade a refusee : gardee sur disque, mais plus
     * jamais renvoyee au depot.
     */
    private static final String REFUSE = ".refuse";

    private final Path dossier;
    private final IJournal journal;
    private final Gson json = new Gson();

    public DepartsEnAttenteFichiers(Path dossier, IJournal journal) {
        this.dossier = dossier;
        this.journal = journal;
        try {
            Files.createDirectories(dossier);
        } catch (IOException impossible) {
            throw new UncheckedIOException("Dossier des colis en attente inaccessible : " + dossier, impossible);
        }
    }

    @Override
    public synchronized void garder(NotesDouane.Depart depart) {
        Path fichier = fichierDe(depart.idColis(), EXTENSION);
        // The temporary name starts with a dot, for example ".<id>.json.tmp", so a half-written
        // file left by a crash is skipped by aDeposer; it sits in the same directory so the rename
        // can be atomic.
        Path temporaire = fichier.resolveSibling("." + fichier.getFileName() + ".tmp");
        try {
            Files.writeString(temporaire, json.toJson(depart), StandardCharsets.UTF_8);
            // Readers see either the old or the new full content; a filesystem that cannot move
            // atomically throws AtomicMoveNotSupportedException, an IOException, which is logged
            // here.
            Files.move(temporaire, fichier, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException impossible) {
            // L'erreur est seulement journalisee : le depot part quand meme.
            journal.erreur("Copie sur disque du colis " + depart.idColis() + " impossible", impossible);
        }
    }

    @Override
    public synchronized void oublier(String idColis) {
        try {
            Files.deleteIfExists(fichierDe(idColis, EXTENSION));
            Files.deleteIfExists(fichierDe(idColis, REFUSE + EXTENSION));
        } catch (IOException impossible) {
            journal.erreur("Copie du colis " + idColis + " non effacee", impossible);
        }
    }

    @Override
    public synchronized void marquerRefuse(String idColis) {
        Path fichier = fichierDe(idColis, EXTENSION);
        // With no live copy, because it was already forgotten or refused, there is nothing to
        // mark.
        if (!Files.exists(fichier)) {
            return;
        }
        try {
            // Replaces any earlier refused copy of the same id.
            Files.move(fichier, fichierDe(idColis, REFUSE + EXTENSION), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException impossible) {
            journal.erreur("Copie du colis " + idColis + " non marquee refusee", impossible);
        }
    }

    @Override
    public synchronized List<NotesDouane.Depart> aDeposer() {
        List<NotesDouane.Depart> departs = new ArrayList<>();
        try (Stream<Path> fichiers = Files.list(dossier)) {
            fichiers
                    .filter(fichier -> {
                        String nom = fichier.getFileName().toString();
                        // A refused copy is named "<id>.refuse.json", which also ends with
                        // ".json", so the second test is what keeps it from being deposited again.
                        return nom.endsWith(EXTENSION)
                                && !nom.endsWith(REFUSE + EXTENSION)
                                && !nom.startsWith(".");
                    })
                    .forEach(fichier -> {
                        try {
                            departs.add(json.fromJson(
                                    Files.readString(fichier, StandardCharsets.UTF_8),
                                    NotesDouane.Depart.class));
                        } catch (IOException | RuntimeException illisible) {
                            journal.avertir("Copie de colis illisible, laissee en place : "
                                    + fichier + " (" + illisible.getMessage() + ")");
                        }
                    });
        } catch (IOException impossible) {
            // A listing failure returns whatever was read so far, possibly nothing.
            journal.erreur("Lecture des colis en attente impossible", impossible);
        }
        return departs;
    }

    /** Fabrique le nom : un idColis qui n'est pas un UUID ne deviendra jamais un chemin. */
    private Path fichierDe(String idColis, String suffixe) {
        // Only validates: a non-UUID id throws IllegalArgumentException, which callers here do not
        // catch, so something like "../x" never resolves outside dossier.
        UUID.fromString(idColis);
        return dossier.resolve(idColis + suffixe);
    }
}
