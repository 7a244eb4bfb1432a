package com.obnonia.app.publication;

import com.obnonia.publication.TypesDocumentsProduction;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

final class FichiersChoisisRegles {
	static final int MAX_IMAGE_OCTETS = 20_000_000;
	static final int MAX_DOCUMENT_OCTETS = 50_000_000;
	static final int MAX_CONTACT_OCTETS = 64 * 1024;

	private static final String[] IMAGES = {"image/png", "image/jpeg", "image/webp", "image/gif"};
	private static final String[] VIDEOS = {"video/mp4", "video/webm", "video/3gpp", "video/quicktime"};

	static final class Types {
		private final Set<String> mimes;

		Types(Set<String> mimes) {
			this.mimes = new LinkedHashSet<>(mimes);
		}

		String[] mimes() {
			return mimes.toArray(new String[0]);
		}

		boolean pdf() {
			return mimes.contains("application/pdf");
		}

		boolean contactSeulement() {
			return mimes.size() == 1 && mimes.contains("text/vcard");
		}

		boolean videos() {
			for (String mime : mimes) {
				if (mime.startsWith("video/")) {
					return true;
				}
			}
			return false;
		}

		boolean images() {
			for (String mime : mimes) {
				if (mime.startsWith("image/")) {
					return true;
				}
			}
			return false;
		}

		boolean videosSeulement() {
			return videos() && !images() && !pdf() && !mimes.contains("text/vcard");
		}

		boolean imagesSeulement() {
			return images() && !videos() && !pdf() && !mimes.contains("text/vcard");
		}

		int limite() {
			if (contactSeulement()) {
				return MAX_CONTACT_OCTETS;
			}
			if (pdf()) {
				return MAX_DOCUMENT_OCTETS;
			}
			return videosSeulement() ? TypesDocumentsProduction.MAX_VIDEO_OCTETS : MAX_IMAGE_OCTETS;
		}

		boolean accepte(String mime) {
			return mimes.contains(mime);
		}
	}

	static Types typesAcceptes(String[] demandes) {
		Set<String> types = new LinkedHashSet<>();
		if (demandes != null && demandes.length > 32) {
			throw new IllegalArgumentException("TYPES_REFUSES");
		}
		// Sans aucune demande lisible, les images sont acceptées par défaut.
		boolean vide = true;
		if (demandes != null) {
			for (String brut : demandes) {
				if (brut == null) {
					continue;
				}
				if (brut.length() > 1024) {
					throw new IllegalArgumentException("TYPES_REFUSES");
				}
				String[] morceaux = brut.toLowerCase(Locale.ROOT).split(",");
				for (String morceau : morceaux) {
					String demande = morceau.trim();
					if (demande.isEmpty()) {
						continue;
					}
					vide = false;
					if ("image/*".equals(demande)) {
						types.addAll(Arrays.asList(IMAGES));
					} else if ("image/jpg".equals(demande) || ".jpg".equals(demande) || ".jpeg".equals(demande)) {
						types.add("image/jpeg");
					} else if (".png".equals(demande)) {
						types.add("image/png");
					} else if (".webp".equals(demande)) {
						types.add("image/webp");
					} else if (".gif".equals(demande)) {
						types.add("image/gif");
					} else if ("application/pdf".equals(demande) || ".pdf".equals(demande)) {
						types.add("application/pdf");
					} else if ("text/vcard".equals(demande) || "text/x-vcard".equals(demande) || ".vcf".equals(demande)) {
						types.add("text/vcard");
					} else if ("video/*".equals(demande)) {
						types.addAll(Arrays.asList(VIDEOS));
					} else if (".mp4".equals(demande)) {
						types.add("video/mp4");
					} else if (".webm".equals(demande)) {
						types.add("video/webm");
					} else if (".3gp".equals(demande)) {
						types.add("video/3gpp");
					} else if (".mov".equals(demande)) {
						types.add("video/quicktime");
					} else if (Arrays.asList(VIDEOS).contains(demande)) {
						types.add(demande);
					} else if (Arrays.asList(IMAGES).contains(demande)) {
						types.add(demande);
					} else if ("audio/*".equals(demande)) {
						for (String format : MediasMessagerieRegles.FORMATS) {
							if (format.startsWith("audio/")) {
								types.add(format);
							}
						}
					} else {
						for (String format : MediasMessagerieRegles.FORMATS) {
							if (demande.equals(format) || demande.equals("." + TypesDocumentsProduction.extension(format))) {
								types.add(format);
							}
						}
					}
				}
			}
		}
		if (vide) {
			types.addAll(Arrays.asList(IMAGES));
		}
		if (types.isEmpty()) {
			throw new IllegalArgumentException("TYPES_REFUSES");
		}
		return new Types(types);
	}

