/*
 * Keeps a local copy of the network directory for one server, fetched through the web client, and
 * answers every lookup from that copy without making a request. rafraichir or remplacer swaps in a
 * new directory together with its receipt time. Each read takes one snapshot of the volatile
 * field, so a concurrent swap never mixes two directories within one call. Reads list servers
 * through tousLesServeurs (all of them) or serveursJoignables (only those accepting arrivals,
 * deduplicated by id), and compare names through egauxSansCasse. Before the first directory
 * arrives, every read returns an empty list, false or Optional.empty.
 */
package siwa.myriade.myriade.services.annuaire;

import java.time.Duration;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import siwa.myriade.myriade.dtos.transfert.annuaire.AnnuaireDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.JoueurVisibleDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.ReseauVisibleDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.ServeurVisibleDTO;
import siwa.myriade.myriade.dtos.transfert.annuaire.ZaapVisibleDTO;
import siwa.myriade.myriade.modeles.presence.JoueurDuReseau;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.webClients.transfert.annuaire.IAnnuaireWebClient;

/**
 * Copie locale de l'annuaire du reseau : les lectures ne passent que par
 * elle, jamais par le reseau. Avant la premiere reponse, tout est vide.
 */
public final class AnnuaireService implements IAnnuaireService
{
	/**
	 * This server's id: used for the request and to exclude this server from the player searches.
	 */
	private final int idServeur;
	private final IAnnuaireWebClient client;
	private final IJournal journal;

	private volatile AnnuaireDTO annuaire;
	/** Quand l'annuaire a ete recu : ses joueurs ne sont pas lus s'il est
	 *  trop vieux. */
	private volatile Instant recuLe;
	/** Horloge injectable. */
	private final java.util.function.Supplier<Instant> maintenant;

	/** Age maximal de l'annuaire pour en lire les joueurs. */
	static final Duration FRAICHEUR_DES_JOUEURS = Duration.ofSeconds(30);

	public AnnuaireService(final int idServeur, final IAnnuaireWebClient client, final IJournal journal)
	{
		this(idServeur, client, journal, Instant::now);
	}

	/**
	 * Lets the caller supply the clock used for recuLe and for the freshness check in
	 * joueursAilleursDansLeReseau.
	 */
	AnnuaireService(final int idServeur, final IAnnuaireWebClient client, final IJournal journal,
			final java.util.function.Supplier<Instant> maintenant)
	{
		this.maintenant = maintenant;
		this.idServeur = idServeur;
		this.client = client;
		this.journal = journal;
	}

	/** Installe un annuaire deja lu ailleurs, sans requete. */
	public void remplacer(final AnnuaireDTO nouvel)
	{
		// The time is written before the directory, so a reader that sees the new directory and
		// then reads recuLe also sees a time at least this new.
		this.recuLe = maintenant.get();
		this.annuaire = nouvel;
	}

	@Override
	public CompletableFuture<Boolean> rafraichir()
	{
		// Completes with true only if the response succeeded and has a body. Otherwise the
		// previous copy and its time stay untouched and the result is false. A failure of the
		// client future itself propagates unchanged through thenApply.
		return client.recuperer(idServeur).thenApply(reponse -> {
			if (reponse.estSucces() && reponse.corps() != null)
			{
				// Captured before the overwrite so that the debug summary can compare the old
				// directory with the new one.
				final AnnuaireDTO precedent = this.annuaire;

				this.recuLe = maintenant.get();
				this.annuaire = reponse.corps();

				// Le resume n'est construit que si la categorie de debug
				// est suivie.
				if (this.journal.suit(CategorieDebug.ANNUAIRE))
				{
					// Null marks the first receipt: apres.equals(null) is false, so the first
					// directory is always logged as "recu".
					final String avant = precedent == null ? null : resume(precedent);
					final String apres = resume(reponse.corps());

					// Logs only when the summary text differs, so repeated identical refreshes
					// stay silent.
					if (!apres.equals(avant))
					{
						this.journal.debug(CategorieDebug.ANNUAIRE,
								() -> "Annuaire " + (avant == null ? "recu" : "change") + " : " + apres);
					}
				}
				return true;
			}
			this.journal.debug(CategorieDebug.ANNUAIRE, () -> "Annuaire non rafraichi : " + reponse.descriptionErreur());
			return false;
		});
	}

