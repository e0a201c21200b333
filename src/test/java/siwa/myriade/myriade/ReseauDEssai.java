package siwa.myriade.myriade;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import siwa.myriade.bouchons.services.ServicesMyriadeBouchon;

/**
 * Le réseau des essais : les services bouchonnés dans ce processus, et un serveur Paper bouchonné par
 * processus, chacun avec le vrai plugin (target/classes), piloté par sa console comme le ferait une personne.
 */
final class ReseauDEssai implements AutoCloseable {

	/** Le réseau d'exemple de stubs/ : alpha et beta, leurs clés et leurs ports. */
	static final Path EXEMPLE = Path.of("..", "stubs", "reseau-exemple.json");
	/**
	 * Each entry holds the identifier, the API key and the port, in that order.
	 */
	static final Map<String, String[]> CLES = Map.of(
		"alpha", new String[] {"a1fa00000000000000000001", "cle-alpha-3f9c2e71", "25565"},
		"beta", new String[] {"be7a00000000000000000002", "cle-beta-8d41b6a0", "25566"});
	static final Duration ATTENTE = Duration.ofSeconds(30);
	/**
	 * One counter numbers both the server directories and the executer barriers; only its
	 * uniqueness matters.
	 */
	private static final AtomicInteger NUMERO = new AtomicInteger();

	final ServicesMyriadeBouchon services;
	final Path dossier;
	private final List<Serveur> serveurs = new ArrayList<>();

	private ReseauDEssai(ServicesMyriadeBouchon services, Path dossier) {
		this.services = services;
		this.dossier = dossier;
	}

	/** Le config.yml d'un serveur du réseau d'exemple, avec cette clé. */
	static String config(String nom, String cle) {
		return "authentification:\n  identifiant: " + CLES.get(nom)[0] + "\n  cle-api: " + cle + "\n";
	}

	/** Le config.yml d'un serveur du réseau d'exemple, avec sa clé. */
	static String config(String nom) {
		return config(nom, CLES.get(nom)[1]);
	}

	/** Les services sur un port libre, puis les serveurs nommés, prêts et raccordés. */
	static ReseauDEssai demarrer(String... noms) {
		try {
			var dossier = Files.createTempDirectory("myriade-essai-");
			// Port 0 lets the stub services take any free port; services.port() gives the one
			// chosen.
			var reseau = new ReseauDEssai(ServicesMyriadeBouchon.demarrer(0, EXEMPLE), dossier);
			for (String nom : noms) {
				reseau.lancer(nom, config(nom)).attendre("bilan de demarrage");
			}
			return reseau;
		} catch (IOException panne) {
			throw new UncheckedIOException(panne);
		}
	}

