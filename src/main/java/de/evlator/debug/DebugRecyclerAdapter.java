/*
 * Builds a side-by-side list that compares two sets of profile day data, an old one and a new one.
 * setData merges the non-empty days of both sets into one SparseArray keyed by a date int. It also
 * stores a header item under key -1 that holds the global cycle and menstruation lengths from both
 * sets. The adapter binds items in key order, so the header comes first and each date then gets
 * one row showing its old and new values. Row holders ask DebugCompareSettings.isElementVisible
 * which field groups to show, and reset blanks a holder when it is recycled or handed an item of
 * the wrong kind.
 */
package de.evlator.debug;

import android.graphics.Rect;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import de.neunmonate.app.R;
import de.evlator.neunmonate.model.CalendarDay;
import de.evlator.neunmonate.model.Profile;
import de.evlator.util.Log;

import java.util.ArrayList;

/**
 * Holds the merged items in aItems and binds them into either a header row at position 0 or a day
 * row at every later position.
 */
class DebugRecyclerAdapter extends RecyclerView.Adapter<DebugRecyclerAdapter.BaseViewHolder> {

	/**
	 * One list entry. A day entry has oldDay, newDay or both set, and the header entry uses only
	 * the global length fields and type.
	 */
	private class ListItem {
		/**
		 * Null when the date exists only in the new data; newDay is null when the date exists only
		 * in the old data.
		 */
		CalendarDay oldDay;
		CalendarDay newDay;
		ItemType type = ItemType.TYPE_DAY;
		/**
		 * Same int as the entry's key in aItems; the header uses -1 so it sorts before the day
		 * keys.
		 */
		int date;

		//global header stuff:
		int cycleLengthOld;
		int cycleLengthNew;
		int menLengthOld;
		int menLengthNew;
	}

	/**
	 * The view type ints 0 and 1 used in getItemViewType and onCreateViewHolder match the ordinals
	 * of TYPE_HEADER and TYPE_DAY, but the code writes them as literals, so reordering this enum
	 * does not change which layout is inflated.
	 */
	enum ItemType {

		TYPE_HEADER,
		TYPE_DAY,

		TYPE_NUM
	}

	/**
	 * Common base so the adapter can bind and recycle both row kinds through setData and reset
	 * without knowing the concrete holder.
	 */
	abstract class BaseViewHolder extends RecyclerView.ViewHolder {

		BaseViewHolder(@NonNull View itemView) {
			super(itemView);
			// Stores the holder on its view so code that only has the view can get the holder
			// back.
			itemView.setTag(this);
		}

		/**
		 * Default no-op; each subclass overrides it and falls back to its own reset when given
		 * null or an item of the other type.
		 */
		void setData(final ListItem pItem) {
		}

		void reset() {
		}
	}

	/**
	 * Shows the four global lengths of the old and new data, written as plain decimal ints.
	 */
	private class HeaderViewHolder extends BaseViewHolder {
		TextView aMenstruationLengthOld;
		TextView aMenstruationLengthNew;
		TextView aCycleLengthOld;
		TextView aCycleLengthNew;
		ListItem item;

		HeaderViewHolder(@NonNull View itemView) {
			super(itemView);
			aMenstruationLengthNew = itemView.findViewById(R.id.text_menstruation_length_new);
			aMenstruationLengthOld = itemView.findViewById(R.id.text_menstruation_length_old);

			aCycleLengthNew = itemView.findViewById(R.id.text_cycle_length_new);
			aCycleLengthOld = itemView.findViewById(R.id.text_cycle_length_old);
		}

		@Override
		void reset() {
			aMenstruationLengthNew.setText("--");
			aMenstruationLengthOld.setText("--");
			aCycleLengthNew.setText("--");
			aCycleLengthOld.setText("--");
			item = null;
		}

		@Override
		void setData(ListItem pItem) {
			// A null item or a day item means the holder has nothing to show, so the texts go back
			// to "--" and the item reference is dropped.
			if (pItem != null && pItem.type == ItemType.TYPE_HEADER) {
				item = pItem;

				aMenstruationLengthOld.setText(String.valueOf(pItem.menLengthOld));
				aMenstruationLengthNew.setText(String.valueOf(pItem.menLengthNew));
				aCycleLengthOld.setText(String.valueOf(pItem.cycleLengthOld));
				aCycleLengthNew.setText(String.valueOf(pItem.cycleLengthNew));
			} else {
				reset();
			}
		}
	}

