// Bouchon de l'API Paper : couleur RGB.
package org.bukkit;

public final class Color {

    public static final Color WHITE = new Color(255, 255, 255);
    public static final Color BLACK = new Color(0, 0, 0);

    private final int rouge;
    private final int vert;
    private final int bleu;

    private Color(int rouge, int vert, int bleu) {
        if ((rouge | vert | bleu) < 0 || rouge > 255 || vert > 255 || bleu > 255) {
            throw new IllegalArgumentException("Composante hors de 0..255 : " + rouge + "," + vert + "," + bleu);
        }
        this.rouge = rouge;
        this.vert = vert;
        this.bleu = bleu;
    }

    public static Color fromRGB(int rouge, int vert, int bleu) {
        return new Color(rouge, vert, bleu);
    }

    /**
     * Bits above the low 24 are masked off here, whereas Bukkit rejects them with
     * IllegalArgumentException.
     */
    public static Color fromRGB(int rgb) {
        return new Color((rgb >> 16) & 0xFF, (rgb >> 8) & 0xFF, rgb & 0xFF);
    }

    public int getRed() {
        return rouge;
    }

    public int getGreen() {
        return vert;
    }

    public int getBlue() {
        return bleu;
    }

    public int asRGB() {
        return (rouge << 16) | (vert << 8) | bleu;
    }

    @Override
    public boolean equals(Object autre) {
        return autre instanceof Color c && c.asRGB() == asRGB();
    }

    @Override
    public int hashCode() {
        return asRGB();
    }

    @Override
    public String toString() {
        return String.format("#%06X", asRGB());
    }
}
