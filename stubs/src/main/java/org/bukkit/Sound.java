// Bouchon de l'API Paper : sons du jeu.
package org.bukkit;

import java.util.Locale;

public enum Sound implements Keyed {
    BLOCK_NOTE_BLOCK_BASS("block.note_block.bass"),
    UI_BUTTON_CLICK("ui.button.click");

    private final NamespacedKey cle;

    Sound(String cle) {
        this.cle = NamespacedKey.minecraft(cle.toLowerCase(Locale.ROOT));
    }

    @Override
    public NamespacedKey getKey() {
        return cle;
    }
}
