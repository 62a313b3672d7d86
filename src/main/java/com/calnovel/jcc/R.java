package com.calnovel.jcc;

public final class R {
	private R() {}

	public static final class drawable {
		public static int icon = 0x7f0700f0;
		private drawable() {}
	}

	public static final class style {
		public static int DCloudActivityTheme = 0x7f1100ed;
		public static int DCloudTranslucentTheme = 0x7f1100f0;

		private style() {}
	}

	public static final class string {
		public static int app_name = 0x7f10001d;
		public static int dcloud_permission_read_phone_state_message = 0x7f10013f;
		public static int dcloud_permission_write_external_storage_message = 0x7f100140;
		public static int dcloud_privacy_prompt_accept_button_text = 0x7f100152;
		public static int dcloud_privacy_prompt_message = 0x7f100154;
		public static int dcloud_privacy_prompt_refuse_button_text = 0x7f100155;
		public static int dcloud_privacy_prompt_title = 0x7f100156;
		public static int dcloud_second_privacy_prompt_accept_button_text = 0x7f10015d;
		public static int dcloud_second_privacy_prompt_message = 0x7f10015e;
		public static int dcloud_second_privacy_prompt_refuse_button_text = 0x7f10015f;
		public static int dcloud_second_privacy_prompt_title = 0x7f100160;

		private string() {}
	}
}
