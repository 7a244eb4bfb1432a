package com.obnonia.app.publication;

public final class R {
	private R() {
	}

	public static final class mipmap {
		public static int ic_launcher = 0x7f0c0000;
		public static int ic_launcher_foreground = 0x7f0c0001;
		public static int ic_launcher_round = 0x7f0c0002;

		private mipmap() {
		}
	}

	public static final class drawable {
		public static int ic_launcher_background = 0x7f070073;
		public static int ic_launcher_foreground = 0x7f070074;
		public static int ic_stat_offices = 0x7f070075;

		private drawable() {
		}
	}

	public static final class string {
		public static int gcm_defaultSenderId = 0x7f0e0036;
		public static int google_api_key = 0x7f0e0037;
		public static int google_app_id = 0x7f0e0038;
		public static int google_crash_reporting_api_key = 0x7f0e0039;
		public static int google_storage_bucket = 0x7f0e003a;
		public static int project_id = 0x7f0e003b;

		private string() {
		}
	}

	public static final class color {
		public static int ic_launcher_background = 0x7f050040;

		private color() {
		}
	}

	public static final class style {
		public static int Theme_Publication = 0x7f0f010a;

		private style() {
		}
	}

	public static final class raw {
		public static int or_accord_fraternel = 0x7f0d0001;
		public static int or_aurore = 0x7f0d0002;
		public static int or_bip_discret = 0x7f0d0003;
		public static int or_carillon_de_paix = 0x7f0d0004;
		public static int or_carillon_paroissial = 0x7f0d0005;
		public static int or_clartes = 0x7f0d0006;
		public static int or_cloche_feutree = 0x7f0d0007;
		public static int or_cloche_velours = 0x7f0d0008;
		public static int or_double_bip = 0x7f0d0009;
		public static int or_echo_lumineux = 0x7f0d000a;
		public static int or_gouttes_de_joie = 0x7f0d000b;
		public static int or_horizon = 0x7f0d000c;
		public static int or_jardin_serein = 0x7f0d000d;
		public static int or_lueur_du_soir = 0x7f0d000e;
		public static int or_perle_claire = 0x7f0d000f;
		public static int or_pop_clair = 0x7f0d0010;
		public static int or_signal_sms = 0x7f0d0011;
		public static int or_souffle_doux = 0x7f0d0012;
		public static int or_source_paisible = 0x7f0d0013;
		public static int or_touche_numerique = 0x7f0d0014;

		private raw() {
		}
	}

	public static final class xml {
		public static int chemins_fichiers = 0x7f110000;

		private xml() {
		}
	}
}