	/** Lance un serveur bouchonné avec ce config.yml ; rend la main quand il est prêt. */
	Serveur lancer(String nom, String configYml, String... options) {
		try {
			// Each launch gets a new directory, so relaunching a name starts from fresh files.
			// Tests find the directory by its "<name>-" prefix.
			var racine = dossier.resolve(nom + "-" + NUMERO.incrementAndGet());
			Files.createDirectories(racine.resolve("plugins/myriade"));
			Files.writeString(racine.resolve("plugins/myriade/config.yml"), configYml);
			for (String option : options) {
				if (option.startsWith("server.properties=")) {
					// 18 is the length of "server.properties=".
					Files.writeString(racine.resolve("server.properties"), option.substring(18));
				}
			}
			// The plugin's own classes and the test classes are kept off the child's class path.
			// The plugin is passed to it separately with --plugin.
			String classes = new File(Myriade.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
			String chemin = Arrays.stream(System.getProperty("java.class.path").split(File.pathSeparator))
				.filter(entree -> !entree.contains("target" + File.separator + "test-classes") && !entree.equals(classes))
				.collect(Collectors.joining(File.pathSeparator));
			String url = "http://127.0.0.1:" + services.port();
			List<String> commande = new ArrayList<>(List.of(
				Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp", chemin,
				"-Dmyriade.services.data=" + url, "-Dmyriade.services.transfert=" + url));
			// Les options -D vont à la JVM et remplacent celles d'avant, les --options au serveur ;
			// server.properties=... écrit ce fichier du serveur.
			Arrays.stream(options).filter(option -> option.startsWith("-D")).forEach(commande::add);
			commande.addAll(List.of("siwa.myriade.bouchons.serveur.ServeurPaperBouchon", "--dossier", racine.toString(),
				"--plugin", classes, "--nom", nom, "--port", CLES.getOrDefault(nom, new String[] {"", "", "25599"})[2]));
			Arrays.stream(options).filter(option -> option.startsWith("--")).forEach(commande::add);
			// stderr is merged into stdout so error lines also reach lignes and attendre.
			var serveur = new Serveur(nom, new ProcessBuilder(commande).redirectErrorStream(true).start());
			serveurs.add(serveur);
			// lancer returns only once the stub server is listening.
			serveur.attendre("Pret (port");
			return serveur;
		} catch (IOException | java.net.URISyntaxException panne) {
			throw new IllegalStateException(panne);
		}
	}

	Serveur serveur(String nom) {
		// A name launched several times resolves to its latest server.
		return serveurs.stream().filter(serveur -> serveur.nom.equals(nom)).reduce((avant, apres) -> apres).orElseThrow();
	}

	@Override
	public void close() {
		// The servers stop before the services they call.
		serveurs.forEach(Serveur::close);
		services.arreter();
	}

	/** Un serveur bouchonné : sa console, et ce qu'il a écrit. */
	static final class Serveur implements AutoCloseable {
		final String nom;
		private final Process processus;
		private final PrintWriter console;
		private final List<String> lignes = new ArrayList<>();
		/** Les lignes avant ce rang sont déjà lues par attendre(). */
		private int lu;

		Serveur(String nom, Process processus) {
			this.nom = nom;
			this.processus = processus;
			this.console = new PrintWriter(processus.getOutputStream(), true, StandardCharsets.UTF_8);
			// Un essai interrompu ne laisse pas de serveur derrière lui.
			Runtime.getRuntime().addShutdownHook(new Thread(processus::destroyForcibly));
			// The reader thread appends every output line and wakes any attendre waiting on
			// lignes.
			Thread.ofVirtual().start(() -> {
				try (var lecteur = new BufferedReader(new InputStreamReader(processus.getInputStream(), StandardCharsets.UTF_8))) {
					for (String ligne; (ligne = lecteur.readLine()) != null; ) {
						synchronized (lignes) {
							lignes.add(ligne);
							lignes.notifyAll();
						}
					}
				} catch (IOException fin) {
					// le processus s'est arrêté
				}
			});
		}

		/** Tape des lignes à la console. */
		Serveur taper(String... saisies) {
			for (String saisie : saisies) {
				console.println(saisie);
			}
			return this;
		}

		/** La prochaine ligne non lue qui contient {@code fragment} ; échoue au bout de l'attente. */
		String attendre(String fragment) {
			var fin = Instant.now().plus(ATTENTE);
			synchronized (lignes) {
				while (true) {
					// The search starts at lu, and a match moves lu past every earlier line.
					// Fragments must therefore be awaited in the order they are written.
					for (int i = lu; i < lignes.size(); i++) {
						if (lignes.get(i).contains(fragment)) {
							lu = i + 1;
							return lignes.get(i);
						}
					}
					long reste = Duration.between(Instant.now(), fin).toMillis();
					if (reste <= 0) {
						// fail throws, which ends the loop. At most the last 40 unread lines are
						// shown.
						fail(nom + " n'a pas ecrit « " + fragment + " » ; ses dernieres lignes :\n"
							+ String.join("\n", lignes.subList(Math.max(lu, lignes.size() - 40), lignes.size())));
					}
					try {
						// wait releases the lock so the reader thread can add lines.
						lignes.wait(reste);
					} catch (InterruptedException interrompu) {
						throw new IllegalStateException(interrompu);
					}
				}
			}
		}

		/** Tape les lignes, puis rend tout ce qu'elles ont écrit jusqu'à la barrière. */
		String executer(String... saisies) {
			int depart;
			synchronized (lignes) {
				// The start point is taken before typing, so the result holds only lines written
				// afterwards.
				depart = lignes.size();
			}
			// The number makes each barrier unique, so an earlier echo cannot end this wait.
			String barriere = "-- fin " + NUMERO.incrementAndGet();
			taper(saisies).taper("echo " + barriere);
			attendre(barriere);
			synchronized (lignes) {
				// lu - 1 is the barrier line itself, which is left out. Lines written by other
				// events during the wait are included.
				return String.join("\n", lignes.subList(depart, lu - 1));
			}
		}

		/** Retape les saisies jusqu'à ce que leur sortie contienne le fragment (l'annuaire se relit toutes les 5 s). */
		String jusqua(String fragment, String... saisies) {
			// The wait fails after ATTENTE, retrying every 200 ms.
			var fin = Instant.now().plus(ATTENTE);
			while (true) {
				String sortie = executer(saisies);
				if (sortie.contains(fragment)) {
					return sortie;
				}
				if (Instant.now().isAfter(fin)) {
					fail(nom + " n'a pas montre « " + fragment + " » :\n" + sortie);
				}
				try {
					Thread.sleep(200);
				} catch (InterruptedException interrompu) {
					throw new IllegalStateException(interrompu);
				}
			}
		}

		/** Tout ce que le serveur a écrit. */
		String journal() {
			synchronized (lignes) {
				return String.join("\n", lignes);
			}
		}

		@Override
		public void close() {
			if (processus.isAlive()) {
				taper("stop");
				try {
					// The server gets 15 s to stop cleanly before it is killed.
					if (!processus.waitFor(15, java.util.concurrent.TimeUnit.SECONDS)) {
						processus.destroyForcibly();
					}
				} catch (InterruptedException interrompu) {
					processus.destroyForcibly();
				}
			}
		}
	}
}
