/*
 * Sends messages to one server, a network or a channel through the web client, and drains this
 * server's inbox in batches, handing each envelope to the handler registered for its type.
 * relever() claims a flag so only one drain runs at a time. Each pass fetches a batch, distributes
 * it synchronously, sends the acknowledgements in one call, then asks for the next batch if the
 * batch was full. A drain that ends without a fetch or acknowledgement failure records its date.
 * The handler map is shared between registration calls and the drain callbacks.
 */
package siwa.myriade.myriade.services.courrier;

import com.google.gson.JsonElement;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import siwa.myriade.myriade.dtos.transfert.courrier.DepotCourrierDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.DiffusionDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.EnveloppeDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.MessageCanalDTO;
import siwa.myriade.myriade.dtos.transfert.courrier.ResultatDepotDTO;
import siwa.myriade.myriade.mappers.EnveloppeMapper;
import siwa.myriade.myriade.modeles.commun.Resultat;
import siwa.myriade.myriade.modeles.courrier.Enveloppe;
import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.webClients.transfert.courrier.ICourrierWebClient;

/**
 * Accès courant au courrier du serveur&nbsp;: réception par <b>relevage</b>
 * ({@link ICourrierService#relever()}) et distribution aux
 * {@link IGestionnaireCourrier} au fil de l'eau.
 *
 * <p>Le relevage reprend lot après lot tant que le lot reçu est plein et, s'il
 * aboutit, fixe {@code dernierRelevageComplet} <b>à sa date de départ</b>.</p>
 *
 * <p>Les enveloppes dont aucun gestionnaire ne répond sont acquittées et oubliées,
 * après une trace de débogage.</p>
 */
public final class CourrierService implements ICourrierService
{
	/** Taille des lots relevés à chaque aller-retour. */
	static final int PAR_RELEVAGE = 64;

	private final int idServeur;
	private final ICourrierWebClient client;
	private final IJournal journal;
	/**
	 * Keyed by message type, with one handler per type: put replaces the previous one. The map is
	 * concurrent so registration can change it while a drain reads it.
	 */
	private final Map<String, IGestionnaireCourrier> gestionnaires = new ConcurrentHashMap<>();
	/**
	 * True from relever() until the drain's last pass ends. Every exit path of releverUnePasse
	 * clears it, including a failed fetch.
	 */
	private final AtomicBoolean relevageEnCours = new AtomicBoolean();
	/**
	 * Written inside a completion callback and read from any thread, hence volatile. It stays null
	 * until the first complete drain.
	 */
	private volatile Instant dernierRelevageComplet;
	private final Clock horloge;

	public CourrierService(final int idServeur, final ICourrierWebClient client, final IJournal journal)
	{
		this(idServeur, client, journal, Clock.systemUTC());
	}

	/** L'horloge fixe la date des relevages. */
	public CourrierService(final int idServeur, final ICourrierWebClient client, final IJournal journal,
			final Clock horloge)
	{
		this.idServeur = idServeur;
		this.client = client;
		this.journal = journal;
		this.horloge = horloge;
	}

	@Override
	public Optional<Instant> dernierRelevageComplet()
	{
		// A null date, meaning no complete drain yet, becomes an empty Optional.
		return Optional.ofNullable(dernierRelevageComplet);
	}

	@Override
	public void inscrire(final String type, final IGestionnaireCourrier gestionnaire)
	{
		gestionnaires.put(type, gestionnaire);
	}

	@Override
	public void desinscrire(final String type)
	{
		gestionnaires.remove(type);
	}

	@Override
	public Set<String> typesInscrits()
	{
		// Returns a copy, so later registrations do not change the caller's set.
		return Set.copyOf(gestionnaires.keySet());
	}

	@Override
	public CompletableFuture<Resultat<String>> deposer(final int idDestinataire, final String type,
			final JsonElement payload, final String idMessage, final Duration dureeDeVie)
	{
		// toSeconds truncates, so a lifetime of 1500 ms is sent as 1 second. A null lifetime is
		// sent as null.
		final var depot = new DepotCourrierDTO(idMessage, type, idServeur, idDestinataire, payload,
				dureeDeVie == null ? null : dureeDeVie.toSeconds());
		journal.debug(CategorieDebug.COURRIER, () -> "Depot " + type + " pour le serveur "
				+ idDestinataire + (idMessage == null ? "" : " (" + idMessage + ")") + ".");
		// Success needs both a success status and a body. A success status with no body becomes a
		// failure carrying the response's error code and phrase.
		return client.deposer(depot).thenApply(reponse -> reponse.estSucces() && reponse.corps() != null
				? Resultat.<String> succes(reponse.corps().idMessage())
				: Resultat.<String> echec(reponse.codeErreur(), reponse.phraseErreur()));
	}

	@Override
	public CompletableFuture<Resultat<Integer>> diffuser(final int idReseau, final String type,
			final JsonElement payload, final String idMessage, final Duration dureeDeVie)
	{
		final var diffusion = new DiffusionDTO(idMessage, type, idServeur, idReseau, payload,
				dureeDeVie == null ? null : dureeDeVie.toSeconds());
		// A body without a served-server count yields success with 0 rather than a failure.
		return client.diffuser(diffusion).thenApply(reponse -> reponse.estSucces()
				&& reponse.corps() != null
						? Resultat.<Integer> succes(reponse.corps().serveursServis() == null
								? 0 : reponse.corps().serveursServis())
						: Resultat.<Integer> echec(reponse.codeErreur(), reponse.phraseErreur()));
	}

