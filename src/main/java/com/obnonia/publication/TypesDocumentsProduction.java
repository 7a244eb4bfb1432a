/*
 * Decides whether an uploaded attachment may be stored. extension maps an exact MIME string to a
 * canonical extension or throws. verifier calls it first, then bounds the size and checks the
 * bytes against that extension. Binary formats are judged by fixed leading signatures, videos by
 * typeVideo, and office archives by walking the ZIP entries in verifierZip. The remaining text
 * formats need strict UTF-8 decoding, with extra vCard structure rules. Refusals in verifier
 * surface as an IllegalArgumentException whose message is an error code, while the private helpers
 * return booleans that verifier turns into DOCUMENT_INVALIDE.
 */
package com.obnonia.publication;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Source de vérité des types de fichiers joints acceptés par la production.
 *
 * <p>Le MIME ne prouve rien seul : le service vérifie aussi la taille et la
 * structure des octets.
 */
public final class TypesDocumentsProduction {
  /** Plafond vidéo dédié. */
  public static final int MAX_VIDEO_OCTETS = 100_000_000;

  private TypesDocumentsProduction() {
  }

  /** Retourne l'extension canonique ou refuse l'enregistrement du document. */
  public static String extension(String typeMime) {
    if (typeMime == null) {
      throw new IllegalArgumentException("TYPE_DOCUMENT_REFUSE");
    }
    // Matching is exact and case-sensitive, so a value with parameters or a different case, such
    // as "text/plain; charset=utf-8" or "Image/PNG", reaches the default and is refused.
    return switch (typeMime) {
      case "application/pdf" -> "pdf";
      case "application/msword" -> "doc";
      case "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx";
      case "application/vnd.ms-excel" -> "xls";
      case "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx";
      case "application/vnd.ms-powerpoint" -> "ppt";
      case "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx";
      case "application/vnd.oasis.opendocument.text" -> "odt";
      case "application/vnd.oasis.opendocument.spreadsheet" -> "ods";
      case "application/vnd.oasis.opendocument.presentation" -> "odp";
      case "text/plain" -> "txt";
      case "text/csv" -> "csv";
      case "text/vcard" -> "vcf";
      case "image/jpeg" -> "jpg";
      case "image/png" -> "png";
      case "image/gif" -> "gif";
      case "image/webp" -> "webp";
      case "image/heic" -> "heic";
      case "image/heif" -> "heif";
      case "video/webm" -> "webm";
      case "video/mp4" -> "mp4";
      case "audio/mp4" -> "m4a";
      case "video/3gpp" -> "3gp";
      case "video/quicktime" -> "mov";
      case "audio/mpeg" -> "mp3";
      case "audio/aac" -> "aac";
      case "audio/ogg" -> "ogg";
      case "audio/wav" -> "wav";
      case "audio/flac" -> "flac";
      case "audio/opus" -> "opus";
      default -> throw new IllegalArgumentException("TYPE_DOCUMENT_REFUSE");
    };
  }

