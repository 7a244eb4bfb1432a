package com.obnonia.app.publication;

import com.obnonia.publication.TypesDocumentsProduction;

import java.nio.charset.StandardCharsets;

final class MediasMessagerieRegles {
	static final long MAX_ENVOI = 200_000_000L;
	static final int MAX_FICHIERS = 13;

	static final String[] FORMATS = {"image/jpeg", "image/png", "image/gif", "image/webp", "image/heic",
			"image/heif", "video/mp4", "video/webm", "video/quicktime", "video/3gpp", "audio/mpeg",
			"audio/mp4", "audio/aac", "audio/ogg", "audio/opus", "audio/wav", "audio/flac",
			"application/pdf", "application/msword", "application/vnd.ms-excel",
			"application/vnd.ms-powerpoint",
			"application/vnd.openxmlformats-officedocument.wordprocessingml.document",
			"application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
			"application/vnd.openxmlformats-officedocument.presentationml.presentation",
			"application/vnd.oasis.opendocument.text", "application/vnd.oasis.opendocument.spreadsheet",
			"application/vnd.oasis.opendocument.presentation", "text/plain", "text/vcard"};

	static long limite(String mime) {
		if (mime.startsWith("image/")) {
			return FichiersChoisisRegles.MAX_IMAGE_OCTETS;
		}
		if (mime.startsWith("video/")) {
			return TypesDocumentsProduction.MAX_VIDEO_OCTETS;
		}
		if (mime.startsWith("audio/")) {
			return 25_000_000L;
		}
		return "text/vcard".equals(mime) ? FichiersChoisisRegles.MAX_CONTACT_OCTETS : FichiersChoisisRegles.MAX_DOCUMENT_OCTETS;
	}

	static void verifierLot(int nombre, long octets) {
		if (nombre < 1 || nombre > MAX_FICHIERS || octets < 1 || octets > MAX_ENVOI) {
			throw new IllegalArgumentException("LOT_TROP_GRAND");
		}
	}

	static boolean signature(byte[] donnees, String mime) {
		if (donnees == null || donnees.length < 1) {
			return false;
		}
		String debut = new String(donnees, StandardCharsets.ISO_8859_1);
		if ("image/jpeg".equals(mime)) {
			return donnees.length >= 3 && (donnees[0] & 0xFF) == 0xFF && (donnees[1] & 0xFF) == 0xD8
					&& (donnees[2] & 0xFF) == 0xFF;
		}
		if ("image/png".equals(mime)) {
			return donnees.length >= 8 && (donnees[0] & 0xFF) == 0x89 && debut.substring(1, 4).equals("PNG");
		}
		if ("image/gif".equals(mime)) {
			return debut.startsWith("GIF87a") || debut.startsWith("GIF89a");
		}
		if ("image/webp".equals(mime)) {
			return debut.startsWith("RIFF") && donnees.length >= 12 && debut.substring(8, 12).equals("WEBP");
		}
		if (mime.startsWith("video/")) {
			return mime.equals(TypesDocumentsProduction.typeVideo(donnees));
		}
		if ("image/heic".equals(mime) || "image/heif".equals(mime)) {
			return donnees.length >= 12 && debut.substring(4, 8).equals("ftyp")
					&& debut.substring(8).matches("(?s).*(heic|heix|hevc|hevx|mif1).*");
		}
		if ("audio/mp4".equals(mime)) {
			return donnees.length >= 12 && debut.substring(4, 8).equals("ftyp");
		}
		if ("audio/mpeg".equals(mime)) {
			return debut.startsWith("ID3") || (donnees.length >= 2 && (donnees[0] & 0xFF) == 0xFF
					&& (donnees[1] & 0xE0) == 0xE0);
		}
		if ("audio/aac".equals(mime)) {
			return donnees.length >= 2 && (donnees[0] & 0xFF) == 0xFF && (donnees[1] & 0xF6) == 0xF0;
		}
		if ("audio/ogg".equals(mime) || "audio/opus".equals(mime)) {
			return debut.startsWith("OggS");
		}
		if ("audio/wav".equals(mime)) {
			return debut.startsWith("RIFF") && donnees.length >= 12 && debut.substring(8, 12).equals("WAVE");
		}
		if ("audio/flac".equals(mime)) {
			return debut.startsWith("fLaC");
		}
		if ("application/pdf".equals(mime)) {
			return debut.startsWith("%PDF-");
		}
		if (mime.contains("openxmlformats") || mime.contains("opendocument")) {
			return debut.startsWith("PK\u0003\u0004");
		}
		if ("application/msword".equals(mime) || "application/vnd.ms-excel".equals(mime)
				|| "application/vnd.ms-powerpoint".equals(mime)) {
			return donnees.length >= 8 && (donnees[0] & 0xFF) == 0xD0 && (donnees[1] & 0xFF) == 0xCF
					&& (donnees[2] & 0xFF) == 0x11 && (donnees[3] & 0xFF) == 0xE0;
		}
		if ("text/plain".equals(mime)) {
			for (byte octet : donnees) {
				if (octet == 0) {
					return false;
				}
			}
			return true;
		}
		if ("text/vcard".equals(mime)) {
			return debut.startsWith("BEGIN:VCARD");
		}
		return false;
	}
}