	static String verifierContenu(byte[] octets, Types types) {
		if (octets == null || octets.length < 3 || octets.length > types.limite()) {
			throw new IllegalArgumentException("FICHIER_INVALIDE");
		}
		String mime;
		if (debut(octets, 0x25, 0x50, 0x44, 0x46, 0x2D)) {
			mime = "application/pdf";
		} else if (octets.length <= MAX_CONTACT_OCTETS && texteContactValide(octets)) {
			mime = "text/vcard";
		} else if (debut(octets, 0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A)) {
			mime = "image/png";
		} else if (debut(octets, 0xFF, 0xD8, 0xFF)) {
			mime = "image/jpeg";
		} else if (debut(octets, 0x47, 0x49, 0x46, 0x38, 0x37, 0x61) || debut(octets, 0x47, 0x49, 0x46, 0x38, 0x39, 0x61)) {
			mime = "image/gif";
		} else if (octets.length >= 12 && debut(octets, 0x52, 0x49, 0x46, 0x46) && octets[8] == 'W'
				&& octets[9] == 'E' && octets[10] == 'B' && octets[11] == 'P') {
			mime = "image/webp";
		} else {
			mime = TypesDocumentsProduction.typeVideo(octets);
			if (mime == null) {
				throw new IllegalArgumentException("FICHIER_INVALIDE");
			}
		}
		if (!types.accepte(mime) || (!"application/pdf".equals(mime) && !"text/vcard".equals(mime)
				&& octets.length > (types.videosSeulement() ? types.limite() : MAX_IMAGE_OCTETS))) {
			throw new IllegalArgumentException("FICHIER_REFUSE");
		}
		return mime;
	}

	static String extension(String mime) {
		return switch (mime) {
			case "image/png" -> ".png";
			case "image/jpeg" -> ".jpg";
			case "image/webp" -> ".webp";
			case "image/gif" -> ".gif";
			case "application/pdf" -> ".pdf";
			case "text/vcard" -> ".vcf";
			case "video/mp4" -> ".mp4";
			case "video/webm" -> ".webm";
			case "video/3gpp" -> ".3gp";
			case "video/quicktime" -> ".mov";
			default -> throw new IllegalArgumentException("TYPE_REFUSE");
		};
	}

	static boolean uriContactAutorisee(String scheme, String authority, List<String> segments) {
		if (!"content".equals(scheme) || !"com.android.contacts".equals(authority) || segments == null) {
			return false;
		}
		boolean donnee = segments.size() == 2 && "data".equals(segments.get(0));
		boolean telephone = segments.size() == 3 && "data".equals(segments.get(0))
				&& "phones".equals(segments.get(1));
		return (donnee || telephone) && segments.get(segments.size() - 1).matches("[1-9][0-9]{0,18}");
	}

	static int echantillonPhoto(int largeur, int hauteur, String mime) {
		if (largeur < 1 || hauteur < 1 || largeur > 16_384 || hauteur > 16_384
				|| (long) largeur * (long) hauteur > 40_000_000L || !"image/jpeg".equals(mime)) {
			throw new IllegalArgumentException("PHOTO_INVALIDE");
		}
		int echantillon = 1;
		while (Math.max(largeur, hauteur) / echantillon > 1600) {
			echantillon *= 2;
		}
		return echantillon;
	}

	static float[] matriceOrientationPhoto(int orientation) {
		return switch (orientation) {
			case 2 -> new float[] {-1, 0, 0, 0, 1, 0, 0, 0, 1};
			case 3 -> new float[] {-1, 0, 0, 0, -1, 0, 0, 0, 1};
			case 4 -> new float[] {1, 0, 0, 0, -1, 0, 0, 0, 1};
			case 5 -> new float[] {0, 1, 0, 1, 0, 0, 0, 0, 1};
			case 6 -> new float[] {0, -1, 0, 1, 0, 0, 0, 0, 1};
			case 7 -> new float[] {0, -1, 0, -1, 0, 0, 0, 0, 1};
			case 8 -> new float[] {0, 1, 0, -1, 0, 0, 0, 0, 1};
			default -> new float[] {1, 0, 0, 0, 1, 0, 0, 0, 1};
		};
	}

