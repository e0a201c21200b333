/*
 * Holds this server's zaaps in memory and keeps them in step with the API. rafraichir replaces the
 * whole list, and each successful write patches the one zaap it returned; supprimer removes it
 * instead. Lookups by name, id, address or position scan the current list and return the first
 * match, so list order decides between overlapping zones. The list is volatile and always replaced
 * as a whole. The two cache helpers are synchronized with each other. resoudreDestination chains
 * two API calls: it finds the server by name, then optionally a zaap on that server.
 */
package siwa.myriade.myriade.services.zaaps;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.zaaps.ZaapDTO;
import siwa.myriade.myriade.dtos.data.zaaps.ZaapModificationDTO;
import siwa.myriade.myriade.mappers.ZaapMapper;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.zaaps.BrouillonZaap;
import siwa.myriade.myriade.modeles.zaaps.Destination;
import siwa.myriade.myriade.modeles.zaaps.DestinationNommee;
import siwa.myriade.myriade.modeles.zaaps.Point;
import siwa.myriade.myriade.modeles.zaaps.Zaap;
import siwa.myriade.myriade.modeles.zaaps.ZoneDeDetection;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.webClients.data.serveurs.IServeursDataWebClient;
import siwa.myriade.myriade.webClients.data.zaaps.IZaapsDataWebClient;
import siwa.myriade.myriade.webClients.http.ReponseApi;

/**
 * Tient la liste des zaaps de ce serveur en mémoire, la maintient à jour
 * auprès de l'API, et expose les opérations sur un zaap.
 */
public final class ZaapsService implements IZaapsService {

	/**
	 * Selects which zaaps rafraichir fetches, is stamped on creations, and decides which written
	 * zaaps stay in the cache.
	 */
	private final int idServeur;
	private final IZaapsDataWebClient zaapsData;
	private final IServeursDataWebClient serveursData;
	private final IJournal journal;

	/** Remplacée en bloc, jamais modifiée sur place. */
	private volatile List<Zaap> zaaps = List.of();

	public ZaapsService(int idServeur, IZaapsDataWebClient zaapsData,
			IServeursDataWebClient serveursData, IJournal journal) {
		this.idServeur = idServeur;
		this.zaapsData = zaapsData;
		this.serveursData = serveursData;
		this.journal = journal;
	}

	/** {@inheritDoc} */
	@Override
	public CompletableFuture<Resultat<List<Zaap>>> rafraichir() {
		return zaapsData.recupererZaapsDuServeur(idServeur)
				.thenApply(reponse -> {
					// A success with a null body is treated as a failure and falls through to the
					// echec branch below.
					if (reponse.estSucces() && reponse.corps() != null) {
						List<Zaap> lus = reponse.corps().stream().map(ZaapMapper::versModele).toList();
						// The previous reference is kept only for the change comparison, which
						// compares list contents with equals.
						List<Zaap> precedents = zaaps;

						// Remplacée en bloc : un déclenchement qui commence à
						// lire voit l'ancienne liste ou la nouvelle, jamais les
						// deux à la fois.
						zaaps = lus;

						// Journalisé seulement si la liste a changé.
						if (!lus.equals(precedents)) {
							// The message is built lazily by the supplier. Each zaap is labelled
							// crossable, on but incomplete, or off, in that order of checks.
							journal.debug(CategorieDebug.ZAAPS, () -> "Zaaps de ce serveur relus : " + lus.size()
									+ " — " + lus.stream().map(z -> z.nom()
											+ (z.estFranchissable() ? " (franchissable)"
													: z.enMarche() ? " (allume, incomplet)" : " (eteint)"))
											.toList());
						}
						return Resultat.succes(lus);
					}
					// Le cache précédent est conservé.
					journal.debug(CategorieDebug.ZAAPS, () -> "Zaaps non rafraichis : " + reponse.descriptionErreur());
					return Resultat.echec(reponse.codeErreur(), reponse.phraseErreur());
				});
	}

