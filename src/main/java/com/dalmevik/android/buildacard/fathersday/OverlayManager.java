/*
 * Builds a fixed, in-memory catalogue of drawable pairs and serves it by position. The constructor
 * fills the list once. getCount and getOverlay then read it, and clear empties it for good, since
 * nothing refills an existing instance. The adapter in this document creates its own instance and
 * maps each list position to a row, so the order of the add calls is the order shown on screen.
 */
package com.dalmevik.android.buildacard.fathersday;

import java.util.ArrayList;

public class OverlayManager {

	/**
	 * Backing list, built fresh in loadOverlays, so each manager instance owns its own list and
	 * clearing one does not affect another.
	 */
	private ArrayList<Overlay> listOverlays;

	public OverlayManager() {
		// Loading here means the list is never null once construction returns, which every public
		// method relies on.
		loadOverlays();
	}

	/**
	 * Replaces the field with a new list and appends 73 entries, each pairing a drawable resource
	 * with its th_-prefixed counterpart. Positions follow call order: chevy is 0, camaro 1 and
	 * umbrella 72. Inserting a line in the middle shifts every later position and any index a
	 * caller has stored, such as an active selection.
	 */
	private void loadOverlays() {
		listOverlays = new ArrayList<Overlay>();
		// Resource ids come from the generated R class, so each name here must match a drawable
		// resource, or the build fails to compile.
		listOverlays.add(new Overlay(R.drawable.chevy, R.drawable.th_chevy));
		listOverlays.add(new Overlay(R.drawable.camaro, R.drawable.th_camaro));
		listOverlays.add(new Overlay(R.drawable.barbecue, R.drawable.th_barbecue));
		listOverlays.add(new Overlay(R.drawable.baseball_01, R.drawable.th_baseball_01));
		listOverlays.add(new Overlay(R.drawable.baseball_02, R.drawable.th_baseball_02));
		listOverlays.add(new Overlay(R.drawable.baseball_03, R.drawable.th_baseball_03));
		listOverlays.add(new Overlay(R.drawable.baseball_04, R.drawable.th_baseball_04));
		listOverlays.add(new Overlay(R.drawable.bbq_grill, R.drawable.th_bbq_grill));
		listOverlays.add(new Overlay(R.drawable.bulbgrey, R.drawable.th_bulbgrey));
		listOverlays.add(new Overlay(R.drawable.car_01, R.drawable.th_car_01));
		listOverlays.add(new Overlay(R.drawable.car_02, R.drawable.th_car_02));
		listOverlays.add(new Overlay(R.drawable.car_03, R.drawable.th_car_03));
		listOverlays.add(new Overlay(R.drawable.car_04, R.drawable.th_car_04));
		listOverlays.add(new Overlay(R.drawable.checkered, R.drawable.th_checkered));
		listOverlays.add(new Overlay(R.drawable.crown_01, R.drawable.th_crown_01));
		listOverlays.add(new Overlay(R.drawable.dad_01, R.drawable.th_dad_01));
		listOverlays.add(new Overlay(R.drawable.family, R.drawable.th_family));
		listOverlays.add(new Overlay(R.drawable.flag1leftblack, R.drawable.th_flag1leftblack));
		listOverlays.add(new Overlay(R.drawable.flag1leftblack2, R.drawable.th_flag1leftblack2));
		listOverlays.add(new Overlay(R.drawable.flag1rightgreen, R.drawable.th_flag1rightgreen));
		listOverlays.add(new Overlay(R.drawable.flag1rightgreen2, R.drawable.th_flag1rightgreen2));
		listOverlays.add(new Overlay(R.drawable.flag2leftred, R.drawable.th_flag2leftred));
		listOverlays.add(new Overlay(R.drawable.flag3rightblue, R.drawable.th_flag3rightblue));
		listOverlays.add(new Overlay(R.drawable.flag3rightblue2, R.drawable.th_flag3rightblue2));
		listOverlays.add(new Overlay(R.drawable.golf_01, R.drawable.th_golf_01));
		listOverlays.add(new Overlay(R.drawable.golf_02, R.drawable.th_golf_02));
		listOverlays.add(new Overlay(R.drawable.grill_01, R.drawable.th_grill_01));
		listOverlays.add(new Overlay(R.drawable.grill_02, R.drawable.th_grill_02));
		listOverlays.add(new Overlay(R.drawable.grill_03, R.drawable.th_grill_03));
		listOverlays.add(new Overlay(R.drawable.hanky, R.drawable.th_hanky));
		listOverlays.add(new Overlay(R.drawable.hotdog, R.drawable.th_hotdog));
		listOverlays.add(new Overlay(R.drawable.icecream, R.drawable.th_icecream));
		listOverlays.add(new Overlay(R.drawable.icedtea_01, R.drawable.th_icedtea_01));
		listOverlays.add(new Overlay(R.drawable.juice, R.drawable.th_juice));
		listOverlays.add(new Overlay(R.drawable.motorbike_01, R.drawable.th_motorbike_01));
		listOverlays.add(new Overlay(R.drawable.motorbike_02, R.drawable.th_motorbike_02));
		listOverlays.add(new Overlay(R.drawable.motorbike_03, R.drawable.th_motorbike_03));
		listOverlays.add(new Overlay(R.drawable.mug_01, R.drawable.th_mug_01));
		listOverlays.add(new Overlay(R.drawable.mug_02, R.drawable.th_mug_02));
		listOverlays.add(new Overlay(R.drawable.mug_03, R.drawable.th_mug_03));
		listOverlays.add(new Overlay(R.drawable.needleleftyellow, R.drawable.th_needleleftyellow));
		listOverlays.add(new Overlay(R.drawable.needleleftyellow2, R.drawable.th_needleleftyellow2));
		listOverlays.add(new Overlay(R.drawable.needlewhite, R.drawable.th_needlewhite));
		listOverlays.add(new Overlay(R.drawable.owl, R.drawable.th_owl));
		listOverlays.add(new Overlay(R.drawable.pipe, R.drawable.th_pipe));
		listOverlays.add(new Overlay(R.drawable.powertools_01, R.drawable.th_powertools_01));
		listOverlays.add(new Overlay(R.drawable.powertools_02, R.drawable.th_powertools_02));
		listOverlays.add(new Overlay(R.drawable.powertools_03, R.drawable.th_powertools_03));
		listOverlays.add(new Overlay(R.drawable.powertools_04, R.drawable.th_powertools_04));
		listOverlays.add(new Overlay(R.drawable.powertools_05, R.drawable.th_powertools_05));
		listOverlays.add(new Overlay(R.drawable.sandwich, R.drawable.th_sandwich));
		listOverlays.add(new Overlay(R.drawable.soccerball, R.drawable.th_soccerball));
		listOverlays.add(new Overlay(R.drawable.soccershoe, R.drawable.th_soccershoe));
		listOverlays.add(new Overlay(R.drawable.sports_01, R.drawable.th_sports_01));
		listOverlays.add(new Overlay(R.drawable.sports_02, R.drawable.th_sports_02));
		listOverlays.add(new Overlay(R.drawable.sports_03, R.drawable.th_sports_03));
		listOverlays.add(new Overlay(R.drawable.sports_04, R.drawable.th_sports_04));
		listOverlays.add(new Overlay(R.drawable.sports_05, R.drawable.th_sports_05));
		listOverlays.add(new Overlay(R.drawable.sports_06, R.drawable.th_sports_06));
		listOverlays.add(new Overlay(R.drawable.sports_07, R.drawable.th_sports_07));
		listOverlays.add(new Overlay(R.drawable.sports_08, R.drawable.th_sports_08));
		listOverlays.add(new Overlay(R.drawable.sticker_01, R.drawable.th_sticker_01));
		listOverlays.add(new Overlay(R.drawable.sticker_02, R.drawable.th_sticker_02));
		listOverlays.add(new Overlay(R.drawable.sticker_03, R.drawable.th_sticker_03));
		listOverlays.add(new Overlay(R.drawable.sticker_04, R.drawable.th_sticker_04));
		listOverlays.add(new Overlay(R.drawable.sticker_05, R.drawable.th_sticker_05));
		listOverlays.add(new Overlay(R.drawable.sticker_06, R.drawable.th_sticker_06));
		listOverlays.add(new Overlay(R.drawable.tie_01, R.drawable.th_tie_01));
		listOverlays.add(new Overlay(R.drawable.tie_02, R.drawable.th_tie_02));
		listOverlays.add(new Overlay(R.drawable.tie_03, R.drawable.th_tie_03));
		listOverlays.add(new Overlay(R.drawable.tie_04, R.drawable.th_tie_04));
		listOverlays.add(new Overlay(R.drawable.trophy_01, R.drawable.th_trophy_01));
		// Last entry, at position 72; an entry appended after it would take position 73 and raise
		// getCount to 74.
		listOverlays.add(new Overlay(R.drawable.umbrella, R.drawable.th_umbrella));

	}

	/**
	 * Reflects the current list: 73 after construction and 0 after clear.
	 */
	public int getCount() {
		return listOverlays.size();
	}

	/**
	 * Delegates to ArrayList.get, so an index below 0 or at or above getCount throws
	 * IndexOutOfBoundsException, and after clear every index throws. The stored instance itself is
	 * returned, so callers share it.
	 */
	public Overlay getOverlay(int index) {
		return listOverlays.get(index);
	}

	/**
	 * Empties the list in place. loadOverlays is private and only the constructor calls it, so the
	 * catalogue can come back only by creating a new manager.
	 */
	public void clear() {
		listOverlays.clear();
	}

}