	/**
	 * Builds one line per network. For example, a network A with server S1 of status X, running
	 * zaap Z and player P gives "A : S1 X [zaaps [Z], joueurs [P]]". Servers are joined by " ; "
	 * and networks by " | ".
	 */
	private static String resume(final AnnuaireDTO annuaire)
	{
		final List<String> reseaux = new java.util.ArrayList<>();
		for (final ReseauVisibleDTO reseau : annuaire.reseauxOuVide())
		{
			final List<String> serveurs = new java.util.ArrayList<>();
			for (final ServeurVisibleDTO serveur : reseau.serveursOuVide())
			{
				serveurs.add(serveur.nom() + " " + serveur.statut()
						+ " [zaaps " + serveur.zaapsOuVide().stream()
								.filter(z -> z.enMarche()).map(z -> z.nom()).toList()
						+ ", joueurs " + serveur.joueursOuVide().stream()
								.map(j -> j.pseudo()).toList() + "]");
			}
			reseaux.add(reseau.nom() + " : " + String.join(" ; ", serveurs));
		}
		return reseaux.isEmpty() ? "aucun reseau" : String.join(" | ", reseaux);
	}

	// =========================================================================
	// Lectures : rien d'autre que la copie locale
	// =========================================================================

	@Override
	public boolean estRenseigne()
	{
		// True after any successful install, even if the directory is old or holds no networks.
		return this.annuaire != null;
	}

	@Override
	public List<String> nomsDesReseaux()
	{
		final AnnuaireDTO courant = this.annuaire;
		return courant == null ? List.of()
				: courant.reseauxOuVide().stream()
						.map(ReseauVisibleDTO::nom)
						.filter(nom -> nom != null)
						.toList();
	}

	@Override
	public List<ServeurVisibleDTO> serveursJoignables()
	{
		final AnnuaireDTO courant = this.annuaire;
		if (courant == null)
		{
			return List.of();
		}
		// Clef : l'id du serveur ; un serveur vu plusieurs fois n'est garde
		// qu'une fois, le premier vu.
		final Map<Integer, ServeurVisibleDTO> serveurs = new LinkedHashMap<>();
		for (final ReseauVisibleDTO reseau : courant.reseauxOuVide())
		{
			for (final ServeurVisibleDTO serveur : reseau.serveursOuVide())
			{
				if (serveur.accepteDesArrivees())
				{
					// A server listed under two networks is kept once, as first seen; the
					// LinkedHashMap preserves first-seen order.
					serveurs.putIfAbsent(serveur.idServeur(), serveur);
				}
			}
		}
		return List.copyOf(serveurs.values());
	}

	@Override
	public List<String> nomsDesServeursJoignables()
	{
		return this.serveursJoignables().stream()
				.map(ServeurVisibleDTO::nom)
				.filter(nom -> nom != null)
				.toList();
	}

	@Override
	public Optional<ServeurVisibleDTO> serveurJoignable(final String nom)
	{
		// Returns the first reachable server with that name. A server that does not accept
		// arrivals is never returned, even if its name matches.
		return this.serveursJoignables().stream()
				.filter(serveur -> egauxSansCasse(serveur.nom(), nom))
				.findFirst();
	}

	@Override
	public List<String> nomsDesZaapsAllumes(final String nomServeur)
	{
		return this.serveurJoignable(nomServeur)
				.map(serveur -> serveur.zaapsOuVide().stream()
						.filter(ZaapVisibleDTO::enMarche)
						.map(ZaapVisibleDTO::nom)
						.filter(nom -> nom != null)
						.toList())
				.orElseGet(List::of);
	}

	@Override
	public Optional<ZaapVisibleDTO> zaapAllume(final String nomServeur, final String nomZaap)
	{
		return this.serveurJoignable(nomServeur)
				.flatMap(serveur -> serveur.zaapsOuVide().stream()
						.filter(zaap -> zaap.enMarche() && egauxSansCasse(zaap.nom(), nomZaap))
						.findFirst());
	}

	@Override
	public Optional<ServeurVisibleDTO> serveurOuEst(final String pseudo)
	{
		return this.tousLesServeurs().stream()
				// Hors ce serveur-ci.
				.filter(serveur -> serveur.idServeur() != this.idServeur)
				.filter(serveur -> serveur.joueursOuVide().stream()
						.anyMatch(joueur -> egauxSansCasse(joueur.pseudo(), pseudo)))
				.findFirst();
	}

	@Override
	public boolean estConnecteSur(final int idServeur, final String uuidJoueur)
	{
		// The uuid comparison ignores case. A null uuidJoueur never matches because
		// equalsIgnoreCase(null) is false.
		return this.tousLesServeurs().stream()
				.filter(serveur -> serveur.idServeur() == idServeur)
				.anyMatch(serveur -> serveur.joueursOuVide().stream()
						.anyMatch(joueur -> joueur.uuid() != null
								&& joueur.uuid().equalsIgnoreCase(uuidJoueur)));
	}