	/**
	 * Shows one date with an old/new pair of texts for each field group; each group sits in its
	 * own frame view so the whole group can be hidden.
	 */
	private class ItemViewHolder extends BaseViewHolder {
		TextView date;
		ListItem item;
		TextView cycleLengthOld;
		TextView cycleLengthNew;
		TextView menstruationCycleStartOld;
		TextView menstruationCycleStartNew;
		TextView temperatureOld;
		TextView temperatureNew;
		TextView coverLineTemperatureOld;
		TextView coverLineTemperatureNew;
		TextView bleedingTypeOld;
		TextView bleedingTypeNew;
		TextView cervicalMucusTypeOld;
		TextView cervicalMucusTypeNew;
		TextView commentOld;
		TextView commentNew;
		TextView sexualIntercourseOld;
		TextView sexualIntercourseNew;
		TextView symptomsOld;
		TextView symptomsNew;
		TextView medicationsOld;
		TextView medicationsNew;
		TextView mittelSchmerzOld;
		TextView mittelSchmerzNew;
		TextView lhTestPositiveOld;
		TextView lhTextPositiveNew;
		TextView pregnantOld;
		TextView pregnantNew;
		TextView fertileOld;
		TextView fertileNew;
		TextView fertileLevelOld;
		TextView fertileLevelNew;
		TextView possibleOvulationOld;
		TextView possibleOvulationNew;
		TextView possibleOvulationCenterOld;
		TextView possibleOvulationCenterNew;
		TextView dayTypeOld;
		TextView dayTypeNew;

		/**
		 * Frame views are the units whose visibility changes; the paired text views inside them
		 * are only rewritten.
		 */
		View frameBleedingType;
		View frameCycleLength;
		View frameMenstruationCycleStart;
		View frameTemperature;
		View frameTemperatureCoverLine;
		View frameCervicalMucusType;
		View frameSexualIntercourse;
		View frameMedications;
		View frameMittelschmerz;
		View frameLhTestPositive;
		View framePregnant;
		View frameFertile;
		View frameFertileLevel;
		View framePossibleOvulation;
		View framePossibleOvulationCenter;
		View frameDayType;
		View frameComments;
		View frameSymptoms;