  /** Contrôle le contenu réel selon l'extension dérivée du MIME accepté. */
  public static void verifier(byte[] octets, String typeMime) {
    String extension = extension(typeMime);
    // The extension is resolved before the size test, so an unknown MIME fails with
    // TYPE_DOCUMENT_REFUSE even for empty content. The upper bound is 15 × 1024 × 1024 bytes and
    // applies to every type, videos included.
    if (octets == null || octets.length < 1 || octets.length > 15_728_640) {
      throw new IllegalArgumentException("DOCUMENT_INVALIDE");
    }
    boolean valides = switch (extension) {
      case "pdf" -> commence(octets, 0x25, 0x50, 0x44, 0x46, 0x2d);
      case "jpg" -> commence(octets, 0xff, 0xd8, 0xff);
      case "png" -> commence(octets, 0x89, 0x50, 0x4e, 0x47, 0x0d, 0x0a, 0x1a, 0x0a);
      case "gif" -> commence(octets, 0x47, 0x49, 0x46, 0x38, 0x39, 0x61)
          || commence(octets, 0x47, 0x49, 0x46, 0x38, 0x37, 0x61);
      // Beyond the four-byte header, a second tag must sit at offsets 8 to 11; the length test
      // keeps those indexes inside the array.
      case "webp" -> commence(octets, 0x52, 0x49, 0x46, 0x46)
          && octets.length >= 12
          && octets[8] == 0x57 && octets[9] == 0x45 && octets[10] == 0x42 && octets[11] == 0x50;
      // typeVideo must return the very MIME that was declared, so a 3GP brand declared as
      // video/mp4, or an MP4 brand declared as video/quicktime, is rejected.
      case "webm", "3gp", "mp4", "mov" -> typeMime.equals(typeVideo(octets));
      case "doc", "xls", "ppt" -> commence(octets, 0xd0, 0xcf, 0x11, 0xe0, 0xa1, 0xb1, 0x1a, 0xe1);
      case "docx", "xlsx", "pptx", "odt", "ods", "odp" -> verifierZip(octets, extension, typeMime);
      // Audio and HEIF are binary: their container signature is checked, as the picker does.
      case "heic", "heif", "m4a" -> octets.length >= 12
          && new String(octets, 4, 4, StandardCharsets.ISO_8859_1).equals("ftyp")
          && ("m4a".equals(extension)
              || new String(octets, 8, Math.min(octets.length, 4_096) - 8, StandardCharsets.ISO_8859_1)
                  .matches("(?s).*(heic|heix|hevc|hevx|mif1).*"));
      // Accepts either a three-byte tag header or a bare frame whose first byte is all ones and
      // whose second byte has its top three bits set.
      case "mp3" -> commence(octets, 0x49, 0x44, 0x33)
          || (octets.length >= 2 && (octets[0] & 0xff) == 0xff && (octets[1] & 0xe0) == 0xe0);
      // The mask keeps the top four bits and bits 1 and 2 of the second byte, so it passes only
      // when the top four are set and those two are clear; for example, 0xf1 passes and 0xf3
      // fails.
      case "aac" -> octets.length >= 2 && (octets[0] & 0xff) == 0xff && (octets[1] & 0xf6) == 0xf0;
      case "ogg", "opus" -> commence(octets, 0x4f, 0x67, 0x67, 0x53);
      case "wav" -> commence(octets, 0x52, 0x49, 0x46, 0x46) && octets.length >= 12
          && octets[8] == 0x57 && octets[9] == 0x41 && octets[10] == 0x56 && octets[11] == 0x45;
      case "flac" -> commence(octets, 0x66, 0x4c, 0x61, 0x43);
      // Tous les autres formats doivent être du texte UTF-8 valide.
      default -> {
        // Runs for txt, csv and vcf. Decoding happens before the vCard size limit, so invalid text
        // in an oversized card reports TEXTE_INVALIDE rather than CONTACT_TROP_GRAND.
        String texte = texteUtf8(octets);
        if ("vcf".equals(extension)) {
          if (octets.length > 32_768) {
            throw new IllegalArgumentException("CONTACT_TROP_GRAND");
          }
          String texteNormalise = texte.replace("\r\n", "\n").trim();
          String[] lignes = texteNormalise.split("\n");
          int begins = 0;
          int ends = 0;
          boolean version = false;
          for (String ligne : lignes) {
            if ("BEGIN:VCARD".equalsIgnoreCase(ligne)) {
              begins += 1;
            }
            if ("END:VCARD".equalsIgnoreCase(ligne)) {
              ends += 1;
            }
            if (ligne.matches("(?i)VERSION:(2\\.1|3\\.0|4\\.0)")) {
              version = true;
            }
          }
          // Example: "BEGIN:VCARD\r\nVERSION:3.0\r\nFN:A\r\nEND:VCARD\r\n" becomes
          // "BEGIN:VCARD\nVERSION:3.0\nFN:A\nEND:VCARD" and passes, while a second card raises
          // both counters to 2 and fails. Counting ignores case but the start and end tests do
          // not, so a lowercase "begin:vcard" header fails.
          yield begins == 1
              && ends == 1
              && version
              && texteNormalise.startsWith("BEGIN:VCARD\n")
              && texteNormalise.endsWith("\nEND:VCARD");
        }
        // txt and csv need nothing beyond valid UTF-8.
        yield true;
      }
    };
    if (!valides) {
      throw new IllegalArgumentException("DOCUMENT_INVALIDE");
    }
  }

  /** Identifie WebM ou les variantes ISO BMFF acceptées. */
  public static String typeVideo(byte[] octets) {
    // Returns null instead of throwing, so verifier maps any unrecognised or out-of-range input to
    // DOCUMENT_INVALIDE through its equality test.
    if (octets == null || octets.length < 16 || octets.length > MAX_VIDEO_OCTETS) {
      return null;
    }
    // With this four-byte header, the file counts as WebM only if the text "webm" appears in the
    // first 4096 bytes after it.
    if (commence(octets, 0x1a, 0x45, 0xdf, 0xa3)) {
      String presentation = new String(
          octets, 4, Math.min(octets.length, 4_096) - 4, StandardCharsets.ISO_8859_1);
      return presentation.contains("webm") ? "video/webm" : null;
    }
    // Otherwise the fixed box-type tag must sit at offsets 4 to 7.
    if (octets[4] != 0x66 || octets[5] != 0x74 || octets[6] != 0x79 || octets[7] != 0x70) {
      return null;
    }
    // The first four bytes are the box size, read as big-endian and unsigned; bytes 00 00 00 20
    // give 32, which passes against a 40-byte array.
    long taille = ((long) (octets[0] & 0xff) << 24
        | (long) (octets[1] & 0xff) << 16
        | (long) (octets[2] & 0xff) << 8
        | (octets[3] & 0xff));
    if (taille < 16 || taille > octets.length) {
      return null;
    }
    String brand = new String(octets, 8, 4, StandardCharsets.ISO_8859_1);
    // Any 3g2 or 3gp brand with one alphanumeric suffix, for example "3gp5", counts as 3GPP.
    if (brand.matches("3g[2p][A-Za-z0-9]")) {
      return "video/3gpp";
    }
    if (brand.equals("qt  ")) {
      return "video/quicktime";
    }
    return switch (brand) {
      case "isom", "iso2", "iso3", "iso4", "iso5", "iso6", "mp41", "mp42", "avc1", "dash", "M4V " -> "video/mp4";
      default -> null;
    };
  }

