package siwa.myriade.myriade.services.canaux;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.data.canaux.CanalDTO;
import siwa.myriade.myriade.mappers.CanalMapper;
import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.outils.taches.IPlanificateur;
import siwa.myriade.myriade.webClients.data.canaux.ICanauxDataWebClient;

/**
 * La photo des canaux du serveur, remplacee a chaque rafraichissement.
 * Tant qu'aucune n'a ete lue, la liste est vide.
 */
public final class CanauxService implements ICanauxService
{
	private final int idServeur;
	private final ICanauxDataWebClient data;
	private final IPermissionsCanaux permissions;
	private final IPlanificateur planificateur;
	private final IJournal journal;

	/** Trie par nom complet ; remplace d'un bloc : l'asynchrone n'a jamais
	 *  a voir une liste a moitie remplie. */
	private volatile List<Canal> canaux = List.of();

	/** Id de reseau -> nom, mis a jour a chaque rafraichissement reussi. */
	private final java.util.Map<Integer, String> nomsReseaux = new java.util.concurrent.ConcurrentHashMap<>();

	public CanauxService(final int idServeur, final ICanauxDataWebClient data,
			final IPermissionsCanaux permissions, final IPlanificateur planificateur, final IJournal journal)
	{
		this.idServeur = idServeur;
		this.data = data;
		this.permissions = permissions;
		this.planificateur = planificateur;
		this.journal = journal;
	}

	@Override
	public CompletableFuture<Resultat<List<Canal>>> rafraichir()
	{
		return this.data.canauxDuServeur(this.idServeur).thenCompose(reponse -> {
			// A missing server counts as success with no canal. Synchronising an empty list
			// removes every declared permission.
			if (reponse.estIntrouvable())
			{
				// Introuvable : aucun canal, et les permissions declarees
				// sont retirees.
				this.appliquer(List.of());

				return CompletableFuture.completedFuture(Resultat.<List<Canal>>succes(List.of()));
			}
			if (reponse.estSucces() && reponse.corps() != null)
			{
				final List<CanalDTO> lus = reponse.corps();

				// One lookup per distinct network id. A failed lookup leaves the map as it was, so
				// a name learned on an earlier refresh still resolves.
				final List<CompletableFuture<Void>> noms = lus.stream()
						.map(CanalDTO::idReseau)
						.distinct()
						.map(idReseau -> this.data.reseau(idReseau)
								.thenAccept(reseau -> reseau.corpsSiSucces()
										.ifPresent(dto -> this.nomsReseaux.put(idReseau, dto.nom()))))
						.toList();

				// If any lookup completes exceptionally, allOf does too. thenApply is then
				// skipped, and the current photo and permissions are left untouched.
				return CompletableFuture
						.allOf(noms.toArray(CompletableFuture[]::new))
						.thenApply(fin -> {
							final List<Canal> canaux = new java.util.ArrayList<>();

							for (final CanalDTO dto : lus)
							{
								final String nomReseau = this.nomsReseaux.get(dto.idReseau());
								// Only reached when this network's name has never been obtained.
								// The canal returns once a later lookup succeeds.
								if (nomReseau == null)
								{
									// Nom du reseau inconnu : canal ignore
									// pour ce tour.
									this.journal.debug(CategorieDebug.TCHAT,
											() -> "Canal " + dto.nom() + " ignore : nom du reseau "
													+ dto.idReseau() + " inconnu pour le moment.");
									continue;
								}
								canaux.add(CanalMapper.versModele(dto, nomReseau, this.idServeur));
							}

							canaux.sort(java.util.Comparator.comparing(Canal::nomComplet));
							this.appliquer(canaux);

							return Resultat.<List<Canal>>succes(List.copyOf(canaux));
						});
			}
			// Error reply: the photo and permissions stay as they were.
			this.journal.debug(CategorieDebug.TCHAT, () -> "Canaux non rafraichis : " + reponse.descriptionErreur());
			return CompletableFuture.<Resultat<List<Canal>>>completedFuture(
					Resultat.echec(reponse.codeErreur(), reponse.phraseErreur()));
		});
	}

	/** Remplace la photo et recale les permissions sur elle, sur le fil
	 *  principal. Commun aux deux voies d'arrivee. */
	private void appliquer(final List<Canal> canaux)
	{
		// The scheduled task reads this.canaux when it runs, so it synchronises to the latest
		// photo, possibly newer than this one.
		this.canaux = List.copyOf(canaux);

		// Les permissions se modifient sur le fil principal du serveur.
		this.planificateur.surLeFilPrincipal(() -> this.permissions.synchroniser(this.canaux));
	}

	@Override
	public List<Canal> canaux()
	{
		return this.canaux;
	}

	@Override
	public java.util.Optional<Canal> parId(final int idCanal)
	{
		return this.canaux.stream().filter(canal -> canal.id() == idCanal).findFirst();
	}

	@Override
	public List<Canal> correspondants(final String saisie)
	{
		// Null or blank input gives an empty list, and no canal is tested.
		if (saisie == null || saisie.isBlank())
		{
			return List.of();
		}
		return this.canaux.stream().filter(canal -> canal.repondA(saisie.trim())).toList();
	}
}