		ItemViewHolder(@NonNull View itemView) {
			super(itemView);
			date = itemView.findViewById(R.id.text_date);

			cycleLengthOld = itemView.findViewById(R.id.text_cycle_length_old);
			cycleLengthNew = itemView.findViewById(R.id.text_cycle_length_new);

			menstruationCycleStartNew = itemView.findViewById(R.id.text_menstruation_cycle_start_new);
			menstruationCycleStartOld = itemView.findViewById(R.id.text_menstruation_cycle_start_old);

			temperatureOld = itemView.findViewById(R.id.text_temperature_old);
			temperatureNew = itemView.findViewById(R.id.text_temperature_new);

			coverLineTemperatureOld = itemView.findViewById(R.id.text_coverline_temperature_old);
			coverLineTemperatureNew = itemView.findViewById(R.id.text_coverline_temperature_new);

			bleedingTypeNew = itemView.findViewById(R.id.text_bleeding_type_new);
			bleedingTypeOld = itemView.findViewById(R.id.text_bleeding_type_old);

			cervicalMucusTypeNew = itemView.findViewById(R.id.text_cervical_mucus_type_new);
			cervicalMucusTypeOld = itemView.findViewById(R.id.text_cervical_mucus_type_old);

			sexualIntercourseNew = itemView.findViewById(R.id.text_sexual_intercourse_new);
			sexualIntercourseOld = itemView.findViewById(R.id.text_sexual_intercourse_old);

			medicationsNew = itemView.findViewById(R.id.text_medications_new);
			medicationsOld = itemView.findViewById(R.id.text_medications_old);

			mittelSchmerzNew = itemView.findViewById(R.id.text_mittelschmerz_new);
			mittelSchmerzOld = itemView.findViewById(R.id.text_mittelschmerz_old);

			lhTestPositiveOld = itemView.findViewById(R.id.text_lh_test_positive_old);
			lhTextPositiveNew = itemView.findViewById(R.id.text_lh_test_positive_new);

			pregnantNew = itemView.findViewById(R.id.text_pregnant_new);
			pregnantOld = itemView.findViewById(R.id.text_pregnant_old);

			fertileNew = itemView.findViewById(R.id.text_fertile_new);
			fertileOld = itemView.findViewById(R.id.text_fertile_old);

			fertileLevelNew = itemView.findViewById(R.id.text_fertile_level_new);
			fertileLevelOld = itemView.findViewById(R.id.text_fertile_level_old);

			possibleOvulationNew = itemView.findViewById(R.id.text_possible_ovulation_new);
			possibleOvulationOld = itemView.findViewById(R.id.text_possible_ovulation_old);

			possibleOvulationCenterNew = itemView.findViewById(R.id.text_possible_ovulation_center_new);
			possibleOvulationCenterOld = itemView.findViewById(R.id.text_possible_ovulation_center_old);

			dayTypeOld = itemView.findViewById(R.id.text_day_type_old);
			dayTypeNew = itemView.findViewById(R.id.text_day_type_new);

			symptomsNew = itemView.findViewById(R.id.text_symptoms_new);
			symptomsOld = itemView.findViewById(R.id.text_symptoms_old);

			commentNew = itemView.findViewById(R.id.text_comments_new);
			commentOld = itemView.findViewById(R.id.text_comments_old);


			frameBleedingType = itemView.findViewById(R.id.frame_bleeding_type);
			frameCycleLength = itemView.findViewById(R.id.frame_cycle_length);
			frameMenstruationCycleStart = itemView.findViewById(R.id.frame_menstruation_cycle_start);
			frameTemperature = itemView.findViewById(R.id.frame_temperature);
			frameTemperatureCoverLine = itemView.findViewById(R.id.frame_temperature_coverline);
			frameCervicalMucusType = itemView.findViewById(R.id.frame_cervical_mucus_type);
			frameSexualIntercourse = itemView.findViewById(R.id.frame_sexual_intercourse);
			frameMedications = itemView.findViewById(R.id.frame_medication);
			frameMittelschmerz = itemView.findViewById(R.id.frame_mittelschmerz);
			frameLhTestPositive = itemView.findViewById(R.id.frame_lh_test_positive);
			framePregnant = itemView.findViewById(R.id.frame_pregnant);
			frameFertile = itemView.findViewById(R.id.frame_fertile);
			frameFertileLevel = itemView.findViewById(R.id.frame_fertile_level);
			framePossibleOvulation = itemView.findViewById(R.id.frame_possible_ovulation);
			framePossibleOvulationCenter = itemView.findViewById(R.id.frame_possible_ovulation_center);
			frameDayType = itemView.findViewById(R.id.frame_day_type);
			frameComments = itemView.findViewById(R.id.frame_comments);
			frameSymptoms = itemView.findViewById(R.id.frame_symptoms);
		}

		/**
		 * Hides every frame as well as blanking the texts, so setData must set each frame to
		 * VISIBLE explicitly when it shows that group.
		 */
		@Override
		void reset() {
			item = null;

			date.setText("--");

			cycleLengthOld.setText("--");
			cycleLengthNew.setText("--");
			frameCycleLength.setVisibility(View.GONE);

			menstruationCycleStartNew.setText("--");
			menstruationCycleStartOld.setText("--");
			frameMenstruationCycleStart.setVisibility(View.GONE);

			temperatureOld.setText("--");
			temperatureNew.setText("--");
			frameTemperature.setVisibility(View.GONE);

			coverLineTemperatureOld.setText("--");
			coverLineTemperatureNew.setText("--");
			frameTemperatureCoverLine.setVisibility(View.GONE);

			bleedingTypeNew.setText("--");
			bleedingTypeOld.setText("--");
			frameBleedingType.setVisibility(View.GONE);

			cervicalMucusTypeNew.setText("--");
			cervicalMucusTypeOld.setText("--");
			frameCervicalMucusType.setVisibility(View.GONE);

			sexualIntercourseNew.setText("--");
			sexualIntercourseOld.setText("--");
			frameSexualIntercourse.setVisibility(View.GONE);

			medicationsNew.setText("--");
			medicationsOld.setText("--");
			frameMedications.setVisibility(View.GONE);

			mittelSchmerzNew.setText("--");
			mittelSchmerzOld.setText("--");
			frameMittelschmerz.setVisibility(View.GONE);

			lhTestPositiveOld.setText("--");
			lhTextPositiveNew.setText("--");
			frameLhTestPositive.setVisibility(View.GONE);

			pregnantNew.setText("--");
			pregnantOld.setText("--");
			framePregnant.setVisibility(View.GONE);

			fertileNew.setText("--");
			fertileOld.setText("--");
			frameFertile.setVisibility(View.GONE);

			fertileLevelNew.setText("--");
			fertileLevelOld.setText("--");
			frameFertileLevel.setVisibility(View.GONE);

			possibleOvulationNew.setText("--");
			possibleOvulationOld.setText("--");
			framePossibleOvulation.setVisibility(View.GONE);

			possibleOvulationCenterNew.setText("--");
			possibleOvulationCenterOld.setText("--");
			framePossibleOvulationCenter.setVisibility(View.GONE);

			dayTypeOld.setText("--");
			dayTypeNew.setText("--");
			frameDayType.setVisibility(View.GONE);

			symptomsNew.setText("--");
			symptomsOld.setText("--");
			frameSymptoms.setVisibility(View.GONE);

			commentNew.setText("--");
			commentOld.setText("--");
			frameComments.setVisibility(View.GONE);
		}