	static byte[] creerContact(String nom, String telephone) {
		String numero = telephone == null ? "" : telephone.trim();
		if (numero.length() < 1 || numero.length() > 60 || !numero.matches("[+0-9() .-]+")
				|| !numero.matches(".*[0-9].*")) {
			throw new IllegalArgumentException("CONTACT_SANS_NUMERO_LISIBLE");
		}
		String libelle = nom == null ? "" : Normalizer.normalize(nom, Normalizer.Form.NFC)
				.replaceAll("[\\r\\n\\t]+", " ").replaceAll("[\\p{Cntrl}]", "").trim();
		if (libelle.isEmpty()) {
			libelle = numero;
		}
		if (libelle.length() > 160) {
			libelle = libelle.substring(0, 160);
		}
		libelle = libelle.replace("\\", "\\\\").replace(";", "\\;").replace(",", "\\,");
		String carte = "BEGIN:VCARD\r\n"
				+ "VERSION:3.0\r\n"
				+ "N:;" + libelle + ";;;\r\n"
				+ "FN:" + libelle + "\r\n"
				+ "TEL:" + numero + "\r\n"
				+ "END:VCARD\r\n";
		return carte.getBytes(StandardCharsets.UTF_8);
	}

	private static boolean texteContactValide(byte[] octets) {
		try {
			String texte = StandardCharsets.UTF_8.newDecoder()
					.onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT)
					.decode(ByteBuffer.wrap(octets))
					.toString()
					.replace("\r\n", "\n");
			if (texte.indexOf('\u0000') >= 0) {
				return false;
			}
			String[] lignes = texte.trim().split("\n");
			int debuts = 0;
			int fins = 0;
			for (String ligne : lignes) {
				if (ligne.equalsIgnoreCase("BEGIN:VCARD")) {
					debuts++;
				}
				if (ligne.equalsIgnoreCase("END:VCARD")) {
					fins++;
				}
			}
			return lignes.length >= 4 && lignes[0].equalsIgnoreCase("BEGIN:VCARD")
					&& lignes[lignes.length - 1].equalsIgnoreCase("END:VCARD") && debuts == 1 && fins == 1;
		} catch (CharacterCodingException interdit) {
			return false;
		}
	}

	private static final class FluxEffacable extends ByteArrayOutputStream {
		void effacer() {
			Arrays.fill(buf, (byte) 0);
			reset();
		}
	}

	static byte[] lireContenu(InputStream flux, int limite, BooleanSupplier annulation) throws IOException {
		if (flux == null || limite < 1 || limite > MAX_DOCUMENT_OCTETS || annulation == null) {
			throw new IllegalArgumentException("LECTURE_INVALIDE");
		}
		FluxEffacable sortie = new FluxEffacable();
		byte[] tampon = new byte[8192];
		try {
			while (true) {
				verifierAnnulation(annulation);
				// Un octet de plus que la limite permet de détecter un fichier trop long.
				int attendu = Math.min(tampon.length, limite - sortie.size() + 1);
				int lus = flux.read(tampon, 0, attendu);
				verifierAnnulation(annulation);
				if (lus == -1) {
					return sortie.toByteArray();
				}
				if (lus < 1 || lus > attendu) {
					throw new IOException("Fournisseur de fichier invalide.");
				}
				if (lus > limite - sortie.size()) {
					throw new IOException("Fichier trop volumineux.");
				}
				sortie.write(tampon, 0, lus);
			}
		} finally {
			Arrays.fill(tampon, (byte) 0);
			sortie.effacer();
		}
	}

	private static void verifierAnnulation(BooleanSupplier annulation) throws InterruptedIOException {
		if (annulation.getAsBoolean() || Thread.currentThread().isInterrupted()) {
			throw new InterruptedIOException("Lecture interrompue.");
		}
	}

	private static boolean debut(byte[] octets, int... attendus) {
		if (octets.length < attendus.length) {
			return false;
		}
		for (int index = 0; index < attendus.length; index++) {
			if ((octets[index] & 0xff) != attendus[index]) {
				return false;
			}
		}
		return true;
	}

	private FichiersChoisisRegles() {
	}
}
