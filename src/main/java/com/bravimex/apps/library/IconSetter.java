/*
 * Maps a short icon keyword to the drawable resource id used for it, falling back to a star icon
 * when the keyword is null or unknown. Keyword matching is exact and case-sensitive through
 * String.contentEquals, so "Share" or " share" get the fallback, not the share icon. Several
 * keywords lead to the same drawable, and some keywords map to drawables whose names differ from
 * the keyword.
 */
package com.bravimex.apps.library;

/**
 * Holds no state; its single static method is a pure lookup that can be called from any thread or
 * context that has access to the generated R class.
 */
public class IconSetter {
	/**
	 * set icon string to sdk icon
	 *
	 * @param icon icon string
	 */
	public static final int GetIconResource(String icon) {
		// The fallback is assigned first and is only overwritten by a matching test below, so a
		// null icon or an unlisted keyword such as "unknown" returns nav_star.
		int iconId = R.drawable.nav_star;
		// Each test checks for null on its own because the chain is a series of independent ifs
		// rather than else-ifs; every test runs even after a match. No keyword string appears in
		// more than one test, so at most one assignment fires and the order of the lines does not
		// change the result.
		if (icon != null && icon.contentEquals("personalize")) iconId = R.drawable.ic_wallpaper_black_48dp;
		if (icon != null && icon.contentEquals("share")) iconId = R.drawable.nav_share;
		if (icon != null && icon.contentEquals("sponsor")) iconId = R.drawable.nav_sponsor;
		if (icon != null && icon.contentEquals("fanmail")) iconId = R.drawable.nav_fanmail;
		if (icon != null && icon.contentEquals("premium")) iconId = R.drawable.nav_premium;
		if (icon != null && icon.contentEquals("achievements")) iconId = R.drawable.nav_achievements;
		if (icon != null && icon.contentEquals("scores")) iconId = R.drawable.nav_scores;
		if (icon != null && icon.contentEquals("import")) iconId = R.drawable.nav_import;
		if (icon != null && icon.contentEquals("movetofolder")) iconId = R.drawable.nav_move;
		if (icon != null && icon.contentEquals("page")) iconId = R.drawable.nav_page;
		if (icon != null && icon.contentEquals("back")) iconId = R.drawable.nav_back;
		if (icon != null && icon.contentEquals("add")) iconId = R.drawable.nav_add;
		if (icon != null && icon.contentEquals("delete")) iconId = R.drawable.nav_delete;
		if (icon != null && icon.contentEquals("export")) iconId = R.drawable.nav_export;
		if (icon != null && icon.contentEquals("new")) iconId = R.drawable.nav_new;
		if (icon != null && icon.contentEquals("save")) iconId = R.drawable.nav_save;
		// Both "open" and "folder" give nav_open; for example, "folder" fails every earlier test
		// and ends here with nav_open.
		if (icon != null && (icon.contentEquals("open") || icon.contentEquals("folder"))) iconId = R.drawable.nav_open;
		if (icon != null && icon.contentEquals("send")) iconId = R.drawable.nav_send;
		// "clear" and "cancel" share the nav_clear drawable.
		if (icon != null && (icon.contentEquals("clear") || icon.contentEquals("cancel"))) iconId = R.drawable.nav_clear;
		if (icon != null && icon.contentEquals("emoji2")) iconId = R.drawable.nav_emoji2;
		if (icon != null && icon.contentEquals("play")) iconId = R.drawable.nav_play;
		// "rename" and "edit" share the nav_rename drawable.
		if (icon != null && (icon.contentEquals("rename") || icon.contentEquals("edit"))) iconId = R.drawable.nav_rename;
		if (icon != null && icon.contentEquals("volume")) iconId = R.drawable.nav_volume;
		if (icon != null && icon.contentEquals("contactinfo")) iconId = R.drawable.nav_contactinfo;
		if (icon != null && icon.contentEquals("important")) iconId = R.drawable.nav_important;
		if (icon != null && icon.contentEquals("library")) iconId = R.drawable.nav_library;
		if (icon != null && icon.contentEquals("zerobars")) iconId = R.drawable.nav_zerobars;
		if (icon != null && icon.contentEquals("help")) iconId = R.drawable.nav_help;
		if (icon != null && icon.contentEquals("people")) iconId = R.drawable.nav_people;
		// "emoji" and "emoji2" are distinct keys under exact matching, so "emoji2" never lands on
		// this line's drawable.
		if (icon != null && icon.contentEquals("emoji")) iconId = R.drawable.nav_emoji;
		if (icon != null && icon.contentEquals("shop")) iconId = R.drawable.nav_shop;
		if (icon != null && icon.contentEquals("audio")) iconId = R.drawable.nav_audio;
		if (icon != null && icon.contentEquals("fourbars")) iconId = R.drawable.nav_fourbars;
		if (icon != null && icon.contentEquals("sync")) iconId = R.drawable.nav_sync;
		if (icon != null && icon.contentEquals("switch")) iconId = R.drawable.nav_switch;
		if (icon != null && icon.contentEquals("like")) iconId = R.drawable.nav_like;
		// The "refresh" keyword maps to the nav_random drawable.
		if (icon != null && icon.contentEquals("refresh")) iconId = R.drawable.nav_random;
		if (icon != null && icon.contentEquals("list")) iconId = R.drawable.nav_list;
		if (icon != null && icon.contentEquals("calculator")) iconId = R.drawable.nav_calculator;
		if (icon != null && icon.contentEquals("map")) iconId = R.drawable.nav_map;
		if (icon != null && icon.contentEquals("savelocal")) iconId = R.drawable.nav_savelocal;
		if (icon != null && icon.contentEquals("copy")) iconId = R.drawable.nav_copy;
		if (icon != null && icon.contentEquals("camera")) iconId = R.drawable.nav_camera;
		if (icon != null && icon.contentEquals("fullscreen")) iconId = R.drawable.nav_fullscreen;
		if (icon != null && icon.contentEquals("flag")) iconId = R.drawable.nav_flag;
		if (icon != null && icon.contentEquals("highlight")) iconId = R.drawable.nav_highlight;
		// "color" reuses the same drawable as "highlight".
		if (icon != null && icon.contentEquals("color")) iconId = R.drawable.nav_highlight;
		if (icon != null && icon.contentEquals("preview")) iconId = R.drawable.nav_preview;
		// "previewlink" does not also match "preview", because contentEquals compares whole
		// strings, not prefixes.
		if (icon != null && icon.contentEquals("previewlink")) iconId = R.drawable.nav_previewlink;
		if (icon != null && icon.contentEquals("settings")) iconId = R.drawable.nav_settings;
		if (icon != null && icon.contentEquals("rotatecamera")) iconId = R.drawable.nav_rotate;
		if (icon != null && icon.contentEquals("crop")) iconId = R.drawable.nav_crop;
		if (icon != null && icon.contentEquals("backtowindow")) iconId = R.drawable.nav_no_crop;
		if (icon != null && icon.contentEquals("gplaygames")) iconId = R.drawable.games_controller_grey;
		if (icon != null && icon.contentEquals("lock")) iconId = R.drawable.ic_lock_black_48dp;
		if (icon != null && icon.contentEquals("skull")) iconId = R.drawable.ic_skull_black_48dp;
		if (icon != null && icon.contentEquals("microphone")) iconId = R.drawable.ic_microphone_variant_black_48dp;

		// The returned value is always a drawable resource id, never zero, because the fallback is
		// set before any test.
		return iconId;
	}

}
