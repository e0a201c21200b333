package siwa.myriade.myriade.services.transport.bedrock;

import org.bukkit.plugin.PluginManager;

import siwa.myriade.myriade.outils.journal.CategorieDebug;
import siwa.myriade.myriade.outils.journal.IJournal;

/** Designe la passerelle Bedrock installee sur ce noeud. */
public final class PasserellesBedrock {

    private PasserellesBedrock() {}

    /**
     * Geyser is tried before Floodgate, so Geyser wins when both are enabled. Never returns null.
     */
    public static IPasserelleBedrock detecter(PluginManager plugins, IJournal journal) {
        // Les plugins sont cherches par nom ; une API absente ou incompatible est signalee en clair.
        try {
            // The names must match the registered plugin names exactly, or detection falls through
            // to the no-gateway case.
            if (plugins.isPluginEnabled("Geyser-Spigot")) {
                journal.debug(CategorieDebug.TRANSFERTS, () -> "Bedrock : transferts par Geyser.");
                return new PasserelleGeyser();
            }
            if (plugins.isPluginEnabled("floodgate")) {
                journal.debug(CategorieDebug.TRANSFERTS, () -> "Bedrock : transferts par Floodgate.");
                return new PasserelleFloodgate();
            }
        } catch (LinkageError versionIncompatible) {
            // Une API Bedrock incompatible n'empeche pas les transferts Java.
            journal.avertir("Geyser ou Floodgate est present mais son API est incompatible : "
                    + versionIncompatible.getMessage() + ". Les joueurs Bedrock ne pourront pas voyager.");
        }
        // Also reached after a LinkageError, so a broken Bedrock API leaves Java-only transfers
        // working.
        journal.debug(CategorieDebug.TRANSFERTS,
                () -> "Bedrock : ni Geyser ni Floodgate, transferts Java uniquement.");
        return new AucunePasserelleBedrock();
    }
}
