package com.syratix.ymm;

/** Application-specific resources. */
public final class R {
	private R() {}

	public static final class drawable {
		public static int icon = 2131165375;
		private drawable() {}
	}

	public static final class string {
		public static int app_name = 2131689500;
		private string() {}
	}

	public static final class style {
		public static int DCloudActivityTheme = 2131755174;
		public static int DCloudTranslucentTheme = 2131755177;
		private style() {}
	}
}
