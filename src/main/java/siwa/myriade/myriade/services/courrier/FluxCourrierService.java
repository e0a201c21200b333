package siwa.myriade.myriade.services.courrier;

import java.time.Duration;
import java.time.Instant;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;
import siwa.myriade.myriade.webClients.http.FluxDeLignes;
import siwa.myriade.myriade.webClients.transfert.courrier.ICourrierWebClient;

/**
 * Réveil des gestionnaires de courrier par le flux de courrier.
 *
 * <p>Le flux ne porte jamais le contenu&nbsp;: les lignes {@code event:courrier}
 * et {@code event:connecte} déclenchent {@link ICourrierService#relever()}. Un
 * abonnement qui tombe se rétablit de lui-même, et un flux muet trop longtemps
 * est fermé par précaution.</p>
 */
public final class FluxCourrierService implements IFluxCourrierService
{
	private static final Duration ATTENTE_MINIMALE = Duration.ofSeconds(2);
	private static final Duration ATTENTE_MAXIMALE = Duration.ofSeconds(60);

	/** Au-delà de ce silence, le flux est considéré mort et fermé. */
	private static final Duration SILENCE_MAXIMAL = Duration.ofSeconds(60);

	private final int idServeur;
	private final ICourrierWebClient client;
	private final ICourrierService courrier;
	private final Executor executeur;
	private final IJournal journal;
	private final AtomicBoolean enMarche = new AtomicBoolean();
	private final AtomicReference<FluxDeLignes> fluxOuvert = new AtomicReference<>();
	private volatile Instant derniereLigne = Instant.now();

	public FluxCourrierService(final int idServeur, final ICourrierWebClient client,
			final ICourrierService courrier, final Executor executeur, final IJournal journal)
	{
		this.idServeur = idServeur;
		this.client = client;
		this.courrier = courrier;
		this.executeur = executeur;
		this.journal = journal;
	}

	@Override
	public void demarrer()
	{
		if (enMarche.compareAndSet(false, true))
		{
			// Both tasks loop until stopped, so the executor needs at least two threads, or
			// surveiller never starts.
			executeur.execute(this::boucler);
			executeur.execute(this::surveiller);
		}
	}

	@Override
	public void arreter()
	{
		enMarche.set(false);
		// A loop caught in its backoff sleep only notices the stop once the sleep ends.
		fermer();
	}

	@Override
	public boolean estConnecte()
	{
		return fluxOuvert.get() != null;
	}

	private void boucler()
	{
		// Backoff gives pauses of 2, 4, 8, 16, 32, 60, 60… seconds. It resets only after a clean
		// close.
		var attente = ATTENTE_MINIMALE;
		while (enMarche.get())
		{
			final boolean fermeProprement = lire();
			if (!enMarche.get())
			{
				return;
			}
			if (fermeProprement)
			{
				// Un flux fermé proprement se rouvre sans pause.
				attente = ATTENTE_MINIMALE;
				journal.debug(CategorieDebug.COURRIER,
						() -> "Flux de courrier ferme par le service, reconnexion.");
				continue;
			}
			final var pause = attente;
			journal.debug(CategorieDebug.COURRIER,
					() -> "Flux de courrier indisponible, nouvel essai dans "
							+ pause.toSeconds() + " s.");
			try
			{
				Thread.sleep(attente.toMillis());
			}
			catch (final InterruptedException interruption)
			{
				Thread.currentThread().interrupt();
				return;
			}
			attente = attente.multipliedBy(2).compareTo(ATTENTE_MAXIMALE) > 0
					? ATTENTE_MAXIMALE : attente.multipliedBy(2);
		}
	}

	/** Rend {@code true} si le flux a été fermé par le service, pas par un incident. */
	private boolean lire()
	{
		try (var flux = client.ouvrirFlux(idServeur))
		{
			if (flux.statut() != 200)
			{
				journal.debug(CategorieDebug.COURRIER,
						() -> "Flux de courrier refuse (HTTP " + flux.statut() + ").");
				return false;
			}
			// The timestamp is reset before the stream is published. Otherwise the watchdog could
			// close it at once on a stale time.
			derniereLigne = Instant.now();
			fluxOuvert.set(flux);
			// Returning lets try-with-resources close the stream that arreter() missed.
			if (!enMarche.get())
			{
				// Arrêté pendant l'ouverture : arreter() n'a pas pu fermer ce flux.
				return false;
			}
			journal.debug(CategorieDebug.COURRIER, () -> "Flux de courrier ouvert.");

			// This blocks until the stream ends. With CourrierService, a signal that arrives
			// during a running pass is ignored.
			flux.lignes().forEach(ligne ->
			{
				derniereLigne = Instant.now();
				if (ligne.startsWith("event:courrier") || ligne.startsWith("event:connecte"))
				{
					journal.debug(CategorieDebug.COURRIER,
							() -> "Flux : " + ligne.substring("event:".length()) + ", relevage.");
					courrier.relever();
				}
			});
			return true;
		}
		catch (final InterruptedException interruption)
		{
			Thread.currentThread().interrupt();
			return false;
		}
		catch (final Exception coupure)
		{
			// A close caused by arreter() surfaces here. It is not logged.
			if (enMarche.get())
			{
				journal.debug(CategorieDebug.COURRIER,
						() -> "Flux de courrier interrompu : " + coupure.getMessage());
			}
			return false;
		}
		finally
		{
			// This runs on every exit, so estConnecte() turns false as soon as reading stops.
			fluxOuvert.set(null);
		}
	}

	private void surveiller()
	{
		while (enMarche.get())
		{
			try
			{
				// Checking every 20 s means a silent stream is closed after 60 to 80 s.
				Thread.sleep(SILENCE_MAXIMAL.toMillis() / 3);
			}
			catch (final InterruptedException interruption)
			{
				Thread.currentThread().interrupt();
				return;
			}
			if (fluxOuvert.get() != null
					&& Duration.between(derniereLigne, Instant.now()).compareTo(SILENCE_MAXIMAL) > 0)
			{
				journal.debug(CategorieDebug.COURRIER,
						() -> "Flux de courrier muet depuis " + SILENCE_MAXIMAL.toSeconds()
								+ " s, reconnexion.");
				// Closing ends lire(), and boucler then opens a new stream.
				fermer();
			}
		}
	}

	private void fermer()
	{
		// getAndSet ensures that arreter() and the watchdog never both close the same stream.
		final var flux = fluxOuvert.getAndSet(null);
		if (flux != null)
		{
			try
			{
				flux.close();
			}
			catch (final RuntimeException ignore)
			{
				// déjà mort : la boucle se reconnectera de toute façon
			}
		}
	}
}
