package siwa.myriade.myriade.commandes.socle;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import org.bukkit.command.CommandSender;

/** Une sous-commande définie par ses morceaux : {@link #de} pour le cas courant, le reste à votre gré. */
public record SousCommande(
        String nom,
        Aide aide,
        Predicate<CommandSender> autorisation,
        BiConsumer<CommandSender, String[]> execution,
        BiFunction<CommandSender, String[], List<String>> completion)
        implements ISousCommande {

    /** Une sous-commande sans proposition de complétion. */
    public static SousCommande de(
            String nom,
            Aide aide,
            Predicate<CommandSender> autorisation,
            BiConsumer<CommandSender, String[]> execution) {
        // The default completion is an empty list, never null, so callers can use the result
        // directly.
        return new SousCommande(nom, aide, autorisation, execution, (emetteur, arguments) -> List.of());
    }

    /** La même sous-commande, avec la complétion donnée. */
    public SousCommande avecCompletion(BiFunction<CommandSender, String[], List<String>> nouvelle) {
        // Records are immutable: this returns a new sub-command and leaves this one unchanged.
        return new SousCommande(nom, aide, autorisation, execution, nouvelle);
    }

    @Override
    public boolean estAutorisee(CommandSender emetteur) {
        // Nothing is enforced here. The enclosing group calls this before executing or completing.
        return autorisation.test(emetteur);
    }

    @Override
    public void executer(CommandSender emetteur, String[] arguments) {
        execution.accept(emetteur, arguments);
    }

    @Override
    public List<String> completer(CommandSender emetteur, String[] arguments) {
        return completion.apply(emetteur, arguments);
    }
}
