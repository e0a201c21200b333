/*
 * Probes whether a server accepts a transfer connection. sonder connects, sends the
 * length-prefixed handshake built by poigneeDeMain, and classifies what follows, with
 * lireLaReponse parsing any reply packet. A read timeout means accepted. A closed connection, or a
 * reason mentioning "transfer", means refused. A failed resolution or connect means unreachable,
 * and anything else is unexpected. Every integer on the wire uses the VarInt coding of
 * ecrireVarInt and lireVarInt.
 */
package siwa.myriade.myriade.services.accueil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Locale;

/**
 * Ouvre une connexion vers le serveur, envoie une poignée de main d'intention « transfert » et
 * interprète ce qui revient : silence, fermeture ou message de déconnexion.
 */
public final class SondeTransfert implements ISondeTransfert {

    private static final int PAQUET_POIGNEE_DE_MAIN = 0x00;
    private static final int PAQUET_DECONNEXION = 0x00;
    private static final int INTENTION_TRANSFERT = 3;

    private static final int TAILLE_MAX_REPONSE = 65536;

    private static final int LONGUEUR_MAX_DETAIL = 200;

    private final Duration delaiConnexion;
    private final Duration silence;

    public SondeTransfert(Duration delaiConnexion, Duration silence) {
        this.delaiConnexion = delaiConnexion;
        this.silence = silence;
    }

    @Override
    public ReponseSonde sonder(String hote, int port, int protocole) {
        var adresse = new InetSocketAddress(hote, port);
        if (adresse.isUnresolved()) {
            return new ReponseSonde(ReponseSonde.Issue.INJOIGNABLE, "nom inconnu : " + hote);
        }
        try (var socket = new Socket()) {
            try {
                // A connect failure, including a connect timeout, is caught here and reports
                // INJOIGNABLE, so it never reaches the outer SocketTimeoutException handler that
                // means acceptance.
                socket.connect(adresse, (int) delaiConnexion.toMillis());
            } catch (IOException injoignable) {
                return new ReponseSonde(ReponseSonde.Issue.INJOIGNABLE,
                        hote + ":" + port + " ne repond pas (" + injoignable.getMessage() + ")");
            }
            // From here, a read that blocks longer than silence raises SocketTimeoutException,
            // which the outer catch treats as acceptance; a zero duration disables the timeout
            // entirely.
            socket.setSoTimeout((int) silence.toMillis());

            socket.getOutputStream().write(poigneeDeMain(hote, port, protocole));
            socket.getOutputStream().flush();

            return lireLaReponse(socket.getInputStream());
        } catch (SocketTimeoutException attente) {
            // Le serveur a attendu notre login : il accepte le transfert.
            return new ReponseSonde(ReponseSonde.Issue.ACCEPTE, null);
        } catch (EOFException | SocketException fermee) {
            // Connexion coupée sans message de déconnexion.
            return new ReponseSonde(ReponseSonde.Issue.REFUSE,
                    "connexion fermee des la poignee de main, sans message");
        } catch (IOException echec) {
            return new ReponseSonde(ReponseSonde.Issue.INATTENDU, echec.getMessage());
        }
    }

    private static ReponseSonde lireLaReponse(InputStream flux) throws IOException {
        var entree = new DataInputStream(flux);
        int longueur = lireVarInt(entree);
        // A length of zero or less, or above 65536, is reported as unreadable before any body byte
        // is read.
        if (longueur <= 0 || longueur > TAILLE_MAX_REPONSE) {
            return new ReponseSonde(ReponseSonde.Issue.INATTENDU, "reponse illisible (" + longueur + " octets annonces)");
        }
        byte[] paquet = entree.readNBytes(longueur);
        // readNBytes returns fewer bytes only at end of stream, and the EOFException makes sonder
        // report a closed connection.
        if (paquet.length < longueur) {
            throw new EOFException();
        }

        var contenu = new DataInputStream(new ByteArrayInputStream(paquet));
        int identifiant = lireVarInt(contenu);
        if (identifiant != PAQUET_DECONNEXION) {
            return new ReponseSonde(ReponseSonde.Issue.INATTENDU,
                    "paquet 0x" + Integer.toHexString(identifiant) + " recu avant tout login");
        }

        String raison = new String(contenu.readNBytes(lireVarInt(contenu)), StandardCharsets.UTF_8);
        // Only the shown detail is cut, so a 250-character reason keeps 200 characters plus "...".
        // The transfer check below still sees the whole text.
        String detail = raison.length() > LONGUEUR_MAX_DETAIL
                ? raison.substring(0, LONGUEUR_MAX_DETAIL) + "..." : raison;
        // Example: "Transfers disabled" lowercases to contain "transfer" and gives REFUSE; any
        // other disconnect reason gives INATTENDU.
        return raison.toLowerCase(Locale.ROOT).contains("transfer")
                ? new ReponseSonde(ReponseSonde.Issue.REFUSE, detail)
                : new ReponseSonde(ReponseSonde.Issue.INATTENDU, detail);
    }

    /**
     * La poignée de main, dans sa forme crue : identifiant 0, version du protocole, hôte, port,
     * intention.
     */
    static byte[] poigneeDeMain(String hote, int port, int protocole) {
        var corps = new ByteArrayOutputStream();
        ecrireVarInt(corps, PAQUET_POIGNEE_DE_MAIN);
        ecrireVarInt(corps, protocole);
        byte[] nom = hote.getBytes(StandardCharsets.UTF_8);
        ecrireVarInt(corps, nom.length);
        corps.writeBytes(nom);
        // The port goes out as two big-endian bytes of its low 16 bits: port 258 (0x0102) writes
        // 0x01 then 0x02.
        corps.write((port >> 8) & 0xFF);
        corps.write(port & 0xFF);
        ecrireVarInt(corps, INTENTION_TRANSFERT);

        var paquet = new ByteArrayOutputStream();
        ecrireVarInt(paquet, corps.size());
        paquet.writeBytes(corps.toByteArray());
        return paquet.toByteArray();
    }

    /**
     * Writes 7 bits per byte, lowest first, and sets the high bit while more bytes follow: 300
     * becomes 0xAC 0x02. The unsigned shift makes a negative value stop after five bytes instead
     * of looping.
     */
    static void ecrireVarInt(ByteArrayOutputStream sortie, int valeur) {
        int reste = valeur;
        while ((reste & ~0x7F) != 0) {
            sortie.write((reste & 0x7F) | 0x80);
            reste >>>= 7;
        }
        sortie.write(reste);
    }

    static int lireVarInt(DataInputStream entree) throws IOException {
        int valeur = 0;
        // At most five bytes are read, at shifts 0 to 28. Reading 0xAC then 0x02 gives 0x2C +
        // (2<<7) = 300.
        for (int decalage = 0; decalage < 35; decalage += 7) {
            int octet = entree.readUnsignedByte();
            valeur |= (octet & 0x7F) << decalage;
            if ((octet & 0x80) == 0) {
                return valeur;
            }
        }
        throw new IOException("VarInt trop long");
    }
}