	/** {@inheritDoc} */
	@Override
	public List<Zaap> zaaps() {
		return zaaps;
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> parNom(String nom) {
		// First match in list order: if two zaaps answer to the same name, the one earlier in the
		// list wins. parId and parAdresse below follow the same rule.
		return zaaps.stream().filter(z -> z.porteLeNom(nom)).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> parId(int idZaap) {
		return zaaps.stream().filter(z -> z.idZaap() == idZaap).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> parAdresse(String adresse) {
		return zaaps.stream().filter(z -> z.porteAdresse(adresse)).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> franchissableEn(String monde, int x, int y, int z) {
		// Crossability is filtered before containment. If a non-crossable zaap earlier in the list
		// overlaps the point, it is skipped here, while zaapEn would return it.
		return zaaps.stream()
				.filter(Zaap::estFranchissable)
				.filter(zaap -> zaap.contient(monde, x, y, z))
				.findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public Optional<Zaap> zaapEn(String monde, int x, int y, int z) {
		return zaaps.stream().filter(zaap -> zaap.contient(monde, x, y, z)).findFirst();
	}

	/** {@inheritDoc} */
	@Override
	public CompletableFuture<Resultat<DestinationNommee>> resoudreDestination(String nomServeur, String nomZaap) {
		// A missing server becomes the code "ServeurIntrouvable" with a null phrase; any other
		// error keeps the API's code and phrase.
		return serveursData.recupererServeurParNom(nomServeur).thenCompose(serveur -> {
			if (!serveur.estSucces()) {
				return CompletableFuture.completedFuture(serveur.estIntrouvable()
						? Resultat.<DestinationNommee>echec("ServeurIntrouvable", null)
						: Resultat.<DestinationNommee>echec(serveur.codeErreur(), serveur.phraseErreur()));
			}
			int idCible = serveur.corps().id();
			// The name returned by the API, not the one passed in, is what the destination
			// carries.
			String nomCanonique = serveur.corps().nom();

			// Sans nom de zaap, la destination ne vise aucun zaap précis.
			if (nomZaap == null) {
				// For example, a server found with id 7 and a null nomZaap gives Destination(7,
				// SERVEUR_SEUL) and a null zaap name.
				return CompletableFuture.completedFuture(Resultat.succes(new DestinationNommee(
						new Destination(idCible, Destination.SERVEUR_SEUL), nomCanonique, null)));
			}
			// This call is made only after the server has resolved, and it searches with that
			// server's id.
			return serveursData.recupererZaapParNom(idCible, nomZaap).thenApply(zaap -> {
				if (!zaap.estSucces()) {
					return zaap.estIntrouvable()
							? Resultat.<DestinationNommee>echec("ZaapIntrouvable", null)
							: Resultat.<DestinationNommee>echec(zaap.codeErreur(), zaap.phraseErreur());
				}
				// Both the zaap id and the zaap name come from the API response.
				return Resultat.succes(new DestinationNommee(
						new Destination(idCible, zaap.corps().idZaap()),
						nomCanonique, zaap.corps().nom()));
			});
		});
	}

	// Écritures ====================================================================

	@Override
	public CompletableFuture<Resultat<Zaap>> creer(BrouillonZaap brouillon, ZoneDeDetection zone) {
		return ecrire(zaapsData.creer(ZaapMapper.versCreation(brouillon, zone, idServeur)));
	}

	/**
	 * Each write below sends one API call and hands the pending response to ecrire, which decides
	 * what reaches the cache.
	 */
	@Override
	public CompletableFuture<Resultat<Zaap>> allumer(Zaap zaap, boolean enMarche) {
		return ecrire(zaapsData.modifier(zaap.idZaap(), ZaapModificationDTO.enMarche(enMarche)));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> activerParticules(Zaap zaap, boolean actives) {
		return ecrire(zaapsData.modifier(zaap.idZaap(), ZaapModificationDTO.particules(actives)));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> renommer(Zaap zaap, String nouveauNom) {
		return ecrire(zaapsData.modifier(zaap.idZaap(), ZaapModificationDTO.renommage(nouveauNom)));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> lier(Zaap zaap, DestinationNommee destination) {
		// Only the Destination part is sent; the display names in DestinationNommee are not.
		return ecrire(zaapsData.definirDestination(zaap.idZaap(), ZaapMapper.versDTO(destination.destination())));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> delier(Zaap zaap) {
		return ecrire(zaapsData.effacerDestination(zaap.idZaap()));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> deplacerArrivee(Zaap zaap, Point point) {
		return ecrire(zaapsData.definirPointArrivee(zaap.idZaap(), ZaapMapper.versDTO(point)));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> redessinerZone(Zaap zaap, ZoneDeDetection zone) {
		return ecrire(zaapsData.definirZoneDeDetection(zaap.idZaap(), ZaapMapper.versDTO(zone)));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> effacerArrivee(Zaap zaap) {
		return ecrire(zaapsData.effacerPointArrivee(zaap.idZaap()));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> effacerZone(Zaap zaap) {
		return ecrire(zaapsData.effacerZoneDeDetection(zaap.idZaap()));
	}

	@Override
	public CompletableFuture<Resultat<List<Zaap>>> entrants(Zaap zaap) {
		// A success with a null body gives an empty list. The result is not written into the
		// cache.
		return zaapsData.recupererEntrants(zaap.idZaap())
				.thenApply(reponse -> reponse.estSucces()
						? Resultat.<List<Zaap>>succes(reponse.corps() == null ? List.of()
						: reponse.corps().stream().map(ZaapMapper::versModele).toList())
						: Resultat.<List<Zaap>>echec(reponse.codeErreur(), reponse.phraseErreur()));
	}

	@Override
	public CompletableFuture<Resultat<Zaap>> supprimer(Zaap zaap) {
		// The delete response body is not read. On success the zaap passed in is returned, and its
		// id is dropped from the cache.
		return zaapsData.supprimer(zaap.idZaap()).thenApply(reponse -> {
			if (!reponse.estSucces()) {
				return Resultat.<Zaap>echec(reponse.codeErreur(), reponse.phraseErreur());
			}
			retirerDuCache(zaap.idZaap());
			return Resultat.succes(zaap);
		});
	}

	// Outils ========================================================================

	private CompletableFuture<Resultat<Zaap>> ecrire(CompletableFuture<ReponseApi<ZaapDTO>> appel) {
		return appel.thenApply(reponse -> {
			// A null body is a refusal even when the status is a success.
			if (!reponse.estSucces() || reponse.corps() == null) {
				// Une écriture refusée laisse le cache tel quel.
				journal.debug(CategorieDebug.ZAAPS, () -> "Ecriture de zaap refusee : " + reponse.descriptionErreur());
				return Resultat.<Zaap>echec(reponse.codeErreur(), reponse.phraseErreur());
			}
			Zaap enregistre = ZaapMapper.versModele(reponse.corps());
			remplacerDansLeCache(enregistre);
			return Resultat.succes(enregistre);
		});
	}

	private synchronized void remplacerDansLeCache(Zaap zaap) {
		List<Zaap> copie = new ArrayList<>(zaaps);
		// Removing by id and then adding either replaces the entry or inserts a new one. Either
		// way the zaap moves to the end of the list, which changes first-match order for lookups.
		copie.removeIf(existant -> existant.idZaap() == zaap.idZaap());

		// Seuls les zaaps de ce serveur ont leur place dans le cache.
		if (zaap.idServeur() == idServeur) {
			// If the API returns a zaap whose idServeur differs from this one, for example 5
			// against 3, the old entry is removed and nothing is added back.
			copie.add(zaap);
		}
		// List.copyOf makes the new list unmodifiable before the volatile write publishes it to
		// readers.
		zaaps = List.copyOf(copie);
	}

	private synchronized void retirerDuCache(int idZaap) {
		List<Zaap> copie = new ArrayList<>(zaaps);
		copie.removeIf(z -> z.idZaap() == idZaap);
		// The list is republished as a copy even when no zaap had this id.
		zaaps = List.copyOf(copie);
	}
}