		@Override
		void setData(ListItem pItem) {
			// Each branch below sets its frame to either VISIBLE or GONE, because a reused holder
			// may still have a frame visible from an earlier row.
			if (pItem != null && pItem.type == ItemType.TYPE_DAY) {
				item = pItem;
				// Falls back to newDay's date when the day exists only in the new data; "ERROR"
				// appears only when both days are null.
				date.setText((pItem.oldDay != null) ? pItem.oldDay.getHumanReadableDate() : ((pItem.newDay != null) ? pItem.newDay.getHumanReadableDate() : "ERROR"));


				// The numbers passed to isElementVisible select a field group; only groups 1, 2
				// and 3 write values taken from the days, and each of those writes "--" for a side
				// whose day is null.
				if (DebugCompareSettings.isElementVisible(1)) {
					cycleLengthOld.setText((pItem.oldDay != null) ? String.valueOf(pItem.oldDay.getCycleLength()) : "--");
					cycleLengthNew.setText((pItem.newDay != null) ? String.valueOf(pItem.newDay.getCycleLength()) : "--");
					frameCycleLength.setVisibility(View.VISIBLE);
				} else {
					frameCycleLength.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(2)) {
					menstruationCycleStartNew.setText((pItem.newDay != null) ? String.valueOf(pItem.newDay.isMenstruationCycleStart()) : "--");
					menstruationCycleStartOld.setText((pItem.oldDay != null) ? String.valueOf(pItem.oldDay.isMenstruationCycleStart()) : "--");
					frameMenstruationCycleStart.setVisibility(View.VISIBLE);
				} else {
					frameMenstruationCycleStart.setVisibility(View.GONE);
				}

				// When shown, this group and the other groups from 4 to 18 set both texts to "--"
				// and only switch their frame on.
				if (DebugCompareSettings.isElementVisible(4)) {
					temperatureOld.setText("--");
					temperatureNew.setText("--");
					frameTemperature.setVisibility(View.VISIBLE);
				} else {
					frameTemperature.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(5)) {
					coverLineTemperatureOld.setText("--");
					coverLineTemperatureNew.setText("--");
					frameTemperatureCoverLine.setVisibility(View.VISIBLE);
				} else {
					frameTemperatureCoverLine.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(6)) {
					bleedingTypeNew.setText("--");
					bleedingTypeOld.setText("--");
					frameBleedingType.setVisibility(View.VISIBLE);
				} else {
					frameBleedingType.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(7)) {
					cervicalMucusTypeNew.setText("--");
					cervicalMucusTypeOld.setText("--");
					frameCervicalMucusType.setVisibility(View.VISIBLE);
				} else {
					frameCervicalMucusType.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(10)) {
					sexualIntercourseNew.setText("--");
					sexualIntercourseOld.setText("--");
					frameSexualIntercourse.setVisibility(View.VISIBLE);
				} else {
					frameSexualIntercourse.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(11)) {
					medicationsNew.setText("--");
					medicationsOld.setText("--");
					frameMedications.setVisibility(View.VISIBLE);
				} else {
					frameMedications.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(12)) {
					mittelSchmerzNew.setText("--");
					mittelSchmerzOld.setText("--");
					frameMittelschmerz.setVisibility(View.VISIBLE);
				} else {
					frameMittelschmerz.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(13)) {
					lhTestPositiveOld.setText("--");
					lhTextPositiveNew.setText("--");
					frameLhTestPositive.setVisibility(View.VISIBLE);
				} else {
					frameLhTestPositive.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(14)) {
					pregnantNew.setText("--");
					pregnantOld.setText("--");
					framePregnant.setVisibility(View.VISIBLE);
				} else {
					framePregnant.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(15)) {
					fertileNew.setText("--");
					fertileOld.setText("--");
					frameFertile.setVisibility(View.VISIBLE);
				} else {
					frameFertile.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(16)) {
					fertileLevelNew.setText("--");
					fertileLevelOld.setText("--");
					frameFertileLevel.setVisibility(View.VISIBLE);
				} else {
					frameFertileLevel.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(17)) {
					possibleOvulationNew.setText("--");
					possibleOvulationOld.setText("--");
					framePossibleOvulation.setVisibility(View.VISIBLE);
				} else {
					framePossibleOvulation.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(18)) {
					possibleOvulationCenterNew.setText("--");
					possibleOvulationCenterOld.setText("--");
					framePossibleOvulationCenter.setVisibility(View.VISIBLE);
				} else {
					framePossibleOvulationCenter.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(3)) {
					// Shows the enum constant name, or "--" when the day or its day type is null;
					// for example, a date with only new data shows "--" on the old side.
					dayTypeOld.setText((pItem.oldDay != null && pItem.oldDay.getDayType() != null) ? pItem.oldDay.getDayType().name() : "--");
					dayTypeNew.setText((pItem.newDay != null && pItem.newDay.getDayType() != null) ? pItem.newDay.getDayType().name() : "--");
					frameDayType.setVisibility(View.VISIBLE);
				} else {
					frameDayType.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(8)) {
					symptomsNew.setText("--");
					symptomsOld.setText("--");
					frameSymptoms.setVisibility(View.VISIBLE);
				} else {
					frameSymptoms.setVisibility(View.GONE);
				}

				if (DebugCompareSettings.isElementVisible(9)) {
					commentNew.setText("--");
					commentOld.setText("--");
					frameComments.setVisibility(View.VISIBLE);
				} else {
					frameComments.setVisibility(View.GONE);
				}
			} else {
				reset();
			}
		}
	}