	@Override
	public CompletableFuture<Resultat<Integer>> ecrireDansUnCanal(final int idCanal, final String type,
			final JsonElement payload, final String idMessage, final Duration dureeDeVie)
	{
		final var message = new MessageCanalDTO(idMessage, type, idServeur, idCanal, payload,
				dureeDeVie == null ? null : dureeDeVie.toSeconds());
		return client.ecrireDansUnCanal(message)
				.thenApply(reponse -> reponse.estSucces() && reponse.corps() != null
						? Resultat.<Integer> succes(reponse.corps().serveursServis() == null
								? 0 : reponse.corps().serveursServis())
						: Resultat.<Integer> echec(reponse.codeErreur(), reponse.phraseErreur()));
	}

	@Override
	public void relever()
	{
		// Un seul relevage à la fois : une demande pendant un relevage en cours est ignorée.
		if (!relevageEnCours.compareAndSet(false, true))
		{
			return;
		}
		releverUnePasse();
	}

	private void releverUnePasse()
	{
		// Each pass captures its own start. After a chain of full batches, the recorded date is
		// therefore the start of the last pass, not the first.
		final var debut = horloge.instant();
		client.relever(idServeur, PAR_RELEVAGE).whenComplete((reponse, panne) ->
		{
			// When panne is set, reponse is null, so the error is logged only when a response
			// exists. On every failure the flag is cleared and no date is recorded.
			if (panne != null || !reponse.estSucces() || reponse.corps() == null)
			{
				if (reponse != null)
				{
					journal.debug(CategorieDebug.COURRIER,
							() -> "Relevage impossible : " + reponse.descriptionErreur());
				}
				relevageEnCours.set(false);
				return;
			}
			final List<EnveloppeDTO> enveloppes = reponse.corps();
			if (!enveloppes.isEmpty())
			{
				journal.debug(CategorieDebug.COURRIER,
						() -> enveloppes.size() + " enveloppe(s) relevee(s).");
			}

			// Les accusés partent avant la lecture du lot suivant, en un seul appel.
			final var aAcquitter = distribuer(enveloppes);
			// Nothing is sent when no envelope needs acknowledging, and the chain continues at
			// once.
			final CompletableFuture<?> accuse = aAcquitter.isEmpty()
					? CompletableFuture.<Void> completedFuture(null)
					: client.accuserReception(idServeur, aAcquitter);
			accuse.whenComplete((ignore, echec) ->
			{
				// Un lot plein promet la suite, on la va chercher aussitôt.
				if (enveloppes.size() >= PAR_RELEVAGE)
				{
					releverUnePasse();
					return;
				}
				if (echec == null)
				{
					// Recorded only when the final acknowledgement succeeded or none was needed.
					dernierRelevageComplet = debut;
				}
				relevageEnCours.set(false);
			});
		});
	}

	/**
	 * Donne chaque enveloppe à son gestionnaire et rend les références à acquitter&nbsp;:
	 * celles qui ont été traitées, et celles qu'aucun gestionnaire ne reconnaît,
	 * oubliées.
	 */
	List<String> distribuer(final List<EnveloppeDTO> enveloppes)
	{
		final List<String> aAcquitter = new ArrayList<>();
		for (final var dto : enveloppes)
		{
			final Enveloppe enveloppe = EnveloppeMapper.versModele(dto);
			// An envelope with a null type finds no handler and is therefore acknowledged
			// unprocessed.
			final IGestionnaireCourrier gestionnaire = enveloppe.type() == null
					? null : gestionnaires.get(enveloppe.type());

			if (gestionnaire == null)
			{
				journal.debug(CategorieDebug.COURRIER,
						() -> "Enveloppe " + enveloppe.idMessage() + " de type " + enveloppe.type()
								+ " sans gestionnaire, acquittee.");
				// Acknowledging it removes it for good, so a type registered later never sees it.
				aAcquitter.add(enveloppe.reference());
				continue;
			}

			try
			{
				// A false result leaves the envelope unacknowledged, so a later relevage delivers
				// it again. A true result acknowledges it.
				final boolean traitee = gestionnaire.traiter(enveloppe);
				if (traitee)
				{
					aAcquitter.add(enveloppe.reference());
				}
				journal.debug(CategorieDebug.COURRIER,
						() -> "Enveloppe " + enveloppe.type() + " du serveur "
								+ enveloppe.idExpediteur()
								+ (enveloppe.idCanal() != null
										? " (canal " + enveloppe.idCanal() + ")"
										: enveloppe.estUneDiffusion()
												? " (diffusion au reseau "
														+ enveloppe.idReseau() + ")" : "")
								+ ", " + enveloppe.idMessage() + " : "
								+ (traitee ? "traitee, acquittee" : "laissee due, elle reviendra"));
			}
			catch (final RuntimeException echec)
			{
				// Une enveloppe en échec n'est pas acquittée : elle sera redistribuée.
				journal.erreur("Le gestionnaire du type " + enveloppe.type() + " a echoue sur "
						+ enveloppe.idMessage() + " ; l'enveloppe sera redistribuee", echec);
			}
		}
		// Contains references in batch order, only for processed or unhandled envelopes. An empty
		// list means no acknowledgement call is made.
		return aAcquitter;
	}
}
