package siwa.myriade.myriade.services.serveur;

import java.time.Instant;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.mappers.ServeurMapper;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.serveurs.ReglagesReseau;
import siwa.myriade.myriade.modeles.serveurs.Serveur;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.webClients.data.serveurs.IServeursDataWebClient;

/**
 * Implementation par defaut de {@link IServeurLocalService}.
 *
 * <p>L'etat (fiche, date de lecture) est ecrit au rafraichissement et lu depuis d'autres
 * threads : il est {@code volatile}.
 */
public final class ServeurLocalService implements IServeurLocalService {

    private final int idServeur;
    private final IServeursDataWebClient serveurs;
    private final IJournal journal;
    /**
     * The two fields are written one after the other, not as a pair. A reader can briefly see the
     * new record alongside the previous instant.
     */
    private volatile Serveur dernierConnu;
    private volatile Instant lusLe;

    /**
     * @param idServeur
     *            l'id-serveur de ce serveur.
     * @param serveurs
     *            le client de la fiche de serveur.
     * @param journal
     *            le journal.
     */
    public ServeurLocalService(final int idServeur, final IServeursDataWebClient serveurs, final IJournal journal) {
        this.idServeur = idServeur;
        this.serveurs = serveurs;
        this.journal = journal;
    }

    @Override
    public int idServeur() {
        return idServeur;
    }

    @Override
    public Optional<Serveur> serveur() {
        return Optional.ofNullable(dernierConnu);
    }

    @Override
    public Optional<Instant> reglagesLusLe() {
        return Optional.ofNullable(lusLe);
    }

    @Override
    public ReglagesReseau reglages() {
        // Until a read succeeds, the defaults stand in for the real settings.
        return serveur().map(Serveur::reglages).orElseGet(ReglagesReseau::parDefaut);
    }

    @Override
    public String nom() {
        // Reads the volatile field once. The null checks and the returned name then come from the
        // same record, even if a refresh lands in between.
        final Serveur connu = dernierConnu;
        if (connu == null || connu.nom() == null) {
            return "serveur-" + idServeur;
        }
        return connu.nom();
    }

    @Override
    public boolean estLocal(final int autreId) {
        return autreId == idServeur;
    }

    @Override
    public CompletableFuture<Resultat<Serveur>> rafraichir() {
        // On any failure, dernierConnu and lusLe are left untouched, so the last good record
        // survives.
        return serveurs.recupererServeur(idServeur).thenApply(reponse -> {
            if (!reponse.estSucces()) {
                // Only the "not found" case is logged as a warning, because it points to the
                // configuration. Other failures go to debug, built lazily through the lambda.
                if (reponse.estIntrouvable()) {
                    // La cause la plus probable est un id-serveur errone dans config.yml.
                    journal.avertir("Le serveur " + idServeur
                            + " est inconnu du data-service : verifier id-serveur dans config.yml.");
                } else {
                    journal.debug(CategorieDebug.GENERAL,
                            () -> "Serveur local non rafraichi : " + reponse.descriptionErreur());
                }
                return Resultat.<Serveur>echec(reponse.codeErreur(), reponse.phraseErreur());
            }
            final Serveur serveur = ServeurMapper.versModele(reponse.corps());
            // A success always replaces the record, even when the new one has no name or network.
            dernierConnu = serveur;
            // Marque lue, meme sans reseau assigne ni nom.
            lusLe = Instant.now();
            return Resultat.succes(serveur);
        });
    }
}