	/**
	 * Index order in this SparseArray is the adapter position order. Because keys are sorted, the
	 * header at key -1 stays at position 0 only while every day key is greater than -1.
	 */
	private SparseArray<ListItem> aItems = new SparseArray<>();
	/**
	 * Updated only by the attach and detach callbacks below.
	 */
	private ArrayList<RecyclerView> aRecyclerViews = new ArrayList<>();

	/**
	 * Both arguments must be non-null because their day sets are read straight away; the header is
	 * added whenever at least one of the two day sets exists.
	 */
	void setData(Profile.ProfileData pOldData, Profile.ProfileData pNewData) {

		// Captured before any change so the removal notice below reports how many rows there were.
		final int lOldCount = aItems.size();

		// A null result means that set has no days. When both are null, the list is emptied
		// instead of rebuilt.
		SparseArray<CalendarDay> aTmpOld = pOldData.getDaysNonEmpty();
		boolean lOldIsNull = aTmpOld == null;
		SparseArray<CalendarDay> aTmpNew = pNewData.getDaysNonEmpty();
		boolean lNewIsNull = aTmpNew == null;
		// Sends the removal notice only when there was something to remove, so an already empty
		// list produces no event.
		if (lOldIsNull && lNewIsNull) {
			if (aItems.size() > 0) {
				aItems.clear();
				notifyItemRangeRemoved(0, lOldCount);
			}
		} else {
			// Builds the new list in a separate array and swaps it in at the end, so aItems is
			// never seen half merged.
			SparseArray<ListItem> aTmp = new SparseArray<>();
			ListItem headerItem = new ListItem();
			headerItem.cycleLengthOld = pOldData.getGlobalCycleLength();
			headerItem.menLengthOld = pOldData.getGlobalMenstruationDuration();
			headerItem.cycleLengthNew = pNewData.getGlobalCycleLength();
			headerItem.menLengthNew = pNewData.getGlobalMenstruationDuration();
			headerItem.type = ItemType.TYPE_HEADER;
			// Gives the header a key below the day keys; because aTmp is still empty at this
			// point, append puts it at index 0.
			headerItem.date = -1;
			aTmp.append(headerItem.date, headerItem);

			// The old pass creates one entry per non-null old day. append is meant for keys given
			// in ascending order, which the SparseArray source provides.
			if (!lOldIsNull) {
				int lTotal = aTmpOld.size();
				for (int i = 0; i < lTotal; i++) {
					if (aTmpOld.valueAt(i) != null) {
						int lDate = aTmpOld.keyAt(i);
						ListItem tmp = new ListItem();
						tmp.date = lDate;
						tmp.oldDay = aTmpOld.valueAt(i);
						// A null value is logged and skipped, so that date gets no row unless the
						// new data supplies it.
						aTmp.append(lDate, tmp);
						Log.e(this, "Add day: " + lDate + " to elements list");
					} else {
						Log.e(this, "Error, found NULL element in ProfileData.aDays @ old data");
					}
				}
			}

			// The new pass either attaches newDay to the existing entry with the same date or
			// inserts a new entry holding only newDay. For example, old days 10 and 11 with new
			// days 11 and 12 give positions 0 = header, 1 = 10 (old only), 2 = 11 (both) and 3 =
			// 12 (new only).
			if (!lNewIsNull) {
				int lTotal = aTmpNew.size();
				for (int i = 0; i < lTotal; i++) {
					if (aTmpNew.valueAt(i) != null) {
						int lDate = aTmpNew.keyAt(i);

						if (aTmp.size() > 0) {
							// put is used for new dates rather than append because a new-only date
							// can sort between old dates already in the array.
							ListItem tmp = aTmp.get(lDate);
							if (tmp != null) {
								tmp.newDay = aTmpNew.valueAt(i);
								Log.e(this, "Update day: " + lDate + " in elements list");
							} else {
								ListItem add = new ListItem();
								add.newDay = aTmpNew.valueAt(i);
								add.date = lDate;
								aTmp.put(lDate, add);
								Log.e(this, "Add day: " + lDate + " to elements list");
							}
						} else {
							ListItem tmp = new ListItem();
							tmp.newDay = aTmpNew.valueAt(i);
							tmp.date = lDate;
							aTmp.put(tmp.date, tmp);
							Log.e(this, "Add day: " + lDate + " to elements list");
						}
					} else {
						Log.e(this, "Error, found NULL element in ProfileData.aDays @ new Data");
					}
				}
			}

			// Replaces the whole list and asks for a full rebind, since rows may have been added,
			// removed or changed anywhere.
			aItems = aTmp;
			notifyDataSetChanged();
		}
	}