  private static String texteUtf8(byte[] octets) {
    // Zero bytes are refused up front, since the decoder alone would accept them as U+0000.
    for (byte octet : octets) {
      if (octet == 0) {
        throw new IllegalArgumentException("TEXTE_INVALIDE");
      }
    }
    try {
      // REPORT makes malformed or unmappable sequences throw instead of being replaced, and the
      // catch turns that into TEXTE_INVALIDE.
      CharsetDecoder decodeur = StandardCharsets.UTF_8
          .newDecoder()
          .onMalformedInput(CodingErrorAction.REPORT)
          .onUnmappableCharacter(CodingErrorAction.REPORT);
      return decodeur.decode(ByteBuffer.wrap(octets)).toString();
    } catch (CharacterCodingException exception) {
      throw new IllegalArgumentException("TEXTE_INVALIDE");
    }
  }

  // Vérifie la structure des archives OOXML et OpenDocument.
  private static boolean verifierZip(byte[] octets, String extension, String typeMime) {
    // The archive must start with the fixed local-header signature before any entry is read.
    if (!commence(octets, 0x50, 0x4b, 0x03, 0x04)) {
      return false;
    }
    Set<String> entrees = new HashSet<>();
    String typeOpenDocument = "";
    byte[] tampon = new byte[8 * 1024];
    try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(octets))) {
      ZipEntry entree;
      int nombreEntrees = 0;
      int octetsNonCompresses = 0;
      while ((entree = zip.getNextEntry()) != null) {
        String nom = entree.getName();
        // Entries are capped at 1024 and names at 512 characters. Duplicate names, leading
        // slashes, backslashes and "../" segments are refused, and add only runs after the earlier
        // tests pass.
        if (++nombreEntrees > 1_024
            || nom.length() > 512
            || !entrees.add(nom)
            || nom.startsWith("/")
            || nom.contains("\\")
            || nom.contains("../")) {
          return false;
        }
        // Only the entry named exactly "mimetype" is captured, capped at 256 bytes.
        ByteArrayOutputStream valeurMimeType =
            "mimetype".equals(nom) ? new ByteArrayOutputStream() : null;
        int lu;
        while ((lu = zip.read(tampon)) != -1) {
          if (lu == 0) {
            return false;
          }
          // The counter spans all entries, so the cap applies to the archive's total uncompressed
          // size. Checking interruption lets a cancelled thread stop a long walk.
          octetsNonCompresses += lu;
          // Plafond cumulé des données décompressées contre les archives piégées.
          if (octetsNonCompresses > 32 * 1024 * 1024
              || Thread.currentThread().isInterrupted()) {
            return false;
          }
          if (valeurMimeType != null) {
            if (valeurMimeType.size() + lu > 256) {
              return false;
            }
            valeurMimeType.write(tampon, 0, lu);
          }
        }
        if (valeurMimeType != null) {
          // No later entry can replace this value, because duplicate names were already refused.
          typeOpenDocument = new String(valeurMimeType.toByteArray(), StandardCharsets.UTF_8);
        }
        zip.closeEntry();
      }
    } catch (IOException | IllegalArgumentException exception) {
      // Malformed archives raising either exception simply yield false.
      return false;
    } finally {
      // The scratch buffer is zeroed whether or not the walk succeeded.
      Arrays.fill(tampon, (byte) 0);
    }
    if (extension.startsWith("od")) {
      // The mimetype entry must hold exactly the declared MIME, with no trailing newline, and
      // content.xml must exist.
      return typeOpenDocument.equals(typeMime) && entrees.contains("content.xml");
    }
    // Given verifier's routing, any extension here that is neither docx nor xlsx is pptx, hence
    // the final fallback.
    return entrees.contains("[Content_Types].xml")
        && entrees.contains("docx".equals(extension)
            ? "word/document.xml"
            : "xlsx".equals(extension)
                ? "xl/workbook.xml"
                : "ppt/presentation.xml");
  }

  private static boolean commence(byte[] octets, int... prefixe) {
    // Prefix values are unsigned, 0 to 255, so each byte is masked before comparison; a shorter
    // array fails instead of throwing.
    if (octets.length < prefixe.length) {
      return false;
    }
    for (int index = 0; index < prefixe.length; index += 1) {
      if ((octets[index] & 0xff) != prefixe[index]) {
        return false;
      }
    }
    return true;
  }
}
