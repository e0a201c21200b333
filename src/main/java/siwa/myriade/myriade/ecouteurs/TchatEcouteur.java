package siwa.myriade.myriade.ecouteurs;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.kyori.adventure.text.Component;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

import siwa.myriade.myriade.modeles.canaux.Canal;
import siwa.myriade.myriade.outils.messages.Messages;
import siwa.myriade.myriade.services.tchat.TchatService;

/**
 * Aiguillage du tchat en deux temps : en HIGHEST, un message routé vers un canal
 * est rendu localement pour les lecteurs du canal et noté ; en MONITOR, le
 * message noté est transmis par le service de tchat.
 */
public final class TchatEcouteur implements Listener {

    /** Le canal et le texte d'origine d'un message aiguillé, à transmettre. */
    private record Aiguillage(Canal canal, String texte) { }

    private final TchatService tchat;

    /**
     * Aiguillages en attente de transmission, avec l'évènement pour clé faible :
     * une entrée jamais transmise disparaît avec son évènement.
     */
    private final Map<AsyncChatEvent, Aiguillage> enAttente = Collections.synchronizedMap(new WeakHashMap<>());

    public TchatEcouteur(TchatService tchat) {
        this.tchat = tchat;
    }

    /**
     * HIGHEST decides the route after the other listeners; a message already cancelled is left
     * alone.
     */
    @EventHandler(priority = EventPriority.HIGHEST, ignoreCancelled = true)
    public void aiguiller(AsyncChatEvent evenement) {
        Player joueur = evenement.getPlayer();
        // This event is asynchronous, so several chat threads can reach enAttente at once, hence
        // the synchronized map.
        String texte = TchatService.texteDe(evenement.message());
        Optional<Canal> route = tchat.routeDu(joueur, texte);
        // Sans canal ou sans texte, le message suit le tchat ordinaire.
        if (route.isEmpty() || texte.isEmpty()) {
            return;
        }
        Canal canal = route.get();
        Optional<String> refus = tchat.refusEcriture(joueur, canal);
        if (refus.isPresent()) {
            // Écriture refusée : le message est annulé et le joueur en reçoit la raison.
            evenement.setCancelled(true);
            Messages.erreur(joueur, refus.get());
            return;
        }
        // Seuls les lecteurs du canal, l'auteur et la console voient le message.
        evenement.viewers().clear();
        evenement.viewers().addAll(tchat.lecteursIci(canal));
        evenement.viewers().add(joueur);
        evenement.viewers().add(Bukkit.getConsoleSender());
        Component rendu = tchat.rendreIci(canal, joueur, texte);
        // The same render is returned for every viewer, the console included.
        evenement.renderer((source, nom, message, spectateur) -> rendu);
        // Noted last; a refused or ordinary message never enters enAttente.
        enAttente.put(evenement, new Aiguillage(canal, texte));
    }

    @EventHandler(priority = EventPriority.MONITOR, ignoreCancelled = true)
    public void transmettre(AsyncChatEvent evenement) {
        // remove makes each message transmitted at most once; a message cancelled after HIGHEST
        // skips this handler, and its entry leaves with the event.
        Aiguillage aiguillage = enAttente.remove(evenement);
        if (aiguillage == null) {
            return;
        }
        tchat.transmettre(evenement.getPlayer(), aiguillage.canal(), aiguillage.texte());
    }

    @EventHandler
    public void oublier(PlayerQuitEvent evenement) {
        tchat.oublier(evenement.getPlayer().getUniqueId());
    }
}