	@Override
	public List<String> pseudosDesJoueurs()
	{
		final List<String> pseudos = new java.util.ArrayList<>();
		// Only reachable servers are read. A pseudo seen on two servers appears twice, and the
		// returned list is mutable.
		for (final ServeurVisibleDTO serveur : this.serveursJoignables())
		{
			for (final JoueurVisibleDTO joueur : serveur.joueursOuVide())
			{
				if (joueur.pseudo() != null)
				{
					pseudos.add(joueur.pseudo());
				}
			}
		}
		return pseudos;
	}

	@Override
	public List<JoueurDuReseau> joueursAilleursDansLeReseau(final int idReseau)
	{
		final AnnuaireDTO courant = this.annuaire;
		final Instant recu = this.recuLe;
		// The boundary is inclusive: a directory read exactly 30 s after receipt is still used,
		// while at 31 s the result is empty. Both fields are read once, so one snapshot is checked
		// against its own time.
		if (courant == null || recu == null
				|| Duration.between(recu, maintenant.get()).compareTo(FRAICHEUR_DES_JOUEURS) > 0)
		{
			// Annuaire absent ou trop vieux : rien plutot que des joueurs
			// peut-etre deja partis.
			return List.of();
		}
		// Keyed by lowercased uuid; the first server seen for a player is the one recorded.
		final Map<String, JoueurDuReseau> joueurs = new LinkedHashMap<>();
		courant.reseauxOuVide().stream()
				.filter(reseau -> reseau.idReseau() == idReseau)
				.flatMap(reseau -> reseau.serveursOuVide().stream())
				// Les joueurs de ce serveur-ci sont exclus.
				.filter(serveur -> serveur.idServeur() != this.idServeur)
				.forEach(serveur -> serveur.joueursOuVide().stream()
						.filter(joueur -> joueur.uuid() != null && joueur.pseudo() != null)
						// Clef en minuscules : deux casses differentes
						// pour un meme joueur ne doivent pas compter double.
						.forEach(joueur -> joueurs.putIfAbsent(
								joueur.uuid().toLowerCase(java.util.Locale.ROOT),
								new JoueurDuReseau(joueur.uuid(), joueur.pseudo(),
										serveur.idServeur(), serveur.nom()))));
		// The result is an immutable copy, in first-seen order.
		return List.copyOf(joueurs.values());
	}

	@Override
	public Optional<Integer> nombreDeJoueursSur(final String nomServeur)
	{
		// Parmi tous les serveurs, joignables ou non.
		return this.tousLesServeurs().stream()
				.filter(serveur -> egauxSansCasse(serveur.nom(), nomServeur))
				.map(serveur -> serveur.joueursOuVide().size())
				.findFirst();
	}

	@Override
	public Optional<String> nomDuReseau(final int idReseau)
	{
		final AnnuaireDTO courant = this.annuaire;
		return courant == null ? Optional.empty()
				: courant.reseauxOuVide().stream()
						.filter(reseau -> reseau.idReseau() == idReseau)
						.map(ReseauVisibleDTO::nom)
						.filter(nom -> nom != null)
						.findFirst();
	}

	@Override
	public Optional<String> nomDuServeur(final int idServeur)
	{
		// Parmi tous les serveurs, joignables ou non.
		return this.tousLesServeurs().stream()
				.filter(serveur -> serveur.idServeur() == idServeur)
				.map(ServeurVisibleDTO::nom)
				.filter(nom -> nom != null)
				.findFirst();
	}

	@Override
	public Optional<String> nomDuZaap(final int idZaap)
	{
		// Parmi tous les Zaaps, allumes ou non.
		return this.tousLesServeurs().stream()
				.flatMap(serveur -> serveur.zaapsOuVide().stream())
				.filter(zaap -> zaap.idZaap() == idZaap)
				.map(ZaapVisibleDTO::nom)
				.filter(nom -> nom != null)
				.findFirst();
	}

	/**
	 * Flattens every network's servers in directory order. A server listed twice appears twice,
	 * unlike in serveursJoignables.
	 */
	private List<ServeurVisibleDTO> tousLesServeurs()
	{
		// Sans filtre sur accepteDesArrivees.
		final AnnuaireDTO courant = this.annuaire;
		return courant == null ? List.of()
				: courant.reseauxOuVide().stream()
						.flatMap(reseau -> reseau.serveursOuVide().stream())
						.toList();
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the default locale, so a match does not change
	 * with the machine's language settings.
	 */
	private static boolean egauxSansCasse(final String gauche, final String droite)
	{
		// Comparaison sans tenir compte de la casse ; faux si l'un est null.
		return gauche != null && droite != null
				&& gauche.toLowerCase(java.util.Locale.ROOT).equals(droite.toLowerCase(java.util.Locale.ROOT));
	}
}