	/**
	 * Empties the list and reports all former rows as removed; it does nothing when the list is
	 * already empty.
	 */
	public void clearData() {
		final int lOldCount = aItems.size();
		if (aItems.size() > 0) {
			aItems.clear();
			notifyItemRangeRemoved(0, lOldCount);
		}
	}

	@NonNull
	@Override
	public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
		// Type 0 comes only from position 0 (the header layout) and type 1 from every other
		// position (the day row layout).
		switch (viewType) {
			case 0:
				return new HeaderViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_recycler_item_header, parent, false));
			case 1:
				return new ItemViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.debug_recycler_item, parent, false));
		}
		return null;
	}

	@Override
	public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
		// Binds by index order. A position past the end gives null, which makes the holder reset
		// itself instead of reading out of range.
		holder.setData((aItems.size() > position) ? aItems.valueAt(position) : null);
	}

	@Override
	public void onViewRecycled(@NonNull BaseViewHolder holder) {
		// Clears the texts, hides the frames and drops the item reference, so a reused holder
		// never shows data from an earlier row.
		holder.reset();
	}

	@Override
	public int getItemCount() {
		return aItems.size();
	}

	@Override
	public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onAttachedToRecyclerView(recyclerView);
		// Records each RecyclerView this adapter is attached to, and the detach callback below
		// removes it again.
		if (aRecyclerViews.add(recyclerView)) {
			aRecyclerViews.size();
		}
	}

	@Override
	public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
		super.onDetachedFromRecyclerView(recyclerView);
		if (aRecyclerViews.remove(recyclerView)) {
			aRecyclerViews.size();
		}
	}

	@Override
	public int getItemViewType(int position) {
		// Position alone decides the row kind, which matches the data only while the header is at
		// index 0 of aItems.
		return (position == 0) ? 0 : 1;
	}


	static class ItemDecoration extends RecyclerView.ItemDecoration {
		@Override
		public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
			// Converts 1 dp to whole pixels and truncates the result, so a density of 2.75 gives 2
			// px, and a density below 1 gives 0 px and no spacing.
			final int px1 = (int) (1.0f * parent.getResources().getDisplayMetrics().density);
			outRect.set(0, 0, 0, px1);

			// Every row gets bottom spacing, and every row except position 0 also gets top
			// spacing, so two neighbouring rows are 2 × px1 apart. A holder without a position,
			// such as one being removed, reports -1 and so also gets top spacing.
			final int pos = parent.getChildViewHolder(view).getAdapterPosition();
			if (pos != 0) {
				outRect.top = px1;
			}
		}
	}
}
