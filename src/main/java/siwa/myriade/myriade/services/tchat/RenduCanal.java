package siwa.myriade.myriade.services.tchat;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.HoverEvent;
import net.kyori.adventure.text.format.NamedTextColor;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.minimessage.tag.resolver.Placeholder;
import net.kyori.adventure.text.minimessage.tag.resolver.TagResolver;
import net.kyori.adventure.text.minimessage.tag.standard.StandardTags;

import siwa.myriade.myriade.modeles.canaux.Canal;

/**
 * Traduit un message de canal en {@link Component} pret a afficher.
 *
 * <p>Le gabarit du canal est interprete par MiniMessage, limite aux couleurs,
 * decorations, degrades, arc-en-ciel, transitions, remises a zero et survols.
 * Le message et les autres valeurs y sont inseres sans etre interpretes.
 *
 * <p>Le survol affiche toujours le joueur, son serveur et le canal.
 */
public final class RenduCanal {

    /**
     * Only these tag families are resolved in a channel format. Click, insertion, font and any
     * other tags are not resolved.
     */
    private static final MiniMessage APPARENCE = MiniMessage.builder()
            .tags(
                    TagResolver.resolver(
                            StandardTags.color(),
                            StandardTags.decorations(),
                            StandardTags.gradient(),
                            StandardTags.rainbow(),
                            StandardTags.transition(),
                            StandardTags.reset(),
                            StandardTags.hoverEvent()))
            .build();

    private RenduCanal() {
    }

    public static Component rendre(
            Canal canal,
            String serveur,
            String pseudo,
            String monde,
            String texte) {
        // Every value is inserted unparsed, including the channel and network names. A null world
        // becomes an empty string, so <monde> renders as nothing when no world is given.
        Component message = APPARENCE.deserialize(canal.formatOuDefaut(),
                TagResolver.resolver(
                        // Non interpretes : sinon le message d'un joueur serait
                        // lu comme de la mise en forme, voire comme des balises
                        // qui cassent l'affichage.
                        Placeholder.unparsed("message", texte),
                        Placeholder.unparsed("joueur", pseudo),
                        Placeholder.unparsed("serveur", serveur),
                        Placeholder.unparsed("monde",
                                monde == null ? "" : monde),
                        Placeholder.unparsed("canal", canal.nom()),
                        Placeholder.unparsed("reseau", canal.nomReseau())));
        // This hover is set on the root, so it covers the whole line. A hover that the format
        // places on an inner part stays on that part.
        return message.hoverEvent(HoverEvent.showText(Component.text()
                .append(Component.text(pseudo, NamedTextColor.WHITE))
                .append(Component.text(" depuis ", NamedTextColor.GRAY))
                .append(Component.text(serveur, NamedTextColor.AQUA))
                .append(Component.newline())
                .append(Component.text("Canal " + canal.nomComplet(),
                        NamedTextColor.DARK_GRAY))
                .build()));
    }
}
